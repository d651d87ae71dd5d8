/*
 * Lockdown and screen capture state of the test screen, driven by JsInterface. lockStep 2 triggers
 * setLockState(LOCK), which pins the task and calls onLocked; any other mode unpins if pinned and
 * calls onUnlocked. onResume calls onTestResumed only while step 2 and the pin both hold. Capture
 * consent arrives through screenCaptureLauncher, is kept in screenCapture and reported through
 * onScreenPermissionSuccess.
 */
package com.evtevio.mercermettl.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import bridge.MessageType;
import bridge.PermissionResult;
import utils.SharedState;

// The test screen: lockdown (screen pinning) state and the screen capture permission.
public abstract class BaseTestActivity extends BaseActivity {
    /**
     * setLockState treats UNLOCK_BY_USER like UNLOCK: every mode other than LOCK unpins.
     */
    public enum LockMode { LOCK, UNLOCK, UNLOCK_BY_USER }

    public enum ErrorType {
        INVALID_SCREEN_IMAGE;

        public final String value = name();
    }

    /**
     * Stored before the pin is started or stopped, so onLocked and onUnlocked already see the new
     * mode.
     */
    public LockMode lockState = LockMode.UNLOCK;
    /**
     * 0 until setLockStep sets it; only the value 2 has an effect, here and in onResume.
     */
    public int lockStep;
    public boolean flagSecure;
    /**
     * Set by JsInterface.lock while the Do Not Disturb request is open, so repeated lock calls are
     * ignored; resetPendingState clears it.
     */
    public boolean pendingLock;
    public String webTitle;
    // The user's answer to the screen capture request, once allowed.
    public Intent screenCapture;
    /**
     * JsInterface launches this with the system screen capture intent.
     */
    public ActivityResultLauncher<Intent> screenCaptureLauncher;

    // Opens the settings screen of the given action; true when it answers RESULT_OK.
    public final ActivityResultContract<String, Boolean> settingsContract = new ActivityResultContract<String, Boolean>() {
        @Override
        public Intent createIntent(Context context, String action) {
            return new Intent(action);
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return resultCode == RESULT_OK;
        }
    };

    /**
     * Turns an Action into MettlPermissionActivity's intent and hands back its raw result code,
     * RESULT_OK or RESULT_CANCELED.
     */
    public final ActivityResultContract<MettlPermissionActivity.Action, PermissionResult> permissionContract =
            new ActivityResultContract<MettlPermissionActivity.Action, PermissionResult>() {
                @Override
                public Intent createIntent(Context context, MettlPermissionActivity.Action action) {
                    return MettlPermissionActivity.createIntent(context, action);
                }

                @Override
                public PermissionResult parseResult(int resultCode, Intent intent) {
                    return new PermissionResult(resultCode);
                }
            };

    @Override
    public void registerLaunchers() {
        screenCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A declined request leaves screenCapture as it was and reports nothing.
            if (result.getResultCode() == RESULT_OK) {
                screenCapture = result.getData();
                onScreenPermissionSuccess();
            }
        });
    }

    @Override
    public void setupViews() {
        // From now on queued JsEvaluationTask scripts target this activity; an older test activity
        // stops receiving them.
        SharedState.current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Step 2 shows lockdown was asked for, and isInLockMode confirms the pin still holds, so a
        // resume after an unpin is not reported.
        if (lockStep == 2 && isInLockMode()) {
            onTestResumed();
        }
    }

    public boolean isInLockMode() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Both pinned and locked states count as lockdown.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public void setLockState(LockMode lockMode) {
        lockState = lockMode;
        if (lockMode == LockMode.LOCK) {
            startLockTask();
            onLocked();
        } else {
            // stopLockTask is called only while a pin is active; unlocking an unpinned screen just
            // notifies onUnlocked.
            if (isInLockMode()) {
                stopLockTask();
            }
            onUnlocked();
        }
    }

    // Step 2: Do Not Disturb access is settled, the screen can be pinned.
    public void setLockStep(int step) {
        lockStep = step;
        if (step == 2) {
            setLockState(LockMode.LOCK);
        }
    }

    public void resetPendingState() {
        pendingLock = false;
    }

    public void setScreenAwake(boolean awake) {
        if (awake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public int getWindowFlags() {
        // The raw bit set, e.g. the bridge's callers mask it with FLAG_SECURE.
        return getWindow().getAttributes().flags;
    }

    public abstract void onLocked();

    public abstract void onUnlocked();

    public abstract void onTestResumed();

    public abstract void onSettingsReturned();

    public abstract boolean isNotificationPolicyGranted();

    public abstract void setSecure(boolean secure);

    public abstract void onScreenPermissionSuccess();

    public abstract void sendScreenImage(String image);

    public abstract void reportError(MessageType eventType, ErrorType type, String message);
}
