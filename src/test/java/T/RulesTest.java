package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules that the book screen's jobs rest on: line breaking, records, tap zones, SF. */
public class RulesTest {
  BS book;

  @After
  public void clean() {
    Book.clean();
  }

  byte[] lengths() {
    return (byte[]) Emu.get(book, "lineLengths");
  }

  String line(int n) {
    int pos = 0;
    for (int i = 0; i < n; i++)
      pos += Math.abs(lengths()[i]);
    return new String((char[]) Emu.get(book, "text"), pos, Math.abs(lengths()[n]));
  }

  BS open(String text) throws Exception {
    Book.write("4", Book.chapter(text, false, null));
    Emu.list();
    return book = Emu.open(4);
  }

  static final String WORDS = "Title\nAn unquestionably extraordinary internationalization "
    + "of incomprehensibilities characterizes contemporary communication.\n";

  @Test
  public void linesFitTheWidthAndBreakBetweenSyllables() throws Exception {
    open(WORDS);
    SF renderer = (SF) Emu.get(book, "font");
    int hyphens = 0;
    for (int i = 1; i < Emu.field(book, "lineCount"); i++) {
      String s = line(i);
      assertTrue(s, renderer.stringWidth(s.trim() + (lengths()[i] < 0 ? "-" : ""), 0) < 176 - 4);
      if (lengths()[i] < 0) {
        hyphens++;
        // a letter on each side, and what is left on the next line starts with a consonant
        // and holds a vowel
        assertTrue(s, Character.isLetter(s.charAt(s.length() - 1)));
        assertTrue(line(i + 1).matches("[^aeiouy\\s][a-z]*[aeiouy].*\\s*"));
      }
    }
    assertTrue(hyphens > 1);
  }

  @Test
  public void withoutHyphenationLinesBreakAtSpaces() throws Exception {
    Emu.fresh();
    Book.write("4", Book.chapter(WORDS, false, null));
    I.c = 0;
    Emu.start();
    Emu.key(-5);
    book = Emu.open(4);
    for (int i = 1; i < Emu.field(book, "lineCount") - 1; i++) {
      assertTrue(lengths()[i] > 0);
      assertTrue(line(i).endsWith(" "));
    }
  }

  @Test
  public void barLinesAreNotWrapped() throws Exception {
    String wide = "|" + "0123456789 ".repeat(9) + "\n", wider = "|" + "0123456789 ".repeat(18);
    open("Table\n" + wide + "Next line\n" + wider + "\n");
    assertEquals(wide, line(1));
    assertEquals("Next line\n", line(2));
    // a line is cut where its length still fits the cache's signed byte
    assertTrue(line(3), lengths()[3] > 0 && wider.startsWith(line(3)));
  }

  @Test
  public void aTallPictureTakesExtraLines() throws Exception {
    // 100 px is 74 px over two lines of 13: six lines more, the first of 30 - 6 characters
    open("Picture\n\1\144\100pic.png" + " ".repeat(19) + "\nAfter\n");
    assertArrayEquals(new byte[] {8, 24, 1, 1, 1, 1, 1, 1, 6}, java.util.Arrays.copyOf(lengths(), 9));
  }

  @Test
  public void lineCacheIsReusedOnlyForTheSameLayout() throws Exception {
    open(WORDS);
    byte[] hyphenated = lengths().clone();
    Emu.key(-7);
    I.o += 0x300; // the left margin is not part of the saved layout
    Emu.open(4);
    assertArrayEquals(hyphenated, lengths());
    Emu.key(-7);
    I.c = 0;
    Emu.open(4);
    assertFalse(java.util.Arrays.equals(hyphenated, lengths()));
  }

  @Test
  public void settingsRecordIsReadOnlyAtFifteenBytes() throws Exception {
    Emu.list();
    I.t = 700;
    I.b = 0x123456;
    Emu.command("Exit");
    I.t = 3000;
    Emu.start();
    assertEquals(700, I.t);
    assertEquals(0x123456, I.b);
    RecordStore.deleteRecordStore("$");
    RecordStore rs = RecordStore.openRecordStore("$", true);
    rs.addRecord(new byte[14], 0, 14);
    rs.closeRecordStore();
    Emu.start();
    assertEquals(700, I.t);
  }

