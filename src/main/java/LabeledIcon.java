/*
 * List entry that pairs a text label with an image and reports black as its color whether or not
 * it is selected.
 */
import javax.microedition.lcdui.Image;

public final class LabeledIcon implements ListItem {
	public String label;
	public Image icon;
		
	public LabeledIcon(String _label, Image _icon) {
		this.label = _label;
		this.icon = _icon;
	}

	public final String getTitle() {
		return label;
	}
	
	public final int getColor(boolean selected) {
		return 0x000000;
	}

	public final Image getIcon() {
		return icon;
	}
}
