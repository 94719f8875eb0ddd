import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws, measures, wraps and formats text over a system font.
 */
public final class TextRenderer {
	private final Font font;
	private final int color;

	public TextRenderer(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	/** Draws the text in this renderer's font and colour at the anchor point. */
	public final void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public final int getHeight() {
		return font.getHeight();
	}

	/**
	 * Splits the text into lines no wider than width, breaking at spaces and at '\n'; a word wider
	 * than the line stands alone on its line.
	 */
	public final Vector wrap(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= s.length()) {
			int newline = s.indexOf('\n', start);
			String paragraph = s.substring(start, newline < 0 ? s.length() : newline);
			String line = "";
			int pos = 0;
			while (pos < paragraph.length()) {
				int space = paragraph.indexOf(' ', pos);
				String word = paragraph.substring(pos, space < 0 ? paragraph.length() : space);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				pos = space < 0 ? paragraph.length() : space + 1;
			}
			lines.addElement(line);
			if (newline < 0) {
				break;
			}
			start = newline + 1;
		}
		return lines;
	}

	/** Replaces each {n} in the pattern with the text of args[n]. */
	public static String format(String pattern, Object[] args) {
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int open;
		while ((open = pattern.indexOf('{', pos)) >= 0) {
			int close = pattern.indexOf('}', open);
			out.append(pattern.substring(pos, open));
			out.append(args[Integer.parseInt(pattern.substring(open + 1, close))]);
			pos = close + 1;
		}
		out.append(pattern.substring(pos));
		return out.toString();
	}
}
