/*
 * Runs the nested Screen test through JUnit, printing what the launched Audio299925 activity
 * shows: its title, the title and description of each displayed row, then the track title and
 * current and total time. The exit code reports whether the test passed.
 */
package com.torlelor.synthesizersoundboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches the app under Robolectric as the host, and prints what the screen shows.
 * Run with `mvn -q test-compile exec:exec` (not part of the test suite).
 */
public final class Start
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Screen.class);
        // Traces are printed before exiting, since System.exit stops the JVM at once.
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // Status 0 means every test passed, 1 means at least one failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "h1000dp") // tall enough to show every row
    public static class Screen
    {
        @Test
        public void show() throws Exception
        {
            Audio299925 activity = new AppHost().<Audio299925>launch().get();
            System.out.println(activity.getTitle());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            // RecyclerView only has child views for laid-out rows, so rows beyond the screen
            // height are not printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
            }
            System.out.println(text(activity.getWindow().getDecorView(), R.id.track_title));
            System.out.println(text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(activity.getWindow().getDecorView(), R.id.time_total));
        }

        private static CharSequence text(View view, int id)
        {
            // If no view has this id, findViewById returns null and getText throws, failing the
            // test.
            return ((TextView) view.findViewById(id)).getText();
        }
    }
}
