/*
 * Identifies a chapter by its id, which also names its library folder.
 */
package net.ixvibex.mango;

public class Chapter {
  public String id;

  public Chapter(final String id) {
    this.id = id;
  }
}
