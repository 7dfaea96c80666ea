package com.dranetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.activities.WelcomeActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Waits for the app's AsyncTasks, which run on real background threads and post their results to
 * the paused main looper, and joins a show through the app's own screens.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (up to 20 s), else fails. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("condition not reached in 20 s");
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    public static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Activates a code on the welcome screen (JoinShowResultActivity, /activate), then runs the
     * profile flow (/activation/data, /db) and returns the Intent of the screen that flow opens.
     */
    public static Intent join(String code) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_activation_code)).setText(code);
        JoinShowResultActivity activation = Robolectric.buildActivity(JoinShowResultActivity.class,
                clickOpens(welcome, R.id.welcome_activate_btn)).setup().get();
        View done = activation.findViewById(R.id.join_show_result_done_btn);
        waitUntil(() -> done.getVisibility() == View.VISIBLE);
        String token = clickOpens(activation, R.id.join_show_result_done_btn)
                .getStringExtra(JoinShowProfileActivity.INTENT_DATABASE_TOKEN);
        ActivityNavigator.gotoJoinShowResultActivity(welcome, "", "", "Booth 7", "", "", token);
        return nextStarted(Robolectric.buildActivity(JoinShowResultActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get());
    }

    public static Intent clickOpens(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        return nextStarted(activity);
    }
}
