/*
 * Scrollable text screen. setText stores the raw text and clears the cached lines. The next
 * paintContent wraps the text to the view width once, keeps the lines, drops the raw text, and
 * draws from topLine, adding a scrollbar when the text runs longer than a page. handleKey scrolls
 * by one line or jumps to the start or end. It passes other keys to Screen, and passes all keys
 * there until the first wrap.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Screen {
	
	/**Полный текст*/
	private String text = null;
	
	/**Список строк*/
	private Vector lines = null;
	
	/**Индекс первой выводимой строки*/
	private int topLine = 0;
	
	/**Шрифт*/
	private Font font = UiStyle.smallFont;
	
	/**Высота строки*/
	private int lineHeight = font.getHeight();
	
	/**Количество строк на странице*/
	private int linesPerPage = 0;
	
	public TextPanel() {
		setText(null);
	}
	
	public TextPanel(String text) {
		setText(text);
	}
	
	public final void setText(String text) {
		this.text = text;
		lines = null;
		topLine = 0;
		paintView();
	}
	
	public final void paintContent() {
		if (lines == null) {
			if (text == null) {
				return;
			}
			// The page size takes the 4-pixel margin off the view height: height 200 with line
			// height 16 gives 12 lines.
			linesPerPage = (view.height - 4) / lineHeight;
			lines = TextUtil.wrapText(font, view.width - view.scrollbarWidth - 4, text);
			// Only the wrapped lines are kept, so setText is the only way to change what is shown.
			text = null;
		}
		Graphics g = view.graphics;
		g.setColor(0);
		g.setFont(font);
		int y = view.top + 2;
		int bottom = view.top + view.height;
		int lineCount = lines.size();
		int lineRight = view.width - 2 - view.scrollbarWidth;
		for (int index = topLine; index < lineCount; index++) {
			String line = (String)lines.elementAt(index);
			// A line that starts with a form feed gets a rule drawn above it and is shown without
			// that first character.
			if (line.charAt(0) == '\f') {
				// строка с кодом формата выводится под разделительной линией
				g.drawLine(2, y, lineRight, y);
				g.drawSubstring(line, 1, line.length() - 1, 2, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(line, 2, y, Graphics.TOP | Graphics.LEFT);
			}
			// The bound is checked after drawing, so the first line that starts below the bottom
			// is still drawn before the loop stops.
			if (y > bottom) {
				break;
			}
			y += lineHeight;
		}
		if (lineCount > linesPerPage) {
			view.drawScrollbar(lineHeight * lineCount, lineHeight * topLine);
		}
	}
	
	public final void handleKey(int keyCode) {
		// Until the first paint has wrapped the text there is no scroll state, so every key goes
		// to the parent.
		if (lines == null) {
			super.handleKey(keyCode);
			return;
		}
		int lineCount = lines.size();
		switch (keyCode) {
			case -3:
			case -1:
				// прокрутка вверх
				if (lineCount > linesPerPage) {
					if (topLine > 0) {
						topLine--;
						paintView();
						return;
					}
				}
				break;
			case -4:
			case -2:
				// прокрутка вниз
				if (topLine + linesPerPage < lineCount) {
					topLine++;
					paintView();
					return;
				}
				break;
			case Canvas.KEY_NUM1:
				// в начало текста
				topLine = 0;
				paintView();
				return;
			case Canvas.KEY_NUM0:
				// в конец текста
				if (lineCount > linesPerPage) {
					// Shows a full last page, the same limit that scrolling down reaches.
					topLine = lineCount - linesPerPage;
					paintView();
					return;
				}
				break;
			default:
				super.handleKey(keyCode);
				break;
		}
	}

}
