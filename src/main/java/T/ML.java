/*
 * Runs a chapter-based book reader on top of the MultiME MIDlet layer. On first start, startApp
 * fills a chapter list from numbered resources, loads optional screens by reflection and shows the
 * first screen. commandAction dispatches every command from the chapter list, the search box and
 * the info and options forms, using the shared state field to tell which dialog sent it. Reading
 * settings are packed into static fields of I, labels come from Text, and link targets are read
 * lazily from the "/Links" resource and opened in bookScreen.
 */
package T;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class ML
  extends FakeMIDlet
  implements CommandListener
{
  public final boolean isColor = true;

  public final boolean
    isLight = false,
    bPr = true,
    bImg = true;

  /**
   * The book view; it gets this object so it can call back into Next, JumpLink, searchDialog and
   * InfoDialog.
   */
  public BS bookScreen = new BS(this);

  public String lastText = "";
  /**
   * Input constraints of the last search box, reused by searchDialog; it starts at 0, which is
   * TextField.ANY.
   */
  private int textConstraints;

  private FakeDisplay display;

  /**
   * Value 0 means no dialog; commandAction resets it to 0 after handling any screen other than the
   * chapter list.
   */
  private int state /*1: search text; 2: info; 3: options*/;

  /**
   * Parallel to formClassNames: slot i holds an instance of the class named at index i, or null
   * when it could not be loaded.
   */
  private Form[] forms = new Form[3];

  private String[] formClassNames = {
    "MenuExtend", //0
    "ReadKeys", //1
    "ReadTouch", //2
  };

  /**
   * Loaded on first use as alternating entries: a link name, then its "chapter|position" target.
   */
  private Vector links;

  public final List ChapterList = new List(Text(0), List.IMPLICIT);

  private final Command cmdOpen = new Command(Text(1), Command.OK, 1);
  private final Command cmdOptions = new Command(Text(2), Command.SCREEN, 2);
  private final Command cmdHelp = new Command(Text(3), Command.SCREEN, 3);
  private final Command cmdInfo = new Command(Text(4), Command.SCREEN, 4);
  private final Command cmdExit = new Command(Text(5), Command.BACK, 1);
  private final Command cmdSearch = new Command(Text(6), Command.OK, 2);
  private final Command cmdBack = new Command(Text(7), Command.BACK, 2);
  private final Command cmdMore = new Command(Text(16), Command.OK, 1);
  private final Command cmdSplash = new Command(Text(12), Command.SCREEN, 5);

  public ML() {
    display = FakeDisplay.getDisplay(this);
  }

  // MIDlet implementation

  /**
   * Called on startup.
   */
  public void startApp() {
    // A non-null current screen means the app is resuming, so the setup below runs only on first
    // start.
    Displayable change = display.getCurrent();
    if (change == null) {
      int i = 0;
      boolean chapterCmdAdded = false;
      try {
        // Titles are read from "/1" upward, at most 255 of them; the first failing read throws,
        // and the empty catch ends the loop.
        while (i < 255) {
          String t = bookScreen.ReadTitle("/".concat(Integer.toString(++i)));
          ChapterList.append(t, null);
          // Open is added only once a title exists, so an empty book offers no Open command.
          if (!chapterCmdAdded) {
            chapterCmdAdded = true;
            ChapterList.addCommand(cmdOpen);
          }
        }
      }
      catch (Exception e) {}
      // Bit 0x80 of I.h turns on More and Back on the book screen, which then handles its own
      // commands.
      if ((I.h & 0x80) != 0) {
        bookScreen.addCommand(cmdMore);
        bookScreen.addCommand(cmdBack);
        bookScreen.setCommandListener(bookScreen);
      }
      ChapterList.addCommand(cmdExit);
      ChapterList.addCommand(cmdOptions);
      ChapterList.addCommand(cmdSearch);
      ChapterList.addCommand(cmdHelp);
      ChapterList.addCommand(cmdInfo);
      ChapterList.setCommandListener(this);
      // Restores the chapter kept in bookScreen.chapter, but only if that index exists in the
      // list.
      if (chapterCmdAdded && bookScreen.chapter < ChapterList.size()) {
        ChapterList.setSelectedIndex(bookScreen.chapter, true);
      }

      change = ChapterList;
      // Optional screens receive the MIDlet and the chapter list through equals()
      for (int bi = 0; bi < formClassNames.length; ++bi) try {
        forms[bi] = (Form) Class.forName("T.".concat(formClassNames[bi])).newInstance();
        forms[bi].equals(this);
        forms[bi].equals(ChapterList);
      }
      catch (Exception e) {
        forms[bi] = null;
      }
      try {
        // An OpenLock screen replaces the chapter list as the first screen only when its
        // equals(this) returns false.
        Form f = (Form) Class.forName("T.OpenLock").newInstance();
        if (!f.equals(this)) {
          change = f;
          f.equals(ChapterList);
        }
      }
      catch (Exception e) {}
      // The splash screen is shown only if no lock screen took over.
      if (change == ChapterList) try {
        Canvas c = (Canvas) Class.forName("T.Splash").newInstance();
        c.equals(this);
        c.equals(ChapterList);
        ChapterList.addCommand(cmdSplash);
        change = c;
      }
      catch (Exception e) {}
    }
    display.setCurrent(change);
  }

  public void pauseApp() {
    bookScreen.autoScroll = 0;
  }

  /**
   * Destroys the application. Called on termination.
   *
   * @param unconditional If true, the MIDlet must clean up and release all resources.
   */
  public void destroyApp(boolean unconditional) {
    bookScreen.stop();
  }

  void exitRequested() {
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Respond to commands, including exit
   *
   * @param c a Command object identifying the command
   * @param s the Displayable on which this event has occurred
   */
  public void commandAction(Command c, Displayable s) {
    // MultiME gets the first chance at each command; a true result means it was handled there.
    if (MultiME.previewCommandAction(this, c, s)) return;
    if (s == ChapterList) {
      if (c == cmdOpen || c == List.SELECT_COMMAND) {
        // Chapter resources are one-based, so list index 0 opens "1".
        bookScreen.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
      } else if (c == cmdExit) {
        exitRequested();
      } else if (c == cmdHelp || c == cmdInfo) {
        Form f = new Form(c.getLabel());
        if (c == cmdInfo) {
          f.append(Text(40) + Text(41).trim() + Text(42));
        } else {
          f.append(Text(43));
        }
        display.setCurrent(f);
        f.addCommand(cmdBack);
        f.setCommandListener(this);
      } else if (c == cmdOptions) {
        Form f = new Form(c.getLabel());
        ChoiceGroup cg = new ChoiceGroup(Text(18), Choice.EXCLUSIVE,
          new String[]{
            Text(19),
            Text(20),
            Text(21),
            Text(22),
          },
          null);
        // Items are read back by position (0 to 7) when Back is pressed in state 3, so their order
        // here must match that handler.
        f.append(cg);
        // I.f layout: bits 0-1 font size, bit 2 bold, bits 3-4 rotation, bit 7 justify.
        cg.setSelectedIndex(I.f & 3, true);
        cg = new ChoiceGroup(
          null, //label
          Choice.EXCLUSIVE,
          new String[]{"0\u00b0", "+90\u00b0", "-90\u00b0"},
          null);
        f.append(cg);
        // Rotation is bits 3-4, so I.f = 0x08 selects the "+90°" entry.
        cg.setSelectedIndex((I.f >> 3) & 3, true);
        f.append(new ChoiceGroup(
          null, //label
          Choice.MULTIPLE,
          new String[]{
            Text(23),
            Text(39),
            Text(24),},
          null));
        cg = (ChoiceGroup) f.get(2);
        cg.setSelectedIndex(0, (I.f & 4) != 0);
        cg.setSelectedIndex(2, (I.l & 2) != 0);
        cg.setSelectedIndex(1, (I.f & 0x80) != 0);
        f.append(new ChoiceGroup(Text(25), Choice.MULTIPLE,
          new String[]{
            Text(26),
            Text(27),
            Text(28),},
          null));
        cg = (ChoiceGroup) f.get(3);
        cg.setSelectedIndex(0, (I.l & 1) != 0);
        cg.setSelectedIndex(1, I.v != 0);
        cg.setSelectedIndex(2, (I.k & 4) != 0);
        f.append(new ChoiceGroup(Text(29), Choice.EXCLUSIVE,
          new String[]{
            Text(30),
            Text(31),},
          null));
        cg = (ChoiceGroup) f.get(4);
        cg.setSelectedIndex(I.c, true);
        // Both hex fields start from the current values in uppercase hex and accept up to 6
        // characters.
        f.append(new TextField(Text(32),
          Integer.toHexString(I.r).toUpperCase(), 6, TextField.EMAILADDR));
        f.append(new TextField(null,
          Integer.toHexString(I.b).toUpperCase(), 6, TextField.EMAILADDR));
        // Only the low 7 bits of I.h are edited; bit 0x80 is kept when saving.
        f.append(new TextField(Text(33),
          Integer.toString(I.h & 0x7f), 3, TextField.NUMERIC));
        display.setCurrent(f);
        f.addCommand(cmdBack);
        f.setCommandListener(this);
        state = 3;
      } else if (c == cmdSplash) {
        try {
          Canvas c2 = (Canvas) Class.forName("T.Splash").newInstance();
          c2.equals(null);
          c2.equals(this);
          c2.equals(ChapterList);
          display.setCurrent(c2);
        }
        catch (Exception e) {}
      } else if (c == cmdSearch) {
        // searchDialog sets state 1, and overriding it with 0 makes the box search chapter titles
        // rather than the book text.
        searchDialog();
        state = 0;
      } else for (int bi = 0; bi < formClassNames.length; ++bi) {
        // Each optional form decides through equals whether the command is its own.
        if (forms[bi] != null && forms[bi].equals(c))
          display.setCurrent(forms[bi]);
      }
    } else {
      // State 1 means the search box was opened with state 1 left in place, so it searches the
      // book text.
      if (state == 1) {
        if (c == cmdSearch) {
          TextBox box = (TextBox) s;
          lastText = box.getString();
          textConstraints = box.getConstraints();
          // The box object is kept, so its text is reset to the Text(10) label after the entered
          // string is saved.
          box.setString(Text(10));
          display.setCurrent(bookScreen);
          // An empty string only returns to the book without searching.
          if (lastText.length() > 0) bookScreen.findText(lastText);
        } else display.setCurrent(bookScreen);
      } else if (c == cmdBack) {
        if (state == 2) display.setCurrent(bookScreen);
        else {
          if (state == 3) {
            Form o = (Form) s;
            ChoiceGroup size = (ChoiceGroup) o.get(0);
            ChoiceGroup flags = (ChoiceGroup) o.get(2);
            ChoiceGroup autoscroll = (ChoiceGroup) o.get(3);
            ChoiceGroup hyphenation = (ChoiceGroup) o.get(4);
            // Packs the options back into I.f; for example, size 2 with bold, +90° and justify
            // gives 2 + 4 + 8 + 0x80 = 0x8E.
            I.f = (byte) ((size.getSelectedIndex() & 3) + (flags.isSelected(0) ? 4 : 0));//Size and bold
            I.f |= ((ChoiceGroup) o.get(1)).getSelectedIndex() << 3//Rotation
              | (flags.isSelected(1) ? 0x80 : 0);//Justify
            I.l = (byte) ((autoscroll.isSelected(0) ? 1 : 0) + (flags.isSelected(2) ? 2 : 0));
            I.v = (byte) (autoscroll.isSelected(1) ? 1 : 0);
            // Only bit 2 of I.k is changed; its other bits are kept.
            if (autoscroll.isSelected(2)) {
              I.k |= 4;
            } else {
              I.k &= ~4;
            }
            I.c = (byte) hyphenation.getSelectedIndex();
            // A parse failure skips the remaining assignments in this block, but values already
            // stored stay.
            try {
              I.r = Integer.parseInt(((TextField) o.get(5)).getString(), 16);
              I.b = Integer.parseInt(((TextField) o.get(6)).getString(), 16);
              // The page value is clamped to 0..100, so 150 becomes 100; with bit 0x80 set the
              // byte cast makes I.h negative, but masking with 0x80 and 0x7f still recovers both
              // parts.
              I.h = (short) (byte) (I.h & 0x80 | Math.max(0, Math.min(100,
                Integer.parseInt(((TextField) o.get(7)).getString()))));
            }
            catch (NumberFormatException e) {}
          }
          display.setCurrent(ChapterList);
        }
      } else if (c == cmdSearch) {
        lastText = ((TextBox) s).getString();
        int l = lastText.length();
        String pattern = "";
        // The pattern is uppercased once so that each title only needs its own characters
        // uppercased during the scan.
        for (int bi = 0; bi < l; ++bi) {
          pattern = pattern + bookScreen.CharUpperCase(lastText.charAt(bi));
        }
        boolean found = false;
        // Case-insensitive search of the chapter titles
        for (int bi = 0; l > 0 && bi < ChapterList.size() && !found; ++bi) {
          String text = ChapterList.getString(bi);
          int size = text.length();
          // bj stops at size - l, so bj + bk never passes the end of the title.
          for (int bj = 0; bj <= size - l && !found; ++bj) {
            found = bookScreen.CharUpperCase(text.charAt(bj)) == pattern.charAt(0);
            if (found) {
              for (int bk = 1; bk < l && found; ++bk) {
                found = bookScreen.CharUpperCase(text.charAt(bj + bk)) == pattern.charAt(bk);
              }
            }
          }
          if (found) {
            ChapterList.setSelectedIndex(bi, true);
          }
        }
        if (!found) display.setCurrent(new Alert(null, Text(11), null, AlertType.INFO), ChapterList);
        else display.setCurrent(ChapterList);
      }
      state = 0;
    }
  }

  public void searchDialog() {
    // The box starts with the previous search text and constraints and holds at most 100
    // characters.
    TextBox tb = new TextBox(cmdSearch.getLabel(), lastText, 100, textConstraints);
    display.setCurrent(tb);
    tb.addCommand(cmdSearch);
    tb.addCommand(cmdBack);
    tb.setCommandListener(this);
    state = 1;
  }

  /**
   * Opens the next chapter, or exits after the last one.
   */
  public void Next() {
    // Chapters are one-based resources, so list index nSel opens resource nSel + 1.
    int nSel = ChapterList.getSelectedIndex() + 1;
    if (nSel < ChapterList.size()) {
      // The book screen is stopped before it is reloaded with the next chapter.
      bookScreen.stop();
      ChapterList.setSelectedIndex(nSel, true);
      bookScreen.ShowBook(Integer.toString(nSel + 1));
    } else exitRequested();
  }

  public void InfoDialog(int line, int lineCount, int chapterLength,
                         int pagePeriod, int linesPerPage, int bookLength, int charsBefore) {
    Form f = new Form(Text(12));
    // Minutes since midnight, in local time with daylight saving unless bit 0x20 of I.k is set.
    // For 13:05 this is 785, printed as 13:05.
    Calendar now = Calendar.getInstance();
    // The second form takes UTC minutes from the epoch clock, ignoring the time zone.
    long minutes = (I.k & 0x20) == 0 ? now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
      : System.currentTimeMillis() / 60000 % 1440;
    // Remaining reading time in seconds, which fails when linesPerPage is 0. For pagePeriod 2000,
    // lineCount - line = 50 and linesPerPage 1, this gives 100 s, shown as 0:1:40.
    long secondsLeft = pagePeriod * (lineCount - line) / linesPerPage / 1000;
    // Minutes are printed as tens then units, so 5 shows as "05". The percentage is guarded
    // because lineCount - 1 is 0 for a single page.
    f.append(Text(13) + (minutes / 60) + ":" + (minutes % 60 / 10) + (minutes % 60 % 10)
      + Text(14) + line + " (" +
      (lineCount > 1 ? line * 100 / (lineCount - 1) : 0) +
      ((bookLength > 0) ? Text(15).charAt(0) + "/" + (charsBefore * 100 / bookLength) : "") +
      Text(15) + lineCount + " (" + chapterLength +
      ((bookLength > 0) ? Text(37).charAt(0) + "/" + bookLength : "") +
      Text(37) + (secondsLeft / 3600) + ":" + (secondsLeft % 3600 / 60) + ":" + (secondsLeft % 60)
        + "\n" + Text(25) + ":\n  " + pagePeriod + " ms");
    display.setCurrent(f);
    f.addCommand(cmdBack);
    f.setCommandListener(this);
    // State 2 makes Back return to the book screen instead of the chapter list.
    state = 2;
  }

  public static String Text(int n) {
    // Returns the n-th '|'-terminated segment of I.g; with "A|B|", Text(1) is "B" and Text(2) is
    // "" because no third '|' exists.
    int n1 = 0, n2 = -1;
    for (int i = 0; i <= n; i++) {
      if ((n2 = I.g.indexOf('|', n1 = n2 + 1)) == -1) break;
    }
    return n2 == -1 ? "" : I.g.substring(n1, n2);
  }

  /**
   * Jumps to a link target.
   *
   * @param linkDst Link name, or the target itself when linkNumber is 0xffff
   * @param linkNumber One-based link number; otherwise the link is looked up by name
   */
  public void JumpLink(String linkDst, char linkNumber) {
    String link = null;

    // With 0xffff, linkDst must already be a "chapter|position" target.
    if (linkNumber == 0xffff) {
      link = linkDst;
    } else {
      // The table is loaded only once; if reading fails, the entries read so far are kept and no
      // reload is tried.
      if (links == null) {
        links = new Vector();
        try {
          InputStream stream = MultiME.getResourceAsStream(getClass(), "/Links", "T.ML");
          // Little-endian: link count, then per link its UTF-16 name, 16-bit chapter and 24-bit position
          int count = (char) stream.read() + ((char) stream.read() << 8)
            + ((char) stream.read() << 16) + ((char) stream.read() << 24);
          for (int n = -1; ++n < count;) {
            int length = (char) ((char) stream.read() + ((char) stream.read() << 8));
            char[] name = new char[length];
            for (int j = -1; ++j < length;) {
              name[j] = (char) ((char) stream.read() + ((char) stream.read() << 8));
            }
            links.addElement(new String(name));
            int nChapter = (char) stream.read() + ((char) stream.read() << 8);
            int nPos = (char) stream.read() + ((char) stream.read() << 8)
              + ((char) stream.read() << 16);
            links.addElement(Integer.toString(nChapter) + "|" + Integer.toString(nPos));
          }
          stream.close();
        }
        catch (Exception e) {}
      }

      // Link number k maps to entry 2k - 1, so link 1 is the target at index 1; other numbers fall
      // back to a lookup by name.
      if (linkNumber > 0 && linkNumber * 2 <= links.size()) {
        link = links.elementAt(linkNumber * 2 - 1).toString();
      } else for (int n = 0; n < links.size(); n += 2) {
        // Only even indices are compared, so targets are never mistaken for names.
        if (links.elementAt(n).equals(linkDst)) {
          link = links.elementAt(n + 1).toString();
          break;
        }
      }
    }

    if (link != null) try {
      // The chapter before '|' is one-based, while the list index is zero-based; ShowBook gets the
      // whole "chapter|position" string.
      int nChapter = Integer.parseInt(link.substring(0, link.indexOf("|"))) - 1;
      bookScreen.stop();
      ChapterList.setSelectedIndex(nChapter, true);
      bookScreen.ShowBook(link);
    }
    catch (NumberFormatException e) {}
  }

  public static void staticClinitSuperClone() {
    // Reports this class to MultiME as loaded, as the static initializer below also does.
    MultiME.classLoaded("T.ML");
  }

  public static void staticSuperCleaningRoutine() {
  }

  static {
    MultiME.classLoaded("T.ML");
  }
}
