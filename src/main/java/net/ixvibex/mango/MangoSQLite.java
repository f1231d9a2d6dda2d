/*
 * Wraps one SQLite file that holds the tBookmarks table. The helper creates the table the first
 * time the file is opened. open must run before any other method, since db stays null until then.
 * The insert methods fill every column, storing 0 or null where a bookmark type has no value.
 * Queries return raw cursors, which the caller moves and closes.
 */
package net.ixvibex.mango;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's database. getBookmark's columns 0 to 9 are in the order that BookmarksActivity reads.
 */
public class MangoSQLite {
  /**
   * getBookmark's cursor uses this order, from mangaId at 0 to siteId at 9; the row id is not
   * among them.
   */
  private static final String BOOKMARK_COLUMNS = "mangaId, mangaName, chapterIndex, chapterName, chapterId," +
    " chapterCount, pageIndex, pageId, bookmarkType, siteId";

  public SQLiteDatabase db;
  private final SQLiteOpenHelper mHelper;

  public MangoSQLite(final Context context) {
    // Version 1 of mango.db; getWritableDatabase runs onCreate only when it creates the file.
    mHelper = new SQLiteOpenHelper(context, "mango.db", null, 1) {
      @Override
      public void onCreate(final SQLiteDatabase database) {
        // AUTOINCREMENT ids are never reused, so a deleted bookmark's id never returns for a new
        // row.
        database.execSQL("CREATE TABLE tBookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, mangaId TEXT, mangaName TEXT," +
          " chapterIndex INTEGER, chapterName TEXT, chapterId TEXT, chapterCount INTEGER, pageIndex INTEGER," +
          " pageId TEXT, bookmarkType INTEGER, siteId INTEGER)");
      }

      @Override
      public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Only version 1 exists.
      }
    };
  }

  public void open() {
    db = mHelper.getWritableDatabase();
  }

  public void close() {
    // Closing the helper closes db too, so open must run again before further use.
    mHelper.close();
  }

  public Cursor getAllBookmarks() {
    // Returns only ids, in no stated order; getBookmark reads each row's fields.
    return db.rawQuery("SELECT id FROM tBookmarks", null);
  }

  public Cursor getBookmark(final int id) {
    final Cursor c = db.rawQuery("SELECT " + BOOKMARK_COLUMNS + " FROM tBookmarks WHERE id = ?", new String[] { String.valueOf(id) });
    // The cursor comes back on its row; for an unknown id it is empty and moveToFirst has returned
    // false.
    c.moveToFirst();
    return c;
  }

  /** The bookmarks that the list shows for the site: type 3 rows are never listed. */
  public int getBookmarkCount(final int siteId) {
    // Counts with SQL, e.g. rows of types 0, 2 and 3 on site 2 give 2.
    return (int)DatabaseUtils.queryNumEntries(db, "tBookmarks", "siteId = ? AND bookmarkType != 3", new String[] { String.valueOf(siteId) });
  }

  public void deleteBookmark(final int rowId) {
    // Deleting an unknown id changes nothing.
    db.delete("tBookmarks", "id = ?", new String[] { String.valueOf(rowId) });
  }

  public void insertMangaBookmark(final String mangaId, final String mangaName, final int siteId) {
    // Manga bookmarks store 0 or null in every chapter and page column.
    insertBookmark(0, mangaId, mangaName, 0, null, null, 0, 0, null, siteId);
  }

  public void insertChapterBookmark(final String mangaId, final String mangaName, final int chapterIndex, final String chapterName,
    final String chapterId, final int chapterCount, final int siteId) {
    // Chapter bookmarks store page index 0 and a null page id.
    insertBookmark(1, mangaId, mangaName, chapterIndex, chapterName, chapterId, chapterCount, 0, null, siteId);
  }

  /** Type 2, or type 4 (a page of a downloaded chapter) when offline is true. */
  public void insertPageBookmark(final String mangaId, final String mangaName, final int chapterIndex, final String chapterName,
    final String chapterId, final int chapterCount, final int pageIndex, final String pageId, final int siteId, final boolean offline) {
    insertBookmark(offline ? 4 : 2, mangaId, mangaName, chapterIndex, chapterName, chapterId, chapterCount, pageIndex, pageId, siteId);
  }

  private void insertBookmark(final int bookmarkType, final String mangaId, final String mangaName, final int chapterIndex,
    final String chapterName, final String chapterId, final int chapterCount, final int pageIndex, final String pageId, final int siteId) {
    final ContentValues values = new ContentValues();
    values.put("mangaId", mangaId);
    values.put("mangaName", mangaName);
    values.put("chapterIndex", chapterIndex);
    values.put("chapterName", chapterName);
    values.put("chapterId", chapterId);
    values.put("chapterCount", chapterCount);
    values.put("pageIndex", pageIndex);
    values.put("pageId", pageId);
    values.put("bookmarkType", bookmarkType);
    values.put("siteId", siteId);
    // SQLite fills the id column itself.
    db.insert("tBookmarks", null, values);
  }
}
