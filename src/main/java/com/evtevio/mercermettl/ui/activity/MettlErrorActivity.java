/*
 * Single-button message screen: createIntent packs title and message as extras, setupViews shows
 * them in activity_message, and OK finishes with RESULT_OK.
 */
package com.evtevio.mercermettl.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evtevio.mercermettl.R;

// Shows an error's title and message; OK answers RESULT_OK.
public class MettlErrorActivity extends BaseActivity {

    public static Intent createIntent(Context context, String title, String message) {
        return new Intent(context, MettlErrorActivity.class).putExtra("title", title).putExtra("message", message);
    }

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_message);
    }

    /**
     * Extras are read straight from getIntent here; a missing one yields null, which TextView
     * shows as empty text.
     */
    @Override
    public void setupViews() {
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
        TextView ok = findViewById(R.id.positive);
        ok.setText(R.string.txt_ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        // With negative hidden, back is the only other way out, and it finishes with
        // RESULT_CANCELED.
        findViewById(R.id.negative).setVisibility(View.GONE);
    }
}
