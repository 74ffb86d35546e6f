import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/* The text module: the game's strings by id (one line of the resource "text.txt" per id, "\n" for a line break,
   "{n}" for parameter slot n), drawn with MIDP system fonts; the sounds; the bank offset tables */

class TextUtil {
	/* block ranges of the bank files: block p of a bank lives in file i where table[i] <= p < table[i + 1] */
	static int[] arIndex = { 0, 38 };
	/**
	 * Block p of the bank is in file i where qIndex[i] <= p < qIndex[i + 1], so this table
	 * describes one file covering blocks 0 to 72.
	 */
	static int[] qIndex = { 0, 73 };
	static int[] sIndex = { 0, 200 };

	static String[] strings;
	/**
	 * Slots 0 to 40 match "{0}" to "{40}"; a larger number in a string throws when it is filled
	 * in.
	 */
	static String[] params = new String[41];
	static Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	/* 0 text, 1-7 the gem colours (1 + gem), 8 a warning */
	static int[] colors = { 0xF4E8C8, 0xF04030, 0x40D040, 0x4080F0, 0xF0D030, 0xB060E0, 0xE0E0E0, 0xE09030, 0xF06050 };
	static Font font = fonts[0];
	static int currentFont;
	/**
	 * Taken from the starting font; setFont must refresh it, because every wrap and draw step uses
	 * this value.
	 */
	static int lineHeight = font.getHeight();
	static int color = colors[0];

	/* sounds 0-13 and music tracks 32768-32773 (looped) */
	static Player[] players = new Player[20];

