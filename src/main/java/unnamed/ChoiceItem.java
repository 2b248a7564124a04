/*
 * A scrollable text menu built on ItemList, which keeps the entries, the selection and the scroll
 * position. init sizes each row from the font and fits as many rows as the given area holds.
 * addTextItem widens the list so the widest text fits, plus room for a scrollbar. ItemList calls
 * back into drawItem to mark the list's screen area for redraw, and into drawScrollbar and
 * paintItem to draw it. init must run before any entry is added, because addTextItem measures text
 * through textBank and the painter that init stores.
 */
package unnamed;

import age.AGE_App;

public final class ChoiceItem extends ItemList
{
    /**
     * Supplies the entry strings by text index, and the sprites drawn as icons beside the selected
     * entry.
     */
    private ResourceBank textBank;
    private int fontId;
    public int x, y, width, height;
    private int rowHeight;
    /**
     * areaHeight keeps the height given to init, and updateLayout divides it into rows; height
     * becomes the rows actually used. padding is the scrollbar width and the extra width reserved
     * for it.
     */
    public int areaHeight, padding;
    /**
     * iconIndex -1 means no icon, so the selected row gets a filled bar instead. scroll shifts the
     * icon and the dirty rectangle vertically.
     */
    private int iconIndex, scroll, iconSpacing;

    /**
     * iconMode picks where the icon goes: 0 left of the text, 1 right of it, 2 both sides. Any
     * other value, including the -1 set by init, draws no icon.
     */
    public int iconWidth, iconOffset, iconMode;

    /**
     * Colours are 0xRRGGBB values for setColor. With no icon, the selected row is a selectedColor
     * bar with text in bgColor. Unselected rows use bgColor text, outlined in normalColor when
     * selectable.
     */
    public int selectedColor = 0xFFFF00, normalColor = 0xFFFFFF, bgColor = 0, scrollColor = 0, cursorColor = 0xFFFF00;
    private boolean selectable;
    public int textAlign;

    /**
     * Returns 1 when the base init rejects the capacity (capacity <= 0), otherwise 0. Row height is
     * font height, plus 2 when selectable, plus 1 spacing, plus 1 more for fontId >= 3; a 10 px
     * font that is selectable gives 13.
     */
    public final int init(ResourceBank bank, int capacity, int font, int x, int y, int w, int h, ScreenPainter painter, GameScreen screen, AGE_App app, boolean selectable)
    {
    	// The base init allocates the entry arrays and registers this object as the owner that
    	// receives the draw callbacks.
    	if(init(capacity, painter, screen, this, app) != 0)
    		return 1;
    	textBank = bank;
        fontId = font;
        width = w;
        height = h;
        areaHeight = h;
        this.selectable = selectable;
        rowHeight = painter.getFontHeight(font) + (selectable?2:0) + 1;
        if (fontId >= 3)
            rowHeight++;
        // count briefly holds the full capacity, so updateLayout judges whether every possible
        // entry would fit; it goes back to 0 below because no entries exist yet.
        count = capacity;
        // padding is still 0 here, so any width change made by updateLayout during init adds or
        // removes nothing.
        updateLayout();
        // Example: areaHeight 100 with rowHeight 13 gives 7 rows; a capacity of 9 does not fit, so
        // rowHeight drops to 12 and 100 / 12 gives 8 rows.
        if(count > visibleCount)
        {
            // too many rows: retry without the extra line spacing
            rowHeight = painter.getFontHeight(font) + (selectable?2:0);
            if (fontId >= 3)
            	rowHeight++;
            updateLayout();
        }
        else
        {
        	// When all entries fit, the list shrinks to exactly capacity rows: capacity 5 at
        	// rowHeight 13 gives a height of 65.
        	visibleCount = count;
        	height = visibleCount * rowHeight;
        }
        count = 0;

        padding = 4;

        this.x = x;
        this.y = y;
        iconIndex = -1;
        iconMode = -1;
        iconWidth = 1;
        iconOffset = 0;
        scroll = 0;
        iconSpacing = 0;
        textAlign = 0;
        return 0;
    }

    /**
     * Always refuses and returns 1, so entries only enter through addTextItem, which calls the
     * base version directly.
     */
    public final int addEntry(int text, int flags)
    {
        System.out.println("WARNING: Use addTextItem, instead!");
        return 1;
    }

    /**
     * l is a text index in textBank and flags becomes the entry's action data for
     * ItemList.handleKey. Returns 1 when the list is full, otherwise 0.
     */
    public final int addTextItem(int l, int flags)
    {
        int k = 0;
        if(super.addEntry(l, flags) == 0)
        {
            // count already includes the new entry, so this is true only for the first entry that
            // overflows the visible rows; the list then widens by the scrollbar width plus 1.
            if(count - 1 == visibleCount)
                width += padding + 1;
            // Width needed for this text: 5 plus its pixel width, plus the scrollbar once rows
            // overflow. Text 40 wide with a scrollbar gives 5 + 40 + 5 = 50. The width only ever
            // grows.
            k = 5 + context.getStringWidth(fontId, textBank.getText(l));
            if(count > visibleCount)
                k += padding + 1;
            if(k > width)
                width = k;
        }
        else
        {
            return 1;
        }
        return 0;
    }

    /**
     * Recomputes visibleCount as areaHeight / rowHeight, never below 1. When that changes whether
     * a scrollbar is needed, width shrinks or grows by padding.
     */
    public final void updateLayout()
    {
        boolean b = visibleCount < count;
        if(areaHeight <= rowHeight)
            visibleCount = 1;
        else
            visibleCount = areaHeight / rowHeight;
        height = visibleCount * rowHeight;
        if(b != (visibleCount < count))
            if(b)
                width -= padding;
            else
                width += padding;
    }

