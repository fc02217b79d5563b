package T;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Touch settings: the column widths and row heights of the tap zones, in %, and the triples
 * (pressed zone, released zone, command). ML hands this form the MIDlet, then the chapter list,
 * through equals().
 */
public class ReadTouch extends Form implements CommandListener {
  private ML ml;
  private List list;
  private final Command cmdTouch = new Command(ML.Text(77), Command.SCREEN, 7);
  private final TextField columns = new TextField(ML.Text(78), "", 20, TextField.ANY);
  private final TextField rows = new TextField(ML.Text(79), "", 20, TextField.ANY);
  private final TextField commands = new TextField(ML.Text(80), "", 1000, TextField.ANY);

  public ReadTouch() {
    super(ML.Text(77));
    append(columns);
    append(rows);
    append(commands);
    addCommand(new Command(ML.Text(7), Command.BACK, 1));
    setCommandListener(this);
  }

  /** Takes the MIDlet, then the chapter list; afterwards tells whether a command is this form's. */
  public boolean equals(Object o) {
    if (ml == null) {
      ml = (ML) o;
      byte[] zones = ml.bookScreen.tapZones;
      if (zones != null) {
        String text = "";
        for (int i = 6; i < zones.length; i += 3)
          text += zones[i] + " " + zones[i + 1] + " " + (800 + zones[i + 2]) + "\n";
        columns.setString(zones[0] + " " + zones[1] + " " + zones[2]);
        rows.setString(zones[3] + " " + zones[4] + " " + zones[5]);
        commands.setString(text);
      }
    } else if (list == null) {
      list = (List) o;
      list.addCommand(cmdTouch);
    }
    return o == cmdTouch;
  }

  /** Back: saves the layout to "$tsCommands" and puts it in force. */
  public void commandAction(Command c, Displayable d) {
    String text = columns.getString() + " " + rows.getString() + " " + commands.getString() + " ";
    byte[] rec = new byte[1 + text.length()];
    int n = 1, value = -1;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch >= '0' && ch <= '9')
        value = (value < 0 ? 0 : value * 10) + ch - '0';
      else if (value >= 0) {
        // commands are kept less 800, as BS.pointerReleased adds it back
        rec[n] = (byte) (n > 8 && n % 3 == 0 ? value - 800 : value);
        n++;
        value = -1;
      }
    }
    rec[0] = (byte) ((n - 1) / 3);
    try {
      try {
        MultiME.deleteRecordStore("$tsCommands", "T.ReadTouch");
      } catch (Exception e) {}
      RecordStore rs = MultiME.openRecordStore("$tsCommands", true, "T.ReadTouch");
      rs.addRecord(rec, 0, 1 + rec[0] * 3);
      rs.closeRecordStore();
    } catch (Exception e) {}
    ml.bookScreen.ReadKeysTS();
    FakeDisplay.getDisplay(ml).setCurrent(list);
  }
}
