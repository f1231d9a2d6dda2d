/*
 * Lists each downloaded chapter folder as one text row, manga title then chapter id, in the order
 * readLibrary sorts them.
 */
package net.ixvibex.mango.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.ixvibex.mango.LibraryChapter;
import net.ixvibex.mango.MangoActivity;
import net.ixvibex.mango.MangoLibraryIO;
import net.ixvibex.mango.R;

/**
 * My Library: the downloaded chapters. Reading one is the reader's job, which is not in this program.
 */
public class LibraryBrowserActivity extends MangoActivity {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("My Library");
    // The layout must hold a ListView with id FindList, which gets the adapter below.
    inflateLayoutManager(this, R.layout.list_with_find);

    final ArrayList<String> rows = new ArrayList<String>();

    for (final LibraryChapter chapter : MangoLibraryIO.readLibrary()) {
      rows.add(chapter.manga.title + " " + chapter.chapter.id);
    }

    // With no chapters the single row is a message, so the list always shows at least one row.
    if (rows.isEmpty()) {
      rows.add("Your library is empty.");
    }

    ((ListView)findViewById(R.id.FindList)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
  }
}
