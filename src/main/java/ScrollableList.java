import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable, selectable list backed by an {@link ItemList}.
 *
 * <h3>Supported input</h3>
 * <ul>
 *   <li>Arrow keys — move selection (wraps when list is taller than screen)</li>
 *   <li>Keys 0-9   — jump to entry N (0 = last)</li>
 * </ul>
 *
 * <h3>View configuration</h3>
 * Two {@code public} flags drive rendering and may be changed before painting:
 * <ul>
 *   <li>{@link #customColors} — {@code true} uses per-item colors from
 *       {@link ListItem#getColor(boolean)}; {@code false} uses
 *       {@link UiStyle} highlight colors.</li>
 *   <li>{@link #showIcons} — {@code true} reserves space for an icon between
 *       the row number and the title and calls {@link ListItem#getIcon()}.</li>
 * </ul>
 *
 * <h3>Wrapping</h3>
 * When the list has more items than visible rows it is drawn as a circular
 * buffer: after the last item comes the first, separated by a line.
 * {@code selectedIndex} is an absolute index; {@code selectedRow} is the row of
 * the selection within the visible rows.
 */
public final class ScrollableList extends Screen {

    /** Source of list items. */
    public ItemList source;

    /** Whether to render per-item background colors. */
    public boolean customColors;

    /** Whether to render item icons. */
    public boolean showIcons;

    /** Absolute index of the selected row. */
    public int selectedIndex;

    /** Row of the selection within the visible rows (≥ 0). */
    private int selectedRow;

    /** Whether the list is taller than the viewport. */
    private boolean wrapping;

    /** Absolute index of the topmost visible row. */
    private int firstShown;

    /** Pixel width needed for the row number (measured with boldFont). */
    private int numberWidth;

    /** Pixel height of one row, including a 1-pixel gap. */
    private int rowHeight;

    /** Number of fully-visible rows. */
    private int visibleRows;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public ScrollableList(ItemList source) {
        this.source    = source;
        selectedIndex  = 0;
        selectedRow    = 0;
        wrapping       = false;
        firstShown     = 0;
        numberWidth    = 0;
        rowHeight      = 0;
        visibleRows    = 0;
        // Read-only sources draw with per-item colours. Icon space is reserved only when the
        // source has images.
        customColors   = this.source.isReadOnly();
        showIcons      = this.source.hasImages();
    }

    /** Repaints the view if one is attached. */
    public final void refresh() {
        if (view != null) view.repaint();
    }

    /** Sets the selected index if it is within the list. */
    public final void setSelected(int idx) {
        if (idx < 0 || idx >= source.size()) return;
        selectedIndex = idx;
    }

    // -------------------------------------------------------------------------
    // Layout  (runs before every paint)
    // -------------------------------------------------------------------------

    private void layout() {
        // Each row is one line plus a 1 px gap.
        rowHeight   = view.lineHeight + 1;
        visibleRows = view.height / rowHeight;

        int n = source.size();
        // The list is drawn as a circle only when there are more items than fit on screen.
        wrapping = n > visibleRows;

        // sanity-clamp indices if the underlying source changed
        if (selectedIndex >= n) selectedIndex = n - 1;
        if (selectedRow > n)    selectedRow = selectedIndex;

        // when wrapping compute the absolute start row
        firstShown = wrapping ? ((selectedIndex - selectedRow + n) % n) : 0;

        numberWidth = UiStyle.boldFont.stringWidth(String.valueOf(n));
    }

    // -------------------------------------------------------------------------
    // Paint
    // -------------------------------------------------------------------------

    public final void paintContent() {
        Graphics g  = view.graphics;
        int      y  = view.top;
        int      n  = source.size();

        if (n == 0) {
            g.setFont(UiStyle.defaultFont);
            g.setColor(0x00000000);
            g.drawString("Список пуст", 2, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        layout();

        // cursor walks the items from the top one and wraps back to 0 after n.
        int cursor = firstShown;
        int bottom = view.top + view.height;

        // usable width for the selection highlight (leave room for the scrollbar)
        int selectionW = view.width - (wrapping ? view.scrollbarWidth : 0);

        // --- column geometry ---
        boolean hasIcon  = showIcons;
        int numberX   = 1 + numberWidth;
        int numberEnd = numberX + 1;
        int labelX;

        if (hasIcon) {
            labelX = numberEnd + view.lineHeight + 1;
        } else {
            labelX = numberEnd + view.lineHeight / 3;
        }

        int textY = y + 2;

        for (int row = 0; row < n && y < bottom; row++) {

            // separator line where the list wraps around to the first item
            if (cursor == n && row != 0) {
                g.setColor(0x00000000);
                g.drawLine(0, y, view.width, y);
                y++;
                textY++;
                cursor = 0;
            }

            // ---- selection highlight ----
            boolean isCurrent = (cursor == selectedIndex);
            // cursor is incremented here, so the number drawn below is 1-based.
            ListItem li      = source.itemAt(cursor++);

            g.setColor(customColors ? li.getColor(isCurrent) : UiStyle.getFillColor(isCurrent));
            g.fillRect(0, y, selectionW, rowHeight);

            // With custom colours the text always uses the unselected colour; only the background
            // shows the selection.
            g.setColor(UiStyle.getTextColor(customColors ? false : isCurrent));
            g.setFont(UiStyle.getFont(isCurrent));

            // row number
            g.drawString(String.valueOf(cursor), numberX, textY,
                    Graphics.TOP | Graphics.RIGHT);

            // title
            g.drawString(li.getTitle(), labelX, textY,
                    Graphics.TOP | Graphics.LEFT);

            // icon
            if (hasIcon) {
                Image ico = li.getIcon();
                if (ico != null)
                    g.drawImage(ico, numberEnd, textY + view.iconOffset + 1,
                            Graphics.BOTTOM | Graphics.LEFT);
            }

            y     += rowHeight;
            textY += rowHeight;
        }

        // The scrollbar thumb starts at the top item's offset out of the full list height.
        if (wrapping) view.drawScrollbar(n * rowHeight, firstShown * rowHeight);
    }

    // -------------------------------------------------------------------------
    // Key handling
    // -------------------------------------------------------------------------

    public final void pointerPressed(int y) {
        int n  = source.size();
        // Converts a y coordinate to a visible row, then maps it to an absolute item, wrapping
        // past the end.
        int row = (y - view.top) / rowHeight;
        int target = (row + firstShown) % n;
        setPosition(target, 0);
    }

    private void setPosition(int sel, int row) {
        if (selectedIndex != sel || selectedRow != row) {
            int n = source.size();
            if (sel >= n) sel = n - 1;
            if (row > n) row = n - 1;
            selectedIndex = sel;
            selectedRow   = row;
            view.repaint();
        }
        // The secondary command fires even when the position didn't change.
        if (secondaryCommand != null) listener.commandAction(secondaryCommand, this);
    }

    public final void handleKey(int code) {
        int n = source.size();

        switch (code) {
            case -4:
            case -2:
            case -3:
            case -1:
                boolean down = (code == -4 || code == -2);
                // The selection's screen row moves but stops at the first and last visible rows;
                // past those, the list scrolls instead.
                if (down) { if (selectedRow < visibleRows - 1) selectedRow++; }
                else      { if (selectedRow > 0)               selectedRow--; }

                // A list that fits on screen stops at both ends. A longer list wraps around in
                // either direction.
                if (n <= visibleRows) {
                    if (down  && selectedIndex < n - 1) selectedIndex++;
                    if (!down && selectedIndex > 0)     selectedIndex--;
                } else {
                    selectedIndex += down ? 1 : -1;
                    if (selectedIndex >= n) selectedIndex -= n;
                    if (selectedIndex < 0)  selectedIndex += n;
                }
                view.repaint();
                return;

            // Key '0' selects the last item. Its screen row is its own index when the list fits,
            // or the bottom row otherwise.
            case Canvas.KEY_NUM0:
                selectedIndex = n - 1;
                selectedRow   = (n <= visibleRows) ? selectedIndex : visibleRows - 1;
                view.repaint();
                return;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // Keys '1'-'9' select items 0-8 and put the selection on the top row.
                setPosition(code - Canvas.KEY_NUM1, 0);
                return;

            default:
                super.handleKey(code);
        }
    }
}
