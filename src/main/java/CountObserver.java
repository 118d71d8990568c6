import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas that shows the current Screen: a title bar, the screen's content area, a status line
 * with StatsModel's four counters on its connection colour, and the soft-key labels (primary on
 * the left soft key, back on the right, secondary on select). Keys go to the screen's handleKey and
 * pointer presses to its pointerPressed.
 */
public final class CountObserver extends Canvas {

	/**
	 * Absent properties read as "", so the info text never shows null.
	 */
	public static String platform = property("microedition.platform");
	public static String imei = property("com.nokia.IMEI");

	public StatsModel stats;
	public Screen screen = null;

	/**Graphics of the paint under way*/
	public Graphics graphics = null;

	/**Content area*/
	public int top, bottom, height, width;
	public int lineHeight = UiStyle.defaultFont.getHeight();
	public int iconOffset = lineHeight - 2;
	public int scrollbarWidth = 4;

	private int statusTop;
	private int softKeyTop;

	public CountObserver(StatsModel stats) {
		this.stats = stats;
		// Full-screen mode changes the canvas size, so layout follows it, and sizeChanged repeats
		// it.
		setFullScreenMode(true);
		stats.addObserver(this);
		layout();
	}

	private static String property(String name) {
		String value = System.getProperty(name);
		return (value == null) ? "" : value;
	}

	/**
	 * From the top: the title bar, the content, the status line, then the soft keys. Each bottom
	 * line is one small-font height plus 2. With 320 pixels and a 16-pixel font, softKeyTop is 302
	 * and statusTop is 284.
	 */
	private void layout() {
		width = getWidth();
		int fontHeight = UiStyle.smallFont.getHeight() + 2;
		top = UiStyle.boldFont.getHeight() + 2;
		softKeyTop = getHeight() - fontHeight;
		statusTop = softKeyTop - fontHeight;
		bottom = statusTop;
		height = bottom - top;
	}

	protected final void sizeChanged(int w, int h) {
		layout();
	}

	/** Synchronized with paint, since background jobs switch screens while the event thread paints. */
	public final synchronized void show(Screen next) {
		// The leaving screen loses its view; showing the same screen again keeps it.
		if (screen != null && screen != next) {
			screen.view = null;
		}
		screen = next;
		next.view = this;
		refresh();
	}

	/** Repaints the content area. */
	public final void paint() {
		repaint(0, top, width, height);
	}

	/** Repaints everything, soft-key labels included. */
	public final void refresh() {
		repaint();
	}

	/** StatsModel's counters or colour changed. */
	public final void update() {
		repaint(0, statusTop, width, softKeyTop - statusTop);
	}

	/**
	 * A bar at the right edge of the content area: total and offset are in the same units, the
	 * bar's length stands for the whole and the thumb for the part from offset on.
	 */
	public final void drawScrollbar(int total, int offset) {
		int x = width - scrollbarWidth;
		graphics.setColor(0xCCCCCC);
		graphics.fillRect(x, top, scrollbarWidth, height);
		// total must not be 0. With total 300, height 100 and offset 150, the thumb starts 50
		// pixels down and is 33 pixels high. Its height is clipped at the bottom.
		int thumbTop = top + offset * height / total;
		int thumbHeight = Math.max(height * height / total, 2);
		graphics.setColor(0x000099);
		graphics.fillRect(x, thumbTop, scrollbarWidth, Math.min(thumbHeight, bottom - thumbTop));
	}

	protected final synchronized void paint(Graphics g) {
		// graphics is only set during this paint, so drawScrollbar works only from paintContent.
		graphics = g;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, getHeight());

		// title bar
		g.setColor(0x000099);
		g.fillRect(0, 0, width, top);
		g.setColor(0xFFFFFF);
		g.setFont(UiStyle.boldFont);
		if (screen != null && screen.title != null) {
			g.drawString(screen.title, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
		}

		// status line: the connection colour, then the four counters in their colours
		Font small = UiStyle.smallFont;
		g.setFont(small);
		int lineH = softKeyTop - statusTop;
		g.setColor(stats.color);
		g.fillRect(0, statusTop, width, lineH);
		// Five cells: the first shows the connection colour, and counters 0 to 3 fill the rest. A
		// width of 240 gives 48 pixels each.
		int cell = width / 5;
		for (int i = 0; i < 4; i++) {
			int x = cell * (i + 1);
			g.setColor(StatsModel.paletteColor(i));
			g.fillRect(x + 1, statusTop + 1, cell - 2, lineH - 2);
			g.setColor(0x000000);
			g.drawString(String.valueOf(stats.getCount(i)), x + cell / 2, statusTop + 1, Graphics.TOP | Graphics.HCENTER);
		}

		// soft-key labels
		g.setColor(0x000099);
		g.fillRect(0, softKeyTop, width, getHeight() - softKeyTop);
		g.setColor(0xFFFFFF);
		if (screen != null) {
			drawLabel(g, screen.primaryCommand, 2, Graphics.LEFT);
			drawLabel(g, screen.secondaryCommand, width / 2, Graphics.HCENTER);
			drawLabel(g, screen.backCommand, width - 2, Graphics.RIGHT);
		}

		// content
		g.setClip(0, top, width, height);
		g.setColor(0x000000);
		g.setFont(UiStyle.defaultFont);
		if (screen != null) {
			screen.paintContent();
		}
		g.setClip(clipX, clipY, clipW, clipH);
		graphics = null;
	}

	private void drawLabel(Graphics g, Command command, int x, int anchor) {
		if (command != null) {
			g.drawString(command.getLabel(), x, softKeyTop + 1, Graphics.TOP | anchor);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (screen != null) {
			screen.handleKey(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		// Presses outside the content area are dropped, and only y goes to the screen.
		if (screen != null && y >= top && y < bottom) {
			screen.pointerPressed(y);
		}
	}
}
