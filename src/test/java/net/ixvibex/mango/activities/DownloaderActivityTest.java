/*
 * Robolectric tests for the download queue screen, run against the service returned by
 * Start.host() and a local HTTP server that answers each page request with its own path as the
 * body. A semaphore holds every response until a test releases a permit, so each test controls
 * when pages finish. The main looper is idled only by hand, so work the worker posts reaches the
 * screen only when a test allows it. Helpers build chapters that point at the server, launch the
 * activity, poll conditions, and read rows, progress bars, buttons and dialogs.
 */
package net.ixvibex.mango.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.ixvibex.mango.Chapter;
import net.ixvibex.mango.LibraryChapter;
import net.ixvibex.mango.Manga;
import net.ixvibex.mango.MangoLibraryIO;
import net.ixvibex.mango.R;
import net.ixvibex.mango.Start;
import net.ixvibex.mango.services.DownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
  private DownloaderService mService;
  /**
   * Bound to port 0 so the system picks a free port; chapter() reads the chosen port back into
   * every page address.
   */
  private HttpServer mServer;
  /** Each page request waits for a permit, so a test decides when pages arrive. */
  private final Semaphore mPages = new Semaphore(0);
  private DownloaderActivity mActivity;

  @Before
  public void setUp() throws Exception {
    mService = Start.host();
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", exchange -> {
      // The path without its leading slash is both the page name and the body, so "/b" is served
      // as the bytes "b".
      final String name = exchange.getRequestURI().getPath().substring(1);
      try {
        // The result is ignored: after 10 seconds the page is served anyway, so a test that
        // releases too few permits slows down instead of hanging.
        mPages.tryAcquire(10, TimeUnit.SECONDS);
      }
      catch (final InterruptedException ex) {
        // Restores the interrupt flag that catching the exception cleared.
        Thread.currentThread().interrupt();
      }
      final byte[] body = name.getBytes("UTF-8");
      // Only the page named "missing" gets a 404, which lets a test make one page of a chapter
      // fail.
      exchange.sendResponseHeaders(name.equals("missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    mServer.start();
  }

  @After
  public void tearDown() {
    // The queue is cancelled first. The surplus permits then free any handler still blocked, so
    // stop(0) does not leave a request waiting.
    mService.cancelAll();
    mPages.release(1000);
    mServer.stop(0);
  }

  /**
   * The page addresses follow the server's current port. With no pages, the result only names a
   * chapter, as the getChapterFolder calls need.
   */
  private LibraryChapter chapter(final String title, final String id, final String... pages) {
    final String[] addresses = new String[pages.length];
    for (int i = 0; i < pages.length; i++) {
      addresses[i] = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + pages[i];
    }
    return new LibraryChapter(new Manga(title), new Chapter(id), addresses);
  }

  private void launch() {
    mActivity = Robolectric.setupActivity(DownloaderActivity.class);
    idle();
  }

  private static void idle() {
    // Runs everything posted to the main looper so far, including queue updates the worker posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls every 10 ms for up to 10 seconds and idles the looper each round, so conditions on the
   * screen can come true. The last idle applies anything posted after the condition held.
   */
  private void waitFor(final BooleanSupplier condition) throws InterruptedException {
    final long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      idle();
    }
    idle();
  }

  /** Waits up to 10 s for the queue to shrink to size, without running what the worker posts. */
  private void awaitQueueSizeBeforeTheRebuild(final int size) throws InterruptedException {
    // Never idles the looper, so the list still shows the old rows. On timeout it returns quietly
    // and leaves the check to the caller.
    for (final long end = System.currentTimeMillis() + 10000; mService.getQueue().size() > size && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
    }
  }

  private ListView list() {
    return (ListView)mActivity.findViewById(R.id.queueScreenList);
  }

  private List<String> rows() {
    return Start.rows(list());
  }

  private ProgressBar progress(final int row) {
    // Passing a null convertView makes the adapter build a fresh row, so the bar reflects the
    // adapter's current data.
    return (ProgressBar)list().getAdapter().getView(row, null, list()).findViewById(R.id.queueItemProgress);
  }

  private Button button(final int id) {
    return (Button)mActivity.findViewById(id);
  }

  private static String latestAlert() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static void clickAlert(final int which) {
    // which is a DialogInterface button constant; idling afterwards lets the click's effects reach
    // the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    idle();
  }

  private void assertEmptyScreen() {
    assertEquals(View.VISIBLE, mActivity.findViewById(R.id.queueScreenText).getVisibility());
    assertTrue(((TextView)mActivity.findViewById(R.id.queueScreenText)).getText().toString().startsWith("Download queue is empty."));
    assertEquals(View.VISIBLE, button(R.id.queueScreenReport).getVisibility());
    assertEquals(View.VISIBLE, button(R.id.queueScreenLibrary).getVisibility());
    assertEquals(View.GONE, button(R.id.queueScreenPause).getVisibility());
    assertEquals(View.GONE, button(R.id.queueScreenCancel).getVisibility());
  }

  @Test
  public void showsTheQueueOrItsEmptyState() throws Exception {
    launch();
    assertEmptyScreen();
    button(R.id.queueScreenReport).performClick();
    assertEquals("Nothing has been downloaded yet, so there is no report.", latestAlert());

    mService.addToQueue(chapter("One", "1", "a", "b"));
    mService.addToQueue(chapter("Two", "5", "c"));
    // No permit has been released, so the first page request blocks and the status stays fixed
    // while the screen is built from it.
    waitFor(() -> mService.getStatus().equals("downloading page 1 of 2"));
    launch();

    assertEquals(Arrays.asList("One 1 | downloading page 1 of 2", "Two 5 | queued"), rows());
    assertEquals(View.VISIBLE, progress(0).getVisibility());
    // The maximum equals the chapter's page count, here 2.
    assertEquals(2, progress(0).getMax());
    assertEquals(View.INVISIBLE, progress(1).getVisibility());
    assertEquals(View.VISIBLE, button(R.id.queueScreenPause).getVisibility());
    assertEquals(View.GONE, button(R.id.queueScreenLibrary).getVisibility());
  }

  @Test
  public void downloadsPageByPageWithACooldownBetweenChapters() throws Exception {
    mService.addToQueue(chapter("One", "1", "a", "b"));
    mService.addToQueue(chapter("Two", "2", "c", "missing"));
    launch();

    // One permit lets page "a" finish while "b" stays blocked, so exactly one page is completed.
    mPages.release();
    waitFor(() -> mService.getCompletedPages() == 1);
    assertEquals(Arrays.asList("One 1 | downloading page 2 of 2", "Two 2 | queued"), rows());
    assertEquals(1, progress(0).getProgress());

    // Three permits cover "b", "c" and "missing", the rest of both chapters.
    mPages.release(3);
    // The rows are drawn again before the rebuild that the worker posts when a chapter leaves runs.
    awaitQueueSizeBeforeTheRebuild(1);
    // Both rows are still drawn, because the rebuild has not run yet.
    assertEquals(2, rows().size());
    waitFor(() -> mService.getQueue().size() == 1);
    // Between chapters the next one shows a countdown of at most 3 seconds.
    assertTrue(rows().get(0).matches("Two 2 \\| waiting for cooldown \\([0-3] seconds\\)"));
    final File folder = MangoLibraryIO.getChapterFolder(chapter("One", "1"));
    // The second page, whose body is "b", is stored in the file "002".
    assertEquals("b", new String(Files.readAllBytes(new File(folder, "002").toPath()), "UTF-8"));

    waitFor(() -> mService.getQueue().isEmpty());
    assertEmptyScreen();
    // The failed chapter's folder does not remain after its 404.
    assertFalse(MangoLibraryIO.getChapterFolder(chapter("Two", "2")).exists());
    button(R.id.queueScreenReport).performClick();
    final String report = latestAlert();
    // The 404 on "missing" appears in the report as a FileNotFoundException for page 2.
    assertTrue(report, report.startsWith("Downloaded One 1 (2 pages)\nFailed to download Two 2, page 2: java.io.FileNotFoundException"));
  }

  @Test
  public void pauseStopsBeforeTheNextPage() throws Exception {
    mService.addToQueue(chapter("One", "1", "a", "b"));
    launch();
    // Pausing before any permit is released means the first page is already requested but not
    // done.
    button(R.id.queueScreenPause).performClick();
    assertEquals("Resume", button(R.id.queueScreenPause).getText().toString());

    mPages.release(2);
    waitFor(() -> mService.getCompletedPages() == 1);
    // A permit for the second page is free, so the 300 ms wait shows that the pause, not the
    // server, holds the download.
    Thread.sleep(300);
    assertEquals(1, mService.getCompletedPages());
    assertEquals(Arrays.asList("One 1 | paused"), rows());

    button(R.id.queueScreenPause).performClick();
    assertEquals("Pause", button(R.id.queueScreenPause).getText().toString());
    waitFor(() -> mService.getQueue().isEmpty());
  }

  @Test
  public void pausesWhileThereIsNoNetwork() throws Exception {
    final ConnectivityManager connectivity = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = connectivity.getActiveNetworkInfo();
    // A null active network stands for no connectivity; the previous value is kept so it can be
    // restored.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    mService.addToQueue(chapter("One", "1", "a"));
    waitFor(() -> mService.getForcePause());
    launch();
    assertEquals(Arrays.asList("One 1 | paused (no signal)"), rows());

    // While the pause is forced, the button shows an explanation and the service stays paused.
    button(R.id.queueScreenPause).performClick();
    assertTrue(latestAlert().startsWith("Mango has paused the download because there is no mobile data connectivity"));
    assertTrue(mService.getPause());

    // After the network returns and the page is served, the queue drains and the pause is cleared.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    mPages.release();
    waitFor(() -> mService.getQueue().isEmpty());
    assertFalse(mService.getPause());
  }

  @Test
  public void cancelAllEmptiesTheQueue() throws Exception {
    mService.addToQueue(chapter("One", "1", "a"));
    mService.addToQueue(chapter("Two", "2", "b"));
    launch();

    button(R.id.queueScreenCancel).performClick();
    clickAlert(DialogInterface.BUTTON_POSITIVE);
    // Permits are released only after the cancel, so A's blocked request returns without finishing
    // the download.
    mPages.release(2);

    // The queue is already empty before any idling, so cancelling takes effect at once.
    assertTrue(mService.getQueue().isEmpty());
    assertEmptyScreen();
    waitFor(() -> !MangoLibraryIO.getChapterFolder(chapter("One", "1")).exists());
  }

  /** Taps a row, then one of its dialog's buttons; returns the message then shown. */
  private String choose(final int row, final int which) {
    // Clicks position row with a null view and id equal to row, which opens that item's dialog.
    list().performItemClick(null, row, row);
    clickAlert(which);
    return latestAlert();
  }

  /** Queues chapters A, B and C, then opens the screen once A is downloading. */
  private void launchWithABAndCQueued() throws InterruptedException {
    mService.addToQueue(chapter("A", "1", "a"));
    mService.addToQueue(chapter("B", "1", "b"));
    mService.addToQueue(chapter("C", "1", "c"));
    // A's request blocks because no permit is released, so A stays first and in progress for the
    // whole test.
    waitFor(() -> mService.getQueue().get(0).statusCode == DownloaderService.STATUS_INPROGRESS);
    launch();
  }

  @Test
  public void itemsAreRemovedAndMovedWithinTheRules() throws Exception {
    launchWithABAndCQueued();

    // The neutral button moves an item up, the negative button moves it down and the positive
    // button removes it. The in-progress A limits moves at both ends.
    assertEquals("This is already the first item in the queue!", choose(0, AlertDialog.BUTTON_NEUTRAL));
    assertEquals("This item can't be moved because the one before it has already started downloading!", choose(1, AlertDialog.BUTTON_NEUTRAL));
    assertEquals("This item can't be moved it has already started downloading!", choose(0, AlertDialog.BUTTON_NEGATIVE));
    assertEquals("This is already the last item in the queue!", choose(2, AlertDialog.BUTTON_NEGATIVE));

    choose(2, AlertDialog.BUTTON_NEUTRAL);
    // Moving C up past B gives A, C, B.
    assertEquals(Arrays.asList("A 1 | downloading page 1 of 1", "C 1 | queued", "B 1 | queued"), rows());
    choose(1, AlertDialog.BUTTON_NEGATIVE);
    choose(0, AlertDialog.BUTTON_POSITIVE);
    // C moved back down gives A, B, C; removing A, even though it is in progress, leaves B, C.
    assertEquals(Arrays.asList("B 1 | queued", "C 1 | queued"), rows());
  }

  @Test
  public void aRowsDialogActsOnItsItemAfterAChapterLeavesTheQueue() throws Exception {
    launchWithABAndCQueued();
    list().performItemClick(null, 1, 1);
    final AlertDialog forB = ShadowAlertDialog.getLatestAlertDialog();

    // A completes and the queue becomes B, C, but the list is not rebuilt.
    mPages.release();
    // The rows are tapped before the rebuild that the worker posts when A leaves runs.
    awaitQueueSizeBeforeTheRebuild(2);
    list().performItemClick(null, 2, 2);
    // Row 2 is still drawn as C, and its dialog is titled "C 1", so a tapped row maps to its item
    // and not to a position in the shifted queue.
    assertEquals("C 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    // B's dialog, opened before the shift, still removes B.
    forB.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Arrays.asList("C 1 | queued"), rows());
  }

  @Test
  public void myLibraryListsTheDownloadedChapters() throws Exception {
    mService.addToQueue(chapter("One", "1", "a"));
    mPages.release();
    waitFor(() -> mService.getQueue().isEmpty());
    launch();

    button(R.id.queueScreenLibrary).performClick();
    final Intent intent = shadowOf(mActivity).getNextStartedActivity();
    // The intent from the library button must resolve to a declared activity before it is
    // launched.
    assertNotNull(mActivity.getPackageManager().resolveActivity(intent, 0));
    final LibraryBrowserActivity library = Robolectric.buildActivity(LibraryBrowserActivity.class, intent).setup().get();

    assertEquals("My Library", library.getTitle());
    assertEquals(Arrays.asList("One 1"), Start.rows((ListView)library.findViewById(R.id.FindList)));
  }

  @Test
  public void aStartIntentStartsTheServiceAndClosesTheScreen() {
    final ActivityController<DownloaderActivity> open = Robolectric.buildActivity(DownloaderActivity.class).setup();
    // An intent without the "notification" extra leaves the screen open.
    open.newIntent(new Intent());
    assertFalse(open.get().isFinishing());

    // With the extra set to true, the screen starts DownloaderService and finishes.
    open.newIntent(new Intent().putExtra("notification", true));
    assertEquals(DownloaderService.class.getName(), shadowOf(open.get()).getNextStartedService().getComponent().getClassName());
    assertTrue(open.get().isFinishing());

    // A launch intent with the extra has the same effect after only create().
    final DownloaderActivity started = Robolectric.buildActivity(DownloaderActivity.class, new Intent().putExtra("notification", true)).create().get();
    assertEquals(DownloaderService.class.getName(), shadowOf(started).getNextStartedService().getComponent().getClassName());
    assertTrue(started.isFinishing());
  }
}