    /**
     * Draws nothing itself. It merges the list's area into the painter's dirty rectangles, and
     * GameScreen repaints once any are pending. With an icon, the area widens on the side or sides
     * where iconMode places it.
     */
    public final void drawItem(ScreenPainter g, ItemList list)
    {
        if(iconIndex != -1)
        {
            int k = x;
            int i1 = width + 4;
            int k1 = height + iconOffset;
            switch(iconMode)
            {
            case 1:
                i1 += (iconWidth << 1) + iconSpacing + 4;
                // fall through
            default:
                break;

            case 0:
                // Mode 0 example: iconWidth 8 and iconSpacing 2 move the left edge 14 px left and
                // add 14 to the width, on top of width + 4.
                k -= iconWidth + iconSpacing + 4;
                i1 += iconWidth + iconSpacing + 4;
                break;

            case 2:
                k -= iconWidth + iconSpacing + 8;
                i1 += (iconWidth << 2) + (iconSpacing << 1) + 8;
                break;
            }
            int l = y + iconOffset;
            // A scroll larger than the font height raises the top by half the excess and adds the
            // whole scroll to the height. Font 10 with scroll 14 raises the top by 2 and adds 14.
            if(scroll > context.getFontHeight(fontId))
            {
                l -= scroll - context.getFontHeight(fontId) >> 1;
                k1 += scroll;
            }
            g.mergeClipRect(k, l, i1, k1);
        }
        else
        {
            g.mergeClipRect(x, y, width, height);
        }
    }

    // redraw scrollbar
    public final void drawScrollbar(ScreenPainter g, ItemList list)
    {
        // Drawn only while some entries are hidden, as a strip padding wide at the right edge
        // inside the list's width.
        if(count > visibleCount)
            g.drawScrollBar(x + width - padding, y, padding, height, count, visibleCount, scrollTop, scrollColor, cursorColor);
    }

    /**
     * start is the visible row index, textId is the text index to draw, and isSelected marks the
     * selected row.
     */
    public final void paintItem(ScreenPainter g, ItemList list, int start, int textId, boolean isSelected)
    {
        // k is the alignment offset, w the width reserved for the scrollbar, and i1 a small inset:
        // 2 for left (0), -2 for right (1), 0 for centred (2). Width 60 with a 4 px scrollbar,
        // centred, gives k = 28.
        int k = 0;
        int w = 0;
        int i1 = 2;
        if(count > visibleCount)
            w = padding;
        if(textAlign == 2)
        {
            k = width - w >> 1;
            i1 = 0;
        } else
        if(textAlign == 1)
        {
            k = width - w;
            i1 = -2;
        }
        // Row top: each visible row is rowHeight below the previous one, plus 1 px.
        int i2 = y + rowHeight * start + 1;
        int j2 = x + i1 + k;
        if(isSelected)
        {
            if(iconIndex == -1)
            {
                g.setColor(selectedColor);
                // The bar stops short of the scrollbar and a 1 px gap when the scrollbar is shown.
                g.fillRect(x, i2 - 1, width - (count > visibleCount ? 1 + w : 0), rowHeight);
                g.setColor(bgColor);
            } else
            {
                boolean bothIcons = iconMode == 2;
                int j1 = context.getStringWidth(fontId, textBank.getText(textId));
                // Icon vertical position: the row top, minus half the scroll, plus half the font
                // height, plus iconOffset.
                int k1 = (i2 - (scroll >> 1)) + (context.getFontHeight(fontId) >> 1) + iconOffset;
                if(iconMode == 1 || bothIcons)
                {
                    // Right icon: starts iconWidth + 4 right of the aligned position, then past
                    // the whole text when left-aligned or half of it when centred.
                    int l = x + k + 4 + iconWidth;
                    if(textAlign == 0)
                        l += j1;
                    else
                    if(textAlign == 2)
                        l += j1 >> 1;
                    g.drawSprite(textBank, iconIndex, 0, l, k1);
                }
                if(iconMode == 0 || bothIcons)
                {
                    // Left icon: placed iconWidth + iconSpacing + 4 left of the aligned position,
                    // then moved back by the text width when right-aligned or half of it when
                    // centred.
                    int i2_1 = (x + k) - 4 - iconWidth - iconSpacing;
                    if(textAlign == 1)
                        i2_1 -= j1;
                    else
                    if(textAlign == 2)
                        i2_1 -= j1 >> 1;
                    g.drawSprite(textBank, iconIndex, 0, i2_1, k1);
                }
            }
            g.drawString(fontId, textBank.getText(textId), j2, i2, textAlign);
        } else
        {
            g.setColor(normalColor);
            // Four copies offset by 1 px in each direction form an outline in normalColor, and the
            // bgColor text drawn after covers their centre.
            if(selectable)
            {
                g.drawString(fontId, textBank.getText(textId), j2 - 1, i2, textAlign);
                g.drawString(fontId, textBank.getText(textId), j2 + 1, i2, textAlign);
                g.drawString(fontId, textBank.getText(textId), j2, i2 - 1, textAlign);
                g.drawString(fontId, textBank.getText(textId), j2, i2 + 1, textAlign);
            }
            g.setColor(bgColor);
            g.drawString(fontId, textBank.getText(textId), j2, i2, textAlign);
        }
    }

}
