/*
 * Event names sent to the page; value is the constant's own name, e.g. TEST_RESUME gives
 * "TEST_RESUME".
 */
package bridge;

// The types of the messages that the app sends to the page's onMessageReceived.
public enum MessageType {
    ERROR_ANDROID_FUNCTION_CALL,
    SCREEN_PERMISSION_SUCCESS,
    TEST_RESUME,
    LOCKED,
    UNLOCKED_BY_USER,
    MMA_EXITED_LOCKDOWN_MODE,
    SCREEN_PERMISSION_REVOKE,
    SCREEN_IMAGE;

    public final String value = name();
}
