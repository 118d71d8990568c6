/*
 * Shows a block of text that wraps to the view width and is painted as lines on a background that
 * depends on selection. While selected, it offers its command to the parent as the secondary
 * command. Changing the text clears laidOut, so the next getHeight or paint wraps the text again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends BaseItem {
    public String text;
    public Command command = null;

    private Vector lines = null;

    public TextItem(String text, boolean header) {
        this.text = text;
        // This is a one-line height with 4 pixels of padding, used until layout replaces it.
        height = UiStyle.defaultFont.getHeight() + 4;
    }

    public final void setCommand(Command cmd) {
        command = cmd;
        if (selected) parent.view.refresh();
    }

    public final void setSelected(boolean selected) {
        super.setSelected(selected);
        // Deselecting passes null, which removes this item's command from the parent.
        parent.setSecondaryCommand(selected ? command : null);
    }

    public final void setText(String text) {
        this.text = text;
        laidOut = false;
        paintView();
    }

    public final void layout() {
        Font f = UiStyle.boldFont;

        // Leaves a 2-pixel margin on each side of the view width.
        lines = TextUtil.wrapText(f, parent.view.width - 4, text);
        // Three wrapped lines in a 14-pixel font give 3 * 14 + 4 = 46.
        height = f.getHeight() * lines.size() + 4;
        laidOut = true;
    }

    public final void paint(Graphics g) {
        if (!laidOut) layout();

        g.setColor(backgroundColor(selected));
        g.fillRect(0, y, parent.view.width, height);

        g.setColor(foregroundColor(selected));

        Font f = selected ? UiStyle.boldFont : UiStyle.defaultFont;
        g.setFont(f);

        int h = f.getHeight();
        int n = lines.size();
        int i, dy;

        dy = y + 2;
        for (i = 0; i < n; ++i) {
            g.drawString((String) lines.elementAt(i), 2, dy, Graphics.LEFT | Graphics.TOP);
            dy += h;
        }

        // underline a single-line item that carries a command
        if (n == 1 && command != null) {
            // Places the underline one pixel below the text baseline, spanning the full text
            // width.
            dy = y + 2 + f.getBaselinePosition() + 1;
            g.drawLine(2, dy, 2 + f.stringWidth(text), dy);
        }
    }
}
