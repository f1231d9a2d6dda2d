/*
 * Bundles what the downloader needs for one chapter; the manga title and chapter id also form the
 * chapter's folder path in the library.
 */
package net.ixvibex.mango;

/**
 * A chapter of the library: its manga, the chapter, and the addresses of its page images in reading
 * order, which whoever queues the chapter hands in.
 */
public class LibraryChapter {
  public Manga manga;
  public Chapter chapter;
  public String[] pageAddresses;

  public LibraryChapter(final Manga manga, final Chapter chapter, final String[] pageAddresses) {
    this.manga = manga;
    this.chapter = chapter;
    this.pageAddresses = pageAddresses;
  }
}
