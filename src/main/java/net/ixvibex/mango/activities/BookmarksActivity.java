/*
 * Lists the user's bookmarks from the SQLite database, filtered to one site that is chosen in a
 * spinner and kept in shared preferences under bookmarkSiteFilter, and backs them up to or
 * restores them from an XML file on external storage. onResume calls initializeBookmarks, which
 * rebuilds the filtered and sorted mBookmarks array, the unfiltered mAllBookmarks array, the list
 * adapter and the spinner. The adapter, generateDisplayText, the context menu and deleteBookmark
 * all index mBookmarks by list position, so they depend on that array matching the list. Backup
 * writes mAllBookmarks out as XML, and restore parses that format with BookmarksSaxHandler before
 * it replaces the database rows and calls initializeBookmarks again.
 */
package net.ixvibex.mango.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.SAXParserFactory;

import net.ixvibex.mango.Bookmark;
import net.ixvibex.mango.Mango;
import net.ixvibex.mango.MangoActivity;
import net.ixvibex.mango.MangoSQLite;
import net.ixvibex.mango.R;
import net.ixvibex.mango.ui.MangoAdWrapperView;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BookmarksActivity extends MangoActivity {
  private ArrayAdapter<String> mFilterAdapter;
  /**
   * List position saved when the context menu is built and read back when one of its items is
   * chosen.
   */
  private int mContextPosition;
  private ListView mListview;
  private Spinner mFilterSpinner;
  /**
   * Site id for each spinner entry, kept at the same index as that entry's label in
   * mFilterAdapter.
   */
  private ArrayList<Integer> mFilterIds;
  /**
   * Bookmarks of the selected site only, sorted by BookmarkComparator; a list position is an index
   * into this array.
   */
  private Bookmark[] mBookmarks;
  /**
   * Every loaded bookmark of every site except type 3, in database order; this is the set that
   * backupBookmarks writes out.
   */
  private Bookmark[] mAllBookmarks;
  private BookmarksAdapter mAdapter;
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // BEGIN SCREEN-SPECIFIC CONTENT
    super.mTitleOverride = true;
    this.setTitle("Bookmarks");
    super.inflateLayoutManager(this, R.layout.bookmarks);
    
    mListview = (ListView)findViewById(R.id.bookmarksList);
    mFilterSpinner = (Spinner)findViewById(R.id.bookmarksFilter);

    mFilterSpinner.setPrompt("Show bookmarks for...");
    // Registering the list makes a long press on a row call onCreateContextMenu with that row's
    // position.
    this.registerForContextMenu(mListview);

    super.setAdView((MangoAdWrapperView)findViewById(R.id.bookmarksAdLayout));
    super.setJpBackground(R.drawable.jp_bg_bookmarks);
    super.setJpVerticalOffsetView(mFilterSpinner);

    // END SCREEN-SPECIFIC CONTENT

    super.logEvent("View Bookmarks", null);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.bookmarksmenu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Each of the two custom items only shows a confirmation dialog, and the backup or restore
    // runs from that dialog's positive button; true marks the item as handled and any other item
    // goes to the superclass.
    boolean result = false;

    if (item.getItemId() == R.id.menuBookmarkLoad) {
      final AlertDialog alert = new Builder(this).create();
      alert.setTitle("Restore Bookmarks");
      alert.setMessage("Mango will now load the bookmarks stored on the SD card into your user data. This will" +
        " delete any existing bookmarks, replacing them with the ones on the SD card.\n\nAre you sure?");
      alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes, restore!", new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          restoreBookmarks();
        }
      });

      alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No, never mind.", new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Do nothing.
        }
      });
      
      alert.show();
      result = true;
    }
    else if (item.getItemId() == R.id.menuBookmarkSave) {
      final AlertDialog alert = new Builder(this).create();
      alert.setTitle("Backup Bookmarks");
      alert.setMessage("Mango will now save all of your bookmarks, including those for other sites, to a file on the" +
        " SD card. Any existing backup will be overwritten.\n\nContinue?");
      alert.setButton(DialogInterface.BUTTON_POSITIVE, "Backup", new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          backupBookmarks();
        }
      });

      alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Do nothing.
        }
      });

      alert.show();
      
      result = true;
    }
    else {
      result = super.onOptionsItemSelected(item);
    }

    return result;

  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
    try {
      super.onCreateContextMenu(menu, v, menuInfo);

      // The cast expects the menu to come from the registered ListView, whose menu info carries
      // the row position.
      final AdapterContextMenuInfo ami = (AdapterContextMenuInfo)menuInfo;
      // The header uses the same text as the row, taken from mBookmarks at the pressed position.
      menu.setHeaderTitle(this.generateDisplayText(ami.position));
      mContextPosition = ami.position;

      // Item ids 0 and 1 are the ones that onContextItemSelected switches on.
      menu.add(0, 0, 0, "Open Bookmark");
      menu.add(0, 1, 1, "Delete Bookmark");

    }
    catch (final Exception ex) {
      Mango.Log(ex.toString());
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean result = false;
    
    // The chosen action acts on the position saved in onCreateContextMenu, not on the item's own
    // menu info.
    switch (item.getItemId()) {
      case 0:
        this.openBookmark(mContextPosition);
        result = true;
        break;

      case 1:
        this.deleteBookmark(mContextPosition);
        result = true;
        break;

      default:
        result = super.onContextItemSelected(item);
        break;
    }
    
    return result;
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // A progress dialog held in the shared static field is dismissed whenever any dialog id is
    // created here.
    if (Mango.DIALOG_DOWNLOADING != null) {
      Mango.DIALOG_DOWNLOADING.dismiss();
    }

    Dialog result = null;

    // Id 0 builds a cancelable spinner-style progress dialog and publishes it through
    // Mango.DIALOG_DOWNLOADING so that pendingItemFailed can dismiss it later.
    if (id == 0) {
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setTitle("Hang tight...");
      dialog.setMessage("Mango is downloading some more information about this chapter...");
      dialog.setIndeterminate(true);
      dialog.setCancelable(true);
      result = dialog;

      Mango.DIALOG_DOWNLOADING = dialog;
    }
    else {
      result = super.onCreateDialog(id);
    }

    return result;
  }

  /**
   * Rebuilds every piece of list state from the database: it loads the bookmarks, fills both
   * arrays, sorts the filtered one, sets a new list adapter and rebuilds the site spinner. It runs
   * again after a filter change, a delete and a restore, so each of those shows fresh data and
   * fresh counts.
   */
  private void initializeBookmarks() {
    final ArrayList<Bookmark> bookmarkArrayList = new ArrayList<Bookmark>();
    final ArrayList<Bookmark> allBookmarksArrayList = new ArrayList<Bookmark>();
    Cursor c = null;
    
    MangoSQLite db = new MangoSQLite(this);

    try {
      db.open();
      // The first cursor supplies only the row id in column 0, and the full row for each id is
      // then read through getBookmark.
      c = db.getAllBookmarks();

      if (c != null && c.moveToFirst()) {
        do {
          final Bookmark newbm = new Bookmark();
          final Cursor bc = db.getBookmark(c.getInt(0));

          // Columns are copied by position, 0 to 9: manga id, manga name, chapter index, chapter
          // name, chapter id, chapter count, page index, page id, type and site id. Any column
          // past 9 is ignored.
          for (int i=0; i<bc.getColumnCount(); i++) {
            newbm.rowId = c.getInt(0);

            switch (i) {
              case 0:
                newbm.mangaId = bc.getString(0);
                break;

              case 1:
                newbm.mangaName = bc.getString(1);
                break;

              case 2:
                newbm.chapterIndex = bc.getInt(2);
                break;

              case 3:
                newbm.chapterName = bc.getString(3);
                break;

              case 4:
                newbm.chapterId = bc.getString(4);
                break;

              case 5:
                newbm.chapterCount = bc.getInt(5);
                break;

              case 6:
                newbm.pageIndex = bc.getInt(6);
                break;

              case 7:
                newbm.pageId = bc.getString(7);
                break;

              case 8:
                newbm.bookmarkType = bc.getInt(8);
                break;

              case 9:
                newbm.siteId = bc.getInt(9);
                break;
            }
          }
          
          bc.close();

          // Type 3 bookmarks are left out of both arrays, so they are neither listed nor backed
          // up.
          if (newbm.bookmarkType != 3) {
            // While no filter has been stored, the current site id is used, so bookmarks start out
            // filtered to the site in use.
            if (newbm.siteId == Mango.getSharedPreferences().getInt("bookmarkSiteFilter", Mango.getSiteId())) {
              bookmarkArrayList.add(newbm);
            }

            allBookmarksArrayList.add(newbm);
          }
        }
        while (c.moveToNext());
      }
    }
    catch (final SQLException ex) {
      // On a database error the list shows a single error row and the method returns early, so the
      // arrays, adapter and spinner keep whatever they held before, which is null on the first
      // load.
      Mango.alert("Mango encountered an error while retrieving your bookmarks from the SQLite database! If this" +
        " happens again, please let us know, along with the following data:\n\n" +
        ex.getClass().getSimpleName() + ": " + ex.getMessage(), "Serious Business", this);
      mListview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { "Error loading bookmarks!" }));
      return;
    }
    finally {
      if (c != null) {
        c.close();
      }
      db.close();
    }

    mAllBookmarks = new Bookmark[allBookmarksArrayList.size()];
    allBookmarksArrayList.toArray(mAllBookmarks);
    mBookmarks = new Bookmark[bookmarkArrayList.size()];
    bookmarkArrayList.toArray(mBookmarks);
    // Only the displayed array is sorted, and mAllBookmarks keeps database order.
    Arrays.sort(mBookmarks, new BookmarkComparator());

    // The adapter is created after mBookmarks is assigned because its constructor hands that array
    // to ArrayAdapter as the backing data.
    mAdapter = new BookmarksAdapter(this);
    mListview.setAdapter(mAdapter);

    mListview.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        BookmarksActivity.this.openBookmark(position);
      }
    });

    // A new spinner adapter and a new id list are created on each call, so their positions stay
    // aligned with each other.
    mFilterAdapter = new ArrayAdapter<String>(BookmarksActivity.this, android.R.layout.simple_spinner_item);
    mFilterIds = new ArrayList<Integer>();
    mFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mFilterSpinner.setAdapter(mFilterAdapter);

    db = new MangoSQLite(this);
    db.open();

    // Site ids 1 to 8 are probed. A site gets a spinner entry if it has bookmarks or is the stored
    // filter (the current site while none is stored), so the selected site still appears at zero
    // items. mFilterIds holds the site id for each entry at the same position.
    for (int i = 1; i < 9; i++) {
      // A site with 2 bookmarks gets the label "Name (2 items)", and one with 1 gets "Name (1
      // item)". A site with none is listed as "(0 items)" only if it is the stored filter.
      final int items = db.getBookmarkCount(i);

      if (items != 0 || i == Mango.getSharedPreferences().getInt("bookmarkSiteFilter", Mango.getSiteId())) {
        mFilterAdapter.add(Mango.getSiteName(i) + " (" + items + " item" + (items == 1 ? "" : "s") + ")");
        mFilterIds.add(new Integer(i));

        if (i == Mango.getSharedPreferences().getInt("bookmarkSiteFilter", Mango.getSiteId())) {
          // The entry just added sits at getCount() - 1, so the spinner opens on the stored
          // filter's site.
          mFilterSpinner.setSelection(mFilterAdapter.getCount() - 1);
        }
      }
    }

    db.close();

    // When the spinner reports the site that is already stored, as happens for the selection set
    // above, nothing happens. Only a different site saves the preference and rebuilds the screen
    // by calling this method again.
    mFilterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
        final int siteId = mFilterIds.get(position);

        if (siteId != Mango.getSharedPreferences().getInt("bookmarkSiteFilter", Mango.getSiteId())) {
          Mango.getSharedPreferences().edit().putInt("bookmarkSiteFilter", siteId).commit();
          initializeBookmarks();

          Mango.Log(Mango.getSiteName(siteId));
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parentView) {
        // Do nothing.
      }
    });

    // An empty filtered list is replaced by one placeholder row, and the click listener is removed
    // so that tapping the placeholder does not reach openBookmark with an index outside
    // mBookmarks.
    if (bookmarkArrayList.size() == 0) {
      mListview.setAdapter(new ArrayAdapter<String>(BookmarksActivity.this, android.R.layout.simple_list_item_1, new String[] { "No bookmarks for this site!" }));
      mListview.setOnItemClickListener(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloading on every resume picks up bookmarks that were added or changed while another screen
    // was open.
    this.initializeBookmarks();
  }

  private void openBookmark(final int index) {
    Mango.Log("Not implemented");
  }

  /**
   * The index is a position in mBookmarks. The row is deleted by its database rowId, and
   * initializeBookmarks then rebuilds the list so positions match the array again.
   */
  private void deleteBookmark(final int index) {
    final AlertDialog alert = new Builder(this).create();
    alert.setTitle(generateDisplayText(index));
    alert.setMessage("Do you really want to delete this bookmark?");

    alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yep, delete it", new OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        final MangoSQLite db = new MangoSQLite(BookmarksActivity.this);
        try {
          db.open();
          db.deleteBookmark(mBookmarks[index].rowId);
          db.close();

          initializeBookmarks();

          if (mBookmarks.length > 0) {
            // After the reload the list scrolls to the row that came before the deleted one.
            mListview.setSelection(index - 1);
          }
        }
        catch (final SQLException ex) {
          // If the delete fails, the error is shown and the list is not reloaded.
          Mango.alert("There was a problem deleting the bookmark from the SQLite database!\n\n" +
            ex.getClass().getSimpleName() + ": " + ex.getMessage(), BookmarksActivity.this);
          return;
        }
        finally {
          db.close();
        }
      }
    });

    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No, never mind", new OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Do nothing.
      }
    });

    alert.show();
  }

  public void loadPendingBookmark(final Bookmark bookmark) {
    
  }

  /**
   * Holds a row's child views in the row's tag, so that recycled rows skip the findViewById
   * lookups.
   */
  class ViewHolder {
    TextView text;
    ImageView icon;
    ImageView star;
  }

  /**
   * Backed by the mBookmarks array that existed when it was built; reloads build a new adapter
   * instead of updating this one. The icon bitmap is decoded once per adapter and shared by every
   * row.
   */
  class BookmarksAdapter extends ArrayAdapter<Bookmark> {
    LayoutInflater mInflater = null;
    Bitmap mIcon;

    public BookmarksAdapter(final Activity context) {
      super(context, R.layout.iconlistrow, mBookmarks);
      mInflater = context.getLayoutInflater();
      mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bookmarks);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      ViewHolder holder;

      // A null convertView means a new row must be inflated; otherwise the recycled row's tag
      // already holds its views.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.iconlistrow, null);

        holder = new ViewHolder();
        holder.text = (TextView)convertView.findViewById(R.id.label);
        holder.icon = (ImageView)convertView.findViewById(R.id.icon);
        holder.star = (ImageView)convertView.findViewById(R.id.star);
        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder)convertView.getTag();
      }

      // The text comes from the outer mBookmarks, the same array that backs this adapter, so the
      // position means the same thing in both. The star is hidden on every row.
      holder.text.setText(generateDisplayText(position));
      holder.icon.setImageBitmap(mIcon);
      holder.star.setVisibility(View.INVISIBLE);
      convertView.setId(position);

      return convertView;
    }
  }

  /**
   * Orders bookmarks by type first, lower types before higher, then within a type by manga name,
   * chapter index and page index as far as the type carries them. Example: Z type 0, B chapter 2
   * type 1 and B chapter 1 type 1 sort as Z, B chapter 1, B chapter 2.
   */
  private class BookmarkComparator implements Comparator<Bookmark> {
    @Override
    public int compare(final Bookmark o1, final Bookmark o2) {
      try {
      // Two type-4 bookmarks are ordered by updateTime, newest first.
      if (o1.bookmarkType == 4 && o2.bookmarkType == 4) { // Sort By Last Modified
        return o1.updateTime < o2.updateTime ? 1 : o1.updateTime > o2.updateTime ? -1 : 0;
      }
      else if (o1.bookmarkType == o2.bookmarkType) { // Sort By Label
        if (o1.bookmarkType == 0) {
          // Type 0 is ordered by manga name alone.
          return o1.mangaName.compareTo(o2.mangaName);
        }
        else if (o1.bookmarkType == 1) {
          // Type 1 is ordered by manga name, and by chapter index when the names match.
          return TextUtils.equals(o1.mangaName, o2.mangaName) ?
            o1.chapterIndex < o2.chapterIndex ? -1 : o1.chapterIndex > o2.chapterIndex ? 1 : 0 :
            o1.mangaName.compareTo(o2.mangaName);
        }
        else if (o1.bookmarkType == 2 || o1.bookmarkType == 4) {
            // Type 2 is ordered by name, then by chapter index, then by page index, so pages of
            // one chapter appear in reading order.
            return TextUtils.equals(o1.mangaName, o2.mangaName) ?
              o1.chapterIndex == o2.chapterIndex ?
                o1.pageIndex < o2.pageIndex ? -1 : o1.pageIndex > o2.pageIndex ? 1 : 0 :
                o1.chapterIndex < o2.chapterIndex ? -1 : o1.chapterIndex > o2.chapterIndex ? 1 : 0:
              o1.mangaName.compareTo(o2.mangaName);
        }
      }

      // Bookmarks of different types are ordered by type number, so all type 0 bookmarks come
      // before type 1, then type 2, then type 4.
      return o1.bookmarkType < o2.bookmarkType ? -1 : 1;
      }
      catch (final Exception ex) {
          // Any exception during the comparison, such as a null manga name reaching compareTo,
          // makes the pair compare as equal.
          return 0;
      }
    }
  }

  /**
   * Builds a row label from mBookmarks at the given index. For example, type 2 with manga X,
   * chapter id 12 and page id 5 gives "X: 12 page 5". Type 4 adds " (Offline)" to that form, and
   * any type other than 0, 1, 2 or 4 gives an empty string.
   */
  private String generateDisplayText(int index) {
    String itemdisplay = "";
    final Bookmark itembookmark = mBookmarks[index];

    if (itembookmark.bookmarkType == 0) {
      itemdisplay = itembookmark.mangaName;
    }

    if (itembookmark.bookmarkType == 1) {
      itemdisplay = itembookmark.mangaName + ": " + itembookmark.chapterId;
    }

    if (itembookmark.bookmarkType == 2) {
      itemdisplay = itembookmark.mangaName + ": " + itembookmark.chapterId + " page " + itembookmark.pageId;
    }
    
    if (itembookmark.bookmarkType == 4) {
      itemdisplay = itembookmark.mangaName + ": " + itembookmark.chapterId + " page " + itembookmark.pageId + " (Offline)";
    }

    return itemdisplay;
  }

  private void backupBookmarks() {
    // Backup works on mAllBookmarks, so it covers every site but no type 3 bookmarks.
    if (mAllBookmarks.length == 0) {
      Mango.alert("There aren't any bookmarks for Mango to backup!", this);
      return;
    }

    Mango.Log("Backing up bookmarks.");
    Mango.Log("Doing file I/O on the event thread and IDGAF.");

    final String state = Environment.getExternalStorageState();

    // Only a fully mounted card is accepted, because this method writes; a read-only mount is
    // refused.
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Mango.alert("Mango wasn't able to access the SD card. If your device is plugged into a computer, disable USB Mass Storage Mode first.", this);

      return;
    }

    BufferedWriter writer = null;
    java.io.File userDir = new java.io.File(Environment.getExternalStorageDirectory() + "/Mango/user/");

    try {
      userDir.mkdirs();
      java.io.File outFile = new java.io.File(Environment.getExternalStorageDirectory() + "/Mango/user/bookmarks.xml");

      // Any earlier backup is deleted before a new file is created, so the output holds only this
      // run.
      if (outFile.exists()) outFile.delete();
      outFile.createNewFile();
      
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8"));
      // The leading XML comment is skipped by the SAX parser on restore. The bookmarks root
      // element follows it.
      writer.write("<!--Warning: editing this file and then trying to restore it may crash Mango, break your" +
        " bookmarks, destroy your phone, kill your dog, burn down your house, cause a nuclear reactor meltdown," +
        " or otherwise result in all manner of undesirable effects. Don't do it.\n" +
        "If all hell breaks lose, or if you can't open your bookmarks screen after restoring, select Clear User" +
        " Data from the Settings Menu.-->\r\n\r\n<bookmarks>");

      for (int i=0; i<mAllBookmarks.length; i++) {
        final Bookmark temp = mAllBookmarks[i];
        // Each bookmark becomes a bookmark element holding one child element per field with a
        // value attribute; BookmarksSaxHandler reads these back as each element's first attribute.
        // String fields are escaped and numbers are written as they are.
        writer.append("<bookmark rowid=\"" + String.valueOf(temp.rowId) + "\">");
        writer.append("<seriesid value=\"" + getXmlFormattedString(temp.mangaId) + "\"/>");
        writer.append("<seriesname value=\"" + getXmlFormattedString(temp.mangaName) + "\"/>");
        writer.append("<chapterindex value=\"" + String.valueOf(temp.chapterIndex) + "\"/>");
        writer.append("<chapterid value=\"" + getXmlFormattedString(temp.chapterId) + "\"/>");
        writer.append("<chaptername value=\"" + getXmlFormattedString(temp.chapterName) + "\"/>");
        writer.append("<chaptercount value=\"" + String.valueOf(temp.chapterCount) + "\"/>");
        writer.append("<pageindex value=\"" + String.valueOf(temp.pageIndex) + "\"/>");
        writer.append("<pageid value=\"" + getXmlFormattedString(temp.pageId) + "\"/>");
        writer.append("<bookmarktype value=\"" + String.valueOf(temp.bookmarkType) + "\"/>");
        writer.append("<mangasite value=\"" + String.valueOf(temp.siteId) + "\"/>");
        writer.append("</bookmark>\n");
      }
      
      writer.append("</bookmarks>");

      // The buffered text is flushed to the file when the writer is closed in the finally block.
      Mango.alert("Mango successfully exported bookmarks to the following location on the SD card:\n" +
        "/Mango/user/bookmarks.xml", this);
    }
    catch (final IOException ex) {
      Mango.alert("Mango couldn't save bookmark data to the SD card. See below for details.\n\n" +
        ex.getClass().getSimpleName() + ": " + ex.getMessage(), this);
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        }
        catch (final IOException ex) {
          // Do nothing.
        }
      }
    }
  }

  private String getXmlFormattedString(final String text) {
    // A null field is written as the literal text null, which restores as that string. The
    // ampersand is replaced first so entities added by later replacements are not escaped again:
    // a"b becomes a&quot;b, not a&amp;quot;b.
    return text == null ? "null" : text
      .replace("&", "&amp;")
      .replace("\"", "&quot;")
      .replace("<", "&lt;")
      .replace(">", "&gt;");
  }

  private void restoreBookmarks() {
    Mango.Log("Restoring bookmarks.");
    Mango.Log("Doing file I/O on the event thread and IDGAF.");

    final String state = Environment.getExternalStorageState();

    // startsWith accepts both mounted states, because the read-only state's value begins with the
    // mounted value, and reading needs only read access.
    if (!state.startsWith(Environment.MEDIA_MOUNTED)) {
      Mango.alert("Mango wasn't able to access the SD card. If your device is plugged into a computer, disable USB Mass Storage Mode first.", this);

      return;
    }

    // Valid states: MEDIA_MOUNTED, MEDIA_MOUNTED_READ_ONLY

    BufferedReader reader = null;

    try {
      final java.io.File file = new java.io.File(Environment.getExternalStorageDirectory() + "/Mango/user/bookmarks.xml");
      
      if (!file.exists()) {
        Mango.alert("File does not exist (" + file.getAbsolutePath() + ")", this);
        return;
      }

      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

      final StringBuilder xml = new StringBuilder();
      int read;
      char[] buffer = new char[8192];

      // The whole file is read into memory in 8192-character chunks. read returns -1 at the end of
      // the file, which ends the loop.
      while ((read = reader.read(buffer)) > 0) {
        xml.append(buffer, 0, read);
        buffer = new char[8192];
      }

      final String xmlString = xml.toString();
      
      final XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

      // Report each element's local name to the handler, and keep external entities out of the
      // parsed backup.
      try {
        parser.setFeature("http://xml.org/sax/features/namespaces", true);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (final SAXException ex) {
        // Parser doesn't support these features.
      }

      final BookmarksSaxHandler handler = new BookmarksSaxHandler();
      parser.setContentHandler(handler);
      // Parsing finishes before the database is touched, so a malformed file or a non-numeric
      // value raises an error in the outer catch and leaves the existing bookmarks unchanged.
      parser.parse(new InputSource(new StringReader(xmlString)));
      final ArrayList<Bookmark> bookmarksArrayList = new ArrayList<Bookmark>();
      bookmarksArrayList.addAll(handler.getAllBookmarks());

      Mango.Log(bookmarksArrayList.size());
      
      final MangoSQLite db = new MangoSQLite(this);

      try {
        db.open();

        // Delete every bookmark except those of type 3.
        db.db.execSQL("DELETE FROM tBookmarks WHERE NOT bookmarkType = 3");

        // Rows are inserted from their fields only. The handler does not read the rowid attribute,
        // and any type other than 0, 1, 2 or 4 is skipped. Types 2 and 4 share insertPageBookmark
        // and differ only in its last flag.
        for (final Bookmark bm : bookmarksArrayList) {
          switch (bm.bookmarkType) {
            case 0:
              db.insertMangaBookmark(bm.mangaId, bm.mangaName, bm.siteId);
              break;

            case 1:
              db.insertChapterBookmark(bm.mangaId, bm.mangaName, bm.chapterIndex, bm.chapterName, bm.chapterId, bm.chapterCount, bm.siteId);
              break;

            case 2:
              db.insertPageBookmark(bm.mangaId, bm.mangaName, bm.chapterIndex, bm.chapterName, bm.chapterId, bm.chapterCount, bm.pageIndex, bm.pageId, bm.siteId, false);
              break;
            case 4:
              db.insertPageBookmark(bm.mangaId, bm.mangaName, bm.chapterIndex, bm.chapterName, bm.chapterId, bm.chapterCount, bm.pageIndex, bm.pageId, bm.siteId, true);
          }
        }
      }
      catch (final Throwable ex) {
        db.close();
        throw ex;
      }

      db.close();
      // The reload shows the restored rows and recounts the spinner entries for each site.
      initializeBookmarks();
      Mango.alert("Mango successfully restored the backup.", this);
    }
    catch (final Exception ex) {
      Mango.alert("Mango couldn't restore bookmark data from the SD card. See below for details.\n\n" +
        ex.getClass().getSimpleName() + ": " + ex.getMessage(), this);
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (final IOException ex) {
          // Do nothing.
        }
      }
    }
  }

  /**
   * Expects Mango.DIALOG_DOWNLOADING to have been set through onCreateDialog(0), because the field
   * is dismissed without a null check before the message is shown.
   */
  public void pendingItemFailed(final String data) {
    Mango.DIALOG_DOWNLOADING.dismiss();
    Mango.alert(data, this);
  }
  
  /**
   * Builds Bookmark objects from the backup format while a SAX parse runs. A bookmark start tag
   * creates thisBookmark, field tags fill it, and the bookmark end tag appends it to allBookmarks.
   */
  public static class BookmarksSaxHandler extends DefaultHandler
  {
    /**
     * Returns the list built by the most recent parse, which stays null until startDocument has
     * run.
     */
    public ArrayList<Bookmark> getAllBookmarks() {
      return allBookmarks;
    }

    ArrayList<Bookmark> allBookmarks;
    Bookmark thisBookmark;
    
    @Override
    public void startDocument() throws SAXException {
      super.startDocument();
      // Resetting here lets one handler instance be reused for another parse without keeping
      // earlier results.
      allBookmarks = new ArrayList<Bookmark>();
      thisBookmark = null;
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
      // Each field is an element whose first attribute holds the value.
      if (localName.equalsIgnoreCase("bookmark")) {
        thisBookmark = new Bookmark();
      }
      else if (localName.equalsIgnoreCase("seriesid")) { thisBookmark.mangaId = attributes.getValue(0); }
      else if (localName.equalsIgnoreCase("seriesname")) { thisBookmark.mangaName = attributes.getValue(0); }
      else if (localName.equalsIgnoreCase("chapterindex")) { thisBookmark.chapterIndex = Integer.parseInt(attributes.getValue(0)); }
      else if (localName.equalsIgnoreCase("chapterid")) { thisBookmark.chapterId = attributes.getValue(0); }
      else if (localName.equalsIgnoreCase("chaptername")) { thisBookmark.chapterName = attributes.getValue(0); }
      else if (localName.equalsIgnoreCase("chaptercount")) { thisBookmark.chapterCount = Integer.parseInt(attributes.getValue(0)); }
      else if (localName.equalsIgnoreCase("pageindex")) { thisBookmark.pageIndex = Integer.parseInt(attributes.getValue(0)); }
      else if (localName.equalsIgnoreCase("pageid")) { thisBookmark.pageId = attributes.getValue(0); }
      else if (localName.equalsIgnoreCase("bookmarktype")) { thisBookmark.bookmarkType = Integer.parseInt(attributes.getValue(0)); }
      else if (localName.equalsIgnoreCase("mangasite")) { thisBookmark.siteId = Integer.parseInt(attributes.getValue(0)); }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
      super.endElement(uri, localName, name);

      // The null check keeps a bookmark end tag that has no matching start from adding anything.
      if (thisBookmark != null) {
        if (localName.equalsIgnoreCase("bookmark")) {
          allBookmarks.add(thisBookmark);
        }
      }
    }
  }
}
