/*
 * Wraps a MIDP Graphics to draw sprite frames, system-font and bitmap-font text, lines,
 * rectangles, bevel boxes and scroll bars, optionally limited to a list of dirty rectangles. A
 * Graphics must be set through setGraphics before any draw call. With clipping on, mergeClipRect
 * gathers up to 32 rectangles in clipRects. Each primitive then asks classifyClip, which fills the
 * static clipStack with the shape's overlaps with those rectangles, and draws once per overlap.
 * Fonts 0 to 2 come from the GameScreen; higher ids are bitmap fonts that loadFont parses and
 * sorts, and each glyph is drawn as a sprite frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenPainter {
	private GameScreen screen;
	/**
	 * Bitmap font tables indexed by font id minus 3; for each font, chars, advances and sprite
	 * frames are parallel arrays kept sorted by char code.
	 */
	private char[][] glyphChars = new char[6][];
	private byte[][] glyphAdvances = new byte[6][];
	private short[][] glyphIndex = new short[6][];
	/**
	 * Per bitmap font: [0] glyph count, [1] width of the box drawn for unknown chars, [2] height,
	 * [3] spacing added after each glyph, [4] sprite id of the glyph image.
	 */
	private int[][] fontMetrics = new int[6][5];

	private ResourceBank sprites;

	/**
	 * Stored as {x, y, w, h}; clipped draws reset the clip to (0, 0, w, h), and mergeClipRect
	 * clamps new rectangles to it.
	 */
	public int[] viewport = new int[4];	

	/**
	 * Scratch rectangle that both mergeClipRect and classifyClip overwrite, so its content is only
	 * valid right after the call that filled it.
	 */
	private int[] tmpRect = new int[4];

	private int color = 0;
	private Graphics graphics;
	
	/**
	 * The first clipCount entries are the active dirty rectangles, each {x, y, w, h}.
	 */
	public int[][] clipRects = new int[32][4];
	public int clipCount = 0;	
	/**
	 * Holds the overlaps that classifyClip found for the most recent shape, clipStackSize entries
	 * long; it is static, so every painter shares it.
	 */
	public static int[][] clipStack = new int[32][4];
	public static int clipStackSize = 0;
	public boolean clipEnabled;
	
	public int width, height;
	
	/**
	 * The viewport origin is always 0,0, and the shared clip stack is emptied for the new painter.
	 */
	public ScreenPainter(int width, int height, 
						 int vpWidth, int vpHeight, 
						 boolean useClipping, GameScreen screen) {
		this.width = width;
		this.height = height;
		viewport = new int[] {0, 0, vpWidth, vpHeight};
		this.screen = screen;
		this.clipEnabled = useClipping;
		if (clipEnabled) {
			tmpRect = new int[4];
			clipRects = new int[32][4];
			clipStack = new int[32][4];		
		}
		clipStackSize = 0;
	}
	
	/**
	 * Draws the region (clipX, clipY, clipWidth, clipHeight) of the image at (x, y) by placing the
	 * whole image at (x - clipX, y - clipY) and limiting the clip. Example: frame 2 of a 14-high
	 * strip gives clipY 28, so image rows 28..41 land on y..y+13.
	 */
	private void drawImageClipped(Image image, int x, int y, int clipWidth, int clipHeight, int clipX, int clipY) {
		if (clipEnabled) {			
			if (classifyClip(x, y, clipWidth, clipHeight) != 0) {
				// One draw per overlap, each clipped to that overlap; a result of 0 draws nothing.
				for (int clipIdx = clipStackSize - 1; clipIdx >= 0; --clipIdx) {
					int clipImgWidth = Math.min(image.getWidth() - clipX, clipStack[clipIdx][2]);
					int clipImgHeight = Math.min(image.getHeight() - clipY, clipStack[clipIdx][3]);
					if (clipImgWidth > 0 && clipImgHeight > 0) {
						graphics.setClip(clipStack[clipIdx][0], clipStack[clipIdx][1], clipImgWidth, clipImgHeight);
						graphics.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);											
					}
				}
				// Restores the full viewport clip so later draws are not cut to the last overlap.
				graphics.setClip(0, 0, viewport[2], viewport[3]);
			}						
		} else {
			graphics.setClip(x, y, clipWidth, clipHeight);
			graphics.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, viewport[2], viewport[3]);
		}
	}
	
	/**
	 * Frames are stacked vertically in one image, so frame n starts at row height * n; for
	 * example, height 14 and frame 3 give row 42.
	 */
	public final void drawSprite(ResourceBank spriteBank, int spriteId, int frame, int x, int y) {
		drawImageClipped(spriteBank.getImage(spriteId), x, y, 
						 spriteBank.getSpriteWidth(spriteId), spriteBank.getSpriteHeight(spriteId), 
						 0, 
						 spriteBank.getSpriteHeight(spriteId) * frame);		
	}
	
	/**
	 * Centres on the painter's width and height, not the viewport; for example, width 240 and a
	 * 60-wide sprite give x = 90.
	 */
	public final void drawSpriteCentered(ResourceBank spriteBank, int spriteId, int frame) {
		drawSprite(spriteBank, spriteId, frame, 
				   (width - spriteBank.getSpriteWidth(spriteId)) >> 1, 
				   (height - spriteBank.getSpriteHeight(spriteId)) >> 1);
	}
	
	/**
	 * Anchor 0 is top-left, 1 top-right and 2 top-centre; for system fonts any other anchor draws
	 * nothing. With clipping on, the text is drawn once per dirty rectangle, so an empty list
	 * draws nothing.
	 */
	public final void drawString(int font, String text, int x, int y, int anchor) {
		if (text != null && screen != null) {
			if (font < 3) {
				graphics.setFont(screen.fonts[font]);
				if (clipEnabled) {
					for (int clipIdx = 0; clipIdx < clipCount; ++clipIdx) {
						graphics.setClip(clipRects[clipIdx][0], clipRects[clipIdx][1], clipRects[clipIdx][2], clipRects[clipIdx][3]);
						if (anchor == 0)
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
						else if (anchor == 1) 
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
						else if (anchor == 2)
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
						graphics.setClip(0, 0, viewport[2], viewport[3]);									
					}
				} else {
					if (anchor == 0)
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
					else if (anchor == 1) 
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
					else if (anchor == 2)
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				// Bitmap fonts are addressed from 0 in the glyph tables.
				drawStringAligned(font - 3, text, x, y, anchor);
			}
		}
	}
	
	/**
	 * Same as drawString, but for the letters from offset to offset + length.
	 */
	public final void drawChars(int font, char[] letters, int offset, int length, int x, int y, int anchor) {
		if (letters != null && screen != null) {
			if (font < 3) {
				graphics.setFont(screen.fonts[font]);
				String text = new String(letters, offset, length);
				if (clipEnabled) {
					for (int clipIdx = 0; clipIdx < clipCount; ++clipIdx) {
						graphics.setClip(clipRects[clipIdx][0], clipRects[clipIdx][1], clipRects[clipIdx][2], clipRects[clipIdx][3]);
						if (anchor == 0)
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
						else if (anchor == 1) 
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
						else if (anchor == 2)
							graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
						graphics.setClip(0, 0, viewport[2], viewport[3]);									
					}
				} else {
					if (anchor == 0)
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
					else if (anchor == 1) 
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
					else if (anchor == 2)
						graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				drawCharsAligned(font - 3, letters, offset, length, x, y, anchor);
			}
		}
	}
	
	/**
	 * For bitmap fonts this is the second value parsed by loadFont; system fonts report 0 when no
	 * screen is set.
	 */
	public final int getFontHeight(int font) {
		if (font < 3) {
			if (screen != null)
				return screen.fonts[font].getHeight();
			else
				return 0;
		} else 
			return fontMetrics[font - 3][2];
	}
	
	public final int getStringWidth(int font, String text) {
		if (font < 3) {
			if (screen != null)
				return screen.fonts[font].stringWidth(text);
			else
				return 0;
		} else 
			return stringWidth(font - 3, text);
	}

	public final int getCharsWidth(int font, char[] letters, int offset, int length) {
		if (font < 3) {
			if (screen != null)
				return screen.fonts[font].stringWidth(new String(letters, offset, length));
			else
				return 0;
		} else 
			return charsWidth(font - 3, letters, offset, length);
	}
	
	/**
	 * When the shape is only partly inside, each overlap is filled rather than the whole
	 * rectangle, so pixels outside the dirty rectangles stay untouched; a result of 0 fills
	 * nothing.
	 */
	public final void fillRect(int x, int y, int width, int height) {
		if (clipEnabled) {
			int clipResult;
			if ((clipResult = classifyClip(x, y, width, height)) == 1) {
				for (int clipIdx = clipStackSize - 1; clipIdx >= 0; --clipIdx) {
					graphics.fillRect(clipStack[clipIdx][0], clipStack[clipIdx][1], clipStack[clipIdx][2], clipStack[clipIdx][3]);
				}						
			} else if (clipResult == 2) {
				// view is within clip, draw as is
				graphics.fillRect(x, y, width, height);
			}
		} else {
			graphics.fillRect(x, y, width, height);
		}			
	}
	
	/**
	 * Packs the low 8 bits of each channel as 0xRRGGBB; for example, rgb(255, 128, 0) = 0xFF8000.
	 */
	public static final int rgb(int r, int g, int b) {
		return ((r & 0x00000000000000ff) << 16) |
			   ((g & 0x00000000000000ff) << 8)  |			   
			   ((b & 0x00000000000000ff));			 			 
	}
	
	public static final int red(int color) {
		return ((color >> 16) & 0xFF);
	}

	public static final int green(int color) {
		return ((color >> 8) & 0xFF);
	}
	
	public static final int blue(int color) {
		return ((color) & 0xFF);
	}

	/**
	 * The colour is kept so that drawBevelBox can restore it afterwards.
	 */
	public final void setColor(int aColor) {
		this.color = aColor;
		graphics.setColor(this.color);
	}
	
	public final void setRgb(int r, int g, int b) {
		color = rgb(r, g, b);
		graphics.setColor(color);
	}
	
	/**
	 * Covers exactly height pixels, from y to y + height - 1; when the line is partly inside, each
	 * overlap's left edge, which lies on x for a 1-wide shape, is drawn instead.
	 */
	public final void drawVLine(int x, int y, int height) {
		if (clipEnabled) {
			int clipResult;
			if ((clipResult = classifyClip(x, y, 1, height)) == 1) {
				for (int clipIdx = clipStackSize - 1; clipIdx >= 0; --clipIdx) {
					graphics.drawLine(
						clipStack[clipIdx][0], clipStack[clipIdx][1], 
						clipStack[clipIdx][0], clipStack[clipIdx][1] + clipStack[clipIdx][3] - 1);							
				}							
			} else if (clipResult == 2) {				
				graphics.drawLine(x, y, x, y + height - 1);							
			}
		} else {
			graphics.drawLine(x, y, x, y + height - 1);
		}							
	}
	
	/**
	 * Takes y before x, unlike the other primitives.
	 */
	public final void drawHLine(int y, int x, int width) {
		if (clipEnabled) {
			int clipResult;
			if ((clipResult = classifyClip(x, y, width, 1)) == 1) {
				for (int clipIdx = clipStackSize - 1; clipIdx >= 0; --clipIdx) {
					graphics.drawLine(
						clipStack[clipIdx][0], clipStack[clipIdx][1], 
						clipStack[clipIdx][0] + clipStack[clipIdx][2] - 1, clipStack[clipIdx][1]);							
				}							
			} else if (clipResult == 2) {				
				graphics.drawLine(x, y, x + width - 1, y);							
			}
		} else {
			graphics.drawLine(x, y, x + width - 1, y);
		}							
	}
	
	/**
	 * The outline covers exactly width by height pixels; corner pixels are drawn twice.
	 */
	public final void drawRect(int x, int y, int width, int height) {
		drawVLine(x, y, height);
		drawVLine(x + width - 1, y, height);
		drawHLine(y, x, width);
		drawHLine(y + height - 1, x, width);
	}
	
	/**
	 * Derives the highlight as 1.5 times each channel, capped at 255, and the shade as half.
	 * Example: base (128, 96, 64) gives highlight (192, 144, 96) and shade (64, 48, 32). A raised
	 * box puts the highlight top and left; hollow swaps the two. The colour that was current
	 * before the call is restored.
	 */
	public final void drawBevelBox(int x, int y, int width, int height, int baseColor, boolean hollow) {
		int baseR = red(baseColor);
		int baseG = green(baseColor);
		int baseB = blue(baseColor);
		int hiliteR = Math.min(255, baseR + (baseR >> 1));
		int hiliteG = Math.min(255, baseG + (baseG >> 1));
		int hiliteB = Math.min(255, baseB + (baseB >> 1));
		int shadeR = baseR >> 1;
		int shadeG = baseG >> 1;
		int shadeB = baseB >> 1;
		
		int restoreColor = color;

		setRgb(baseR, baseG, baseB);
		fillRect(x + 1, y + 1, width - 2, height - 2);
	
		if (hollow) {
			setRgb(shadeR, shadeG, shadeB); 
			drawHLine(y, x, width - 1);
			drawVLine(x, y, height - 1);
			setRgb(hiliteR, hiliteG, hiliteB);				
			drawHLine(y + height - 1, x, width - 1);
			drawVLine(x + width - 1, y, height - 1);			
		} else {
			setRgb(hiliteR, hiliteG, hiliteB); 
			drawHLine(y, x, width - 1);
			drawVLine(x, y, height - 1);
			setRgb(shadeR, shadeG, shadeB);				
			drawHLine(y + height - 1, x, width - 1);
			drawVLine(x + width - 1, y, height - 1);			
		}
		setColor(restoreColor);
	}
	
	/**
	 * Passing null also resets clipCount: to 1 with clipping off, and to 0 with clipping on.
	 */
	public final void setGraphics(Graphics graphics) {
		if (graphics == null) {
			if (!clipEnabled) {
				clipCount = 1;
			} else {
				clipCount = 0;
			}
		}
		this.graphics = graphics;
	}
	
	/**
	 * Enabling clears both the dirty list and the shared stack; arrays are only allocated if
	 * tmpRect is null.
	 */
	public final void setClipEnabled(boolean isEnabled) {
		clipEnabled = isEnabled;
		if (!clipEnabled) {
			clipCount = 1;
			return;
		} else if (tmpRect == null) {
			tmpRect = new int[4];
			clipRects = new int[32][4];
			clipStack = new int[32][4];
		}				
		clipStackSize = 0;			
		clipCount = 0;
	}	
	
	/**
	 * Shifts later entries down one slot, so the remaining rectangles keep their order.
	 */
	private void removeClip(int clipIdx) {
		for (int rectIdx = clipIdx; rectIdx < clipCount - 1; ++rectIdx) {
			clipRects[rectIdx][0] = clipRects[rectIdx + 1][0];
			clipRects[rectIdx][1] = clipRects[rectIdx + 1][1];
			clipRects[rectIdx][2] = clipRects[rectIdx + 1][2];
			clipRects[rectIdx][3] = clipRects[rectIdx + 1][3];
		}
		--clipCount;
	}
	
	/**
	 * Copies the values, because the caller's array is tmpRect and is reused. When all 32 slots
	 * are full, the list collapses to one viewport-sized rectangle, so the dirty area grows
	 * instead of losing a region.
	 */
	private void addClip(int[] rect) {
		if (clipCount < 32) {
			clipRects[clipCount][0] = rect[0];
			clipRects[clipCount][1] = rect[1];
			clipRects[clipCount][2] = rect[2];
			clipRects[clipCount][3] = rect[3];
			++clipCount;
		} else { // fallback when array is full
			clipRects[0][0] = viewport[0];
			clipRects[0][1] = viewport[1];
			clipRects[0][2] = viewport[2];
			clipRects[0][3] = viewport[3];
			clipCount = 1;
		}		
	}
		
	/**
	 * Clamps the rectangle to the viewport and drops it if nothing is left. If it overlaps or
	 * touches a stored rectangle, both are replaced by their bounding box and the merge is
	 * repeated, since the larger box may now touch others. Example: (0,0,10,10) and (10,0,5,10)
	 * touch at x = 10 and become (0,0,15,10). Each repeat removes one stored rectangle, so the
	 * recursion is at most clipCount deep.
	 */
	public final void mergeClipRect(int x, int y, int width, int height) {
		if (clipEnabled) {			
			int clipIdx;
			if (intersectRect(viewport, x, y, width, height, tmpRect)) {
				for (clipIdx = 0; clipIdx < clipCount; ++clipIdx) {
					if (rectsOverlap(clipRects[clipIdx], tmpRect)) {
						// merge and remove old clip
						int mx1 = Math.min(clipRects[clipIdx][0], tmpRect[0]);
						int my1 = Math.min(clipRects[clipIdx][1], tmpRect[1]);
						int mx2 = Math.max(clipRects[clipIdx][0] + clipRects[clipIdx][2], tmpRect[0] + tmpRect[2]);
						int my2 = Math.max(clipRects[clipIdx][1] + clipRects[clipIdx][3], tmpRect[1] + tmpRect[3]);
						removeClip(clipIdx);
						mergeClipRect(mx1, my1, mx2 - mx1, my2 - my1);
						return;
					}
				}
				addClip(tmpRect);
			}	
		}
	}	
	
	/**
	 * Edges are inclusive, so rectangles that only touch count as intersecting; classifyClip
	 * relies on intersectRect to reject such zero-area cases.
	 */
	private boolean rectIntersects(int[] rect, int ax, int ay, int aWidth, int aHeight) {
		if (ax	<= rect[0] + rect[2] && rect[0] <= ax + aWidth &&
			ay <= rect[1] + rect[3] && rect[1] <= ay + aHeight) {
			return true;
		} else {
			return false;
		}					
	}
	
	private boolean rectsOverlap(int[] rect, int[] aRect) {
		if (aRect[0] <= rect[0] + rect[2] && rect[0] <= aRect[0] + aRect[2] &&
			aRect[1] <= rect[1] + rect[3] && rect[1] <= aRect[1] + aRect[3]) {
			return true;
		} else {
			return false;
		}
	}
			
	/**
	 * Writes the overlap into out even when it is empty, which can leave a zero or negative width
	 * or height, but returns true only for a positive area. Example: rect (0,0,240,320) and
	 * (-5,10,20,20) give (0,10,15,20).
	 */
	private boolean intersectRect(int[] rect, int ax, int ay, int aWidth, int aHeight, int[] out) {
		out[0] = Math.max(rect[0],  ax);
		out[2] = Math.min(rect[0] + rect[2], ax + aWidth) - out[0];
		out[1] = Math.max(rect[1], ay);
		out[3] = Math.min(rect[1] + rect[3], ay + aHeight) - out[1];
		
		if (out[3] > 0 && out[2] > 0) {
			return true;
		} else {
			return false;
		}			
	}
	
	private boolean rectContains(int[] rect, int ax, int ay, int aWidth, int aHeight) {
		if (ax >= rect[0] &&
			ax + aWidth <= rect[0] + rect[2] &&
			ay >= rect[1] &&
			ay + aHeight <= rect[1] + rect[3]) {
			return true;
		}					
		return false;
	}
	
	/**
	 * Walks the dirty rectangles from newest to oldest and pushes each positive-area overlap onto
	 * clipStack. It returns 2 as soon as one overlap equals the whole shape, 1 if any overlap was
	 * found, and 0 otherwise. The stack is cleared first, so it only describes the current shape.
	 */
	private int classifyClip(int ax, int ay, int aWidth, int aHeight) {		
		int clipIdx;
		clipStackSize = 0;
		for (clipIdx = clipCount - 1; clipIdx >= 0; --clipIdx) {
			if (rectIntersects(clipRects[clipIdx], 
							 ax, ay, 
							 aWidth, aHeight)) {
				if (intersectRect(clipRects[clipIdx], 
								   ax, ay,  
								   aWidth, aHeight, tmpRect)) {
					clipStack[clipStackSize][0] = tmpRect[0];
					clipStack[clipStackSize][1] = tmpRect[1];
					clipStack[clipStackSize][2] = tmpRect[2];
					clipStack[clipStackSize][3] = tmpRect[3];
					++clipStackSize;
					if (rectContains(clipStack[clipStackSize - 1], 
									  ax, ay, aWidth, aHeight)) {
						return 2;
					}						
				}				
			}
		}
		return clipStackSize > 0 ? 1 : 0;
	}
	
	/**
	 * Reads the integer from currentPos up to the next comma and moves past that comma. If no
	 * comma is left, it returns 0 and the position does not move, so the last value in the data
	 * needs a trailing comma to be read.
	 */
	private int parseNextInt(String text, int[] currentPos) {
		int result = 0;
		int idx = text.indexOf(",", currentPos[0]);
		if (idx != -1) {
			result = Integer.parseInt(text.substring(currentPos[0], idx));
			currentPos[0] = idx + 1;
		}
		return result;
	}
	
	/**
	 * A selection sort in place by char code that swaps the width and frame entries along with
	 * each char, keeping the three arrays aligned; findGlyph's binary search depends on this
	 * order.
	 */
	public final void sortGlyphs(char[] glyphs, byte[] widths, short[] spriteIdx) {	
		int numGlyphs = glyphs.length;
		for (int glyphIdx = 0; glyphIdx < numGlyphs - 1; ++glyphIdx) {
			// Find lowest glyph code in remainder of the array and swap with current position
			int min = glyphIdx;
			for (int compIdx = glyphIdx + 1; compIdx < numGlyphs; ++compIdx) {
				if (glyphs[compIdx] < glyphs[min]) {
					min = compIdx;
				}
			}
			if (min != glyphIdx) { // swap data
				char temp = glyphs[min];
				glyphs[min] = glyphs[glyphIdx];
				glyphs[glyphIdx] = temp;
				byte wtemp = widths[min];
				widths[min] = widths[glyphIdx];
				widths[glyphIdx] = wtemp;
				short stemp = spriteIdx[min];
				spriteIdx[min] = spriteIdx[glyphIdx];
				spriteIdx[glyphIdx] = stemp;
			}
		}
	}
		
	/**
	 * Font ids start at 3. glyphData holds the unknown-char width, the height, one ignored value,
	 * the spacing, and then one advance per char of fontDesc. Each glyph's frame is its position
	 * in fontDesc before sorting. Example: "BA" with "5,9,0,1,4,6," sorts to A then B, with
	 * advances 6 and 4 and frames 1 and 0. The sprite bank is shared by all bitmap fonts, so the
	 * last one loaded is used.
	 */
	public final void loadFont(int font, String fontDesc, String glyphData, int imageIdx, ResourceBank bank) {
		font -= 3;
		this.sprites = bank;
		fontMetrics[font][4] = imageIdx;
		fontMetrics[font][0] = fontDesc.length();
		glyphChars[font] = new char[fontMetrics[font][0]];
		glyphAdvances[font] = new byte[fontMetrics[font][0]];
		glyphIndex[font] = new short[fontMetrics[font][0]];
		
		int[] nextIdx = new int[1];
		fontMetrics[font][1] = parseNextInt(glyphData, nextIdx);
		fontMetrics[font][2] = parseNextInt(glyphData, nextIdx);
		// skip a value that is not used
		parseNextInt(glyphData, nextIdx);
		fontMetrics[font][3] = parseNextInt(glyphData, nextIdx);

		for (short charIdx = 0; charIdx < fontMetrics[font][0]; ++charIdx) {
			glyphChars[font][charIdx] = fontDesc.charAt(charIdx);
			glyphAdvances[font][charIdx] = (byte) parseNextInt(glyphData, nextIdx);
			glyphIndex[font][charIdx] = charIdx;
		}
		
		sortGlyphs(glyphChars[font], glyphAdvances[font], glyphIndex[font]);
	}
	
	/**
	 * Keeps arr[l] <= letter < arr[h] and ends with l at the last char that is not above the
	 * letter. Example: for "ACE" and 'D', m = 1 moves l to 1 and m = 2 moves h to 2; then arr[1] =
	 * 'C' is not 'D', so the result is -1.
	 */
	private int findGlyph(int font, char letter) {
		
		char arr[] = glyphChars[font];
		
		// binary search over the sorted glyph codes
		int l = -1;
		int h = arr.length;
		
		while (h - l > 1) {

			int m = (l + h) >>> 1;
			if (arr[m] > letter) 
				h = m;
			else 
				l = m;	
		}		
		
		if (l != -1 && arr[l] == letter) {
			return l;
		} else {
			return -1;
		}		
	}
	
	/**
	 * Adds each glyph's advance plus the spacing, using the unknown-char width for missing chars,
	 * then removes the spacing after the last char. Example: advances 4 and 6 with spacing 1 give
	 * 5 + 7 - 1 = 11.
	 */
	private int stringWidth(int font, String text) {		
		int textWidth = 0;
		
		if (text != null && fontMetrics[font] != null) {
			
			final int textLen = text.length();
	
			for (int charIdx = 0; charIdx < textLen; ++charIdx) {
				final int glyphIdx;
				if ((glyphIdx = findGlyph(font, text.charAt(charIdx))) != -1) {
					textWidth += glyphAdvances[font][glyphIdx] + fontMetrics[font][3];
				} else {
					textWidth += fontMetrics[font][1] + fontMetrics[font][3];
				}
			}
			
			// remove unnecessary kerning last character
			textWidth -= fontMetrics[font][3];
		}

		return textWidth;
	}

	/**
	 * Same measure as stringWidth, over letters offset to offset + length.
	 */
	private int charsWidth(int font, char[] text, int offset, int length) {		
		int textWidth = 0;
		
		if (text != null && fontMetrics[font] != null) {
			
			final int textLen = length;
	
			for (int charIdx = 0; charIdx < textLen; ++charIdx) {
				final int glyphIdx;
				if ((glyphIdx = findGlyph(font, text[offset + charIdx])) != -1) {
					textWidth += glyphAdvances[font][glyphIdx] + fontMetrics[font][3];
				} else {
					textWidth += fontMetrics[font][1] + fontMetrics[font][3];
				}
			}
			
			// remove unnecessary kerning last character
			textWidth -= fontMetrics[font][3];
		}

		return textWidth;
	}
	
	/**
	 * Anchor 1 shifts left by the full width so the text ends at x, and anchor 2 shifts by half.
	 * Unknown chars are drawn as an outlined box in the current colour.
	 */
	private void drawStringAligned(int font, String text, int x, int y, int anchor) {		
		int drawX = x;
		final int textLen = text.length();
		int glyphIdx;
		
		// check anchor position and adjust draw position accordingly
		if (anchor == 1) {
			drawX -= stringWidth(font, text); 
		} else if (anchor == 2) {
			drawX -= (stringWidth(font, text) >> 1);
		}
				
		for (int charIdx = 0; charIdx < textLen; ++charIdx) {
			if ((glyphIdx = findGlyph(font, text.charAt(charIdx))) != -1) {
				drawSprite(sprites, fontMetrics[font][4], glyphIndex[font][glyphIdx], drawX, y);
				drawX += glyphAdvances[font][glyphIdx] + fontMetrics[font][3];
			} else {
				// draw missing glyph and move position accordingly
				drawRect(drawX, y, fontMetrics[font][1], fontMetrics[font][2]);
				drawX += fontMetrics[font][1] + fontMetrics[font][3];
			}
		}									
	}
	
	/**
	 * Same layout as drawStringAligned, applied to the char range.
	 */
	private void drawCharsAligned(int font, char[] text, int offset, int length, int x, int y, int anchor) {		
		int drawX = x;
		int glyphIdx;
		
		// check anchor position and adjust draw position accordingly
		if (anchor == 1) {
			drawX -= charsWidth(font, text, offset, length); 
		} else if (anchor == 2) {
			drawX -= (charsWidth(font, text, offset, length) >> 1);
		}
				
		for (int charIdx = offset; charIdx < offset + length; ++charIdx) {
			if ((glyphIdx = findGlyph(font, text[charIdx])) != -1) {
				drawSprite(sprites, fontMetrics[font][4], glyphIndex[font][glyphIdx], drawX, y);
				drawX += glyphAdvances[font][glyphIdx] + fontMetrics[font][3];
			} else {
				// draw missing glyph and move position accordingly
				drawRect(drawX, y, fontMetrics[font][1], fontMetrics[font][2]);
				drawX += fontMetrics[font][1] + fontMetrics[font][3];
			}
		}									
	}
	
	/**
	 * The slider height is the visible share of the track, at least 3 pixels; its step per item is
	 * kept in fixed point with 10 fraction bits. Example: height 100, 20 items, 5 visible gives
	 * slider 25 and step (75 << 10) / 15 = 5120, so topItem 6 places it at y + 30.
	 */
	public final void drawScrollBar(int x, int y, 
							  int width, int height, 
							  int numItems, int visibleItems, 
							  int topItem, 
							  int borderColor, int fillColor) {
		int sliderHeight = Math.max(3, (visibleItems * height) / numItems);
		int sliderY;		
		int sliderOffset = ((height - sliderHeight) << 10) / Math.max(1, numItems - visibleItems);
		// When the last item is visible, the slider is pinned to the bottom, so rounding cannot
		// leave a gap below it.
		if (topItem + visibleItems >= numItems) {
			sliderY = y + height - sliderHeight;
		} else {
			sliderY = y + ((topItem * sliderOffset) >> 10);
		}
		setColor(borderColor);
		drawRect(x, y, width, height);
		setColor(fillColor);
		// The fill is inset by one pixel so it stays inside the border outline.
		fillRect(x + 1, sliderY + 1, width - 2, sliderHeight - 2);
	}
}
