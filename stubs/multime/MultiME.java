// Stand-in for the multime runtime, which ran several MIDlets in one: here a single MIDlet runs,
// so record stores, images and resources go straight to MIDP, keys straight to the canvas, and
// no command is taken before the MIDlet sees it.
package multime;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public class MultiME {
  public static void classLoaded(String name) {
  }

  public static RecordStore openRecordStore(String name, boolean create, String owner)
      throws RecordStoreException {
    return RecordStore.openRecordStore(name, create);
  }

  public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
    RecordStore.deleteRecordStore(name);
  }

  public static Image createImage(String path, String owner) throws java.io.IOException {
    return Image.createImage(path);
  }

  public static InputStream getResourceAsStream(Class cls, String path, String owner) {
    return cls.getResourceAsStream(path);
  }

  /** The canvas that got the last key press: a release goes only to the canvas that saw its press. */
  private static Canvas pressed;

  public static void globalKeyPressed(Canvas canvas, int code) {
    pressed = canvas;
    ((PublicKeys) canvas).__keyPressed(code);
  }

  public static void globalKeyRepeated(Canvas canvas, int code) {
    ((PublicKeys) canvas).__keyRepeated(code);
  }

  public static void globalKeyReleased(Canvas canvas, int code) {
    if (canvas == pressed)
      ((PublicKeys) canvas).__keyReleased(code);
  }

  public static boolean previewCommandAction(CommandListener listener, Command cmd, Displayable d) {
    return false;
  }
}
