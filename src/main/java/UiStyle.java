/*
 * Holds the shared fonts and the colour choices used to paint form items in the selected and
 * unselected states. The bold and small fonts are built from the platform default font's face, so
 * all text shares one face.
 */
import javax.microedition.lcdui.Font;

public final class UiStyle {
	public static Font defaultFont = Font.getDefaultFont();
	public static Font boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
	public static Font smallFont = Font.getFont(defaultFont.getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font smallBoldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static int getFillColor(boolean fillSelection) {
		// Selected items get a dark blue fill with white text, and others get a pale fill with
		// black text.
		return fillSelection ? 0x0099 : 0xEEEEFF;
	}

	public static int getTextColor(boolean fillSelection) {
		return fillSelection ? 0xFFFFFF : 0x0000;
	}

	/**
	 * Callers pass their selection state, so the selected item's text is bold.
	 */
	public static Font getFont(boolean bold) {
		return bold ? boldFont : defaultFont;
	}
}
