package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** The book screen's jobs, driven by keys and commands on the screens that ML shows. */
public class BookTest {
  BS book;

  @After
  public void clean() {
    Book.clean();
  }

  /**
   * Commands that lay the page out again have finished only once progress is back to 0, so tests
   * call this before they read the layout.
   */
  void ready() {
    Emu.waitFor(() -> Emu.field(book, "progress") == 0);
  }

  int line() {
    return Emu.field(book, "lineIndex");
  }

  int page() {
    return Emu.field(book, "linesPerPage");
  }

  void keys(int... codes) {
    for (int c : codes)
      Emu.key(c);
  }

  @Test
  public void openShowsWrappedHyphenatedPage() throws Exception {
    Emu.list();
    book = Emu.open(3);
    byte[] lengths = (byte[]) Emu.get(book, "lineLengths");
    int hyphens = 0;
    for (int i = 0; i < Emu.field(book, "lineCount"); i++)
      hyphens += lengths[i] < 0 ? 1 : 0;
    assertTrue(hyphens > 3);
    javax.microedition.lcdui.Image page = Emu.paint();
    assertEquals(0x0000cc, Emu.pixel(page, book.getWidth() - 2, 3)); // scroll bar thumb at the top
    assertTrue(Emu.count(page, 0, 0, 170, 13, 0x000000) > 20); // black text on the first line
  }

  @Test
  public void movesByLinePageStartEndAndArrows() throws Exception {
    Emu.list();
    book = Emu.open(3);
    // Key codes are the digits' character codes: 56 is '8' (line down), 57 is '9' (page down), 50
    // is '2' (line up), 51 is '3' (page up), 55 is '7' (end) and 49 is '1' (start). The steps run
    // 2, then 2 + page, then 2 + page - 1 - page = 1.
    keys(56, 56);
    assertEquals(2, line());
    keys(57);
    assertEquals(2 + page(), line());
    keys(50, 51);
    assertEquals(1, line());
    keys(55);
    assertEquals(Emu.field(book, "lineCount") - 1, line());
    keys(49);
    assertEquals(0, line());
    // Arrows -2 and -4 move one line and one page down, giving 1 + page; -1 and -3 move back to 0.
    keys(-2, -4);
    assertEquals(1 + page(), line());
    keys(-1, -3);
    assertEquals(0, line());
  }

  @Test
  public void arrowsFollowTheRotation() throws Exception {
    Emu.list();
    I.f = 1 << 3; // +90
    book = Emu.open(1);
    // Rotated by 90 degrees, -1 moves a whole page and -4 a single line, so the arrows no longer
    // act as they do unrotated.
    keys(-1);
    assertEquals(page(), line());
    keys(-4);
    assertEquals(page() + 1, line());
  }

  @Test
  public void moreAndBackCommandsWhenNotFullScreen() throws Exception {
    Emu.fresh();
    // Bit 7 of I.h means not full screen, which gives the book screen its More and Back commands;
    // it is set after fresh(), before a second start.
    I.h |= 0x80;
    ML ml = Emu.start();
    Emu.key(-5);
    book = Emu.open(1);
    Emu.command("More");
    assertEquals(page(), line());
    Emu.command("Back");
    assertSame(ml.ChapterList, Emu.current());
  }

  void search(String text) {
    // Key 48, '0', opens the search box, and waiting until that box is gone lets the search finish
    // before the line is read.
    Emu.key(48);
    TextBox box = (TextBox) Emu.current();
    box.setString(text);
    Emu.command("Search");
    Emu.waitFor(() -> Emu.current() != box);
  }

  @Test
  public void searchFindsNextPercentAndLine() throws Exception {
    Emu.list();
    book = Emu.open(3);
    search("NINE SECONDS");
    int first = line();
    assertTrue(first > 0);
    // '#' then '0' finds the next match, further down than the first.
    keys(35, 48);
    assertTrue(line() > first);
    search("no such words");
    Emu.waitFor(() -> Emu.current() instanceof Alert);
    Emu.command("OK");
    search("%50");
    assertEquals((Emu.field(book, "lineCount") - 1) / 2, line());
    search("#10");
    assertEquals(10, line());
  }

  @Test
  public void bookmarksAndPositionSurviveReopening() throws Exception {
    Emu.list();
    book = Emu.open(1);
    keys(57, 42, 51, 57); // bookmark 3 on the second page, then on to the third
    // -7, the right soft key, closes the book; on reopening it is at the third page, and '#3' goes
    // back to bookmark 3 at page().
    Emu.key(-7);
    Emu.open(1);
    assertEquals(2 * page(), line());
    keys(49, 35, 51);
    assertEquals(page(), line());
  }

  @Test
  public void bookmarksSurviveALayoutChange() throws Exception {
    // The Keys resource has ReadKeys' layout: 60 bytes, low byte first, one pair for each command
    // 801..830, so index 2 * (825 - 801) puts 'r' on font size.
    byte[] keys = new byte[60];
    keys[2 * (825 - 801)] = 'r'; // font size on the key 'r'
    Book.write("Keys", keys);
    Emu.list();
    book = Emu.open(1);
    keys(57, 42, 51);
    int mark = Emu.field(book, "textPos");
    keys('r');
    ready();
    keys(49, 35, 51);
    int pos = Emu.field(book, "textPos");
    // After the new layout, bookmark 3 must land at the saved position or at most 39 characters
    // before it, never after it.
    assertTrue(pos + " " + mark, pos <= mark && pos > mark - 40);
  }

