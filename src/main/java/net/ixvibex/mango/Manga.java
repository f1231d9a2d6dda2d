/*
 * Names a manga by its title, which is also its library folder name.
 */
package net.ixvibex.mango;

public class Manga {
  public String title;

  public Manga(final String title) {
    this.title = title;
  }
}
