/*
 * Run, then screen and texts, are driven by a 50 ms polling loop. Each pass drains the main looper
 * and takes over any newly started activity. It then prints the current screen only if its text
 * differs from the last one printed. The loop ends once 8000 ms go by without a new screen. The
 * finally block stops the server even when a pass throws.
 */
package com.lorvezo.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvezo.vpn.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner: Robolectric is the app's Android host here. It starts the API server stand-in,
 * runs the app from LaunchActivity, lets the main looper and background work run, starts each
 * activity the app asks for and prints each screen it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Integer.getInteger returns 18964 when the apiserver.port property is unset or not a
        // valid integer.
        ApiServer server = ApiServer.start(Integer.getInteger("apiserver.port", 18964));
        try {
            Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            String shown = null;
            // quiet holds the time of the last screen change. A screen that keeps changing keeps
            // the loop alive, and 8 seconds of sameness ends it.
            long quiet = System.currentTimeMillis();
            while (System.currentTimeMillis() - quiet < 8000) {
                // idle runs every task queued on the main looper, including results posted by
                // background work since the previous pass.
                shadowOf(Looper.getMainLooper()).idle();
                // Only one recorded intent is taken per pass. If several activities were started,
                // the rest are picked up on later passes, 50 ms apart.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // The intent is handed to the new activity so its extras reach it. The new
                    // activity then becomes the screen being read.
                    current = Robolectric.buildActivity(type, next).setup().get();
                }
                String screen = screen(current);
                // Because the text is compared with the last one printed, a screen that stays up
                // for many passes is printed once.
                if (!screen.equals(shown)) {
                    System.out.println(screen);
                    shown = screen;
                    quiet = System.currentTimeMillis();
                }
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The result is a heading such as "== LaunchActivity" followed by one three-space-indented
     * line per visible text.
     */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        // Returning here skips the whole subtree, so texts inside a hidden or gone container are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses are included too. Views whose text is empty add no
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
