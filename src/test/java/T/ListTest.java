/*
 * Drives the chapter list and the screens it opens: the access code after the splash, Info,
 * Options, Help, About, title search and reading info. Options are set through the form's choice
 * groups and fields, then checked in I's fields. The test then starts the MIDlet again without
 * fresh() to show that the saved record brings them back. clean() deletes the chapters that Book
 * writes.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The chapter list's jobs, driven by keys and commands on the screens that ML shows. */
public class ListTest {
  @After
  public void clean() {
    Book.clean();
  }

  /**
   * Types a code into the current TextBox and confirms it with OK.
   */
  void code(String code) {
    ((TextBox) Emu.current()).setString(code);
    Emu.command("OK");
  }

  @Test
  public void accessCodeAfterTheSplashTime() throws Exception {
    Emu.fresh();
    I.z = 1234;
    ML ml = Emu.start();
    Emu.waitFor(() -> Emu.current() instanceof TextBox); // the splash's 3 s
    code("1111");
    Emu.waitFor(() -> Emu.current() instanceof Alert);
    assertEquals("Wrong code", ((Alert) Emu.current()).getString());
    Emu.command("OK");
    // An empty code is refused with an alert as well.
    code("");
    Emu.waitFor(() -> Emu.current() instanceof Alert);
    Emu.command("OK");
    code("1234");
    assertSame(ml.ChapterList, Emu.current());
    Emu.start();
    Emu.key(-5);
    // Exit on the second start destroys the MIDlet, which leaves no MIDlet context.
    Emu.command("Exit");
    assertNull(MIDletBridge.getMIDletContext(Emu.ml));
  }

  @Test
  public void splashAgainFromTheList() throws Exception {
    ML ml = Emu.list();
    // Info shows the Splash again, and '1' returns to the list.
    Emu.command("Info");
    assertTrue(Emu.current() instanceof Splash);
    Emu.key(49);
    assertSame(ml.ChapterList, Emu.current());
  }

  void choose(Form f, int item, int... selected) {
    ChoiceGroup cg = (ChoiceGroup) f.get(item);
    for (int i = 0; i < cg.size(); i++)
      cg.setSelectedIndex(i, false);
    for (int i : selected)
      cg.setSelectedIndex(i, true);
  }

  Form options(String text, String back, String brightness) {
    Emu.command("Options");
    Form f = (Form) Emu.current();
    // Each call clears every choice in the group before selecting the given indexes, so earlier
    // selections don't linger.
    choose(f, 0, 2);
    choose(f, 1, 1);
    choose(f, 2, 0, 1, 2);
    choose(f, 3, 0, 1, 2);
    choose(f, 4, 0);
    ((TextField) f.get(5)).setString(text);
    ((TextField) f.get(6)).setString(back);
    ((TextField) f.get(7)).setString(brightness);
    Emu.command("Back");
    return f;
  }

  @Test
  public void optionsAppliedSavedAndRestored() throws Exception {
    ML ml = Emu.list();
    options("FF0000", "00ff00", "150");
    assertSame(ml.ChapterList, Emu.current());
    // Font size 2 with bold, rotation 1 and justify gives 2 | 4 | 8 | 0x80.
    assertEquals((byte) (2 | 4 | 8 | 0x80), I.f);
    assertEquals(3, I.l);
    assertEquals(1, I.v);
    assertEquals(1 | 4, I.k);
    assertEquals(0, I.c);
    assertEquals(0xff0000, I.r);
    assertEquals(0x00ff00, I.b);
    assertEquals(100, I.h);
    Emu.command("Exit");
    Emu.fresh(); // I as shipped, no records
    I.h = 50;
    Emu.start();
    Emu.key(-5);
    options("12", "XYZ", "70");
    assertEquals(0x12, I.r);
    assertEquals(0xffffff, I.b); // parsing stops at the bad colour
    // Since parsing stopped at the bad colour, brightness 70 is not applied and I.h keeps 50.
    assertEquals(50, I.h);
    Emu.command("Exit");
    // Zeroing I.f and I.r before a start without fresh() shows that the saved record restores
    // them.
    I.f = 0;
    I.r = 0;
    Emu.start();
    assertEquals((byte) (2 | 4 | 8 | 0x80), I.f);
    assertEquals(0x12, I.r);
  }

  String form(String command) {
    Emu.command(command);
    String text = ((StringItem) ((Form) Emu.current()).get(0)).getText();
    Emu.command("Back");
    return text;
  }

  @Test
  public void helpAndAbout() throws Exception {
    ML ml = Emu.list();
    assertTrue(form("Help").startsWith("Keys in the book:\n1 start"));
    // About joins its texts with the spaces around "version 1.0" trimmed.
    assertEquals("Book reader\nversion 1.0\nA MIDP 2.0 reader of one book.", form("About"));
    assertSame(ml.ChapterList, Emu.current());
  }

  void search(String text) {
    Emu.command("Search");
    ((TextBox) Emu.current()).setString(text);
    Emu.command("Search");
  }

  @Test
  public void searchOfChapterTitles() throws Exception {
    ML ml = Emu.list();
    // A title search selects the matching chapter, the Cyrillic word matches index 1, and a miss
    // shows an alert while leaving the selection where it was.
    search("MACHINE");
    assertEquals(2, ml.ChapterList.getSelectedIndex());
    search("\u0437\u0438\u043c\u043d\u044f\u044f");
    assertEquals(1, ml.ChapterList.getSelectedIndex());
    search("the x");
    Emu.waitFor(() -> Emu.current() instanceof Alert);
    assertEquals(1, ml.ChapterList.getSelectedIndex());
  }

  @Test
  public void textFieldsAndReadingInfo() throws Exception {
    assertEquals("Chapters", ML.Text(0));
    // An index past the last text gives an empty string.
    assertEquals("", ML.Text(500));
    Book.write("4", Book.chapter("Plain\nText.", false, null));
    Emu.list();
    Emu.open(1);
    Emu.key(-8);
    String info = ((StringItem) ((Form) Emu.current()).get(0)).getText();
    // A chapter of the shipped book gives book-wide figures after '/' next to its own.
    assertTrue(info, info.matches("Time \\d+:\\d\\d\\nLine 0 \\(0%/0%\\)\\nLines \\d+ \\(\\d+ /\\d+ chars\\)\\nTime left \\d+:\\d+:\\d+\\nAutoscroll:\\n  3000 ms"));
    Emu.command("Back");
    Emu.key(-7);
    Emu.open(4);
    Emu.key(-8);
    info = ((StringItem) ((Form) Emu.current()).get(0)).getText();
    // Chapter 4, written without a trailer, shows only its own figures: 2 lines, 11 characters and
    // no '/' parts.
    assertTrue(info, info.matches("Time \\d+:\\d\\d\\nLine 0 \\(0%\\)\\nLines 2 \\(11 chars\\)\\nTime left 0:0:0\\n[^/]*"));
  }
}
