/*
 * Runs a download queue in a bound service that Android restarts if it is killed. Screens add
 * chapters through the binder. One worker thread, started when needed, takes the head of the
 * queue, fetches its pages into the chapter's library folder, removes it, then waits a cooldown
 * before the next. Progress fields are volatile so screens can poll them. Pausing, removing and
 * cancelling take the queue lock and notify, which wakes whichever wait the worker is in. mCurrent
 * is how the worker learns that its chapter was removed.
 */
package net.ixvibex.mango.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import net.ixvibex.mango.LibraryChapter;
import net.ixvibex.mango.Mango;
import net.ixvibex.mango.MangoLibraryIO;
import net.ixvibex.mango.QueueItem;

/**
 * Downloads the queued chapters into the library, one page at a time, on one worker thread. The
 * queue is changed only under its own lock, which also guards the pause flags and the current item.
 */
public class DownloaderService extends Service {
  public static final int STATUS_INPROGRESS = 0;
  public static final int STATUS_COOLDOWN = 1;
  public static final int STATUS_QUEUED = 2;
  private static final long COOLDOWN_MS = 3000;
  /**
   * While no network is connected, the pause is checked again every 500 ms.
   */
  private static final long NETWORK_POLL_MS = 500;

  private final IBinder mBinder = new DownloaderBinder();
  private final ArrayList<QueueItem> mQueue = new ArrayList<QueueItem>();
  /**
   * Non-null while a worker runs; read and set only under the queue lock, so a second worker never
   * starts.
   */
  private Thread mWorker;
  /** The item being downloaded; cleared when it is removed or cancelled, which stops its download. */
  private volatile QueueItem mCurrent;
  private volatile boolean mPause;
  /**
   * Set only when the network drops, together with mPause; reconnecting clears both, including a
   * pause the screen set meanwhile.
   */
  private volatile boolean mForcePause;
  /**
   * The current chapter's page count and pages done, reset when each chapter starts.
   */
  private volatile int mChapterLength;
  private volatile int mCompletedPages;
  private volatile String mStatus = "";
  private volatile Runnable mPageCompletedCallback;
  private volatile Runnable mChapterCompletedCallback;
  private volatile Runnable mMiscellaneousCallback;

  public class DownloaderBinder extends Binder {
    public DownloaderService getService() {
      return DownloaderService.this;
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // startWorker reads and sets mWorker, so it is called under the queue lock; START_STICKY asks
    // Android to restart the service if it is killed.
    synchronized (mQueue) {
      startWorker();
    }
    return START_STICKY;
  }

  public void addToQueue(final LibraryChapter chapter) {
    synchronized (mQueue) {
      // New items join the tail, and the worker takes the head, so chapters download in the order
      // added unless moved.
      mQueue.add(new QueueItem(chapter, STATUS_QUEUED));
      startWorker();
    }
  }

  private void startWorker() {
    // A running worker picks up new items itself, and an empty queue starts nothing.
    if (mWorker == null && !mQueue.isEmpty()) {
      mWorker = new Thread(new Runnable() {
        @Override
        public void run() {
          work();
        }
      }, "DownloaderService");
      mWorker.start();
    }
  }

  private void work() {
    try {
      while (true) {
        final QueueItem item;

        synchronized (mQueue) {
          // The worker finds the queue empty and clears mWorker in one locked step, so an add
          // right after sees no worker and starts one.
          if (mQueue.isEmpty()) {
            mWorker = null;
            return;
          }

          item = mQueue.get(0);
          item.statusCode = STATUS_INPROGRESS;
          mCurrent = item;
          mCompletedPages = 0;
          // pageAddresses must not be null, since its length is the number of pages to fetch.
          mChapterLength = item.chapterObj.pageAddresses.length;
        }

        // Runs outside the lock so screens can reorder, pause or remove items during the download.
        downloadChapter(item);

        final QueueItem next;
        final long cooldownEnd = System.currentTimeMillis() + COOLDOWN_MS;

        synchronized (mQueue) {
          // An emptied queue skips the cooldown; the loop top then ends the worker.
          if (mQueue.isEmpty()) {
            continue;
          }

          next = mQueue.get(0);
          next.statusCode = STATUS_COOLDOWN;
          // The cooldown's end is stored in epoch milliseconds; commit writes it before returning.
          Mango.getSharedPreferences().edit().putLong("downloaderCooldown", cooldownEnd).commit();
        }

        runCallback(mMiscellaneousCallback);

        synchronized (mQueue) {
          long left;

          // Each notify wakes this wait and the time left is worked out again, e.g. woken 1200 ms
          // in, it waits 1800 ms more; an emptied queue ends it at once.
          while (!mQueue.isEmpty() && (left = cooldownEnd - System.currentTimeMillis()) > 0) {
            mQueue.wait(left);
          }

          // The queue may have been reordered meanwhile: the head is taken next either way.
          if (next.statusCode == STATUS_COOLDOWN) {
            next.statusCode = STATUS_QUEUED;
          }
        }
      }
    }
    catch (final InterruptedException ex) {
      // Clearing mWorker lets the next add or start command start a new worker.
      synchronized (mQueue) {
        mWorker = null;
      }
    }
  }

