import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The text module: the game's strings by id (one line of the resource "text.txt" per id), drawn with MIDP system fonts */

class TextUtil {
	static String[] strings;
	static Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	static int[] colors = { 0xFFFFFF };
	static Font font = fonts[0];
	static int currentFont;
	static int lineHeight = font.getHeight();
	static int color = colors[0];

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
			start = end + 1;
		}
	}

	static String getString(int id) {
		if (strings == null)
			loadStrings();
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	static short[] encode(String s) {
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

	static void setFont(int f) {
		currentFont = f;
		font = fonts[f];
		lineHeight = font.getHeight();
	}

	static void setColor(int c) {
		color = colors[c];
	}

	/* one line at an anchor; VCENTER (2) centres the line on y */
	static void drawLine(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight >> 1;
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor & ~Graphics.VCENTER);
	}

	static void drawText(Graphics g, int id, int x, int y, int anchor) {
		drawLine(g, getString(id), x, y, anchor);
	}

	static void drawText(Graphics g, short[] chars, int x, int y, int anchor) {
		drawLine(g, toText(chars), x, y, anchor);
	}
}
