import javax.microedition.lcdui.Image;

/**
 * A name table of images. Each name gets a slot on first use, even when no file of that name
 * exists; such a slot keeps a null image. Images are read from /NAME.png.
 */
public class ResourceManager {
  public static Image[] images = new Image[0];

  /** Slots handed out so far. */
  public static int count;

  private static String[] names = new String[0];

  public static int indexOf(String name) {
    for (int i = count - 1; i >= 0; i--) {
      if (names[i].equals(name))
        return i;
    }
    if (count == names.length) {
      String[] moreNames = new String[count + 16];
      Image[] moreImages = new Image[count + 16];
      System.arraycopy(names, 0, moreNames, 0, count);
      System.arraycopy(images, 0, moreImages, 0, count);
      names = moreNames;
      images = moreImages;
    }
    names[count] = name;
    return count++;
  }

  /**
   * Reads the image of slot id unless it is already there. Ids outside the table are ignored.
   */
  public void load(int id) {
    if (id < 0 || id >= count || images[id] != null)
      return;
    try {
      images[id] = Image.createImage("/" + names[id] + ".png");
    } catch (Exception ex) {
      images[id] = null;
    }
  }

  /**
   * Makes sure the image of slot id is in memory now; a screen calls it for the images it is
   * about to draw.
   */
  public void retain(int id) {
    load(id);
  }

  public static void unload(int id) {
    if (id >= 0 && id < count)
      images[id] = null;
  }

  /** Lets the runtime take back the memory of unloaded images. */
  public static void collect() {
    System.gc();
  }

  public void clear() {
    images = new Image[0];
    names = new String[0];
    count = 0;
  }
}
