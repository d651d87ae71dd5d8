/*
 * Launches the test screen from the typed address; all the work happens in the Start click
 * handler.
 */
package com.evtevio.mercermettl.ui.activity;

import android.widget.EditText;

import com.evtevio.mercermettl.R;

// The start screen: the user types the test address and taps Start.
public class MainActivity extends BaseActivity {

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setupViews() {
        EditText address = findViewById(R.id.address);
        // The address is read and trimmed at click time and sent with the extra First set to true;
        // the two booleans go to createIntent as given.
        findViewById(R.id.start).setOnClickListener(v -> startActivity(
                WebViewActivity.createIntent(this, address.getText().toString().trim(), false, true)
                        .putExtra("First", true)));
    }
}
