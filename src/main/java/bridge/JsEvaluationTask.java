/*
 * Runnable that injects a script into the test page's web view and carries its target activity, so
 * a task that outlives that activity can tell.
 */
package bridge;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import utils.SharedState;

// Evaluates a script in the test page, while its activity is still the one on screen.
public class JsEvaluationTask implements Runnable {
    private final WebViewActivity activity;
    private final String script;

    public JsEvaluationTask(WebViewActivity activity, String script) {
        this.activity = activity;
        this.script = script;
    }

    @Override
    public void run() {
        // A task queued before another test activity took SharedState.current does nothing; the
        // evaluation result is ignored through the null callback.
        if (SharedState.current == activity) {
            activity.webView.evaluateJavascript(script, null);
        }
    }
}
