package T;

/**
 * The book's settings. BS keeps t, l, c, v, f, k, h, b and r in the "$" record; the rest are
 * fixed for the book.
 */
public class I {
  /** Autoscroll period, ms per page (100..65000). */
  public static int t = 3000;
  /** Backlight: bit 0 on during autoscroll, bit 1 on while reading. */
  public static byte l = 0;
  /** Hyphenation: 0 off, 1 on. */
  public static byte c = 1;
  /** Page sound in autoscroll. */
  public static byte v = 0;
  /** Bits 0-1 font size, bit 2 bold, bits 3-4 rotation, bit 7 justify. */
  public static byte f = 0;
  /** Bit 0 next chapter at the end, 2 smooth autoscroll, 3 XOR-coded book, 4 background image,
   * 5 clock without time-zone shift. */
  public static byte k = 1;
  /** Bits 0-6 brightness %, bit 7 not full screen. */
  public static short h = 100;
  /** Background and text colour, 0xRRGGBB. */
  public static int b = 0xffffff, r = 0x000000;
  /** First and last letter of the national alphabet (bytes 0xC0..0xFF). */
  public static char a = '\u0410', j = '\u044f';
  /** Bits 0-3 top margin, 8-11 left margin, 16-19 line interval, 20-23 spacing code. */
  public static int o = 0x00020202;
  /** Access code asked on the splash; 0 or 16909060 for none. */
  public static int z = 0;
  /** UI texts, each ended by '|'; ML.Text(n) is the n-th. */
  public static String g =
    "Chapters|Open|Options|Help|About|Exit|Search|Back|Loading...|"
    + "The chapter is damaged.||Not found|Info|Time |\nLine |"
    + "%)\nLines |More||Font size|Tiny|Small|Medium|Large|Bold|Backlight while reading|"
    + "Autoscroll|Backlight in autoscroll|Page sound|Smooth|Hyphenation|Off|On|"
    + "Text and background colour|Brightness, %|Access code|OK|Wrong code|"
    + " chars)\nTime left |The chapter can't be read.|Justify|"
    + "Book reader\n| version 1.0 |\nA MIDP 2.0 reader of one book.|"
    + "Keys in the book:\n1 start, 7 end\n2 / 8 line up / down\n3 / 9 page up / down\n"
    + "5 autoscroll on / off, 4 / 6 slower / faster\n0 search (text, %N or #N), # 0 find next\n"
    + "* digit: set bookmark, # digit: go to bookmark\n* *: backlight off, * or # then up / down: "
    + "brightness\nBackspace: reading info, right soft key: close the book|"
    // 44-76: the key settings form T.ReadKeys, 77-80: the touch settings form T.ReadTouch
    + "Keys|Close the book|Reading info|Search|Bookmark (*)|Go to bookmark (#)|Line up|Line up|"
    + "Line down|Line down|Page up|Page up|Page down|Page down|Start|End|Autoscroll|Slower|"
    + "Faster|More|Shift left|Shift right|Full screen|Justify|Rotate|Font size|Bold|-|Open link|"
    + "Link back|Link forward|Press\u00a0a\u00a0key for |Capture|"
    + "Touch|Columns, %|Rows, %|Zone pressed, zone released, command (801-846)|";
}
