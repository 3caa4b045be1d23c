/*
 * Launches the screen and checks its first state: the activity title, one row per resource track
 * with each row's title in order, the "no track" label, and both time labels at "0:00".
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The h1000dp qualifier gives a screen tall enough for the RecyclerView to create a child for
 * every track, which the child count check needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest
{
    @Test
    public void screenOpensWithTheResourceTracks() throws Exception
    {
        Audio299925 activity = new AppHost().<Audio299925>launch().get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio299925_track_titles);

        assertEquals(activity.getString(R.string.Audio299925_activity_title), activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The number of rows must match the number of titles in the resources.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // With no track chosen, the current and total times both read "0:00".
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
