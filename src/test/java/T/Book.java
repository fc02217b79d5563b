package T;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes chapters in the book format that BS.loadText reads; the sample book was made with it. */
public class Book {
  /** Folder the tests' own chapters go to: ahead of the shipped book on the class path. */
  public static final File DIR = new File(Book.class.getResource("/T/Book.class").getFile())
    .getParentFile().getParentFile();

  /**
   * Encodes text: Cyrillic U+0410..U+044F as 0xC0.., '\1' and '\2' take their next two characters
   * as raw bytes. trailer is null or the bytes after the checksum (204/205 and what follows).
   */
  public static byte[] chapter(String text, boolean xor, byte[] trailer) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = text.length(), sum = 0, key = 0x92492492;
    out.write(n);
    out.write(n >> 8);
    out.write(n >> 16);
    for (int i = 0; i < n; i++) {
      char c = text.charAt(i);
      int b = c >= '\u0410' && c <= '\u044f' ? c - 0x410 + 0xc0 : c;
      sum += b;
      out.write(xor ? b ^ (key & 0xff) : b);
      key = key << 29 | key >>> 3;
      if (c == '\1' || c == '\2') {
        sum += text.charAt(++i) + text.charAt(++i);
        out.write(text.charAt(i - 1));
        out.write(text.charAt(i));
      }
    }
    for (int s = (sum ^ n ^ 0xdac6c4a6) & 0x7fffffff; s > 0; s /= 58)
      out.write('A' + s % 58);
    if (trailer != null)
      out.write(trailer, 0, trailer.length);
    return out.toByteArray();
  }

  /** The 205 trailer: the book's total characters and the characters before this chapter. */
  public static byte[] info(int total, int before) {
    return new byte[] {(byte) 205, (byte) total, (byte) (total >> 8), (byte) (total >> 16), 0,
      (byte) before, (byte) (before >> 8), (byte) (before >> 16), 0};
  }

  static final java.util.List<File> written = new java.util.ArrayList<>();

  /** Adds a resource of the tests' own to the book, until clean(). */
  public static void write(String name, byte[] data) throws IOException {
    File file = new File(DIR, name);
    written.add(file);
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
  }

  public static void clean() {
    for (File f : written)
      f.delete();
    written.clear();
  }
}
