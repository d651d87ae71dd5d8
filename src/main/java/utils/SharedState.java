/*
 * Static slot shared between the test activity and JsEvaluationTask, which checks current before
 * running its script.
 */
package utils;

import android.app.Activity;

public final class SharedState {
    // The test activity on screen; null once it is cleaned up.
    public static Activity current;
}
