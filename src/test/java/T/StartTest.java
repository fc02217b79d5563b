/*
 * Starts the app fresh, steps from the splash screen to the chapter list, checks its three titles,
 * then opens a chapter and checks that it starts at its first line and fills more than two pages.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashThenChapterListThenFirstPage() throws Exception {
    ML ml = Emu.fresh();
    assertTrue(Emu.current() instanceof Splash);
    // Key code -5 is what moves the app from the splash screen to the chapter list.
    Emu.key(-5);
    List list = (List) Emu.current();
    assertSame(ml.ChapterList, list);
    assertEquals(3, list.size());
    assertEquals("Chapter 1. The Keeper of the Light", list.getString(0));
    assertEquals("\u0413\u043b\u0430\u0432\u0430 2. \u0417\u0438\u043c\u043d\u044f\u044f \u0434\u043e\u0440\u043e\u0433\u0430", list.getString(1));
    assertEquals("Chapter 3. The Machine from the City", list.getString(2));
    BS book = Emu.open(2);
    assertEquals(0, Emu.field(book, "lineIndex"));
    // More than twice the lines per page means the chapter spans at least three pages.
    assertTrue(Emu.field(book, "lineCount") > 2 * Emu.field(book, "linesPerPage"));
  }
}
