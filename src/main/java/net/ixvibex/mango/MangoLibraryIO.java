/*
 * Maps library chapters to folders on external storage and keeps a text report of downloads that
 * only grows. The downloader writes pages into getChapterFolder and calls deleteChapter and
 * addReportLine. readLibrary rebuilds chapters from folder names alone, so a folder's name is the
 * only record of its manga title and chapter id.
 */
package net.ixvibex.mango;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library's files on external storage: /Mango/library/<manga title>/<chapter id>/ holds a
 * chapter's pages, and /Mango/downloadreport.txt the download report.
 */
public class MangoLibraryIO {
  private static File getLibraryFolder() {
    return new File(Environment.getExternalStorageDirectory(), "Mango/library");
  }

  private static File getReportFile() {
    return new File(Environment.getExternalStorageDirectory(), "Mango/downloadreport.txt");
  }

  public static File getChapterFolder(final LibraryChapter chapter) {
    // Titles and ids go into the path unchanged, e.g. title One and id 5 give Mango/library/One/5.
    return new File(new File(getLibraryFolder(), chapter.manga.title), chapter.chapter.id);
  }

  public static void deleteChapter(final LibraryChapter chapter) {
    final File folder = getChapterFolder(chapter);
    final File[] pages = folder.listFiles();

    // listFiles gives null for a missing folder, so deleting an absent chapter does nothing.
    for (int i = 0; pages != null && i < pages.length; i++) {
      pages[i].delete();
    }

    // The folder is deleted last because File.delete fails on a folder that still holds files.
    folder.delete();
  }

  /** Every chapter in the library, sorted by manga title, then chapter id; their pages are not listed. */
  public static ArrayList<LibraryChapter> readLibrary() {
    final ArrayList<LibraryChapter> chapters = new ArrayList<LibraryChapter>();
    final File[] titles = getLibraryFolder().listFiles();

    if (titles != null) {
      // Files compare by path name as text, so a chapter folder named 10 sorts before one named 9.
      Arrays.sort(titles);

      for (final File title : titles) {
        // A plain file in the library folder lists as null and is skipped.
        final File[] chapterFolders = title.listFiles();

        if (chapterFolders != null) {
          Arrays.sort(chapterFolders);

          for (final File chapterFolder : chapterFolders) {
            chapters.add(new LibraryChapter(new Manga(title.getName()), new Chapter(chapterFolder.getName()), null));
          }
        }
      }
    }

    return chapters;
  }

  public static void addReportLine(final String line) {
    // Creates the Mango folder on first use; opening in append mode keeps the earlier lines.
    getReportFile().getParentFile().mkdirs();

    try (Writer writer = new OutputStreamWriter(new FileOutputStream(getReportFile(), true), StandardCharsets.UTF_8)) {
      writer.write(line + "\n");
    }
    catch (final IOException ex) {
      // A write failure is logged, never thrown, so callers never see it.
      Mango.Log("Couldn't write the download report: " + ex);
    }
  }

  public static String readReportData() {
    try {
      // Decodes the whole report as UTF-8; a missing or unreadable file gives the message below
      // instead.
      return new String(Files.readAllBytes(getReportFile().toPath()), StandardCharsets.UTF_8);
    }
    catch (final IOException ex) {
      return "Nothing has been downloaded yet, so there is no report.";
    }
  }
}
