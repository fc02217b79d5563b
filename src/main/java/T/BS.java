/*
 * Reads a book's characters from a resource into a char array, splits them lazily into wrapped
 * lines whose lengths are cached one signed byte per line, and paints a page of those lines, with
 * inline images, link lines and a scroll bar. In rotated or smooth-scroll modes the page is drawn
 * into an off-screen buffer first. ShowBook queues run() on the event thread, which calls start().
 * start() resets the reading state and starts a worker thread back into run(), which loads the
 * text, restores bookmarks and the line cache from a record store named after the book, and then
 * loops to drive auto scroll. Keys, commands and touch zones become action codes, mostly 801..846,
 * that __keyRepeated turns into scrolling, bookmarks, search, links or a stop()/start() relayout.
 * textPos, lineIndex and the line cache are shared between threads under the font lock.
 */
package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Implements Runnable so that one object serves both the callSerially call on the event thread and
 * the worker thread; run() tells them apart by comparing the current thread with worker.
 */
final class BS extends Canvas implements Runnable, CommandListener, PublicKeys
{
	private final ML host;
	private final SF font;
	/**
	 * The run loop keeps going only while this equals the running thread. stop() clears it and
	 * start() replaces it, which ends any older loop.
	 */
	private volatile Thread worker = null;
	private int pageWidth, pageHeight, linesPerPage, textPos, lineIndex;
	private final short cacheInit = 128;
	/**
	 * One entry per wrapped line, computed in lineLength(). A negative entry marks a line ending
	 * in a hyphen. The array grows by cacheInit (128) entries, so its length is always a multiple
	 * of 128, and run() relies on that to tell it apart from the 15- and 50-byte records.
	 */
	private byte[] lineLengths = new byte[cacheInit];
	/**
	 * lineCount is the number of lines laid out so far and parsedPos is the character offset where
	 * the next unlaid line starts. Together they let layout resume from a saved cache.
	 */
	private int lineLengthsCap = cacheInit, lineCount = 0, parsedPos = 0;
	/**
	 * orientation is 0, 1 or 2, taken from bits 3-4 of I.f in start(). Values 1 and 2 swap the
	 * page width and height and draw through scrollBuffer.
	 */
	private byte lineHeight, orientation;
	private boolean waiting = false;
	/**
	 * Ten bookmark slots, one per digit key. Each holds a line index kept to 15 bits and a
	 * character offset. Slot 0 is overwritten with the reading position by stop().
	 */
	private char[] bookmarkChars = new char[10];
	private int[] bookmarkOffsets = new int[10];
	/**
	 * Set to 1 after '*' and to 2 after '#'. The next key is then read as the second half of a
	 * two-key sequence.
	 */
	private byte pendingMode = 0;
	/**
	 * progress is 0 while a page is shown, 1 when idle, above 1 while the layout pass counts
	 * laid-out characters for the loading bar, and -1 during host.Next(). findText also uses it as
	 * its search cursor. Any value above 0 makes __keyRepeated ignore keys.
	 */
	private int progress = 1, scrollPixels = 0, scrollbarWidth = 2, xOffset = 0;
	private String bookId;
	private Image readerIcon = null;
	private Player audioPlayer = null;
	private Object extension = null;
	/**
	 * -1 means no player has been tried yet, 0 means creating one failed so page turns vibrate
	 * instead, and 1 means the sound player started.
	 */
	private int audioState = -1;
	/**
	 * pageImage holds the last loaded image, named by pageImageName, which is shared between
	 * inline images and link glyphs. scrollBuffer is the off-screen page used for rotation and
	 * smooth scrolling.
	 */
	private Image pageImage = null, scrollBuffer = null;
	private int drawnLines = 0;
	private Image backgroundImage = null;
	private String pageImageName = "";
	private long lastTick = 0;
	/**
	 * quitRequested is set by a close key and acted on in __keyReleased. backlightOff suppresses
	 * the periodic backlight refresh in run().
	 */
	private boolean quitRequested = false, backlightOff = false;
	private boolean usePageImage = true;
	public byte chapter = 0, autoScroll;
	/**
	 * startPos is -1, or the offset parsed from a "bookId|offset" id. bookLength and chapterStart
	 * come from the optional trailer after the text and are only passed to host.InfoDialog.
	 */
	private int startPos = 0, bookLength, chapterStart;
	private char[] text = null;
	private int textLength;
	/**
	 * The numeric order is relied on. Hyphen checks accept kinds up to KIND_SOFT_SIGN as letters,
	 * and the consonant-cluster rule treats any kind below KIND_PUNCTUATION as a letter.
	 */
	private final byte
		KIND_VOWEL = 0,
		KIND_CONSONANT = 1,
		KIND_SOFT_SIGN = 2,
		KIND_PUNCTUATION = 3,
		KIND_NEWLINE = 4,
		KIND_OTHER = 5,
		KIND_MARKER = 6;
	private final String
		PUNCTUATION = ",.-!?:;\"''\u00bb)}",
		VOWELS = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423",
		SOFT_SIGNS = "\u044c\u044a\u0439\u042c\u042a\u0419",
		SPECIAL_CHARS = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
	/**
	 * Thirty raw key codes. A press matching entry i is translated to action 801 + i, and zero
	 * entries never match.
	 */
	short[] keyMap = null;
	private byte pressedRegion = 0;
	private short pointerX = 0, pointerY = 0;
	/**
	 * The first three bytes are column width percentages and the next three are row height
	 * percentages. After them come triples of (pressed zone, released zone, command - 800).
	 */
	byte tapZones[] = null;
	/**
	 * Indices 0-3 are cumulative x bounds of the columns and 4-7 cumulative y bounds of the rows,
	 * built by computeZones().
	 */
	private int zoneBounds[] = null;
	private String linkUrl = "";
	/**
	 * The 16-bit target passed to host.JumpLink along with linkUrl. Only the first link line on a
	 * page sets it.
	 */
	private char linkTarget = 0;
	/**
	 * Visited positions stored as "bookId|textPos" strings. historyPos is the cursor: back moves
	 * it down and forward moves it up.
	 */
	private Vector history = null;
	private int historyPos = 0;
	/**
	 * When non-null, the canvas works as a key grabber. __keyReleased writes the released key's
	 * name into KeyItem and shows this form again.
	 */
	private final Form returnForm;
	public Item KeyItem = null;

	static {
		MultiME.classLoaded("T.BS");
	}

	/**
	 * Constructor for key-grabbing mode. It reads no settings, key maps or touch zones, so keyMap
	 * and tapZones stay null.
	 */
	BS(ML host0, Form returnForm, String bookId) {
		super();
		this.host = host0;
		// Bit 7 of I.h set means the canvas is not full screen.
		setFullScreenMode((I.h & 0x80) == 0);
		this.pageWidth = getWidth() - 1;
		this.pageHeight = getHeight();
		this.font = new SF(this.host, 0, 0, this.pageWidth + 1, this.pageHeight);
		this.returnForm = returnForm;
		this.bookId = bookId;
	}

	BS(ML host0) {
		super();
		this.host = host0;
		this.returnForm = null;
		// Cuts the shared values down to the widths the 15-byte settings record can hold: 16 bits
		// for I.t, a sign-extended byte for I.h, and 24 bits for each colour.
		I.t = (char)I.t;
		I.h = (short)(byte)I.h;
		I.b &= 0xffffff;
		I.r &= 0xffffff;
		setFullScreenMode((I.h & 0x80) == 0);
		// The low seven bits of I.h are used as a 0..100 percentage by notifyReader. A zero value
		// is replaced by 100.
		if ((I.h & 0x7f) == 0)
			I.h |= 100;
		pageWidth = getWidth() - 1;
		pageHeight = getHeight();
		font = new SF(host0, 0, 0, this.pageWidth + 1, this.pageHeight);
		try {
			RecordStore record = MultiME.openRecordStore("$", true, "T.BS");
			if (record.getNumRecords() > 0) {
				byte[] rec = record.enumerateRecords(null, null, true).nextRecord();
				// The layout is little-endian and mirrors the record stop() writes: t (2 bytes),
				// l, c, v, f, k, h, chapter, b (3 bytes), r (3 bytes). A record of any other size,
				// or any exception, leaves the current values in place.
				if (rec.length == 15) {
					I.t = (char)((rec[0] & 0xff) + ((rec[1] & 0xff) << 8));
					I.l = rec[2];
					I.c = rec[3];
					I.v = rec[4];
					I.f = rec[5];
					I.k = rec[6];
					I.h = rec[7];
					chapter = rec[8];
					I.b = (rec[9] & 0xff) + ((rec[10] & 0xff) << 8) + ((rec[11] & 0xff) << 16);
					I.r = (rec[12] & 0xff) + ((rec[13] & 0xff) << 8) + ((rec[14] & 0xff) << 16);
				}
			}
			record.closeRecordStore();
		} catch (Exception e) {
		}
		try {
			readerIcon = MultiME.createImage("/Images/Reader.png", "T.BS");
		} catch (Exception e) {
		}
		try {
			// The optional class is only ever reached through equals(). Here it receives the host,
			// and notifyReader later sends it Integer levels. If the class is absent, extension
			// stays null.
			extension = Class.forName("T.LC").newInstance();
			extension.equals(host0);
		} catch (Exception e) {
		}
		ReadKeysTS();
	}

