/*
 * Checks the bookmarks screen against a real database. Each test writes rows through MangoSQLite,
 * starts the activity, then compares the list rows, the site filter, the backup file or the table
 * itself. setUp mounts storage and opens the database before each test, and tearDown closes it.
 * confirm, latestAlert and table turn menu picks, dialogs and table contents into values the
 * assertions can compare.
 */
package net.ixvibex.mango.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixvibex.mango.Mango;
import net.ixvibex.mango.MangoSQLite;
import net.ixvibex.mango.R;
import net.ixvibex.mango.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
  private MangoSQLite mDb;

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    mDb = new MangoSQLite(RuntimeEnvironment.getApplication());
    mDb.open();
  }

  @After
  public void tearDown() {
    mDb.close();
  }

  private static BookmarksActivity launch() {
    return Robolectric.setupActivity(BookmarksActivity.class);
  }

  /**
   * Reads the bookmark list through the same row-to-text walk that Start prints.
   */
  private static List<String> rows(final BookmarksActivity activity) {
    return Start.rows((ListView)activity.findViewById(R.id.bookmarksList));
  }

  /** Picks a menu item, then the confirming button of the dialog it opens. */
  private static void confirm(final BookmarksActivity activity, final int menuItemId) {
    // The menu pick opens the dialog whose positive button is clicked next; running posted work
    // afterwards lets results reach the screen.
    shadowOf(activity).clickMenuItem(menuItemId);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String latestAlert() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private List<String> table() {
    final ArrayList<String> rows = new ArrayList<String>();
    // Rows are sorted by name, so two snapshots compare regardless of row ids; String.valueOf
    // turns SQL NULL into the text null.
    final Cursor c = mDb.db.rawQuery("SELECT mangaId, mangaName, chapterIndex, chapterName, chapterId, chapterCount," +
      " pageIndex, pageId, bookmarkType, siteId FROM tBookmarks ORDER BY mangaName", null);

    while (c.moveToNext()) {
      final ArrayList<String> fields = new ArrayList<String>();
      for (int i = 0; i < c.getColumnCount(); i++) {
        fields.add(String.valueOf(c.getString(i)));
      }
      rows.add(String.join(",", fields));
    }

    c.close();
    return rows;
  }

  private void insertHiddenBookmark() {
    // A type 3 row on site 2 lets tests check that hidden rows stay out of the list, the filter
    // counts and the backup.
    mDb.db.execSQL("INSERT INTO tBookmarks (mangaName, bookmarkType, siteId) VALUES (?, 3, ?)", new Object[] { "Hidden", 2 });
  }

  @Test
  public void listsTheSitesBookmarksInOrder() {
    // With no rows for the current site, 2 by default, the list shows one message row.
    assertEquals(Arrays.asList("No bookmarks for this site!"), rows(launch()));

    mDb.insertPageBookmark("b", "Beta", 2, "Two", "c2", 9, 4, "p5", 2, false);
    mDb.insertChapterBookmark("a", "Alpha", 3, "Three", "c3", 9, 2);
    mDb.insertMangaBookmark("z", "Zeta", 2);
    mDb.insertMangaBookmark("a", "Alpha", 2);
    mDb.insertMangaBookmark("o", "Other site", 3);
    insertHiddenBookmark();

    // Manga bookmarks come first, sorted by name, then chapter, then page; rows show chapter and
    // page ids, and the other site and the hidden row are left out.
    assertEquals(Arrays.asList("Alpha", "Zeta", "Alpha: c3", "Beta: c2 page p5"), rows(launch()));

    // From 32 rows up the sort merges sorted runs, and an offline bookmark still comes last.
    mDb.insertPageBookmark("d", "Delta", 1, "One", "c1", 5, 1, "p1", 2, true);
    // Adding 28 manga rows to the 4 listed and the offline one makes 33 listed rows.
    for (int i = 10; i < 38; i++) {
      mDb.insertMangaBookmark("m" + i, "M" + i, 2);
    }
    final List<String> rows = rows(launch());
    assertEquals("Delta: c1 page p1 (Offline)", rows.get(rows.size() - 1));
  }

  @Test
  public void filterShowsAnotherSite() {
    mDb.insertMangaBookmark("a", "Alpha", 2);
    mDb.insertMangaBookmark("b", "Beta", 3);
    mDb.insertPageBookmark("c", "Gamma", 1, "One", "c1", 5, 2, "p3", 3, true);
    insertHiddenBookmark();
    final BookmarksActivity activity = launch();
    final Spinner filter = (Spinner)activity.findViewById(R.id.bookmarksFilter);

    // Site 2 holds only Alpha, since the hidden row is not counted, and site 3 holds Beta and the
    // offline Gamma; a count of one takes the singular.
    assertEquals(Arrays.asList("Mangable (1 item)", "MangaFox (2 items)"), Start.rows(filter));

    // Picking the second entry stores site 3 under bookmarkSiteFilter and reloads the list.
    filter.setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(3, Mango.getSharedPreferences().getInt("bookmarkSiteFilter", -1));
    assertEquals(Arrays.asList("Beta", "Gamma: c1 page p3 (Offline)"), rows(activity));
  }

  @Test
  public void longPressDeletesABookmark() {
    mDb.insertMangaBookmark("a", "Alpha", 2);
    mDb.insertMangaBookmark("b", "Beta", 2);
    final BookmarksActivity activity = launch();
    final ListView list = (ListView)activity.findViewById(R.id.bookmarksList);

    // Item 1 of the context dialog, then the positive button of the confirmation, deletes Beta,
    // the second row.
    list.showContextMenuForChild(list.getChildAt(1));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Arrays.asList("Alpha"), rows(activity));
    // The count reads the table, so this shows the row left the database, not just the list.
    assertEquals(1, mDb.getBookmarkCount(2));
  }

  @Test
  public void backupWritesEveryListedBookmarkOfEverySite() throws Exception {
    // The ampersand checks escaping in the XML written.
    mDb.insertMangaBookmark("a", "Alpha & Co", 2);
    mDb.insertChapterBookmark("b", "Beta", 3, "Three", "c3", 9, 5);
    insertHiddenBookmark();

    // The backup includes site 3 too, though the list shows only site 2.
    confirm(launch(), R.id.menuBookmarkSave);

    final String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Mango/user/bookmarks.xml").toPath()), "UTF-8");
    assertTrue(xml.contains("<seriesname value=\"Alpha &amp; Co\"/>"));
    assertTrue(xml.contains("<chapterid value=\"c3\"/><chaptername value=\"Three\"/>"));
    // The type 3 row's name must not appear in the backup.
    assertFalse(xml.contains("Hidden"));
  }

  @Test
  public void backupRefusesWithNoBookmarksOrNoCard() {
    // With no rows, the save is refused with an alert.
    confirm(launch(), R.id.menuBookmarkSave);
    assertEquals("There aren't any bookmarks for Mango to backup!", latestAlert());

    mDb.insertMangaBookmark("a", "Alpha", 2);
    // Unmounting after the insert makes the storage the only reason left to refuse.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    confirm(launch(), R.id.menuBookmarkSave);
    assertTrue(latestAlert().startsWith("Mango wasn't able to access the SD card."));
  }

  @Test
  public void restoreBringsBackTheBackup() {
    mDb.insertMangaBookmark("a", "Alpha", 2);
    mDb.insertChapterBookmark("b", "Beta", 3, "Three", "c3", 9, 2);
    // Quotes, ampersands and angle brackets in ids check that escaped values come back unchanged.
    mDb.insertPageBookmark("c&\"<", "Gamma", 1, "One", "c1&", 5, 2, "<p3>", 5, false);
    mDb.insertPageBookmark("d", "Delta", 4, "Four", "c4", 7, 6, "p7", 5, true);
    final BookmarksActivity activity = launch();
    confirm(activity, R.id.menuBookmarkSave);
    // The snapshot includes the hidden row, which the backup lacks, so equality after restore
    // needs that row kept and Alpha, id 1, back with no duplicates of the rest.
    insertHiddenBookmark();
    final List<String> backedUp = table();
    mDb.deleteBookmark(1);

    confirm(activity, R.id.menuBookmarkLoad);

    assertEquals(backedUp, table());
    assertEquals("Mango successfully restored the backup.", latestAlert());
  }

  @Test
  public void restoreWithoutBackupLeavesTheTable() {
    mDb.insertMangaBookmark("a", "Alpha", 2);
    final List<String> before = table();

    confirm(launch(), R.id.menuBookmarkLoad);

    // With no backup file, the restore reports the missing file and leaves every row as it was.
    assertTrue(latestAlert().startsWith("File does not exist"));
    assertEquals(before, table());
  }
}
