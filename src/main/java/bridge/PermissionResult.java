/*
 * Immutable holder for the raw result code that permissionContract passes back from
 * MettlPermissionActivity.
 */
package bridge;

// The answer of MettlPermissionActivity.
public class PermissionResult {
    public final int resultCode;

    public PermissionResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
