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
        height = UiStyle.defaultFont.getHeight() + 4;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public final void setFocused(boolean z) {
        super.setFocused(z);
        screen.setSecondaryCommand(z ? toggleCommand : null);
    }

    public final void drawItem(Graphics g) {
        g.setColor(getFillColor(focused));
        g.fillRect(0, top, screen.view.width, height);
        g.setColor(getTextColor(focused));
        Font font = getFont(focused);
        int rectH = font.getBaselinePosition();
        g.drawRect(2, top + 2, rectH, rectH);
        if(checked) {
            g.drawLine(2, top + 2, 2 + rectH, top + 2 + rectH);
            g.drawLine(2 + rectH, top + 2, 2, top + 2 + rectH);
        }
        g.setFont(font);
        g.drawString(caption, 4 + rectH, top + 2, Graphics.LEFT | Graphics.TOP);
    }

    public final boolean handleKey(int keyCode) {
        if(keyCode == -5) {
            checked = !checked;
            screen.paintView();
            return false;
        }
        return false;
    }

}
