/*
 * Stores the application context in a static field when the app is created, so static helpers in
 * any class can reach the default shared preferences. It also logs under one tag, builds simple
 * dialogs with one OK button, and turns site ids into names. getSharedPreferences and getSiteId
 * depend on the context set in onCreate, so they work only after it has run.
 */
package net.ixvibex.mango;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: logging, alerts, the shared preferences and the sites that bookmarks belong to.
 */
public class Mango extends Application {
  private static final String TAG = "Mango";

  /** The sites with a logo in R.drawable (logo_*_small), numbered from 1 in R's order. */
  private static final String[] SITE_NAMES = { "AnimeA", "Mangable", "MangaFox", "MangaReader", "MangaShare",
    "MangaStream", "SubManga" };

  public static ProgressDialog DIALOG_DOWNLOADING;

  private static Context sContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context lives as long as the app, so keeping it in a static field holds no
    // screen alive.
    sContext = getApplicationContext();
  }

  public static void Log(final String message) {
    android.util.Log.i(TAG, message);
  }

  public static void Log(final int value) {
    // Ints are logged as their decimal text.
    Log(String.valueOf(value));
  }

  public static void alert(final String message, final Context context) {
    alert(message, null, context);
  }

  public static void alert(final String message, final String title, final Context context) {
    // The context must be able to show a window, such as an activity.
    final AlertDialog alert = new AlertDialog.Builder(context).create();
    alert.setTitle(title);
    alert.setMessage(message);
    // A button with no listener closes the dialog.
    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
    alert.show();
  }

  public static SharedPreferences getSharedPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(sContext);
  }

  /** The current site; the screen that chooses one is not in this program, so 2 until one is stored. */
  public static int getSiteId() {
    return getSharedPreferences().getInt("siteId", 2);
  }

  public static String getSiteName(final int siteId) {
    // Ids are 1-based: 1 gives the first name, 7 the last, and 0, 8 or a negative id give Unknown.
    return siteId >= 1 && siteId <= SITE_NAMES.length ? SITE_NAMES[siteId - 1] : "Unknown";
  }
}
