/*
 * Wraps a character array into lines that fit the box and paints a scrollable window of them.
 * layout stores each line as a start offset and length in lineStarts. setText and setBounds run it
 * first without room for a scroll bar, and again with padding kept for the bar when the text
 * exceeds visibleLines. paint draws from firstLine down, and handleKey moves firstLine one line at
 * a time.
 */
package unnamed;

public final class TextBlock {
	private ScreenPainter graphics;
	private char[] text;
	private int[][] lineStarts;
	private static int lineSpacing = 2;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int align = 0;
	public int padding = 5;
	public int textColor = ScreenPainter.rgb(128, 128, 128);
	public int bgColor = 0;
	public int extraHeight = 0;
	public int visibleLines = 0;
	public int lineCount = 0;
	public int firstLine = 0;
	public int color = 16777215;
	public int fontId = 0;

	public TextBlock(ScreenPainter painter) {
		graphics = painter;
	}

	private static boolean isWhitespace(char ch) {
		return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
	}

	/*
	 * Splits the text into lines. '|' forces a line break and '@' marks an extra break point.
	 * On the first pass no room is kept for the scroll bar and it returns true as soon as
	 * the text does not fit into the visible lines.
	 */
	private boolean layout(boolean firstPass) {
		int reserved = 0;

		if (firstPass) {
			reserved = 0;
		} else {
			reserved = padding;
		}

		// This is the average character width of a 16-character sample, hence the shift by 4.
		// maxWidth is never less than two such characters.
		int charWidth = graphics.getStringWidth(fontId, "ABCWMabcwm.'0123") >> 4;

		int maxWidth;

		if ((maxWidth = width - reserved - 1) < charWidth * 2) {
			maxWidth = charWidth * 2;
		}

		// shorter runs are assumed to fit and are not measured
		int minChars = maxWidth / charWidth * 3 >> 2;
		// With maxWidth 100 and charWidth 6 the limit is 12 characters, so a line's width is first
		// measured once it holds 13.
		int length = text.length;
		lineCount = 0;
		int capacity = 64;
		lineStarts = new int[capacity][2];

		for (int start = 0; start < length; ++start) {
			int pos = start;
			int lineWidth = 0;
			int breakPos = -1;

			while (pos < length && lineWidth < maxWidth) {
				if (text[pos] == '|') {
					breakPos = pos++;
					break;
				}

				// A whitespace run is skipped whole and its last character becomes the break
				// point. A wrap there ends the line before that character, and the next line
				// starts after it.
				if (isWhitespace(text[pos])) {
					for (; pos < length && isWhitespace(text[pos]); ++pos) {
					}

					breakPos = pos - 1;
					continue;
				}

				if (text[pos] == '@') {
					breakPos = pos;
				}

				++pos;

				if (minChars < pos - start) {
					if (fontId >= 3) {
						lineWidth = graphics.getCharsWidth(fontId, text, start, pos - start);
					} else {
						lineWidth = graphics.getStringWidth(fontId, new String(text, start, pos - start));
					}
				}
			}

			// On overflow the line is cut at the last break point, or one character back when
			// there is none. An '@' stays at the end of its line, while a '|' or the last
			// whitespace character is left out.
			if (lineWidth >= maxWidth) {
				if (breakPos == -1) {
					--pos;
				} else if (text[breakPos] == '@') {
					pos = breakPos + 1;
				} else {
					pos = breakPos;
				}
			} else if (breakPos != -1 && text[breakPos] == '|') {
				pos = breakPos;
			}

			if (lineCount == capacity - 1) {
				int[][] grown = new int[capacity + 64][2];

				for (int line = 0; line < capacity; ++line) {
					grown[line][0] = lineStarts[line][0];
					grown[line][1] = lineStarts[line][1];
				}

				lineStarts = grown;
				capacity += 64;
			}

			lineStarts[lineCount][0] = start;
			lineStarts[lineCount][1] = pos - start;
			++lineCount;

			if (firstPass && lineCount > visibleLines) {
				return true;
			}

			// When the cut consumed no separator, start is set one back so that the loop's ++start
			// lands on pos. Otherwise ++start skips the '|' or whitespace at pos.
			if (lineWidth >= maxWidth && (breakPos == -1 || text[breakPos] == '@')) {
				start = pos - 1;
			} else {
				start = pos;
			}
		}

		// A last line of zero length, as from text ending in '||', is not counted.
		if (lineCount > 0 && lineStarts[lineCount - 1][1] == 0) {
			--lineCount;
		}

		return false;
	}

	public final int setText(String newText) {
		firstLine = 0;
		visibleLines = height / (graphics.getFontHeight(fontId) + lineSpacing);
		text = newText.toCharArray();
		if (layout(true)) {
			layout(false);
		}
		resetScroll();
		return 0;
	}

	public final void paint() {
		int lineY = y;

		int scrollWidth = 0;

		int textX = 0;

		// Room for the bar is kept only when lines exceed the window. Align 2 anchors at the
		// centre and align 1 at the right of the width left after the bar; any other value draws
		// from x.
		if (lineCount > visibleLines) {
			scrollWidth = padding;
		}

		if (align == 0) {
			textX = x;
		} else if (align == 2) {
			textX = x + (width - scrollWidth >> 1);
		} else if (align == 1) {
			textX = x + width - scrollWidth - 1;
		} else {
			textX = x;
		}

		int lineHeight = graphics.getFontHeight(fontId) + lineSpacing;
		graphics.setColor(color);

		for (int line = 0; line < visibleLines && line + firstLine < lineCount; ++line) {
			graphics.drawChars(fontId, text, lineStarts[firstLine + line][0], lineStarts[firstLine + line][1], textX, lineY, align);
			lineY += lineHeight;
		}

		if (scrollWidth >= 3) {
			graphics.drawScrollBar(x + width - scrollWidth, y, scrollWidth, contentHeight(), lineCount, visibleLines, firstLine, bgColor, textColor);
		}
	}

	public final boolean handleKey(int key) {
		switch (key) {
		// Keys 2 and 15 scroll up, and keys 8 and 16 scroll down. Both report true even at a
		// limit, and each scroll merges the block into the clip rectangle.
		case 2:
		case 15:
			if (firstLine > 0) {
				--firstLine;
				graphics.mergeClipRect(x, y, width + extraHeight + 1, height);
			}

			return true;
		case 8:
		case 16:
			if (lineCount - firstLine > visibleLines) {
				++firstLine;
				graphics.mergeClipRect(x, y, width + extraHeight + 1, height);
			}

			return true;
		default:
			return false;
		}
	}

	public final void setBounds(int bx, int by, int bwidth, int bheight) {
		// Lines are rebuilt only when the size changes and text exists, so a pure move keeps the
		// current layout.
		int resized = width == bwidth && height == bheight ? 0 : 1;
		x = bx;
		y = by;
		width = bwidth;
		height = bheight;
		visibleLines = height / (graphics.getFontHeight(fontId) + lineSpacing);

		if (resized != 0 && text != null && layout(true)) {
			layout(false);
		}
	}

	public final void resetScroll() {
		firstLine = 0;
	}

	/**
	 * With a 12-pixel font and 5 of 8 lines visible this is 14 * 5 - 2 = 68, since no spacing
	 * follows the last line.
	 */
	public final int contentHeight() {
		int result = 0;

		if (lineCount <= visibleLines) {
			result = (graphics.getFontHeight(fontId) + lineSpacing) * lineCount - lineSpacing;
		} else {
			result = (graphics.getFontHeight(fontId) + lineSpacing) * visibleLines - lineSpacing;
		}

		return result;
	}
}
