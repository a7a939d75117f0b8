/*
 * Looks up a screen's title. The index picks a class name from the activity_000_classes string
 * array, the name is resolved to an activity of this package, and that activity's manifest label
 * is returned. An index out of range, or a class the package manager does not know, gives the
 * application's label instead.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Titles of the app's screens, by their index in the activity class list. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The manifest label of the screen at index, or the app's label for an unknown index. */
    static String get(Context context, int index) {
        // Read again on every call. The names are relative to the package, so "Foo" stands for the
        // activity com.dranelix.LaguSelenaGomezMP3Offline.Foo.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // A negative index, or one at or past the array's length, skips the lookup. For example,
        // index 5 with five names goes straight to the app's label.
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
