package T;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Key settings: one field per reader command 801..830 with the key that runs it. ML hands this
 * form the MIDlet, then the chapter list, through equals().
 */
public class ReadKeys extends Form implements CommandListener, ItemCommandListener {
  private ML ml;
  private List list;
  private final Command cmdKeys = new Command(ML.Text(44), Command.SCREEN, 6);
  private final Command cmdBack = new Command(ML.Text(7), Command.BACK, 1);
  private final Command cmdCapture = new Command(ML.Text(76), Command.ITEM, 1);

  public ReadKeys() {
    super(ML.Text(44));
    addCommand(cmdBack);
    setCommandListener(this);
  }

  /** Takes the MIDlet, then the chapter list; afterwards tells whether a command is this form's. */
  public boolean equals(Object o) {
    if (ml == null) {
      ml = (ML) o;
      short[] keys = ml.bookScreen.keyMap;
      for (int i = 0; i < 30; i++) {
        TextField field = new TextField(ML.Text(45 + i), keys == null || keys[i] == 0 ? "" : KeyText(keys[i]), 10, TextField.ANY);
        field.setDefaultCommand(cmdCapture);
        field.setItemCommandListener(this);
        append(field);
      }
    } else if (list == null) {
      list = (List) o;
      list.addCommand(cmdKeys);
    }
    return o == cmdKeys;
  }

  /** A key as BS.__keyReleased writes it: digits, '*' and '#' quoted, other codes as numbers. */
  static String KeyText(int code) {
    return code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9 || code == Canvas.KEY_STAR
      || code == Canvas.KEY_POUND ? "'" + (char) code + "'" : Integer.toString(code);
  }

  public void commandAction(Command c, Item item) {
    BS capture = new BS(ml, this, ML.Text(75) + item.getLabel());
    capture.KeyItem = item;
    FakeDisplay.getDisplay(ml).setCurrent(capture);
  }

  /** Back: saves the 30 codes to "$Keys" and puts them in force. */
  public void commandAction(Command c, Displayable d) {
    byte[] rec = new byte[60];
    for (int i = 0; i < 30; i++) {
      String key = ((TextField) get(i)).getString().trim();
      int code = 0;
      try {
        code = key.length() == 3 && key.charAt(0) == '\'' ? key.charAt(1) : Integer.parseInt(key);
      } catch (NumberFormatException e) {}
      rec[i * 2] = (byte) code;
      rec[i * 2 + 1] = (byte) (code >> 8);
    }
    try {
      try {
        MultiME.deleteRecordStore("$Keys", "T.ReadKeys");
      } catch (Exception e) {}
      RecordStore rs = MultiME.openRecordStore("$Keys", true, "T.ReadKeys");
      rs.addRecord(rec, 0, rec.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
    ml.bookScreen.ReadKeysTS();
    FakeDisplay.getDisplay(ml).setCurrent(list);
  }
}
