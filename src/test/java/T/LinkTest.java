/*
 * Follows the four link lines at the end of the sample book's first chapter, two that lead to
 * other chapters and two that leave the reader. follow() puts the chosen link first on the page
 * and selects it, and at() tests whether the book shows a given chapter with an offset inside its
 * current line.
 */
package T;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The links at the end of the sample book's first chapter. */
public class LinkTest {
  BS book;

  int pos() {
    return Emu.field(book, "textPos");
  }

  /** Shows the n-th of the four link lines first on the page and selects it. */
  int follow(int n) {
    book = Emu.open(1);
    // '7' goes to the end, and each '2' moves up one line, so for n below 3 it takes 3 - n presses
    // to make link n first.
    Emu.key(55);
    for (int i = n; i < 3; i++)
      Emu.key(50);
    Emu.paint();
    int from = pos();
    Emu.key(-5);
    return from;
  }

  boolean at(int chapter, int offset) {
    // The chapter field counts from 0, so at(2, ...) expects chapter index 1.
    if (book.chapter != chapter - 1 || Emu.field(book, "progress") != 0)
      return false;
    // Hyphenated lines store negative lengths, so the absolute value gives the line's character
    // count.
    int line = Math.abs(((byte[]) Emu.get(book, "lineLengths"))[Emu.field(book, "lineIndex")]);
    return pos() <= offset && offset < pos() + line;
  }

  @Test
  public void numberedLinkThenBackThenNamedLink() throws Exception {
    Emu.list();
    int from = follow(0);
    Emu.waitFor(() -> at(2, 857));
    // '*' followed by -3 runs Link back, which returns to the position saved before the link.
    Emu.key(42);
    Emu.key(-3); // link back
    Emu.waitFor(() -> at(1, from));
    Emu.key(-7);
    follow(1);
    Emu.waitFor(() -> at(3, 1805));
  }

  @Test
  public void httpGoesToThePlatformAndSmsIsSent() throws Exception {
    final String[] url = {null};
    // The emulator reports the platform request as a message, and the listener keeps its text.
    Message.addListener((level, title, text, e) -> url[0] = text);
    Emu.list();
    follow(2);
    Emu.waitFor(() -> url[0] != null);
    assertTrue(url[0], url[0].endsWith(": http://example.org/lighthouses"));
    PrintStream out = System.out;
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // The SMS shows up on standard output, so the test captures it there and restores the stream
    // in finally.
    System.setOut(new PrintStream(sent, true));
    try {
      Emu.key(-7);
      follow(3);
    } finally {
      System.setOut(out);
    }
    assertEquals("SMS to 5550100: The light is still on\n", sent.toString());
  }
}