  private void downloadChapter(final QueueItem item) throws InterruptedException {
    final LibraryChapter chapter = item.chapterObj;
    final String name = chapter.manga.title + " " + chapter.chapter.id;
    final File folder = MangoLibraryIO.getChapterFolder(chapter);
    folder.mkdirs();

    for (int i = 0; i < mChapterLength; i++) {
      // Pages count from 1: the third of 10 reads downloading page 3 of 10.
      mStatus = "downloading page " + (i + 1) + " of " + mChapterLength;
      runCallback(mMiscellaneousCallback);

      // A chapter that is cancelled, removed or fails leaves nothing in the library.
      try {
        // Files take the 1-based page number padded to three digits, 1 as 001 and 12 as 012, so
        // names sort in reading order; awaitTurn runs first, so a pause holds before a page, never
        // during one.
        if (!awaitTurn(item) || !downloadPage(item, chapter.pageAddresses[i], new File(folder, String.format("%03d", i + 1)))) {
          // There is no finishChapter call here: false means the item was already removed and
          // mCurrent cleared by whoever removed it.
          MangoLibraryIO.deleteChapter(chapter);
          return;
        }
      }
      catch (final IOException ex) {
        // One failed page drops the whole chapter from the queue, and the report names that page.
        MangoLibraryIO.addReportLine("Failed to download " + name + ", page " + (i + 1) + ": " + ex);
        MangoLibraryIO.deleteChapter(chapter);
        finishChapter(item);
        return;
      }

      mCompletedPages = i + 1;
      runCallback(mPageCompletedCallback);
    }

    MangoLibraryIO.addReportLine("Downloaded " + name + " (" + mChapterLength + " pages)");
    finishChapter(item);
  }

  /** Copies one page; false when the item left the queue meanwhile. */
  private boolean downloadPage(final QueueItem item, final String address, final File file) throws IOException {
    // mCurrent is checked after every read of up to 8 KB, so a removal stops a page partway; the
    // try closes both streams on every exit.
    try (InputStream in = new URL(address).openStream(); OutputStream out = new FileOutputStream(file)) {
      final byte[] buffer = new byte[8192];
      int read;

      while ((read = in.read(buffer)) != -1) {
        if (mCurrent != item) {
          return false;
        }

        out.write(buffer, 0, read);
      }
    }

    // A removal after the last read still counts as a failure.
    return mCurrent == item;
  }

  /**
   * Waits before a page while the download is paused, and pauses it while no network is connected.
   * False once the item has left the queue.
   */
  private boolean awaitTurn(final QueueItem item) throws InterruptedException {
    synchronized (mQueue) {
      // Each wait releases the lock, so setPause, removeFromQueue and cancelAll can run and
      // notify.
      while (mCurrent == item) {
        final boolean connected = isConnected();

        // Equal values mean the forced state no longer matches the network, e.g. disconnected
        // while not forced sets both flags.
        if (connected == mForcePause) {
          mForcePause = !connected;
          mPause = !connected;
          // This callback runs while the queue lock is held.
          runCallback(mMiscellaneousCallback);
        }

        if (!mPause) {
          return true;
        }

        // A forced pause polls the network; a pause from the screen waits for setPause.
        mQueue.wait(mForcePause ? NETWORK_POLL_MS : 0);
      }

      return false;
    }
  }

  private boolean isConnected() {
    // getActiveNetworkInfo returns null when no network is active.
    final NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  private void finishChapter(final QueueItem item) {
    synchronized (mQueue) {
      // QueueItem does not override equals, so removal is by identity and finds the item even
      // after the queue is reordered.
      mQueue.remove(item);
      mCurrent = null;
    }

    runCallback(mChapterCompletedCallback);
  }

  private static void runCallback(final Runnable callback) {
    if (callback != null) {
      callback.run();
    }
  }

  public void setPause(final boolean pause) {
    synchronized (mQueue) {
      mPause = pause;
      // Wakes a worker waiting in awaitTurn or in the cooldown so it checks the flag again.
      mQueue.notifyAll();
    }
  }

  public boolean getPause() {
    return mPause;
  }

  public boolean getForcePause() {
    return mForcePause;
  }

  public void cancelAll() {
    synchronized (mQueue) {
      mQueue.clear();
      // With mCurrent cleared, the worker's checks fail and its partial chapter is deleted.
      mCurrent = null;
      mQueue.notifyAll();
    }

    runCallback(mChapterCompletedCallback);
  }

  public void removeFromQueue(final int index) {
    synchronized (mQueue) {
      // Only removing the downloading item clears mCurrent, which stops its download; an index out
      // of range throws.
      if (mQueue.remove(index) == mCurrent) {
        mCurrent = null;
      }

      mQueue.notifyAll();
    }
  }

  public void moveUp(final int index) {
    synchronized (mQueue) {
      // Moving the downloading item does not stop it, since the worker keeps its own reference;
      // index must be at least 1.
      Collections.swap(mQueue, index, index - 1);
    }
  }

  public void moveDown(final int index) {
    synchronized (mQueue) {
      // index must be below the last position.
      Collections.swap(mQueue, index, index + 1);
    }
  }

  /** The live queue: the screen copies it under its lock, and looks its items up in it. */
  public ArrayList<QueueItem> getQueue() {
    return mQueue;
  }

  public int getChapterLength() {
    return mChapterLength;
  }

  public int getCompletedPages() {
    return mCompletedPages;
  }

  public String getStatus() {
    return mStatus;
  }

  public void setPageCompletedCallback(final Runnable callback) {
    mPageCompletedCallback = callback;
  }

  public void setChapterCompletedCallback(final Runnable callback) {
    mChapterCompletedCallback = callback;
  }

  public void setMiscellaneousCallback(final Runnable callback) {
    mMiscellaneousCallback = callback;
  }

  /**
   * Null callbacks are skipped by runCallback, so after this the worker runs none of them.
   */
  public void clearCallbacks() {
    mPageCompletedCallback = null;
    mChapterCompletedCallback = null;
    mMiscellaneousCallback = null;
  }
}
