/*
 * A list row that draws a check box sized to the font baseline, with a caption to its right, and
 * crosses the box with two diagonals when checked. Selecting it offers toggleCommand as the
 * parent's secondary command, and key code -5 flips the state and repaints the parent.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CheckBoxItem extends BaseItem {
    public String caption;
    public boolean checked;
    public Command toggleCommand = null;

    public CheckBoxItem(String text, boolean checked) {
        caption = text;
        this.checked = checked;
        // Four extra pixels leave room for the 2-pixel offset at which the box and caption are
        // drawn.
        height = UiStyle.defaultFont.getHeight() + 4;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        paintView();
    }

    public final void setSelected(boolean z) {
        super.setSelected(z);
        // Deselecting clears the parent's secondary command.
        parent.setSecondaryCommand(z ? toggleCommand : null);
    }

    public final void paint(Graphics g) {
        g.setColor(backgroundColor(selected));
        g.fillRect(0, y, parent.view.width, height);
        g.setColor(foregroundColor(selected));
        Font font = font(selected);
        int rectH = font.getBaselinePosition();
        g.drawRect(2, y + 2, rectH, rectH);
        if(checked) {
            g.drawLine(2, y + 2, 2 + rectH, y + 2 + rectH);
            g.drawLine(2 + rectH, y + 2, 2, y + 2 + rectH);
        }
        g.setFont(font);
        g.drawString(caption, 4 + rectH, y + 2, Graphics.LEFT | Graphics.TOP);
    }

    public final boolean handleKey(int keyCode) {
        if(keyCode == -5) {
            checked = !checked;
            parent.paintView();
            return false;
        }
        return false;
    }

}
