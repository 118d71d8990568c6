import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Generic scrolling screen that stacks {@link BaseItem} children vertically.
 *
 * <p>Items are drawn top-to-bottom starting from {@code firstVisible}.
 * When the items are taller than the viewport a scrollbar is drawn.
 * In {@link #stopAtSelection} mode painting stops after the selected item.
 *
 * <p>The base class moves the selection with the arrow keys.
 */
public class ComponentPanel extends Screen {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    public Vector children;

    /** When {@code true} painting stops after the selected item. */
    public boolean stopAtSelection;

    /** Index of the currently highlighted item. */
    public int selectedIndex;

    /** When {@code true} the selected item is told that it has the focus. */
    public boolean autoSelect;

    /** True while the layout is current. Setting it to false makes the next paint run layout(). */
    public boolean laidOut;
    public int firstVisible;
    public int totalHeight;
    public int topOffset;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public ComponentPanel() {
        selectedIndex = -1;
        stopAtSelection = false;
        autoSelect = true;
        laidOut = false;
        firstVisible = 0;
        totalHeight = 0;
        topOffset = 0;
        children = new Vector();
    }

    // -------------------------------------------------------------------------
    // Collection management
    // -------------------------------------------------------------------------

    public final void addItem(BaseItem item) {
        item.parent = this;
        children.addElement(item);
        // A new item changes the heights, so the next paint runs the layout again.
        laidOut = false;
    }

    public final BaseItem getItem(int i) {
        return (BaseItem) children.elementAt(i);
    }

    public final void clear() {
        // Detaches the items from this panel before they are dropped.
        for (int i = 0; i < size(); i++) getItem(i).parent = null;
        children.removeAllElements();
        laidOut = false;
        firstVisible = 0;
        selectedIndex = -1;
    }

    public final int size() {
        return children.size();
    }

    public final void invalidate() {
        laidOut = false;
        paintView();
    }

    // -------------------------------------------------------------------------
    // Selection
    // -------------------------------------------------------------------------

    public final void setSelected(int index) {
        // Reselecting the current index does nothing, which also skips the repaint.
        if (selectedIndex == index) return;

        // Focus moves from the old item to the new one only in autoSelect mode. When selectedIndex
        // is -1 there is no old item to unfocus.
        if (autoSelect && selectedIndex >= 0) getItem(selectedIndex).setSelected(false);
        selectedIndex = index;
        if (autoSelect) getItem(selectedIndex).setSelected(true);

        invalidate();
    }

    /** Selects the visible item that contains the given y coordinate. */
    public final void pointerPressed(int y) {
        int last = children.size();
        for (int i = firstVisible; i < last; i++) {
            BaseItem item = (BaseItem) children.elementAt(i);
            if (y >= item.y && y <= item.y + item.getHeight()) {
                setSelected(i);
                return;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Paint
    // -------------------------------------------------------------------------

    public final void paintContent() {
        if (!laidOut) layout();

        Graphics g = view.graphics;
        int y  = view.top;
        int n  = children.size();

        for (int i = firstVisible; i < n; i++) {
            BaseItem item = (BaseItem) children.elementAt(i);
            // Stores each item's on-screen top so pointerPressed can hit-test against it later.
            item.y = y;
            item.paint(g);

            y += item.getHeight();
            if (y > view.bottom) break;
            // In stopAtSelection mode nothing below the selected item is drawn.
            if (stopAtSelection && i == selectedIndex) break;
        }

        // The scrollbar shows the height hidden above firstVisible against the total height, and
        // only when everything doesn't fit.
        if (totalHeight > view.height) view.drawScrollbar(totalHeight, topOffset);
    }

    // -------------------------------------------------------------------------
    // Layout  (runs before first paint)
    // -------------------------------------------------------------------------

    private void layout() {
        // default selection; an empty panel has nothing to lay out
        if (children.size() == 0) return;
        if (selectedIndex == -1) {
            selectedIndex = 0;
            if (autoSelect) getItem(0).setSelected(true);
        }

        // start at the selected item and add the items above it while they
        // still fit in the viewport, but never go above the current top
        int start = selectedIndex;
        // The top moves down only as far as needed to keep the selection on screen. If the
        // selection is above firstVisible, it becomes the new top.
        if (firstVisible < start) {
            int acc = getItem(start).getHeight();
            while (start > firstVisible) {
                int prev = start - 1;
                acc += getItem(prev).getHeight();
                // For example, with a viewport of 100 and items of 40, the selected item and one
                // item above it fit, but a third (120) doesn't.
                if (acc > view.height) break;
                start = prev;
            }
        }
        firstVisible = start;

        // compute total height and height-before-first-visible
        totalHeight = 0;
        topOffset   = 0;
        int n = children.size();
        for (int i = 0; i < n; i++) {
            int h = getItem(i).getHeight();
            // topOffset is the pixel height of all items above the first visible one.
            if (i < firstVisible) topOffset += h;
            totalHeight += h;
        }

        laidOut = true;
    }

    // -------------------------------------------------------------------------
    // Key handling  (the selected item gets the key first)
    // -------------------------------------------------------------------------

    public void handleKey(int code) {
        // The selected item sees the key first. Returning true from its handleKey stops the list
        // navigation here.
        if (selectedIndex >= 0 && selectedIndex < children.size())
            if (getItem(selectedIndex).handleKey(code)) return;

        switch (code) {
            case -4:
            case -2:
                // Moving forward stops at the last item; the selection doesn't wrap.
                if (selectedIndex + 1 < children.size()) {
                    setSelected((selectedIndex >= 0) ? selectedIndex + 1 : 0);
                }
                return;

            case -3:
            case -1:
                // Moving back is clamped at 0, and the same applies when nothing is selected; an
                // empty panel has nothing to select.
                if (children.size() > 0) setSelected(selectedIndex > 0 ? selectedIndex - 1 : 0);
                return;

            default:
                super.handleKey(code);
        }
    }
}
