/*
 * Runs the app's screens under Robolectric, with no device, and prints what each screen shows.
 * host prepares storage and registers the downloader service, so screens that bind to it get this
 * one instance. rows and collect turn views into text, going into nested lists. show first runs
 * any pending main-thread work, then prints the texts of the content view under the screen's
 * title.
 */
package net.ixvibex.mango;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixvibex.mango.activities.BookmarksActivity;
import net.ixvibex.mango.activities.DownloaderActivity;
import net.ixvibex.mango.services.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric hosts the app, and this does the host's part as Android would, then shows
 * the bookmarks screen and the download manager. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /** Mounts external storage and makes DownloaderService bindable; returns the service that runs. */
  public static DownloaderService host() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // setupService runs the service's onCreate; its binder then answers every bindService call for
    // this component name.
    final DownloaderService service = Robolectric.setupService(DownloaderService.class);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
      new ComponentName(RuntimeEnvironment.getApplication(), DownloaderService.class), service.onBind(null));
    return service;
  }

  /** The texts of an adapter view's rows, each row's texts joined. */
  public static ArrayList<String> rows(final AdapterView<?> list) {
    final ArrayList<String> rows = new ArrayList<String>();
    final Adapter adapter = list.getAdapter();

    // A null adapter gives no rows; passing no convertView makes getView build a fresh row view
    // each time.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      final ArrayList<String> texts = new ArrayList<String>();
      collect(adapter.getView(i, null, list), texts);
      rows.add(String.join(" | ", texts));
    }

    return rows;
  }

  private static void collect(final View view, final ArrayList<String> out) {
    // Hidden or gone views, and everything inside them, are skipped.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }

    // An AdapterView is also a ViewGroup, so it is tested first; its rows are indented under the
    // current row.
    if (view instanceof AdapterView) {
      for (final String row : rows((AdapterView<?>)view)) {
        out.add("  row: " + row);
      }
    }
    else if (view instanceof Button) {
      // Button extends TextView, so it is tested first; a label shows as, e.g., [OK].
      out.add("[" + ((Button)view).getText() + "]");
    }
    else if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
      // TextViews with empty text add nothing.
      out.add(((TextView)view).getText().toString());
    }
    else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        collect(((ViewGroup)view).getChildAt(i), out);
      }
    }
  }

  private static void show(final Activity activity) {
    // Running posted main-thread work first lets lists fill before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    final ArrayList<String> shown = new ArrayList<String>();
    collect(activity.findViewById(android.R.id.content), shown);
    System.out.println("== " + activity.getTitle() + "\n" + String.join("\n", shown));
  }

  @Test
  public void start() {
    // host must run first so the service can be bound before the screens start.
    host();
    show(Robolectric.setupActivity(BookmarksActivity.class));
    show(Robolectric.setupActivity(DownloaderActivity.class));
  }
}