  @Test
  public void autoscrollPagesSmoothlyThenNextChapterThenExit() throws Exception {
    Emu.list();
    I.t = 150;
    I.v = 1;
    book = Emu.open(2);
    keys(53);
    assertEquals(page(), line());
    Emu.waitFor(() -> line() >= 2 * page());
    assertEquals(0, Emu.field(book, "audioState")); // no sound here: it vibrates
    // Each '4' slows autoscroll by 100 ms, so 150 becomes 350.
    keys(52, 52);
    assertEquals(350, I.t);
    I.t = 3000;
    Thread.sleep(800); // the page turn due now is done, the next is 3 s away
    keys(53);
    int stopped = line();
    Thread.sleep(500);
    assertEquals(stopped, line());
    I.k |= 4; // smooth
    I.t = 100; // under a millisecond a pixel
    keys(53);
    assertEquals(stopped, line());
    Emu.waitFor(() -> line() > stopped + 1);
    // '5' stops, '7' goes to the end and '5' restarts; autoscroll then runs into the next chapter
    // (field chapter 2 is the third), and at that chapter's end it destroys the MIDlet, which Emu
    // sees as a null context.
    keys(53, 55, 53);
    Emu.waitFor(() -> book.chapter == 2);
    ready();
    keys(55, 53);
    Emu.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(Emu.ml) == null);
  }

  @Test
  public void readingInfoAndBack() throws Exception {
    Emu.list();
    book = Emu.open(2);
    // -8, Backspace, opens reading info; after one page down its text gives the line as page().
    keys(57, -8);
    Form info = (Form) Emu.current();
    assertEquals("Info", info.getTitle());
    String text = ((javax.microedition.lcdui.StringItem) info.get(0)).getText();
    assertTrue(text, text.contains("\nLine " + page() + " ("));
    Emu.command("Back");
    assertSame(book, Emu.current());
  }

  @Test
  public void closeSavesChapterAndPosition() throws Exception {
    Emu.list();
    book = Emu.open(2);
    // Closing stores the chapter and position: a new start selects list index 1, and reopening
    // shows page().
    keys(57, -7);
    assertSame(Emu.ml.ChapterList, Emu.current());
    ML ml = Emu.start();
    Emu.key(-5);
    assertEquals(1, ml.ChapterList.getSelectedIndex());
    book = Emu.open(2);
    assertEquals(page(), line());
  }

  @Test
  public void layoutCommandsLayThePageOutAgain() throws Exception {
    byte[] keys = new byte[60];
    // Keys 'a' to 'g' land on commands 820 to 826.
    for (int c = 820; c <= 826; c++)
      keys[2 * (c - 801)] = (byte) ('a' + c - 820);
    Book.write("Keys", keys);
    Emu.list();
    book = Emu.open(3);
    keys('f'); // 825 font size
    ready();
    assertEquals(1, I.f);
    assertEquals(15, page());
    keys('g'); // 826 bold
    ready();
    // Bit 2 of I.f is bold, so size 1 becomes 1 | 4 = 5.
    assertEquals(5, I.f);
    assertTrue(((javax.microedition.lcdui.Font) Emu.get(Emu.get(book, "font"), "font")).isBold());
    keys('e'); // 824 rotate
    ready();
    assertEquals(5 | 8, I.f);
    assertEquals(219 - 2, Emu.field(book, "pageWidth"));
    keys('d'); // 823 justify
    ready();
    // The justify bit 0x80 makes the byte I.f negative, hence the cast in the expected value.
    assertEquals((byte) (5 | 8 | 0x80), I.f);
    keys('c'); // 822 full screen off
    ready();
    assertEquals(0x80, I.h & 0x80);
    // Two right shifts and one left shift leave xOffset at 20.
    keys('b', 'b', 'a'); // 821, 821, 820 shift
    assertEquals(20, Emu.field(book, "xOffset"));
  }

  @Test
  public void backlightOffAndBrightnessKeys() throws Exception {
    Emu.list();
    I.l = 2;
    I.h = 50;
    book = Emu.open(1);
    // '*' then up raises brightness by 10 (50 to 60); '#' then down twice lowers it to 40; '*' '*'
    // turns the backlight off.
    keys(42, -1);
    assertEquals(60, I.h);
    keys(35, -2, 35, -2);
    assertEquals(40, I.h);
    assertFalse((Boolean) Emu.get(book, "backlightOff"));
    keys(42, 42);
    assertTrue((Boolean) Emu.get(book, "backlightOff"));
  }

  String text() {
    return new String((char[]) Emu.get(book, "text"));
  }

  @Test
  public void xorCodedChecksumAndUnreadableChapters() throws Exception {
    // Bit 3 of I.k, set before the start, makes the reader undo the XOR coding that Book.chapter
    // applied with xor true.
    Book.write("4", Book.chapter("Coded\n\u0422\u0435\u043a\u0441\u0442.", true, null));
    byte[] bad = Book.chapter("Damaged\nText.", true, null);
    // Changing one coded text byte breaks the checksum, so chapter 5 shows text 9, "The chapter is
    // damaged."
    bad[5]++;
    Book.write("5", bad);
    byte[] broken = Book.chapter("Broken\n\1\1\1", true, null);
    broken[0] -= 2; // the marker's two bytes lie past the count
    Book.write("6", broken);
    Emu.fresh();
    I.k |= 8;
    ML ml = Emu.start();
    Emu.key(-5);
    // With the coding undone, the list shows "Coded", the first line of chapter 4, at index 3.
    assertEquals("Coded", ml.ChapterList.getString(3));
    book = Emu.open(4);
    assertEquals("Coded\n\u0422\u0435\u043a\u0441\u0442.", text());
    Emu.key(-7);
    Emu.open(5);
    assertEquals(ML.Text(9), text());
    Emu.key(-7);
    Emu.open(6);
    assertEquals(ML.Text(38), text());
  }
}
