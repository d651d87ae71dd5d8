/*
 * Dialog answers for leaving lockdown: yes marks exitingLockdown and unpins, no puts the overlay
 * back.
 */
package com.evtevio.mercermettl.ui.activity;

import dialog.DialogHelper;

// Answers the dialog that asks before leaving lockdown mode.
public class ExitLockdownListener implements DialogHelper.Listener {
    private final WebViewActivity activity;

    public ExitLockdownListener(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive() {
        // Marked before setLockState, so the flag is already set when onUnlocked runs.
        activity.exitingLockdown = true;
        activity.setLockState(BaseTestActivity.LockMode.UNLOCK);
    }

    @Override
    public void onNegative() {
        // Showing the dialog took the overlay down.
        activity.addOverlay();
    }
}
