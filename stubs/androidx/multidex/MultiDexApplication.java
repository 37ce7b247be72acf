/*
 * Stand-in for androidx.multidex.MultiDexApplication (Google's repository is out of reach here).
 * On API 21 and later the platform loads every dex file itself, so the class is a plain Application.
 */
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
