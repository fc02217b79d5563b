package T;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts T.ML in MicroEmulator's Headless host and drives it as a user: keys and commands. */
public class Emu {
  public static ML ml;

  static final java.util.Map<Field, Object> defaults = new java.util.HashMap<>();
  static final File home;

  static {
    // record stores in files of a new folder, so that a second start finds what the first saved
    try {
      home = java.nio.file.Files.createTempDirectory("emu").toFile();
      System.setProperty("user.home", home.toString());
      for (Field f : I.class.getFields())
        defaults.put(f, f.get(null));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A first start: the settings of T.I as shipped, no record stores. */
  public static ML fresh() throws Exception {
    for (Field f : defaults.keySet())
      f.set(null, defaults.get(f));
    delete(home);
    home.mkdir();
    return start();
  }

  static void delete(File f) {
    File[] files = f.listFiles();
    if (files != null)
      for (File c : files)
        delete(c);
    f.delete();
  }

  /** A first start, past the splash. */
  public static ML list() throws Exception {
    fresh();
    key(-5);
    return ml;
  }

  /** Opens chapter n from the chapter list and waits until its page is shown. */
  public static BS open(int n) {
    ml.ChapterList.setSelectedIndex(n - 1, true);
    command("Open");
    waitFor(() -> current() == ml.bookScreen && field(ml.bookScreen, "progress") == 0);
    return ml.bookScreen;
  }

  /** The book screen as it is drawn. */
  public static Image paint() {
    Image i = Image.createImage(ml.bookScreen.getWidth(), ml.bookScreen.getHeight());
    ml.bookScreen.paint(i.getGraphics());
    return i;
  }

  public static int pixel(Image i, int x, int y) {
    return count(i, x, y, 1, 1, -1);
  }

  /** How many pixels of the area have this colour; with colour -1, the colour of its one pixel. */
  public static int count(Image i, int x, int y, int w, int h, int colour) {
    int[] rgb = new int[w * h];
    i.getRGB(rgb, 0, w, x, y, w, h);
    int n = 0;
    for (int p : rgb)
      n += (p & 0xffffff) == colour ? 1 : 0;
    return colour < 0 ? rgb[0] & 0xffffff : n;
  }

  public static ML start() {
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "T.ML"});
    ml = (ML) MIDletBridge.getCurrentMIDlet();
    return ml;
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess(ml).getDisplayAccess();
  }

  public static Displayable current() {
    settle();
    return Display.getDisplay(ml).getCurrent();
  }

  /** Waits until the events sent so far have been handled. */
  public static void settle() {
    if (MIDletBridge.getMIDletContext(ml) == null)
      return; // destroyed
    // a few rounds: an event handled in one round may queue the screen change for the next
    for (int round = 0; round < 3; round++) {
      final boolean[] done = {false};
      Display.getDisplay(ml).callSerially(() -> done[0] = true);
      waitFor(() -> done[0]);
    }
  }

  /** Presses a key and lets it go once the press has been handled, as a finger does. */
  public static void key(int code) {
    access().keyPressed(code);
    settle();
    access().keyReleased(code);
    settle();
  }

  /** Runs the command with this label on the screen shown, as its soft keys would. */
  public static void command(String label) {
    Displayable d = current();
    for (Object o : access().getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) o).getCommand();
      if (c.getLabel().equals(label)) {
        access().commandAction(c, d);
        settle();
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + d);
  }

  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.yield();
    }
  }

  /** A private field of the program's own objects, as a debugger shows it. */
  public static int field(Object o, String name) {
    return ((Number) get(o, name)).intValue();
  }

  public static Object get(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
