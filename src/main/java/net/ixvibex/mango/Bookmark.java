/*
 * Plain holder for one bookmark's values, with public fields that callers fill and read directly;
 * rowId corresponds to the table's id column.
 */
package net.ixvibex.mango;

/**
 * One row of tBookmarks. bookmarkType: 0 manga, 1 chapter, 2 page, 4 offline page.
 */
public class Bookmark {
  public int rowId;
  public String mangaId;
  public String mangaName;
  public int chapterIndex;
  public String chapterName;
  public String chapterId;
  public int chapterCount;
  public int pageIndex;
  public String pageId;
  public int bookmarkType;
  public int siteId;
  public long updateTime;
}
