package T;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts T.ML in MicroEmulator's Headless host and drives it as a user: keys and commands. */
public class Emu {
  public static ML ml;

  public static ML start() {
    Headless.main(new String[] {"--appclassloader", "system", "T.ML"});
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
    final boolean[] done = {false};
    Display.getDisplay(ml).callSerially(() -> done[0] = true);
    waitFor(() -> done[0]);
  }

  public static void key(int code) {
    access().keyPressed(code);
    access().keyReleased(code);
    settle();
  }

  /** Runs the command with this label on the screen shown, as its soft key would. */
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
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return ((Number) f.get(o)).intValue();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
