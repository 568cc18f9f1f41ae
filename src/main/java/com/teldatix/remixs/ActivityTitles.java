package com.teldatix.remixs;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of R.array.activity_000_classes.
 */
public class ActivityTitles {

    /** Return the title of the activity at index, or the application's label when out of range. */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