  static void record(String name, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, true);
    rs.addRecord(data, 0, data.length);
    rs.closeRecordStore();
  }

  @Test
  public void keyAndTouchRecordsTurnMapsOnOrOff() throws Exception {
    ML ml = Emu.fresh();
    assertNotNull(ml.bookScreen.tapZones); // from /tsCommands
    record("$Keys", new byte[59]);
    record("$tsCommands", new byte[] {2, 30, 40, 30, 30, 40, 30});
    ml = Emu.start();
    assertNull(ml.bookScreen.keyMap);
    assertNull(ml.bookScreen.tapZones);
    RecordStore.deleteRecordStore("$Keys");
    RecordStore.deleteRecordStore("$tsCommands");
    byte[] keys = new byte[60];
    keys[2] = (byte) 0xf8;
    keys[3] = -1;
    record("$Keys", keys);
    record("$tsCommands", new byte[] {3, 30, 40, 30, 30, 40, 30, 1, 1, 1});
    ml = Emu.start();
    assertEquals(-8, ml.bookScreen.keyMap[1]);
    assertArrayEquals(new byte[] {30, 40, 30, 30, 40, 30, 1, 1, 1}, ml.bookScreen.tapZones);
  }

  void tap(int x, int y) {
    Emu.access().pointerPressed(x, y);
    Emu.access().pointerReleased(x, y);
    Emu.settle();
  }

  @Test
  public void tapZonesFollowTheRotation() throws Exception {
    Emu.list();
    book = Emu.open(3);
    Emu.key(57);
    tap(88, 30); // top middle: page up
    assertEquals(0, Emu.field(book, "lineIndex"));
    Emu.key(-7);
    I.f = 2 << 3; // -90: the page's top is at the screen's right
    Emu.open(3);
    Emu.key(-3);
    assertEquals(1, Emu.field(book, "lineIndex"));
    tap(170, 110);
    assertEquals(0, Emu.field(book, "lineIndex"));
    I.f = 1 << 3; // +90: the page's top is at the left
    Emu.key(-7);
    Emu.open(3);
    Emu.key(-4);
    tap(5, 110);
    assertEquals(0, Emu.field(book, "lineIndex"));
  }

  @Test
  public void nativeWidthsFollowTheFontForEveryKindOfCharacter() throws Exception {
    Emu.list();
    book = Emu.open(1);
    SF renderer = (SF) Emu.get(book, "font");
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    for (char c : "AZaz~\u0410\u044f\u00ab\u0451".toCharArray())
      assertEquals("" + c, font.charWidth(c), renderer.charWidth(c, 100));
    // a character without a glyph measures the spacing alone
    assertEquals(1, renderer.charWidth('\u20ac', 100));
  }

  @Test
  public void styledRangesGetTheirColourAndUnderline() throws Exception {
    // a red style of the same size and weight over "Red"; its ranges end with the chapter
    Book.write("4", Book.chapter("Red\nPlain\n", false, new byte[] {(byte) 204, 2, 0x40, 0, 0,
      (byte) 0xff, 2, 0, 0, 0, 0, 0, 2, 0, 0, 1, 3, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    Emu.list();
    book = Emu.open(4);
    assertTrue(Emu.count(Emu.paint(), 0, 0, 170, 13, 0xff0000) > 5);
    Emu.key(-7);
    Emu.open(3);
    assertEquals(0, Emu.count(Emu.paint(), 0, 0, 170, 13, 0xff0000));
    Emu.key(-7);
    book = Emu.open(1);
    Image page = Emu.paint();
    assertTrue(Emu.count(page, 0, 0, 170, 13, 0x8b0000) > 20); // the title in its own colour
    assertEquals(0, Emu.count(page, 0, 0, 170, 13, 0x000000));
    Emu.key(48);
    ((javax.microedition.lcdui.TextBox) Emu.current()).setString("ready to be");
    Emu.command("Search");
    page = Emu.paint();
    int navy = Emu.count(page, 0, 0, 170, 220, 0x000080);
    assertTrue(navy > 50);
    // measured in its own style's widths, the quote spreads over more than 80 columns
    int columns = 0;
    for (int x = 0; x < 170; x++)
      columns += Emu.count(page, x, 0, 1, 40, 0x000080) > 0 ? 1 : 0;
    assertTrue("" + columns, columns > 80);
    // the underline: a row of navy apart from the glyphs (MicroEmulator draws its zero-height
    // rectangles as one pixel a character)
    boolean underlined = false;
    for (int y = 1; y < 219; y++)
      underlined |= Emu.count(page, 0, y, 170, 1, 0x000080) >= 8
        && Emu.count(page, 0, y - 1, 170, 3, 0x000080) == Emu.count(page, 0, y, 170, 1, 0x000080);
    assertTrue(underlined);
  }

  @Test
  public void justifiedLinesReachTheRightMargin() throws Exception {
    Emu.list();
    I.f = (byte) 0x80;
    book = Emu.open(3);
    Image page = Emu.paint();
    int h = Emu.field(book, "lineHeight");
    // second line: ink in its last 8 pixels before the scroll bar; unjustified it ends earlier
    int right = Emu.count(page, 164, h + 2, 8, h, 0x000000);
    Emu.key(-7);
    I.f = 0;
    Emu.open(3);
    assertTrue(right > 0);
    assertEquals(0, Emu.count(Emu.paint(), 164, h + 2, 8, h, 0x000000));
  }

  @Test
  public void searchReachesTheLastCharacters() throws Exception {
    open("Ending\n" + "Words on a line. ".repeat(40) + "Last word");
    Emu.key(48);
    ((javax.microedition.lcdui.TextBox) Emu.current()).setString("last WORD");
    Emu.command("Search");
    assertTrue(line(Emu.field(book, "lineIndex")).contains("Last"));
  }
}
