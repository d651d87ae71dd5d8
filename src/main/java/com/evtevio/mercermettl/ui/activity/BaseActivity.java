/*
 * Base for every screen: onCreate runs readIntentExtras, registerLaunchers, bindViews and
 * setupViews in that fixed order, and onDestroy calls cleanup. Extras come first because later
 * hooks may depend on them, e.g. MettlPermissionActivity switches on its action in setupViews. All
 * hooks do nothing by default, so a subclass overrides only what it needs.
 */
package com.evtevio.mercermettl.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// Every screen reads its extras, registers its launchers, binds and sets up its views in onCreate.
public class BaseActivity extends AppCompatActivity {
    public BaseActivity baseActivity;
    public BaseActivity hostActivity;
    public BaseActivity dialogHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = this;
        hostActivity = this;
        dialogHost = this;
        readIntentExtras(getIntent());
        // registerForActivityResult must run before the activity reaches STARTED, which is why
        // launchers are registered during onCreate.
        registerLaunchers();
        bindViews();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // cleanup runs before super.onDestroy, so subclass teardown still sees a live activity.
        cleanup();
        super.onDestroy();
    }

    public void readIntentExtras(Intent intent) {
    }

    public void registerLaunchers() {
    }

    public void bindViews() {
    }

    public void setupViews() {
    }

    public void cleanup() {
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
