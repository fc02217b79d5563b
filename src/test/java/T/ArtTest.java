/*
 * Checks how the book screen draws a picture set in a chapter, a tiled background image and a
 * sprite font for the large size, by reading pixels of the page that Emu.paint renders. The tests
 * open chapters through Emu, and clean() deletes the chapters that Book.write added so that later
 * tests see only the shipped book.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Pictures, the background and the sprite font. */
public class ArtTest {
  @After
  public void clean() {
    Book.clean();
  }

  @Test
  public void pictureSizeIsLearnedAndDrawn() throws Exception {
    Book.write("4", Book.chapter("\1\1\1pic.png" + " ".repeat(19) + "\nBelow\n", false, null));
    Emu.list();
    BS book = Emu.open(4);
    Image page = Emu.paint();
    char[] text = (char[]) Emu.get(book, "text");
    // The chapter wrote 1 and 1 as the two raw bytes after the marker, so reading back 96 and 64
    // shows that the screen stored the picture's size there.
    assertEquals(96, text[1]);
    assertEquals(64, text[2]);
    assertTrue(Emu.count(page, 0, 0, 176, 96, 0xc02020) > 100); // the tower's red stripes
  }

  @Test
  public void backgroundIsTiled() throws Exception {
    Book.write("4", Book.chapter("Short\n", false, null));
    Emu.list();
    // Bit 4 of I.k turns the background image on; it is set after Emu.list because fresh()
    // restores the shipped settings.
    I.k |= 0x10;
    Emu.open(4);
    Image page = Emu.paint();
    Image back = Image.createImage("/Images/Back.png");
    // Comparing the image with the page at offset 128, 64 checks a repeat of the tile away from
    // the page's origin.
    for (int x = 0; x < 32; x++)
      for (int y = 0; y < 32; y++)
        assertEquals(Emu.pixel(back, x, y), Emu.pixel(page, x + 128, y + 64));
  }

  @Test
  public void spriteFontForTheLargeSize() throws Exception {
    Emu.list();
    // Index 3 of the first choice group is Large, and Back applies it before chapter 3 opens.
    Emu.command("Options");
    ((ChoiceGroup) ((Form) Emu.current()).get(0)).setSelectedIndex(3, true);
    Emu.command("Back");
    Emu.open(3);
    assertNotNull(Emu.get(Emu.get(Emu.ml.bookScreen, "font"), "image"));
    assertTrue(Emu.count(Emu.paint(), 0, 0, 170, 40, 0x101040) > 20); // the sprite's ink
  }
}
