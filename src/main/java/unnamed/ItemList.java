/*
 * A fixed-capacity selection list that holds entry ids, per-entry action codes, the selected
 * index, and the first visible row (scrollTop) of a window visibleCount rows tall. handleKey moves
 * the selection or activates the selected entry, moveTo jumps to an index, and drawContents paints
 * the visible rows. All drawing goes through the owner ChoiceItem, so init must set the owner
 * before anything is added or moved.
 */
package unnamed;

import age.AGE_App;

public class ItemList
{
	private ChoiceItem owner;
    private AGE_App app;
    public ScreenPainter context;
    /**
     * itemIds go to paintItem as text indexes and are returned by handleKey on activation;
     * itemData holds each entry's action code.
     */
    public int[] itemIds;
    private int[] itemData;
    public int selected, scrollTop;
    /**
     * wrap lets the selection run past either end; pixelScrolling makes moveTo place scrollTop
     * scrollStep rows above the target.
     */
    public boolean wrap = true,  pixelScrolling = false;
    public int scrollStep = 2;
    public int visibleCount, count;

    public final int init(int capacity, ScreenPainter painter, GameScreen screen, ChoiceItem owner, AGE_App app)
    {
        if(capacity <= 0)
            return 1;
        this.owner = owner;
        itemIds = new int[capacity];
        itemData = new int[capacity];
        count = 0;
        selected = 0;
        scrollTop = 0;
        visibleCount = 0;
        context = painter;
        this.app = app;
        return 0;
    }

    /**
     * Returns 1 when full. Each add reselects the first entry through moveTo(0).
     */
    public int addEntry(int id, int data)
    {
        if(count < itemIds.length)
        {
            itemIds[count] = id;
            itemData[count] = data;
            count++;
            moveTo(0);
            return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Keys 2 and 15 move up, 8 and 16 move down, 5 and 13 activate. Returns -1 after a move, the
     * entry's id after activation, and -2 for any other key.
     */
    public final int handleKey(int keyCode)
    {
        int prevSelected;
        int result;
        prevSelected = selected;
        result = -2;
        switch(keyCode)
        {
        default:
            break;

        case 2:
        case 15:
            if(selected > 0)
            {
                selected--;  
                if(scrollTop > selected)
                    scrollTop = selected;
            } else
            if(wrap)
            {
                // Wrapping up to the last entry puts it on the bottom row: 10 entries with 4
                // visible give scrollTop 6.
                selected = count - 1;
                scrollTop = count - visibleCount;
                if(scrollTop < 0)
                    scrollTop = 0;
            }
            result = -1;
            break;

        case 8:
        case 16:
            if(selected < count - 1)
            {
                selected++;
                // Scrolls just enough to show the new row: selected 5, 4 visible, scrollTop 1
                // becomes 2.
                if(scrollTop + visibleCount <= selected)
                    scrollTop = (selected - visibleCount) + 1;
                if(scrollTop == 1 && visibleCount < visibleCount)
                    scrollTop++;
             } else
            if(wrap)
            {
                scrollTop = 0;
                selected = 0;
            }
            result = -1;
            break;

        case 5:
        case 13:
            // An action code of -1 does nothing. Otherwise flags are tested from the highest bit
            // down: 0x80000000 replaceTop, 0x40000000 pushState, 0x20000000 popTo, 0x10000000
            // popState. Each call passes the low 27 bits.
            if(app != null && itemData[selected] != -1)
                if((itemData[selected] & 0x80000000) == 0x80000000)
                    app.replaceTop(itemData[selected] & 0x7FFFFFF);
                else
                if((itemData[selected] & 0x40000000) == 0x40000000)
                    app.pushState(itemData[selected] & 0x7ffffff);
                else
                if((itemData[selected] & 0x20000000) == 0x20000000)
                    app.popTo(itemData[selected] & 0x7ffffff);
                else
                if((itemData[selected] & 0x10000000) == 0x10000000)
                    app.popState();
            result = itemIds[selected];
            break;
        }
        // The list is marked for redraw only when the selection actually moved.
        if(prevSelected != selected)
        	owner.drawItem(context, this);
        return result;
    }

    /**
     * An index out of range wraps by count when wrap is set (count 5: 7 becomes 2, -1 becomes 4),
     * and is ignored otherwise.
     */
    public final void moveTo(int index)
    {
        if(index < 0 || index >= count)
        {
            if(wrap)
            {
                for(; index < 0; index += count);
                while(index >= count)
                    index -= count;
            }
            else
            {
                return;
            }
        }
        if(pixelScrolling)
        {
            scrollTop = index - scrollStep;
        }
        else
        {
            // Scrolls so the index is in view, then pins the window to the end near the bottom: 10
            // entries, 4 visible, index 7 gives scrollTop 6.
            if(index - scrollTop >= visibleCount || index < scrollTop)
                scrollTop = index;
            if(index + visibleCount >= count)
                scrollTop = count - visibleCount;
            if(scrollTop < 0)
                scrollTop = 0;
        }
        selected = index;
        owner.drawItem(context, this);
    }

    /**
     * Draws the scrollbar, then each visible row. With wrap, a row index just past either end
     * wraps to the other side.
     */
    public final void drawContents()
    {
    	owner.drawScrollbar(context, this);
        for(int p = 0; p < visibleCount; p++)
        {
            int k = scrollTop + p;
            if(wrap)
            {
                if(k < 0)
                    k += count;
                else
                if(k >= count)
                    k -= count;
            }
            if(k >= 0 && k < count)
                owner.paintItem(context, this, p, itemIds[k], selected == k);
        }

    }
}
