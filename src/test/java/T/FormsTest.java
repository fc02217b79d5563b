/*
 * Checks the key and touch settings forms end to end: what they show, what they save on Back, and
 * that the saved settings take effect in the book. Key capture runs through a BS screen that
 * writes the pressed key into the selected field. The touch form reads back the book's tapZones.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The key and touch settings forms that ML loads by name. */
public class FormsTest {
  @Test
  public void capturedKeyRunsItsCommandInTheBook() throws Exception {
    ML ml = Emu.list();
    I.f = 7; // large bold
    Emu.command("Keys");
    Form keys = (Form) Emu.current();
    assertEquals("", ((TextField) keys.get(0)).getString());
    Emu.key(-5); // select on the first field, Close the book
    assertTrue(Emu.current() instanceof BS);
    // The capture screen is a BS as well, and under the large bold setting its font already has a
    // height.
    assertTrue(((SF) Emu.get(Emu.current(), "font")).getHeight() > 0);
    // 'x' has code 120, and it is not a digit, '*' or '#', so the field shows it unquoted as
    // "120".
    Emu.key('x');
    assertSame(keys, Emu.current());
    assertEquals("120", ((TextField) keys.get(0)).getString());
    ((TextField) keys.get(14)).setString("'3'"); // End
    // Back saves all 30 fields, now with '3' on field 14 (End, command 815), and puts them in
    // force.
    Emu.command("Back");
    assertSame(ml.ChapterList, Emu.current());
    BS book = Emu.open(1);
    Emu.key('3');
    assertEquals(Emu.field(book, "lineCount") - 1, Emu.field(book, "lineIndex"));
    Emu.key('x');
    assertSame(ml.ChapterList, Emu.current());
  }

  @Test
  public void dragTapAndTouchLayoutFromTheForm() throws Exception {
    ML ml = Emu.list();
    BS book = Emu.open(3);
    Emu.access().pointerPressed(20, 110); // left column, middle row: drag
    Emu.access().pointerReleased(20, 110 - 5 * 13);
    Emu.settle();
    // Dragging up by 5 * 13 pixels in the left column moves the text five lines.
    assertEquals(5, Emu.field(book, "lineIndex"));
    Emu.access().pointerPressed(88, 110); // centre: reading info
    Emu.access().pointerReleased(88, 110);
    assertTrue(Emu.current() instanceof Form);
    Emu.command("Back");
    Emu.key(-7);
    Emu.command("Touch");
    Form touch = (Form) Emu.current();
    // The form shows the default layout, columns 25 50 25, with the command triples written out as
    // 800 plus the stored byte.
    assertEquals("25 50 25", ((TextField) touch.get(0)).getString());
    assertTrue(((TextField) touch.get(2)).getString().startsWith("2 2 810\n10 10 812\n"));
    ((TextField) touch.get(2)).setString("1 1 815\n5 127 832");
    // The new triples put End (815) on zone 1 to zone 1 and command 832 on zones 5 to 127;
    // ReadTouch stores the commands less 800.
    Emu.command("Back");
    assertSame(ml.ChapterList, Emu.current());
    Emu.open(3);
    Emu.access().pointerPressed(10, 10);
    Emu.access().pointerReleased(10, 10);
    Emu.settle();
    // Tapping at 10, 10, in zone 1, now runs End.
    assertEquals(Emu.field(book, "lineCount") - 1, Emu.field(book, "lineIndex"));
    Emu.access().pointerPressed(40, 110); // a sideways drag shifts the text
    Emu.access().pointerReleased(10, 110);
    Emu.settle();
    // A 30-pixel drag to the left sets xOffset to 30.
    assertEquals(30, Emu.field(book, "xOffset"));
  }
}