	/**
	 * Loads the key map and the touch-zone table. For each, a record in the store takes priority
	 * and the bundled resource is used only when the store is empty. Any exception leaves that
	 * table as it was.
	 */
	public void ReadKeysTS() {
		try {
			RecordStore keysRs = MultiME.openRecordStore("$Keys", true, "T.BS");
			if (keysRs.getNumRecords() > 0) {
					byte[] rec = keysRs.enumerateRecords(null, null, true).nextRecord();
					if (rec.length == 60) {
						keyMap = new short[30];
						for (int i = 0; i < keyMap.length; i++)
							keyMap[i] = (short)((rec[i * 2] & 0xff) | rec[i * 2 + 1] << 8);
					} else
						keyMap = null;
					keysRs.closeRecordStore();
			} else {
				keysRs.closeRecordStore();
				InputStream is = MultiME.getResourceAsStream(getClass(), "/Keys", "T.BS");
				keyMap = new short[30];
				for (int i = 0; i < keyMap.length; i++)
					keyMap[i] = (short)(is.read() + (is.read() << 8));
				is.close();
			}
		} catch (Exception e) {}
	// touch screen zones and their commands
		try {
			RecordStore cmdsRs = MultiME.openRecordStore("$tsCommands", true, "T.BS");
			if (cmdsRs.getNumRecords() > 0) {
				byte[] rec = cmdsRs.enumerateRecords(null, null, true).nextRecord();
				// rec[0] counts byte triples, including the two triples of percentages. It must
				// exceed 2 for any command triple to exist, otherwise touch handling is off
				// (tapZones null).
				if (rec.length > 7 && rec[0] > 2) {
					tapZones = new byte[rec[0] * 3];
					System.arraycopy(rec, 1, tapZones, 0, rec[0] * 3);
				} else
					tapZones = null;
				cmdsRs.closeRecordStore();
			} else {
				cmdsRs.closeRecordStore();
				InputStream is = MultiME.getResourceAsStream(getClass(), "/tsCommands", "T.BS");
				char num = (char)is.read();
				if (num > 2)	{
					tapZones = new byte[num * 3];
					is.read(tapZones);
				} else
					tapZones = null;
				is.close();
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns up to the first 50 decoded characters of a book resource, stopping early at the
	 * first character of value 10 or below, such as a newline or a marker. Errors are rethrown
	 * unchecked.
	 */
	public String ReadTitle(String filename) {
		try {
			InputStream is = MultiME.getResourceAsStream(getClass(), filename, "T.BS");
			StringBuffer sb = new StringBuffer();
			// The first three bytes hold the character count, little-endian.
			int count = is.read() + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16);
			// When bit 3 of I.k is set, each byte is XORed with the low byte of a 32-bit value
			// that is rotated right by 3 bits after every byte, so both the reader and the writer
			// must step through the bytes in the same order.
			int xor = (I.k & 0x8) != 0 ? 0x92492492 : 0x00000000;
			int c = is.read();
			for (int i = 0; i < 50 && i < count; i++) {
				if (xor != 0) {
					c ^= xor & 0xff;
					xor = xor << 29 | xor >> 3 & 0x1fffffff; // 29 = 32 - 3
				}
				// Bytes 0xC0 and up map onto a contiguous range starting at I.a, so 0xC5 becomes
				// I.a + 5. Bytes 0xA0..0xBF index SPECIAL_CHARS.
				if (c >= 0xc0)
					c = (char)(c - 0xc0 + I.a);
				else if (c >= 0xa0)
					c = SPECIAL_CHARS.charAt(c - 0xa0);
				if (c > 10)
					sb.append((char)c);
				else
					break;
				c = is.read();
			}
			is.close();
			return sb.toString();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Decodes the whole book into text and returns false only when the trailing checksum does not
	 * match. On any read failure the text becomes the message from ML.Text(38) and the result
	 * stays true.
	 */
	private boolean loadText(String filename) {
		boolean valid = true;
		text = null;
		textLength = 0;
		bookLength = chapterStart = 0;
		try {
			int checkSum = 0;
			InputStream is = MultiME.getResourceAsStream(getClass(), filename, "T.BS");
			int count = is.read() + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16);
			text = new char[count];
			int xor = (I.k & 0x8) != 0 ? 0x92492492 : 0x00000000;
			int i = 0;
			int c = is.read();
			while (i < count) {
				if (xor != 0) {
					c ^= xor & 0xff;
					// circular rotate -3 bits form 32
					xor = xor << 29 | xor >> 3 & 0x1fffffff; // 29 = 32 - 3
				}
				checkSum += c;
				// 0x91..0x97 map to SPECIAL_CHARS entries 0x20..0x26. A marker byte 1 or 2 is
				// followed by two bytes that are stored raw: they are not XORed, not mapped, and
				// do not advance the XOR value. These are the image size or link target that
				// drawLine reads.
				if (c >= 0xc0)
					c = (char)(c - 0xc0 + I.a);
				else if (c >= 0xa0)
					c = SPECIAL_CHARS.charAt(c - 0xa0);
				else if (c >= 0x91 && c <= 0x97)
					c = SPECIAL_CHARS.charAt(c - 0x91 + 0x20);
				else if (c >= 1 && c <= 2) {
					text[i++] = (char)c;
					c = is.read();
					checkSum += c;
					text[i++] = (char)c;
					c = is.read();
					checkSum += c;
				}
				text[i++] = (char)c;
				c = is.read();
			}
			// trailing checksum check
			for (checkSum = (checkSum ^ count ^ 0xdac6c4a6) & 0x7fffffff; checkSum > 0; checkSum /= 58) {
				if ((char)c != (char)(checkSum % 58 + 0x41)) {
					valid = false;
					break;
				}
				c = (char)is.read();
			}
			// 204: styles and info follow, 205: info only
			if (c == 204)
				font.readStyles(is);
			if (c == 205 || c == 204) {
				// Both values are 32-bit little-endian. They are read only after a 204 or 205
				// marker, otherwise both stay 0.
				bookLength = is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
				chapterStart = is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
			}
			is.close();
		} catch (Throwable e) {
			text = null;
			System.gc();
			text = ML.Text(38).toCharArray();
		}
		textLength = text.length;
		return valid;
	}

	/**
	 * This returns 1 for an image line, 2 for a link line and 0 for plain text, which the caller
	 * draws. An image line is '\1', height, width, then a 7-character file name. A link line is
	 * '\2', a 16-bit target, the address, then '|' and the label. linkMode 0 draws images only.
	 */
	private int drawLine(Graphics g, String aLine, int lineStart, int x, int y, int fullHeight, int linkMode, boolean hyphen, boolean justify) {
		char leading = text[lineStart];
		// image line
		if (leading == '\1' && aLine.length() >= 10) {
			// Loads the image when it reaches into the page (y plus its height above 0) or when
			// both size characters are still '\1', which forces a first load. After loading, the
			// real height and width are written back into text.
			if (text[lineStart + 1] == '\1' && text[lineStart + 2] == '\1' || y + text[lineStart + 1] > 0) {
				String requested = new String(text, lineStart + 3, 7);
				if (pageImageName != requested) {
					try {
						pageImage = MultiME.createImage("/" + requested, "T.BS");
						pageImageName = requested;
					} catch (Exception e) {
						pageImage = null;
						pageImageName = "";
						return 0;
					}
					text[lineStart + 1] = (char)pageImage.getHeight();
					text[lineStart + 2] = (char)pageImage.getWidth();
				}
				if (y + text[lineStart + 1] > 0) {
					g.setClip(0, 0, pageWidth + 1, fullHeight);
					// Centres the image: with pageWidth 239 and width 100 it starts at (239 - 100)
					// >> 1 = 69, less xOffset. Images wider than the page start at 0.
					g.drawImage(pageImage, Math.max(0, (pageWidth - text[lineStart + 2]) >> 1) - xOffset, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			return 1;
		}
		// link line
		if (leading == '\2' && linkMode > 0) {
			// The first link on a page (linkMode 1) uses Jump1.png and later links use Jump0.png.
			// A load failure clears usePageImage for good, and links then fall back to a bullet or
			// a blank drawn with the font.
			if (usePageImage) {
				String glyphImage = linkMode == 1 ? "Jump1.png" : "Jump0.png";
				if (pageImageName != glyphImage) {
					try {
						pageImage = MultiME.createImage("/Images/" + glyphImage, "T.BS");
						pageImageName = glyphImage;
					} catch (Exception e) {
						pageImage = null;
						pageImageName = "";
						usePageImage = false;
					}
				}
			}
			if (usePageImage && pageImage != null) {
				g.setClip(0, 0, pageWidth + 1, fullHeight);
				int left = Math.max(0, x - xOffset);
				g.drawImage(pageImage, left, y + Math.max(0, (lineHeight - pageImage.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
				x = left + pageImage.getWidth() + 2;
			} else {
				String glyphText = linkMode == 1 ? "\u2022" : " ";
				font.drawString(g, glyphText, x, y, false, lineStart + 3);
				x += font.getHeight();
			}
			// Drops the marker and the two target characters. The text before '|' is the address
			// and the text after it is the label, so a link without '|' draws no label and uses
			// the whole remainder as its address.
			aLine = new String(text, lineStart + 3, aLine.length() - 3);
			int pos = aLine.indexOf("|");
			if (pos > 0) {
				font.drawString(g, aLine.substring(pos + 1) + (hyphen ? "-" : ""), x, y, justify, lineStart + 3 + pos + 1);
			} else
				pos = aLine.length();
			// Only the first link on the page records its address and target, so FIRE or action
			// 828 always opens that one. paint() switches to linkMode 2 after it.
			if (linkMode == 1) {
				linkUrl = aLine.substring(0, pos);
				linkTarget = (char)((text[lineStart + 1] & 0xff) + ((text[lineStart + 2] & 0xff) << 8));
			}
			return 2;
		}
		return 0;
	}

	/**
	 * With an offset of 0 or below, first copies scrollBuffer to the screen shifted up by -offset,
	 * rotating it back for orientations 1 and 2. It then draws the scroll bar in the buffer's or
	 * the screen's coordinates. paint() passes 1 when no copy is needed.
	 */
	private void drawScrollbar(Graphics g, int offset) {
		if (offset <= 0) {
			if (orientation == 0) {
				g.drawImage(scrollBuffer, 0, offset, Graphics.LEFT | Graphics.TOP);
			} else // the rotated buffer is turned back by a quarter turn
				g.drawRegion(scrollBuffer, 0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight(), orientation > 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, orientation > 1 && autoScroll > 0 ? -pageHeight - offset : offset, orientation > 1 ? 0 : scrollbarWidth, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(0x4499cc);
		// The thumb spans the visible lines. With pageHeight 320, lineCount 101, lineIndex 50 and
		// linesPerPage 20: top = 314 * 50 / 100 + 1 = 158 and bottom = 314 * 70 / 100 + 2 = 221.
		int span = Math.max(1, lineCount - 1);
		int top = (pageHeight - 6) * lineIndex / span + 1;
		int bottom = (pageHeight - 6) * (lineIndex + linesPerPage) / span + 2;
		switch (orientation) {
		case 0: // not rotated, scroll bar at the right
			g.setClip(0, 0, pageWidth + scrollbarWidth - 1, pageHeight);
			g.fillRect(scrollbarWidth == 2 ? pageWidth - 1 : pageWidth, 0, 2, pageHeight);
			if (scrollbarWidth > 2) { // draw contour if need
				g.setColor(0x83bcde);
				g.drawLine(pageWidth - 1, 0, pageWidth - 1, pageHeight);
				g.setColor(0x2f7eae);
				g.drawLine(pageWidth + scrollbarWidth - 2, 0, pageWidth + 2, pageHeight);
			}
			g.setColor(0xffffff);
			g.fillRect(pageWidth - 1, top, scrollbarWidth, bottom - top + 3);
			g.setColor(0x0000CC);
			g.fillRect(pageWidth - 1, top + 1, scrollbarWidth, bottom - top + 1);
			break;
		case 1: // rotated, scroll bar at the top of the buffer
			g.setClip(0, 0, pageHeight, pageWidth + scrollbarWidth - 1);
			g.fillRect(0, scrollbarWidth == 2 ? 0 : 1, pageHeight, 2);
			if (scrollbarWidth > 2) { // draw contour if need
				g.setColor(0x83bcde);
				g.drawLine(0, scrollbarWidth - 1, pageHeight, scrollbarWidth - 1);
				g.setColor(0x2f7eae);
				g.drawLine(0, 0, pageHeight, 0);
			}
			g.setColor(0xffffff);
			g.fillRect(top, 0, bottom - top + 3, scrollbarWidth);
			g.setColor(0x0000CC);
			g.fillRect(top + 1, 0, bottom - top + 1, scrollbarWidth);
			break;
		// In orientation 2 the track runs the other way, so the thumb is mirrored and starts at
		// pageHeight - bottom.
		case 2: // rotated the other way, scroll bar at the bottom of the buffer
			g.setClip(0, 0, pageHeight, pageWidth + scrollbarWidth - 1);
			g.fillRect(0, scrollbarWidth == 2 ? pageWidth - 1 : pageWidth, pageHeight, 2);
			if (scrollbarWidth > 2) { // draw contour if need
				g.setColor(0x83bcde);
				g.drawLine(0, pageWidth - 1, pageHeight, pageWidth - 1);
				g.setColor(0x2f7eae);
				g.drawLine(0, pageWidth + scrollbarWidth - 2, pageHeight, pageWidth + 2);
			}
			g.setColor(0xffffff);
			g.fillRect(pageHeight - bottom - 2, pageWidth - 1, bottom - top + 3, scrollbarWidth);
			g.setColor(0x0000CC);
			g.fillRect(pageHeight - bottom - 1, pageWidth - 1, bottom - top + 1, scrollbarWidth);
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g0) {
		// Holding the font lock keeps the worker from moving textPos, lineIndex or the line cache
		// partway through a page.
		synchronized(font) {
			Graphics g = g0;
			int fullHeight = pageHeight;
			linkUrl = null;
			// For smooth auto scroll (bit 2 of I.k), two pages are drawn once into a double-height
			// buffer. While scrollPixels is above 0, later paints only copy that buffer shifted
			// up. If the buffer cannot be allocated, smooth mode is switched off.
			if (progress == 0 && autoScroll > 0 && (I.k & 4) != 0) {
				fullHeight += pageHeight;
				if (scrollBuffer == null) {
					try {
						scrollBuffer = Image.createImage(pageWidth - 1, fullHeight);
					} catch (Exception e) {
						I.k &= 0xfb;
						return;
					}
				} else if (scrollPixels > 0) {
					drawScrollbar(g0, -scrollPixels);
					return;
				}
				g = scrollBuffer.getGraphics();
			} else if (orientation > 0) {
				if (scrollBuffer == null) {
					try {
						scrollBuffer = Image.createImage(pageWidth - 1, fullHeight);
					} catch (Exception e) {
						I.f &= 0xe7;
						return;
					}
				}
				g = scrollBuffer.getGraphics();
			}
			g.setColor(I.b);
			int fullWidth = pageWidth + 1;
			if (progress > 0 && scrollbarWidth > 2)
				fullWidth += 2;
			if (backgroundImage != null) {
				int bw = backgroundImage.getWidth();
				int bh = backgroundImage.getHeight();
				for (int y = 0; y < fullHeight; y += bh) {
					for (int x = 0; x < fullWidth; x += bw)
						g.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
				}
			} else
				g.fillRect(0, 0, fullWidth, fullHeight);
			g.setColor(I.r);
			if (progress == 0) {
				// draw text page
				int lineStart = textPos;
				linkUrl = null;
				drawnLines = 0;
				// Centres the page vertically, but never above the top margin in bits 0-3 of I.o.
				// Note that >> 1 applies to the whole sum. For example, with pageHeight 320,
				// interval 2, linesPerPage 20 and lineHeight 15, the offset is (320 + 2 - 300) >>
				// 1 = 11.
				int yOffset = Math.max(I.o & 0xF, pageHeight + ((I.o >> 16) & 0xF) - linesPerPage * lineHeight >> 1);
				int baseX = (I.o >> 8) & 0xF;
				int absPagePos = lineStart;
				// images from the lines above may reach into the page
				for (int i = -1; i >= -20 && lineIndex + i >= 0; i--) {
					int len = Math.abs(lineLength(lineIndex + i));
					absPagePos -= len;
					if (drawLine(g, new String(text, absPagePos, len), absPagePos, baseX, yOffset + i * lineHeight, fullHeight, 0, false, false) == 1)
						break;
				}
				boolean justify = (I.f & 0x80) != 0;
				int linkMode = 1;
				// Draws only lines that fit completely. fullHeight is doubled in smooth mode, so
				// the buffer gets two pages.
				for (; yOffset + lineHeight <= fullHeight; yOffset += lineHeight) {
					int len = lineLength(lineIndex + drawnLines);
					if (len == 0)
						break;
					boolean hyphen = len < 0;
					if (hyphen)
						len = -len;
					// A trailing newline is left out of the drawn string and turns off
					// justification for that line, so the last line of a paragraph stays ragged.
					boolean endsWithNewline = text[lineStart + len - 1] == '\n';
					String currentLine = new String(text, lineStart, len - (endsWithNewline ? 1 : 0));
					int lineKind = drawLine(g, currentLine, lineStart, baseX, yOffset, fullHeight, linkMode, hyphen, justify && !endsWithNewline);
					if (lineKind > 0) {
						if (lineKind > 1)
							linkMode = 2;
						currentLine = "";
						hyphen = false;
					}
					// Lines starting with '|' are laid out without wrapping, so they are shifted
					// by xOffset and never justified.
					boolean barLine = text[lineStart] == '|';
					if (currentLine.length() > 0)
						font.drawString(g, hyphen ? currentLine + "-" : currentLine, baseX - (barLine ? xOffset : 0), yOffset, justify && !endsWithNewline && !barLine, lineStart);
					lineStart += len;
					drawnLines++;
				}
				if (g0 != null)
					drawScrollbar(g0, g == g0 || orientation != 0 ? 1 : 0);
			} else if (progress > 1) {
				// Loading screen. The bar grows with the number of laid-out characters: with
				// pageWidth 239, progress 5000 and textLength 20000, it fills 229 * 5000 / 20000 =
				// 57 pixels.
				int textTop = lineHeight;
				int textDelta = 0;
				if (readerIcon != null) {
					textDelta = readerIcon.getWidth() + 3;
					textTop = Math.max(readerIcon.getHeight(), lineHeight);
					g.drawImage(readerIcon, 2, textTop / 2 + 2, Graphics.LEFT | Graphics.VCENTER);
				}
				font.drawString(g, "BookReader", textDelta + 2, 2 + (textTop > lineHeight ? textTop / 2 : 0), false, -1);
				String loadingText = ML.Text(8);
				font.drawString(g, loadingText, 3, 4 + textTop, false, -1);
				if (text != null && textLength > 0) {
					int barTop = 6 + textTop + lineHeight;
					g.setColor(0xffffff);
					g.fillRect(4, barTop, pageWidth - 8, lineHeight);
					g.setColor(0x000000);
					g.drawRoundRect(3, barTop - 1, pageWidth - 7, lineHeight + 1, 2, 2);
					g.setColor(0x0000dc);
					g.fillRect(5, barTop + 1, (pageWidth - 10) * progress / textLength, lineHeight - 2);
				}
			} else if (progress == 1 && returnForm != null) {
					int firstSpace = bookId.indexOf(" ");
					int secondSpace = bookId.indexOf(" ", firstSpace + 1);
					font.drawString(g, bookId.substring(0, firstSpace), 2, 2, false, -1);
					font.drawString(g, bookId.substring(firstSpace + 1, secondSpace), 2, 2 + font.getHeight(), false, -1);
					font.drawString(g, bookId.substring(secondSpace + 1), 2, 2 + font.getHeight() * 2, false, -1);
			}
			if (scrollBuffer != null && g0 != null && orientation > 0)
				drawScrollbar(g0, 0);
		}
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	/**
	 * This keeps textPos equal to the summed lengths of the lines before lineIndex. Moving forward
	 * stops on the last line. Lines left over trigger host.Next() when bit 0 of I.k is set.
	 */
	private void scrollLines(int delta) {
		boolean next = false;
		synchronized(font) {
			if (delta > 0) {
				int linePos = lineIndex + 1;
				// Each step needs the line after the new top to exist, which also lays it out
				// lazily. For example, with three lines after the top and delta 5, the top moves
				// by 3 and the remaining 2 trigger host.Next() if allowed.
				while (delta > 0 && lineLength(linePos) != 0) {
					textPos += Math.abs(lineLength(lineIndex));
					linePos = ++lineIndex + 1;
					delta--;
				}
				if (delta > 0 && (I.k & 1) != 0)
					next = true;
			} else {
				while (lineIndex > 0 && delta < 0) {
					textPos -= Math.abs(lineLength(--lineIndex));
					delta++;
				}
			}
		}
		// host.Next() runs outside the font lock, with progress at -1 so that keys are not handled
		// as page keys during the call.
		if (next) {
			progress = -1;
			try {
				host.Next();
			} finally {
				progress = 1;
			}
		}
	}

	public void ShowBook(String bookId) {
		this.bookId = bookId;
		FakeDisplay.getDisplay(host).setCurrent(this);
		setFullScreenMode((I.h & 0x80) == 0);
		// run() finds no worker on the event thread and calls start(), which loads the book on a
		// new thread.
		FakeDisplay.getDisplay(host).callSerially(this);	// to run()
	}

	synchronized void start() {
		xOffset = 0;
		text = null;
		textLength = 0;
		textPos = lineIndex = 0;
		progress = 1;
		lineLengths = new byte[cacheInit];
		lineLengthsCap = cacheInit;
		lineCount = 0;
		parsedPos = 0;
		autoScroll = 0;
		startPos = -1;
		// An id such as "12|3456" comes from the link history. It gives startPos 3456, bookId "12"
		// and chapter 11.
		int sep = bookId.indexOf("|");
		if (sep > 0) {
			startPos = Integer.parseInt(bookId.substring(sep + 1));
			bookId = bookId.substring(0, sep);
		}
		chapter = (byte)(Short.parseShort(bookId) - 1);
		font.setSize();
		// The line interval is kept in bits 16-19 of I.o.
		lineHeight = (byte)(font.getHeight() + ((I.o >> 16) & 0xF)); // font height plus line interval
		orientation = (byte)((I.f & 0x18) >> 3);
		if (orientation == 0) {
			pageWidth = getWidth() - 1;
			pageHeight = getHeight();
		} else {
			pageWidth = getHeight() - 1;
			pageHeight = getWidth();
		}
		if (tapZones != null)
			computeZones();
		scrollbarWidth = 2;
		// Pages wider than 200 pixels give two columns to a 4-pixel scroll bar.
		if (pageWidth > 200) {
			pageWidth -= 2;
			scrollbarWidth = 4;
		}
		font.setClip(0, 0, pageWidth + 1, pageHeight);
		// With pageHeight 320, interval 2, top margin 4 and lineHeight 15: (320 + 2 - 8) / 15 = 20
		// lines.
		linesPerPage = (pageHeight + ((I.o >> 16) & 0xF) - (I.o & 0xF) * 2) / lineHeight;	// height + Line Interval - Top offset
		// Bookmarks are cleared here and reloaded by run() from the book's record store.
		for (int i = bookmarkChars.length - 1; i >= 0; i--) {
			bookmarkChars[i] = 0;
			bookmarkOffsets[i] = 0;
		}
		try {
			backgroundImage = (I.k & 0x10) != 0 ? MultiME.createImage("/Images/Back.png", "T.BS") : null;
		} catch (Exception e) {
		}
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Saves the reading state and the global settings, then releases the text, background and
	 * audio. Callers that change layout settings call start() right after it.
	 */
	synchronized void stop() {
		progress = 1;
		if (worker != null) {
			autoScroll = 0;
			worker = null;
			try {
				bookmarkChars[0] = (char)(lineIndex & 0x7fff);
				bookmarkOffsets[0] = textPos;
				try {
					// The store is deleted and rebuilt so that it holds, in order, a 50-byte
					// bookmark record, a 15-byte layout header and the line cache. run() tells
					// these apart only by their sizes.
					MultiME.deleteRecordStore(bookId, "T.BS");
				} catch (Exception e) {
				}
				RecordStore record = MultiME.openRecordStore(bookId, true, "T.BS");
				// Each slot takes 5 little-endian bytes: the 16-bit line index, then the 24-bit
				// character offset.
				byte[] rec = new byte[5 * 10];
				for (int i = bookmarkChars.length - 1; i >= 0; i--) {
					char n = bookmarkChars[i];
					rec[i * 5] = (byte)n;
					rec[i * 5 + 1] = (byte)(n >> 8);
					int m = bookmarkOffsets[i];
					rec[i * 5 + 2] = (byte)m;
					rec[i * 5 + 3] = (byte)(m >> 8);
					rec[i * 5 + 4] = (byte)(m >> 16);
				}
				record.addRecord(rec, 0, rec.length);
				// The header reuses the first 15 bytes of rec. It holds I.f and I.c, which affect
				// layout, then lineCount, capacity and parsedPos (24 bits each), then page width
				// and height (16 bits each). run() reuses the cache only when I.f, I.c and both
				// sizes match.
				if (progress >= 0) { // write flags and lineLengths array to record store
					rec[0] = I.f;
					rec[1] = I.c;
					rec[2] = (byte)(lineCount & 0xff);
					rec[3] = (byte)((lineCount >> 8) & 0xff);
					rec[4] = (byte)((lineCount >> 16) & 0xff);
					rec[5] = (byte)(lineLengthsCap & 0xff);
					rec[6] = (byte)((lineLengthsCap >> 8) & 0xff);
					rec[7] = (byte)((lineLengthsCap >> 16) & 0xff);
					rec[8] = (byte)(parsedPos & 0xff);
					rec[9] = (byte)((parsedPos >> 8) & 0xff);
					rec[10] = (byte)((parsedPos >> 16) & 0xff);
					rec[11] = (byte)(pageWidth & 0xff);
					rec[12] = (byte)((pageWidth >> 8) & 0xff);
					rec[13] = (byte)(pageHeight & 0xff);
					rec[14] = (byte)((pageHeight >> 8) & 0xff);
					record.addRecord(rec, 0, 15);
					record.addRecord(lineLengths, 0, lineLengths.length);
				}
				record.closeRecordStore();
			} catch (Exception e) {}
		}
		// write global settings to record store "$"
		try {
			try {
				MultiME.deleteRecordStore("$", "T.BS");
			} catch (Exception e) {
			}
			RecordStore record = MultiME.openRecordStore("$", true, "T.BS");
			byte[] rec = new byte[15];
			rec[0] = (byte)(I.t & 0xff);
			rec[1] = (byte)((I.t >> 8) & 0xff);
			rec[2] = I.l;
			rec[3] = I.c;
			rec[4] = I.v;
			rec[5] = I.f;
			rec[6] = I.k;
			rec[7] = (byte)I.h;
			rec[8] = chapter;
			rec[9] = (byte)(I.b & 0xff);
			rec[10] = (byte)((I.b >> 8) & 0xff);
			rec[11] = (byte)((I.b >> 16) & 0xff);
			rec[12] = (byte)(I.r & 0xff);
			rec[13] = (byte)((I.r >> 8) & 0xff);
			rec[14] = (byte)((I.r >> 16) & 0xff);
			record.addRecord(rec, 0, rec.length);
			record.closeRecordStore();
		} catch (Exception e) {}
		progress = 1;
		text = null;
		textLength = 0;
		backgroundImage = null;
		if (audioPlayer != null) {
			audioPlayer.close();
			audioPlayer = null;
		}
		System.gc();
		// When bit 0 or 1 of I.l is set, sends -1 so the extension or backlight returns to its
		// default.
		if ((I.l & 3) > 0)
			notifyReader(-1);
	}

	/**
	 * Requests: -1 restore, 0 off, 1 on, 2 page-turn feedback. When extension exists, requests
	 * below 2 go to it as Integer -1, 0 or 0xff * level / 100 (level 60 gives 153). Otherwise the
	 * display backlight is used, and request 2 plays a sound.
	 */
	private void notifyReader(int request) {
		if (extension != null && request < 2) {
			try {
				extension.equals(new Integer(request < 0 ? -1 : request == 0 ? 0 : 0xff * (I.h & 0x7f) / 100));
			} catch (Exception e) {
			}
		} else {
			try {
				if (request == 1)
					FakeDisplay.getDisplay(host).flashBacklight(Integer.MAX_VALUE);
				else if (request == 0)
					FakeDisplay.getDisplay(host).flashBacklight(0);
				else if (request == 2) {
					// Tries wav first, then mp3. If the very first attempt fails, audioState stays
					// 0, and later page turns only vibrate for 50 ms without retrying.
					if (audioState != 0) {
						try {
							if (audioPlayer != null)
								audioPlayer.close();
							try {
								audioPlayer = Manager.createPlayer(MultiME.getResourceAsStream(getClass(), "/Audio/rustle.wav", "T.BS"), "audio/X-wav");
							} catch (Exception e) {
								audioPlayer = Manager.createPlayer(MultiME.getResourceAsStream(getClass(), "/Audio/rustle.mp3", "T.BS"), "audio/mpeg");
							}
							audioPlayer.prefetch();
							audioPlayer.start();
							audioState = 1;
						} catch (Exception e) {
							if (audioState < 0)
								audioState = 0;
						}
					}
					if (audioState == 0)
						FakeDisplay.getDisplay(host).vibrate(50);
				}
			} catch (Exception e) {}
		}
		// Any request of 0 or below stops the periodic backlight refresh in run() until a later
		// request 1 or 2.
		backlightOff = request <= 0;
	}

	public void run() {
		if (worker == null) {
			start();
			return;
		}
		Thread me = Thread.currentThread();
		try {
			if (me == worker) {
				// Holds this lock until loading is done, so a key handler that needs this lock to
				// notify waits, and start()/stop() cannot run in between.
				synchronized(this) {
					repaint();
					// A checksum mismatch replaces the book with the message from ML.Text(9).
					if (!loadText("/" + bookId)) {
						text = ML.Text(9).toCharArray();
						textLength = text.length;
					}
					try {
						RecordStore record = MultiME.openRecordStore(bookId, false, "T.BS");
						RecordEnumeration re = record.enumerateRecords(null, null, true);
						while (re.hasNextElement()) {
							byte[] rec = re.nextRecord();
							switch (rec.length) {
							case 50:
								for (int i = bookmarkChars.length - 1; i >= 0; i--) {
									bookmarkChars[i] = (char)((rec[i * 5] & 0xff) + ((rec[i * 5 + 1] & 0xff) << 8));
									bookmarkOffsets[i] = (rec[i * 5 + 2] & 0xff) + ((rec[i * 5 + 3] & 0xff) << 8) + ((rec[i * 5 + 4] & 0xff) << 16);
								}
								break;
							case 15:
								// The saved line cache is used only if it was built with the same
								// I.f, I.c and page size. Setting progress to 2 then skips the
								// full layout pass.
								if (rec[0] == I.f && rec[1] == I.c && (rec[11] & 0xff) + ((rec[12] & 0xff) << 8) == pageWidth && (rec[13] & 0xff) + ((rec[14] & 0xff) << 8) == pageHeight) {
									lineCount = (rec[2] & 0xff) + ((rec[3] & 0xff) << 8) + ((rec[4] & 0xff) << 16);
									lineLengthsCap = (rec[5] & 0xff) + ((rec[6] & 0xff) << 8) + ((rec[7] & 0xff) << 16);
									parsedPos = (rec[8] & 0xff) + ((rec[9] & 0xff) << 8) + ((rec[10] & 0xff) << 16);
									progress = 2;
								}
								break;
							default:
								lineLengths = rec;
								break;
							}
						}
						record.closeRecordStore();
					} catch (Exception e) {}
					// An explicit start offset replaces slot 0 and forces relayout, since only
					// that pass turns offsets into line indexes.
					if (startPos != -1) {
						bookmarkOffsets[0] = startPos;
						progress = 1;
					}
					if (progress != 2) {
						// line cache is invalid: recompute it and the bookmark lines
						int used = 0;
						// used is one past the highest slot with a non-zero offset, so that empty
						// slots are skipped in the inner loop.
						for (int n = bookmarkChars.length - 1; n >= 0; n--) {
							if (used == 0 && bookmarkOffsets[n] != 0)
								used = n + 1;
							bookmarkChars[n] = 0;
						}
						int l;
						for (int i = 0; (l = lineLength(i)) != 0; i++) {
							progress += Math.abs(l);
							if (i % 100 == 0)
								repaint();
							for (int n = used - 1; n >= 0; n--) {
								if (bookmarkChars[n] == 0 && bookmarkOffsets[n] != 0 && progress > bookmarkOffsets[n] + 1)
									bookmarkChars[n] = (char)(i & 0xffff);
							}
						}
					}
					// start() reset lineIndex and textPos to 0, so this moves from the top of the
					// book to slot 0's line.
					scrollLines(bookmarkChars[0]);
					scrollPixels = 0;
					// Dropping the buffer makes paint allocate a new one that matches the current
					// mode.
					scrollBuffer = null;
					progress = 0;
					repaint();
				}
			}
			while (me == worker) {
				long time = System.currentTimeMillis() / 1000;
				// About every nine seconds, re-applies the backlight level when bit 0 of I.l
				// (during auto scroll) or bit 1 (otherwise) asks for it.
				if (time > lastTick + 8) {
					lastTick = time;
					if (!backlightOff && (I.l & (autoScroll > 0 ? 1 : 2)) > 0)
						notifyReader(1);
				}
				if (autoScroll > 0) {
					boolean smooth = (I.k & 4) != 0;
					synchronized(this) {
						if (autoScroll != 0) {
							waiting = true;
							// In smooth mode each pixel waits I.t / pageHeight ms, at least 1, so a
							// page takes about I.t ms. Example: 3000 / 320 gives 9 ms. A key press
							// wakes this wait through notify().
							wait(smooth ? Math.max(1, I.t / pageHeight) : I.t);
							waiting = false;
						}
						if (autoScroll > 0) {
							// Page-turn feedback runs only in whole-page mode and only when I.v is
							// above 0.
							if (I.v > 0 && !smooth)
								notifyReader(2);
							if (smooth) {
								synchronized(font) {
									scrollPixels++;
								}
								// Each lineHeight pixels of smooth motion, the top line moves by
								// one, keeping textPos and lineIndex in step with the buffer.
								if (scrollPixels % lineHeight == 0) {
									scrollLines(1);
									super.keyPressed(-2341235);
								}
								// After a page of whole lines (320 / 15 * 15 = 315 pixels), the
								// pixel offset resets and paint(null) redraws the two-page buffer
								// from the new top line without touching the screen.
								if (scrollPixels >= pageHeight / lineHeight * lineHeight) {
									synchronized(font) {
										scrollPixels = 0;
									}
									paint(null);
								}
								repaint();
							} else {
								// Turns a page through the page-forward action. That handler
								// clears autoScroll because auto scroll was on, so it is set back
								// to 1 here.
								__keyRepeated(812);
								autoScroll = 1;
							}
						}
					}
				} else {
					// Without auto scroll there is nothing to time, but the loop keeps running for
					// the backlight refresh above.
					Thread.yield();
				}
			}
		} catch (Exception e) {}
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (!MultiME.previewCommandAction(this, command, displayable)) {
				// BACK becomes the close action: repeat sets quitRequested, and release performs
				// the stop. Any other command becomes action 819.
				if (command.getCommandType() == Command.BACK) {
					__keyRepeated(801);
					__keyReleased(801);
				} else
					__keyRepeated(819);
		}
	}

	public void keyRepeated(final int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	protected void hideNotify() {
		autoScroll = 0;
	}

	protected void showNotify() {
		repaint();
	}

	/**
	 * Tests run in order, so a character found in VOWELS is a vowel even if it also lies in the
	 * I.a..I.j range. Spaces are not classified here; the caller treats them as KIND_OTHER.
	 */
	private byte charClass(final char c) {
		if (c == '\n') return KIND_NEWLINE;
		if (VOWELS.indexOf(c) >= 0) return KIND_VOWEL;
		if (SOFT_SIGNS.indexOf(c) >= 0) return KIND_SOFT_SIGN;
		if (PUNCTUATION.indexOf(c) >= 0) return KIND_PUNCTUATION;
		if ((c >= I.a && c <= I.j) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return KIND_CONSONANT;
		if (c >= '\1' && c <= '\2') return KIND_MARKER;
		return KIND_OTHER;
	}

	/**
	 * Returns the stored length of the given line, laying out further lines from parsedPos until
	 * it exists. It returns 0 once the text is exhausted, which every caller uses as the
	 * end-of-book test.
	 */
	private int lineLength(final int line) {
		if (lineCount > line)
			return lineLengths[line];
		while (lineCount <= line && parsedPos < textLength) {
			if (lineCount >= lineLengthsCap) {
				byte[] tmp = new byte[lineLengthsCap + cacheInit];
				System.arraycopy(lineLengths, 0, tmp, 0, lineLengthsCap);
				lineLengthsCap += cacheInit;
				lineLengths = tmp;
			}
			lineLengths[lineCount] = 0;
			final int parStart = parsedPos;
			int parLen = 0;					// characters taken so far
			int lastSp = 0;					// allowed break position
			byte vowels = 0;				// vowels since the last break
			byte consonants = 0;			// consonants since the last break
			int charKind, nextKind = KIND_OTHER;
			int width = 0;
			int spaceWidth = font.charWidth(' ', 0);
			// lines starting with '|' are not wrapped
			int linemax = pageWidth - ((I.o >> 7) & 0x1e) + (parStart < textLength && text[parStart] == '|' ? 999 : -1);
			// The 126-character limit keeps a length plus its absorbed space within a signed byte.
			for (int lineX = 1; (lineX < linemax) && parLen < 126 && ((parStart + parLen) < textLength); lineX += width) {
				final char c = text[parStart + parLen];
				charKind = c == ' ' ? KIND_OTHER : charClass(c);
				if (charKind == KIND_NEWLINE) {
					parLen++;
					lastSp = parLen;
					break;
				}
				// Markers are recognised only at the start of a line. An image entry always
				// occupies 30 characters.
				if (charKind == KIND_MARKER && parLen == 0) {
					if (c != '\2') {
						// image: 30 characters, a tall image spans extra lines
						parLen = 30;
						lastSp = parLen;
						// When an image is more than two lines tall, its 30 characters are split
						// over extra lines so the following text starts below it. For height 60
						// and lineHeight 15: extra 30, so chunks is 2, and the lengths are 28,
						// then 1, then a final 1.
						final int extraHeight = text[parStart + 1] - lineHeight * 2;
						if (extraHeight > 0) {
							final int chunks = Math.min(20, extraHeight / lineHeight + (extraHeight % lineHeight == 0 ? 0 : 1));
							parsedPos += parLen - 1;
							lineLengths[lineCount] = (byte)(parLen - chunks);
							// Since chunks is at most 20, a single growth of 128 entries is enough
							// for the filler lines.
							if (++lineCount + chunks >= lineLengthsCap) {
								byte[] tmp = new byte[lineLengthsCap + cacheInit];
								System.arraycopy(lineLengths, 0, tmp, 0, lineLengthsCap);
								lineLengthsCap += cacheInit;
								lineLengths = tmp;
							}
							for (int x = 1; x < chunks; x++) {
								lineLengths[lineCount] = 1;
								lineCount++;
							}
							parLen = 1;
							lastSp = parLen;
						}
						break;
					}
					// link: marker, two target chars, then text up to '|' or line end
					parLen += 3;
					while ((parStart + parLen) < textLength && text[parStart + parLen] != '|' && text[parStart + parLen] != '\n')
						parLen++;
					if ((parStart + parLen) < textLength)
						parLen++;
					lastSp = parLen;
					width = spaceWidth + font.getHeight();
				} else {
					// When I.c is above 0, a break point is placed before a consonant once a vowel
					// has been seen and either two consonants are followed by a vowel, or four are
					// followed by any letter. For "ambra", the break falls before "r", giving
					// "amb-" and "ra".
					if (I.c > 0) {
						// syllable based hyphenation
						switch (charKind) {
						case KIND_VOWEL:
							vowels++;
							break;
						case KIND_CONSONANT:
							consonants++;
							if (vowels > 0 && parStart + parLen + 1 < textLength
									&& (consonants > 1 && (nextKind = charClass(text[parStart + parLen + 1])) == KIND_VOWEL || consonants > 3 && nextKind < KIND_PUNCTUATION)) {
								consonants = 1;
								vowels = 0;
								lastSp = parLen;
							}
							break;
						case KIND_SOFT_SIGN:
							consonants++;
							break;
						case KIND_OTHER:
							lastSp = parLen;
							vowels = 0;
							consonants = 0;
							break;
						default:
							break;
						}
					}
					width = c == ' ' ? spaceWidth : font.charWidth(c, parStart + parLen);
					// When the line overflows, it breaks at the last break point, or in the middle
					// of the word if there was none.
					if (lineX + width > linemax) {
						if (lastSp == 0)
							lastSp = parLen;
						break;
					}
					parLen++;
					if (charKind == KIND_OTHER) {
						lastSp = parLen;
						consonants = 0;
						vowels = 0;
					}
				}
			}
			if (lastSp == 0 && textLength > parStart + parLen + 1)
				lastSp = parLen;
			boolean hyphen = false;
			// A space at the break point is absorbed into the line. Otherwise a hyphen is shown
			// only when the characters on both sides of the break are letters (kinds up to
			// KIND_SOFT_SIGN).
			if (textLength > parStart + lastSp + 1) {
				final char c = text[parStart + lastSp];
				final byte kind = charClass(text[parStart + lastSp - 1]);
				if (c == ' ' && kind != KIND_NEWLINE) {
					lastSp++;
				} else
					hyphen = kind <= KIND_SOFT_SIGN && charClass(c) <= KIND_SOFT_SIGN;
			}
			parsedPos += lastSp;
			// A line's length is stored negated when it ends in a hyphen. Every reader takes
			// Math.abs() for the character count and checks the sign for the dash. A line takes at
			// most 126 characters and its space, so a stored length stays within -127..127.
			lineLengths[lineCount] = (byte)(hyphen ? -lastSp : lastSp);
			lineCount++;
		}
		return lineCount > line ? lineLengths[line] : 0;
	}

	/**
	 * Maps 0x430..0x44F down by 0x20 and 0x451 to 0x401 directly. Other characters go through
	 * Character.toUpperCase.
	 */
	public char CharUpperCase(char c) {
		if (c >= '\u0430' && c <= '\u044f')
			return (char)(c - 0x20);
		if (c == '\u0451')
			return '\u0401';
		return Character.toUpperCase(c);
	}

	public void findText(String key) {
		if (key.charAt(0) == '%' || key.charAt(0) == '#') {
			try {
				int pos = Integer.valueOf(key.substring(1));
				if (key.charAt(0) == '%')
					pos = (lineCount - 1) * (pos < 0 ? 0 : pos > 100 ? 100 : pos) / 100;
				lineIndex = 0;
				textPos = 0;
				scrollLines(pos);
				return;
			} catch (Exception e) {}
		}
		final int l = key.length();
		String ukey = "";
		for (int i = 0; i < l; i++)
			ukey += CharUpperCase(key.charAt(i));
		// progress is used as the search cursor, which also makes __keyRepeated ignore keys during
		// the scan. Searching starts at the top line, so find next scrolls one line first.
		progress = 1;
		boolean found = false;
		for (progress = textPos; progress <= textLength - l; progress++) {
			found = true;
			for (int i = 0; i < l; i++)
				if (CharUpperCase(text[progress + i]) != ukey.charAt(i)) {
					found = false;
					break;
				}
			if (found)
				break;
		}
		if (found) {
			// Finds the line holding the match. With textPos 1000, 40-character lines and a match
			// at 1090, the running end passes 1090 at the third line, so the page scrolls by 2.
			int pos = textPos;
			int length;
			for (int i = lineIndex; (length = lineLength(i)) != 0; i++) {
				if ((pos += Math.abs(length)) > progress) {
					scrollLines(i - lineIndex);
					break;
				}
			}
		} else // show alert
			FakeDisplay.getDisplay(host).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
		progress = 0;
		repaint();
	}

	/**
	 * Command 0 opens the current page's link, -1 goes back in history, and 1 goes forward.
	 */
	private void openLink(int command){
		final String dest = linkUrl;
		if (command == 0 && dest != null) {
			if (dest.startsWith("http://") || dest.startsWith("ftp://")) { // HTTP link
				try {
					host.platformRequest(dest);
				} catch (Exception e) {}
			} else if (dest.startsWith("sms://")) { // SMS message
				try {
					// If the messaging API class is missing, the whole SMS branch is skipped
					// without a message.
					Class.forName("javax.wireless.messaging.MessageConnection");
					MessageConnection sender = null;
					try {
						int pos = dest.indexOf(',');
						if (pos < 0)
							pos = dest.length();
						sender = (MessageConnection)Connector.open(dest.substring(0, pos));
						TextMessage message = (TextMessage)sender.newMessage("text");
						message.setPayloadText(dest.substring(Math.min(pos + 1, dest.length())));
						sender.send(message);
					} catch (Exception e) {
						FakeDisplay.getDisplay(host).setCurrent(new Alert("SMS sending", e.getMessage(), null, AlertType.ERROR), this);
					} finally {
						if (sender != null)
							try {
								sender.close();
							} catch (Exception e) {}
					}
				} catch (Exception e) {}
			} else { // internal link, remember the position for back/forward
				// Works like a browser history: entries after the cursor are dropped before the
				// current position is pushed. start() later parses the "|offset" suffix back out
				// of these entries.
				if (history == null)
					history = new Vector(5, 2);
				else while (history.size() > historyPos)
					history.removeElementAt(history.size() - 1);
				history.addElement(bookId + "|" + Integer.toString(textPos));
				historyPos++;
				host.JumpLink(dest, linkTarget);
			}
		} else if (command == -1 && historyPos > 0 && history != null && historyPos <= history.size())
			host.JumpLink(history.elementAt(--historyPos).toString(), (char)0xffff);
		else if (command == 1 && history != null && historyPos < history.size())
			host.JumpLink(history.elementAt(historyPos++).toString(), (char)0xffff);
	}

	private void computeZones() {
		zoneBounds = new int[8];
		for (int i = 0; i < 3; i++) {
			byte p = tapZones[i];
			// Turns percentages into cumulative pixel bounds. With a width of 240 and 25, 50, 25,
			// the bounds are 60, 180 and 240, and index 3 is always the full extent.
			zoneBounds[i] = (p > 0 ? (pageWidth + 1) * p / 100 : 0) + (i > 0 ? zoneBounds[i - 1] : 0);
			p = tapZones[i + 3];
			zoneBounds[i + 4] = (p > 0 ? pageHeight * p / 100 : 0) + (i > 0 ? zoneBounds[i + 4 - 1] : 0);
		}
		zoneBounds[3] = pageWidth + 1;
		zoneBounds[7] = pageHeight;
	}

	/**
	 * Turns touch coordinates back into unrotated page coordinates and returns 1 + columns passed
	 * + 4 * rows passed. A point at (100, 10) with column bounds 60 and 180 gives zone 2. Negative
	 * coordinates give zone 0.
	 */
	private byte zoneAt(int x, int y) {
		byte zone = 0;
		int px = x, py = y;
		if (orientation == 2) {
			px = y;
			py = pageHeight - x;
		} else if (orientation == 1) {
			px = pageWidth + 1 - y;
			py = x;
		}
		if (px >= 0 && py >= 0) {
			zone++;
			for (int i = 0; i < 4; i++)
				if (px >= zoneBounds[i])
					zone++;
				else
					break;
			for (int i = 0; i < 4; i++)
				if (py >= zoneBounds[4 + i])
					zone += 4;
				else break;
		}
		pointerX = (short)px;
		pointerY = (short)py;
		return zone;
	}

	protected void pointerPressed(int x, int y) {
		if (tapZones != null) {
			pressedRegion = zoneAt(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (tapZones == null) return;
		// Keeps the press position before zoneAt overwrites pointerX and pointerY.
		short startX = pointerX;
		short startY = pointerY;
		final byte releasedRegion = zoneAt(x, y);
		final int length = tapZones.length;
		// find and handle the command for the pressed/released zone pair (127 = any zone)
			for (int i = 6; i < length; i += 3) {
				byte fromZone = tapZones[i];
				byte toZone = tapZones[i + 1];
			if ((fromZone == pressedRegion || fromZone == 127)
			 && (toZone == releasedRegion || toZone == 127)) {
				short command = (short)(800 + tapZones[i + 2]);
				switch(command) {
				case 800: // no action
					break;
				// Scrolls one line per lineHeight of vertical drag: a 50-pixel drag with
				// lineHeight 15 gives 3 steps. Dragging up moves forward.
				case 831: { // drag scrolls by lines
					int steps = Math.abs(pointerY - startY) / lineHeight;
					while (--steps >= 0 && !quitRequested)
						__keyRepeated(startY - pointerY > 0 ? 808 : 806);
					if (quitRequested)
						__keyReleased(801);
					break;
				}
				case 832: // drag shifts the text horizontally
					xOffset = Math.max(0, Math.min(1000, xOffset + (startX - pointerX)));
					repaint();
					break;
				case 833:
					// Jumps by the pointer's height on the page: y 160 of 320 becomes "%50".
					findText("%" + (Math.max(0, Math.min(100, pointerY * 100 / pageHeight))));
					repaint();
					break;
				case 834:
					// These replay two-key sequences: '#' then '0' finds the next match, '*' then
					// a digit stores a bookmark, '#' then a digit jumps to one, and '*' twice
					// turns the backlight off.
					__keyRepeated(KEY_POUND);
					__keyRepeated(KEY_NUM0);
					break;
				case 835: case 836: case 837:
				case 838: case 839: case 840:
					__keyRepeated(KEY_STAR);
					__keyRepeated(KEY_NUM1 + command - 835);
					break;
				case 841: case 842: case 843:
				case 844: case 845:
					__keyRepeated(KEY_POUND);
					__keyRepeated(KEY_NUM1 + command - 841);
					break;
				case 846:
					__keyRepeated(KEY_STAR);
					__keyRepeated(KEY_STAR);
					break;
				default:
					__keyRepeated(command);
					if (quitRequested)
						__keyReleased(801);
					break;
				}
			}
		}
		pressedRegion = 0;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("T.BS");
		}

	public void __keyPressed(int keyCode) {
		// Presses are handled exactly like repeats, so holding a key repeats its action.
		__keyRepeated(keyCode);
	}

	public void __keyRepeated(int keyCode) {
		if (progress > 0)
			return;
		quitRequested = false;
		// Raw codes are translated to 801 + index through keyMap, except codes already in 801..830
		// and second keys of a sequence, which must stay as digits.
		if (keyMap != null && (keyCode < 801 || keyCode > 830) && pendingMode == 0) {
			for (int i = 0; i < keyMap.length; i++) {
				short map = keyMap[i];
				if (map == keyCode && map != 0) {
					keyCode = 801 + i;
					break;
				}
			}
		}
		// For a second key: '*' turns the backlight off. '0' or 803 finds the next match after
		// '#'. A digit stores a bookmark after '*' or jumps to one after '#'. Other keys are read
		// as game actions.
		if (pendingMode != 0) { // second key after '*' or '#'
			if (keyCode == KEY_STAR || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == 803) {
				if (keyCode == KEY_STAR) { // temp backlight off
					notifyReader(0);
					pendingMode = 0;
					autoScroll = 0;
					backlightOff = true;
					return;
				} else if (keyCode == KEY_NUM0 || keyCode == 803) { // find next
					if (pendingMode == 2 && host.lastText.length() > 0) {
						scrollLines(1);
						findText(host.lastText);
					}
				} else if (pendingMode == 1) {
					bookmarkChars[keyCode - KEY_NUM0] = (char)(lineIndex & 0x7fff);
					bookmarkOffsets[keyCode - KEY_NUM0] = textPos;
				}
				else {
					lineIndex = textPos = 0;
					scrollLines(bookmarkChars[keyCode - KEY_NUM0]);
				}
				// Code 0 matches the no-op case, so the sequence still ends with a repaint and
				// backlight refresh.
				keyCode = 0;
			} else {
				int action = getGameAction(keyCode);
				if (action == LEFT)
					keyCode = 829;
				else if (action == RIGHT)
					keyCode = 830;
				else if (action == FIRE)
					keyCode = 828;
				else if (action == UP || action == DOWN) { // brightness
					// Changes the 0..100 level in the low seven bits by 10 and keeps bit 7. For
					// example, 95 + 10 is clamped to 100.
					I.h = (short)((I.h & 0x80) | Math.max(0, Math.min(100, (I.h & 0x7f) + (action == UP ? 10 : -10))));
					pendingMode = 0;
					autoScroll = 0;
					notifyReader(1);
					return;
				}
			}
		}
		pendingMode = 0;
		try {
			int lines = 0;
			boolean wasAuto = autoScroll != 0;
			boolean faster = false;
			switch (keyCode) {
			case -23: case -14: case -8: case 802: // book info
				autoScroll = 0;
				host.InfoDialog(lineIndex, lineCount, textLength, I.t, linesPerPage, bookLength, chapterStart + textPos);
				break;
			// Only marks the close. __keyReleased does the stop and the switch to the chapter
			// list.
			case -22: case -7: case 32: case 801: // close the book on release
				quitRequested = true;
				return;
			case -21: case 819:
				// During auto scroll this opens the page's link if there is one, turns a page in
				// smooth mode, and wakes the worker's wait so the next step happens now. Auto
				// scroll stays on because this returns before the reset at the end.
				if (wasAuto) {
					if (linkUrl != null) {
						openLink(0);
						break;
					}
					if ((I.k & 4) != 0)
						scrollLines(linesPerPage - 1);
					if (waiting)
						synchronized(this) {
							notify();
						}
					return;
				}
				// fall through
			case KEY_NUM9: case 812: case 813:
				lines = linesPerPage;
				break;
			case -20: case KEY_NUM5: case 816: // toggle auto scroll
				if (wasAuto) {
					autoScroll = 0;
				}
				scrollPixels = 0;
				scrollBuffer = null;
				// Starting whole-page auto scroll turns one page straight away.
				if (!wasAuto && (I.k & 4) == 0) {
					scrollLines(linesPerPage);
				}
				if (!wasAuto && (I.l & 1) > 0)
					notifyReader(1);
				if (wasAuto && (I.l & 3) > 0)
					notifyReader(-1);
				if (!wasAuto)
					autoScroll = 1;
				repaint();
				return;
			case -5:
				if (getGameAction(keyCode) == FIRE && linkUrl != null) {
					openLink(0);
					break;
				}
				// fall through
			case -13: case -4:
				// Direction keys are remapped for rotated pages so that paging and line steps
				// follow the turned screen. In orientation 1, code -4 moves one line forward.
				lines = orientation == 0 ? linesPerPage : orientation > 1 ? -1 : 1;
				break;
			case -12: case -3:
				lines = orientation == 0 ? -linesPerPage : orientation > 1 ? 1 : -1;
				break;
			case -11: case -6: case -2:
				lines = orientation == 0 ? 1 : orientation > 1 ? linesPerPage : -linesPerPage;
				break;
			case -10: case -1:
				lines = orientation == 0 ? -1 : orientation > 1 ? -linesPerPage : linesPerPage;
				break;
			case 0:
				break;
			case KEY_POUND: case 805:
				pendingMode = 2;
				break;
			case KEY_STAR: case 804:
				pendingMode = 1;
				break;
			case KEY_NUM0: case 803:
				autoScroll = 0;
				host.searchDialog();
				break;
			case KEY_NUM1: case 814: // reset shift, then go to the beginning
				// The first press clears the horizontal shift and the next goes to the top of the
				// book.
				if (xOffset > 0) {
					xOffset = 0;
					break;
				}
				if (lineIndex > 0)
					textPos = lineIndex = 0;
				break;
			case KEY_NUM2: case 806: case 807:
				lines = -1;
				break;
			case KEY_NUM3: case 810: case 811:
				lines = -linesPerPage;
				break;
			case KEY_NUM6: case 818: case 821:
				faster = true;
				// fall through
			case KEY_NUM4: case 817: case 820: { // scroll speed or horizontal shift
				char ch = text[textPos];
				// In auto scroll, or on a plain text top line, 4 and 6 change the I.t delay by 100
				// ms (6 shortens it), within 100..65000. Codes 820/821, and top lines starting
				// with a newline, '|' or a marker, shift the text by 20 pixels instead. Clearing
				// wasAuto keeps auto scroll running.
				if (keyCode < 820 && (wasAuto || ch != '\n' && ch != '|' && (ch < '\1' || ch > '\2')))
					I.t = Math.max(100, Math.min(65000, I.t + (faster ? -100 : 100)));
				else
					xOffset = Math.max(0, Math.min(1000, xOffset + (faster ? 20 : -20)));
				wasAuto = false;
				break;
			}
			case KEY_NUM7: case 815: // end of text
				lines = lineCount - lineIndex - 1;
				break;
			case KEY_NUM8: case 808: case 809:
				lines = 1;
				break;
			// Each of these changes a setting that layout depends on, so stop() saves the state
			// and the cache, and start() reloads and lays out again.
			case 822: // full screen switch
				stop();
				I.h ^= 0x80;
				setFullScreenMode((I.h & 0x80) == 0);
				start();
				break;
			case 823:
				stop();
				I.f ^= 0x80;
				start();
				break;
			case 824: // next orientation
				stop();
				I.f &= 0xe7;
				I.f |= (orientation + 1) % 3 << 3;
				start();
				break;
			case 825:
				stop();
				// Steps the two low bits of I.f through 0, 1, 2, 3 and back to 0 without touching
				// the higher bits.
				if ((I.f & 3) == 3)
					I.f &= 0xfc;
				else
					I.f++;
				start();
				break;
			case 826:
				stop();
				I.f ^= 4;
				start();
				break;
			case 828:
				openLink(0);
				break;
			case 829:
				openLink(-1);
				break;
			case 830:
				openLink(1);
				break;
			default:
				// Unknown codes are tried as game actions and sent again as action codes. Anything
				// else, including FIRE with no link, closes the book.
				switch(getGameAction(keyCode)) {
				case UP:
					__keyRepeated(806);
					break;
				case LEFT:
					__keyRepeated(810);
					break;
				case RIGHT:
					__keyRepeated(812);
					break;
				case DOWN:
					__keyRepeated(808);
					break;
				case FIRE:
					__keyRepeated(linkUrl != null ? 828 : 801);
					break;
				default:
					__keyRepeated(801);
					break;
				}
				return;
			}
			if (lines != 0)
				scrollLines(lines);
			// Any other key stops auto scroll, drops the scroll buffer and wakes a waiting worker
			// so it sees autoScroll at 0.
			if (wasAuto) {
				scrollPixels = 0;
				scrollBuffer = null;
			}
			repaint();
			// Bit 1 of I.l keeps the backlight on with every key.
			if ((I.l & 2) != 0)
				notifyReader(1);
			if (wasAuto) {
				autoScroll = 0;
				if (waiting)
					synchronized(this) {
						notify();
					}
			}
		} catch (Exception e) {}
	}

	public void __keyReleased(int keyCode) {
		// In key-grabbing mode, the released key becomes "'0'".."'9'", "'*'" or "'#'", or
		// otherwise its number. It is written into KeyItem, which must be a TextField.
		if (returnForm != null) {
			String key = Integer.toString(keyCode);
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				key = "'" + Integer.toString(keyCode - KEY_NUM0) + "'";
			else if (keyCode == KEY_STAR)
				key = "'*'";
			else if (keyCode == KEY_POUND)
				key = "'#'";
			((TextField)KeyItem).setString(key);
			FakeDisplay.getDisplay(host).setCurrent(returnForm);
			return;
		}
		// Completes a close marked by __keyRepeated: saves the state and shows the chapter list.
		if (quitRequested) {
			quitRequested = false;
			stop();
			FakeDisplay.getDisplay(host).setCurrent(host.ChapterList);
		}
		// Releasing '*' while the backlight is off sends the off request again.
		if (keyCode == KEY_STAR && backlightOff)
			notifyReader(0);
	}

	public static void staticSuperCleaningRoutine() {
		}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
