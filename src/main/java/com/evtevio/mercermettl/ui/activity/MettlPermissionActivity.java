/*
 * Consent screen for one Action from the launching intent: readIntentExtras stores it before
 * setupViews picks the message and button texts from it. Both buttons finish at once; positive
 * answers RESULT_OK, after first opening this app's details page in system settings for
 * REQUEST_PERMISSIONS, and negative answers RESULT_CANCELED.
 */
package com.evtevio.mercermettl.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evtevio.mercermettl.R;

// Explains what the test needs for an action and answers RESULT_OK or RESULT_CANCELED.
public class MettlPermissionActivity extends BaseActivity {
    public enum Action { REQUEST_PERMISSIONS, MANUAL_UNPIN, NOTIFICATION_POLICY }

    public Action action;

    public static Intent createIntent(Context context, Action action) {
        return new Intent(context, MettlPermissionActivity.class).putExtra("action", action);
    }

    @Override
    public void readIntentExtras(Intent intent) {
        // This screen must be started through createIntent: without the extra, action is null and
        // the switch in setupViews throws NullPointerException.
        action = (Action) intent.getSerializableExtra("action");
    }

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_message);
    }

    @Override
    public void setupViews() {
        TextView message = findViewById(R.id.message);
        Button positive = findViewById(R.id.positive);
        Button negative = findViewById(R.id.negative);
        switch (action) {
            case NOTIFICATION_POLICY:
                message.setText(R.string.msg_notification_policy);
                positive.setText(R.string.txt_continue);
                break;
            case MANUAL_UNPIN:
                message.setText(R.string.msg_manual_unpin);
                positive.setText(R.string.txt_ok);
                // MANUAL_UNPIN only informs, so cancel is hidden and OK is the single answer.
                negative.setVisibility(View.GONE);
                break;
            // REQUEST_PERMISSIONS takes this branch.
            default:
                message.setText(R.string.msg_request_permissions);
                positive.setText(R.string.txt_open_settings);
        }
        positive.setOnClickListener(v -> {
            if (action == Action.REQUEST_PERMISSIONS) {
                // Settings opens as a separate activity while this one finishes, so the caller
                // gets RESULT_OK before the user has changed anything there.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            }
            setResult(RESULT_OK);
            finish();
        });
        negative.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
