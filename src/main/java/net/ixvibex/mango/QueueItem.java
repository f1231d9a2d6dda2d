/*
 * Pairs a queued chapter with its status, which the downloader's worker changes while holding the
 * queue lock.
 */
package net.ixvibex.mango;

/**
 * A chapter in the download queue; statusCode is one of DownloaderService's codes.
 */
public class QueueItem {
  public LibraryChapter chapterObj;
  public int statusCode;

  public QueueItem(final LibraryChapter chapterObj, final int statusCode) {
    this.chapterObj = chapterObj;
    this.statusCode = statusCode;
  }
}
