package com.torlelor.synthesizersoundboard;

import android.content.Context;

final class ActivityTitles
{
    /**
     * The title of the activity at index in activity_000_classes, from the titles array beside it;
     * "" for an index outside it.
     */
    static String getTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
