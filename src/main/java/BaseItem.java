import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Layout is lazy: layout() computes height and sets laidOut, and getHeight and paint call it first
 * when needed.
 */
public class BaseItem {
    public ComponentPanel parent;
    public int y, height;
    public boolean laidOut = false, selected = false;

    public static int backgroundColor(boolean selected) {
        return UiStyle.getFillColor(selected);
    }

    public static int foregroundColor(boolean selected) {
        return UiStyle.getTextColor(selected);
    }

    public static Font font(boolean selected) {
        return UiStyle.getFont(selected);
    }

    public void layout() {
        laidOut = true;
    }

    public final int getHeight() {
        if (!laidOut) layout();
        return height;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void paint(Graphics g) {
        if (!laidOut) layout();
    }

    /**
     * Redraws through the parent's view and does nothing when there is none.
     */
    public final void paintView() {
        if (parent.view != null) {
            parent.view.paint();
        }
    }

    public boolean handleKey(int keyCode) {
        return false;
    }
}