	static void loadStrings() {
		StringBuffer all = new StringBuffer();
		try {
			InputStream in = GameCanvas.openResource("text.txt");
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			char[] chunk = new char[1024];
			for (int n; (n = reader.read(chunk, 0, chunk.length)) > 0;)
				all.append(chunk, 0, n);
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// There is one id per newline plus one, so "a\nb" gives 2 ids and "a\n" gives 2, the last
		// empty. If the read fails, the ids come from whatever text was read before the failure.
		int count = 1;
		for (int i = 0; i < all.length(); i++)
			if (all.charAt(i) == '\n')
				count++;
		strings = new String[count];
		String text = all.toString();
		for (int i = 0, start = 0; i < count; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			strings[i] = text.substring(start, end);
			// Moves past the newline; a "\r" before it stays in the string.
			start = end + 1;
		}
	}

	/* the string of an id, with "\n" made a line break and the parameter slots filled in */
	static String getString(int id) {
		if (strings == null)
			loadStrings();
		// An id outside the table reads as the empty string.
		String s = id >= 0 && id < strings.length ? strings[id] : "";
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int end = s.indexOf('}', i);
			// This is the two characters backslash and 'n' in the file; a real newline already
			// ends the id.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				out.append('\n');
				i++;
			} else if (c == '{' && end > i + 1) {
				// The text up to the first '}' must parse as a number: "{1x}" throws.
				String value = params[Integer.parseInt(s.substring(i + 1, end))];
				out.append(value == null ? "" : value);
				i = end;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	static short[] getTextShorts(int id) {
		return toChars(getString(id));
	}

	static void setParam(int slot, String value) {
		params[slot] = value;
	}

	/* a short[] text holds one character per element */
	static short[] toChars(String s) {
		// Each char keeps its 16 bits; chars above 0x7FFF become negative shorts, and toText's
		// cast restores them.
		short[] chars = new short[s.length()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (short) s.charAt(i);
		return chars;
	}

	static String toText(short[] chars) {
		StringBuffer s = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++)
			s.append((char) chars[i]);
		return s.toString();
	}

	/* fonts and colours */

	static void setFont(int f) {
		currentFont = f;
		// f is 0 (plain) or 1 (bold); any other value throws.
		font = fonts[f];
		lineHeight = font.getHeight();
	}

	static void setColor(int c) {
		color = colors[c];
	}

	/* the system fonts need no loading or freeing: a font group is always there */
	static void useFont(int group) {
	}

	static void freeTexts(int group) {
	}

	/* the gap between wrapped lines: a system font's height already holds its leading */
	static int lineSpacing() {
		return 0;
	}

	static int baseline() {
		return font.getBaselinePosition();
	}

	static int getDescent() {
		return lineHeight - font.getBaselinePosition();
	}

	/* widths */

	static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	static int getStringWidth(int id) {
		return font.stringWidth(getString(id));
	}

	static int charsWidth(short[] chars) {
		// The width is the sum of the glyph widths, the same sum wrap compares with its width.
		return rangeWidth(chars, 0, chars.length);
	}

	static int rangeWidth(short[] chars, int start, int count) {
		int w = 0;
		for (int i = start; i < start + count; i++)
			w += font.charWidth((char) chars[i]);
		return w;
	}

	/* the lines of a text split at its line breaks */
	static short[][] splitLines(short[] chars) {
		// No line reaches MAX_VALUE, so the text breaks only at '\n'.
		return wrap(chars, Integer.MAX_VALUE);
	}

	static int getMaxLineWidth(short[][] lines) {
		int max = 0;
		for (int i = 0; i < lines.length; i++)
			max = Math.max(max, charsWidth(lines[i]));
		return max;
	}

	/* the lines of a text wrapped at spaces to a width; a word wider than the width is cut */
	static short[][] wrap(short[] chars, int width) {
		// Every pass takes at least one char or one newline, so there are at most length + 1
		// lines. Empty text gives one empty line, and a trailing '\n' adds an empty last line.
		short[][] lines = new short[chars.length + 1][];
		int count = 0;
		int start = 0;
		while (start <= chars.length) {
			int end = start;
			int lastSpace = -1;
			int w = 0;
			while (end < chars.length && chars[end] != '\n') {
				w += font.charWidth((char) chars[end]);
				// The first char of a line is kept even when it alone is too wide, so each pass
				// moves forward.
				if (w > width && end > start)
					break;
				if (chars[end] == ' ')
					lastSpace = end;
				end++;
			}
			int next = end + 1;
			// This breaks at the last space that fitted and drops that space. With 6 px glyphs and
			// width 30, "ab cdef" gives "ab" and "cdef". A space in first place is not used,
			// because it would leave an empty line.
			if (end < chars.length && chars[end] != '\n' && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			} else if (end < chars.length && chars[end] != '\n') {
				// The word is cut; the char that overflowed begins the next line.
				next = end;
			}
			lines[count] = new short[end - start];
			System.arraycopy(chars, start, lines[count++], 0, end - start);
			start = next;
		}
		short[][] result = new short[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	static int countLines(short[] chars, int width) {
		return wrap(chars, width).length;
	}

	static int countLines(int id, int width) {
		return countLines(getTextShorts(id), width);
	}

	/* drawing: one line at an anchor (VCENTER centres the line on y) */

	static void drawLine(Graphics g, String s, int x, int y, int anchor) {
		// Text is drawn with a TOP anchor because MIDP's drawString rejects VCENTER, so y is moved
		// here instead. A BASELINE bit is dropped and y is read as the top.
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		// MIDP needs one horizontal bit when any bit is set.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
	}

	static void drawText(Graphics g, int id, int x, int y, int anchor) {
		drawLine(g, getString(id), x, y, anchor);
	}

	static void drawText(Graphics g, short[] chars, int x, int y, int anchor) {
		drawLine(g, toText(chars), x, y, anchor);
	}

	/* wrapped text in a box, from line firstLine on, as many lines as the height holds; the anchor places the
	   lines in the box */
	static void drawWrapped(Graphics g, short[] chars, int x, int y, int w, int h, int firstLine, int anchor) {
		short[][] lines = wrap(chars, w);
		// At least one line is drawn even in a box shorter than a line. With h 50 and lineHeight
		// 12, 4 lines are drawn. Nothing is drawn when firstLine is past the end.
		int count = Math.min(lines.length - firstLine, Math.max(1, h / lineHeight));
		if ((anchor & Graphics.VCENTER) != 0)
			y += (h - count * lineHeight) >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y += h - count * lineHeight;
		if ((anchor & Graphics.HCENTER) != 0)
			x += w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x += w;
		for (int i = 0; i < count; i++)
			drawText(g, lines[firstLine + i], x, y + i * lineHeight, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
	}

	static void drawWrapped(Graphics g, int id, int x, int y, int w, int h, int firstLine, int anchor) {
		drawWrapped(g, getTextShorts(id), x, y, w, h, firstLine, anchor);
	}

	/* the strings stay loaded while caching is on, and the help text of a minigame is drawn from its id when it
	   shows: there is nothing to keep or to refresh */
	static void setCaching(boolean on) {
	}

	static void updateScroll() {
	}

	/* the loaded strings are freed, and loaded again when next asked for */
	static void clearCache() {
		strings = null;
	}

	/* sound: ids from 32768 are music, played while the music option is on, the others while sound is on */

	static int slot(int id) {
		// Music 32768 to 32773 maps to slots 14 to 19, after the 14 sounds.
		return id >= 32768 ? 14 + id - 32768 : id;
	}

	static void preload(int id) {
		if (players[slot(id)] == null) {
			try {
				// A failed load leaves the slot null, so the next call tries again.
				Player p = Manager.createPlayer(GameCanvas.openResource("sound" + id + ".wav"), "audio/x-wav");
				p.prefetch();
				players[slot(id)] = p;
			} catch (Exception ex) {
			}
		}
	}

	static void playSound(int id, int loops) {
		if (id >= 32768 ? GameCanvas.musicVolume == 0 : !GameCanvas.soundOn)
			return;
		if (id >= 32768)
			stopSounds();
		preload(id);
		Player p = players[slot(id)];
		try {
			// Rewinding makes a sound that is already playing start over.
			p.stop();
			p.setMediaTime(0);
			// MMAPI counts total plays and refuses 0: loops 0 plays once, loops 2 three times, -1
			// forever.
			p.setLoopCount(loops == -1 ? -1 : loops + 1);
			VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
			if (volume != null && id >= 32768)
				volume.setLevel(GameCanvas.musicVolume * 50);
			p.start();
		} catch (Exception ex) {
		}
	}

	static boolean isPlaying(int id) {
		Player p = players[slot(id)];
		// A sound never loaded counts as not playing.
		return p != null && p.getState() == Player.STARTED;
	}

	static void stopSounds() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null)
					players[i].stop();
			} catch (Exception ex) {
			}
		}
	}
}
