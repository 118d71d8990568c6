/*
 * Provides a form field for phone keypads that stores typed text and turns it into checked values.
 * handleKey maps key codes to caret moves, deletion or pressKey, and pressKey either cycles
 * through a key's characters (multi-tap) or types one fixed character, depending on the mode bits.
 * All edits go through insertChar, deleteChar, replaceChar and setCaret, which keep caretPos
 * within the buffer and repaint the parent. In card modes the buffer holds digits only: paint and
 * getValidatedText add dashes for display and output, and paint shifts the caret to match.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapField extends BaseItem {
	// characters cycled by the keys '0'..'9', '*' and '#'
	public static final char[][] KEY_CHARS = { { '0', ' ', '+', }, { '1', '+', ' ', }, { '2', 'A', 'B', 'C', 'a', 'b', 'c' },
			{ '3', 'D', 'E', 'F', 'd', 'e', 'f' }, { '4', 'G', 'H', 'I', 'g', 'h', 'i' },
			{ '5', 'J', 'K', 'L', 'j', 'k', 'l' }, { '6', 'M', 'N', 'O', 'm', 'n', 'o' },
			{ '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's' }, { '8', 'T', 'U', 'V', 't', 'u', 'v' },
			{ '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z' },
			{ '.', '-', '\'', '+', '!', '"', '*', '#', '$', '%', '(', ')', '@', '&', '_', '~', '`', '^', '=', '\\',
					'|', ',', '/', '?', '<', '>', ':', ';', '[', ']' },
			{ '#' }, };
	private final static int MODE_NOT_CAPITAL = 16;
	/**
	 * Equals MODE_SIGN | MODE_CHECKSUM, so in pressKey a numeric field's '*' key types '-'.
	 */
	private final static int MODE_NUMERIC = 96;
	private final static int MODE_CHECKSUM = 32;
	private final static int MODE_DECIMAL = 4;
	private final static int MODE_SYMBOLS = 8;
	private final static int MODE_SIGN = 64;

	/**
	 * Shared by every field, and measured from the previous press rather than the first one, so
	 * steady tapping keeps cycling.
	 */
	public static long multiTapTimeoutMs = 500;

	public String label;
	public int mode; // bit flags, see the MODE_ constants

	public StringBuffer text;
	public int caretPos = 0;

	public static Command clearCommand = new Command("<C", Command.SCREEN, 10);
	public int textBaselineY;
	public int maxLength;
	public int lastKey;
	public int keyRepeatIndex;
	public long lastKeyTime;

	public MultiTapField(String label, String defaultText, int mode, int maxLength) {
		// These are equality tests, so the fixed lengths apply only to exactly these modes and not
		// when other bits are added.
		if (mode == MODE_CHECKSUM)
			maxLength = 11;
		else if (mode == MODE_NUMERIC)
			maxLength = 14;

		this.mode = mode;
		this.maxLength = maxLength;
		this.label = label;
		// A validated card number comes with its dash, which the buffer holds without.
		if (mode == MODE_CHECKSUM && defaultText.length() > 6 && defaultText.charAt(6) == '-')
			defaultText = defaultText.substring(0, 6) + defaultText.substring(7);
		this.text = new StringBuffer(defaultText);

		height = UiStyle.defaultFont.getHeight() * 2 + 4;
		textBaselineY = UiStyle.defaultFont.getHeight() + 2;
	}

	public final void setText(String string) {
		text = new StringBuffer(string);
		// If the caret is already 0, setCaret returns early, so setText does not repaint on its
		// own.
		setCaret(0);
	}

	public final void setNumber(long value) {
		setText(String.valueOf(value));
	}

	public final String getValidatedText(boolean isMandatory, int minLength, int maxLength) throws ValidationException {
		String text = this.text.toString();

		// The dash counts toward the length check, e.g. "12345678901" becomes "123456-78901" with
		// length 12.
		if (mode == MODE_CHECKSUM && text.length() >= 6)
			text = new StringBuffer(text.substring(0, 6)).append('-').append(text.substring(6)).toString();
		int length = text.length();
		if (length == 0 && isMandatory)
			throw emptyFieldError();
		if (length < minLength || length > maxLength)
			throw invalidFieldError();

		return text;
	}

	public final String getRawText() {
		return text.toString();
	}

	public final String getNonEmptyText(boolean isMandatory) throws ValidationException {
		String string = getRawText();
		if (string.length() == 0 && isMandatory)
			throw emptyFieldError();
		return string;
	}

	public final String getCardNumber(boolean isMandatory) throws ValidationException {
		String string = getNonEmptyText(isMandatory);
		int length = string.length();
		if (length == 0)
			return null;
		try {
			if (length < 11)
				throw invalidFieldError();

			// the first 11 digits are the card number, the rest is its check code
			String cardNumber;
			String check;
			// Example: "1234567890123" gives the card number "12345678901" and check "23". Exactly
			// 11 digits skips the check comparison.
			if (length == 11) {
				cardNumber = string;
				check = null;
			} else {
				cardNumber = string.substring(0, 11);
				check = string.substring(11);
			}
			long realCheck = TextUtil.computeChecksum(Long.parseLong(cardNumber));

			// Any non-digit text makes Long.parseLong throw, and the catch below reports it as an
			// invalid field.
			if (check != null && realCheck != Long.parseLong(check))
				throw invalidFieldError();

			return cardNumber;
		} catch (NumberFormatException ex) {
			throw invalidFieldError();
		}
	}

	public final int getIntValue(boolean isMandatory, int minValue, int maxValue) throws ValidationException {
		int value = 0;
		String string = getNonEmptyText(isMandatory);
		if (string.length() != 0) {
			try {
				value = Integer.parseInt(string, 10);
			} catch (NumberFormatException ex) {
				throw fieldError("требуется ввести число");
			}
			// Zero fraction digits, so range errors show the limits as whole numbers.
			checkRange(value, minValue, maxValue, 0);
		}
		return value;
	}

	public final long getLongValue(boolean isMandatory, long minValue, long maxValue) throws ValidationException {
		// This parses the text with 2 fraction digits, and range errors print the limits with 2
		// fraction digits as well.
		return getFixedValue(2, isMandatory, minValue, maxValue);
	}

	public final long getFixedValue(int digits, boolean isMandatory, long minValue, long maxValue)
			throws ValidationException {
		long value = 0;
		String string = getNonEmptyText(isMandatory);
		if (string.length() != 0) {
			try {
				value = Formatter.parseFixed(string, digits);
			} catch (NumberFormatException ex) {
				throw fieldError(ex.getMessage());
			}
			checkRange(value, minValue, maxValue, digits);
		}
		return value;
	}

	public final Amount getDateValue(boolean isMandatory) throws ValidationException {
		Amount result = null;
		String string = getNonEmptyText(isMandatory);
		if (string.length() != 0) {
			try {
				result = Amount.parseDate(string);
			} catch (NumberFormatException ex) {
				throw fieldError(ex.getMessage());
			}
		}
		return result;
	}

	public final void paint(Graphics g) {
		try {
			g.setColor(UiStyle.getFillColor(selected));
			g.fillRect(0, y, parent.view.width, height);

			g.setColor(UiStyle.getTextColor(selected));

			g.setFont(UiStyle.defaultFont);
			g.drawString(label, 2, y + 2, Graphics.LEFT | Graphics.TOP);

			String str = text.toString();

			// The buffer holds no dashes, so they are added only to the drawn copy.
			if (mode == MODE_CHECKSUM) {
				if (str.length() >= 6) {
					str = new StringBuffer(str.substring(0, 6)).append('-').append(str.substring(6)).toString();
				}
			} else if (mode == MODE_NUMERIC) {
				int len = str.length();
				// Example: "12345678901234" is drawn as "123456-78901-234".
				if (len >= 11) {
					str = new StringBuffer(str.substring(0, 6)).append('-').append(str.substring(6, 11)).append('-')
							.append(str.substring(11)).toString();
				} else if (len >= 6) {
					str = new StringBuffer(str.substring(0, 6)).append('-').append(str.substring(6)).toString();
				}
			}

			// Measured with the same font the text is drawn in, so the caret lines up with the
			// glyphs.
			Font font = UiStyle.getFont(selected);
			g.setFont(font);
			g.drawString(str, 2, y + textBaselineY, Graphics.LEFT | Graphics.TOP);

			if (selected) {
				int caretX = 2;
				if (caretPos > 0) {
					// skip the dashes inserted for display
					int caretIndex = caretPos;
					if (mode == MODE_CHECKSUM) {
						if (caretIndex >= 6) {
							caretIndex += 1;
						}
					} else if (mode == MODE_NUMERIC) {
						// Example in numeric mode: caretPos 12 passes both tests and becomes
						// display index 14, past both dashes; caretPos 10 only gets +1 and becomes
						// 11.
						if (caretIndex >= 11) {
							caretIndex += 1;
						}
						if (caretIndex >= 6) {
							caretIndex += 1;
						}
					}
					caretX += font.substringWidth(str.toString(), 0, caretIndex);
				}

				g.setColor(0xFF0000);
				g.drawLine(caretX, y + textBaselineY, caretX, y + textBaselineY + font.getHeight());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void insertChar(char character) {
		// A full buffer drops the character silently, and the caret stays put.
		if (text.length() >= maxLength)
			return;
		text.insert(caretPos, character);
		setCaret(caretPos + 1);
	}

	private void deleteChar() {
		if (caretPos == 0)
			return;
		text.deleteCharAt(caretPos - 1);
		setCaret(caretPos - 1);
	}

	private void replaceChar(char character) {
		if (caretPos == 0)
			return;
		text.setCharAt(caretPos - 1, character);
		// The caret does not move here, so setCaret would skip its repaint; the view is repainted
		// directly.
		parent.view.paint();
	}

	private void setCaret(int caretPos) {
		// Out-of-range positions are ignored, so moving left at 0 or right at the end does
		// nothing, and an unchanged position does not repaint.
		if (caretPos < 0 || caretPos > text.length() || this.caretPos == caretPos)
			return;
		this.caretPos = caretPos;
		parent.paintView();

		// The clear command appears only while there is a character before the caret to delete.
		parent.setPrimaryCommand((this.caretPos > 0) ? clearCommand : null);
	}

	public final void setSelected(boolean selected) {
		super.setSelected(selected);
		setCaret(0);
	}

	public final boolean handleKey(int key) {

		switch (key) {
		// move the caret left
		case -3:
			setCaret(caretPos - 1);
			break;
		// move the caret right
		case -4:
			setCaret(caretPos + 1);
			break;

		// delete the character before the caret
		case -8:
		case -6:
			if (caretPos > 0) {
				deleteChar();
			} else {
				// Returning false lets the caller handle the key when there is nothing to delete.
				return false;
			}
			break;

		case '0':
			pressKey(0);
			break;
		case '1':
			pressKey(1);
			break;
		case '2':
			pressKey(2);
			break;
		case '3':
			pressKey(3);
			break;
		case '4':
			pressKey(4);
			break;
		case '5':
			pressKey(5);
			break;
		case '6':
			pressKey(6);
			break;
		case '7':
			pressKey(7);
			break;
		case '8':
			pressKey(8);
			break;
		case '9':
			pressKey(9);
			break;
		case '*':
			pressKey(10);
			break;
		case '#':
			pressKey(11);
			break;
		// other keys are ignored
		default:
			return false;
		}
		return true;
	}

	private void pressKey(int key) {
		char[] keyChars = KEY_CHARS[key];
		// Multi-tap applies to every key when MODE_NOT_CAPITAL is set, and to '*' alone when
		// MODE_SYMBOLS is set.
		if ((mode & MODE_NOT_CAPITAL) != 0 || (key == 10 && (mode & MODE_SYMBOLS) != 0)) {
			long currentTime = System.currentTimeMillis();
			// Example: pressing '2' three times within the timeout types '2', then replaces it
			// with 'A', then with 'B'; after the last entry of the row it wraps back to '2'.
			if (lastKey == key && currentTime - lastKeyTime <= multiTapTimeoutMs) {
				// Advance to the next character for the same key
				keyRepeatIndex++;
				if (keyRepeatIndex >= keyChars.length) {
					keyRepeatIndex = 0;
				}
				replaceChar(keyChars[keyRepeatIndex]);
			} else {
				// Type the next character; a full field types none, so the next press is no repeat
				keyRepeatIndex = 0;
				if (text.length() >= maxLength)
					key = -1;
				insertChar(keyChars[0]);
			}
			lastKeyTime = currentTime;
			lastKey = key;
		} else {
			// Without multi-tap, '#' types nothing.
			if (key == 11) {
				return;
			}
			// '*' types '.' in decimal mode, or otherwise '-' in sign mode, and nothing if neither
			// bit is set.
			if (key == 10) {
				if ((mode & MODE_DECIMAL) != 0) {
					insertChar('.');
				} else if ((mode & MODE_SIGN) != 0) {
					insertChar('-');
				}
			} else {
				// For digit keys the first entry of the row is the digit itself.
				insertChar(keyChars[0]);
			}
		}
	}

	private ValidationException emptyFieldError() {
		return new ValidationException("Требуется заполнить поле " + quoteLabel(label));
	}

	private ValidationException invalidFieldError() {
		return new ValidationException("Неверно заполнено поле " + quoteLabel(label));
	}

	private ValidationException fieldError(String string) {
		return new ValidationException("Неверно заполнено поле " + quoteLabel(label) + ": " + string);
	}

	private void checkRange(long value, long minValue, long maxValue, int digits) throws ValidationException {
		if (value < minValue)
			throw fieldError("Значение меньше допустимого: " + Formatter.formatFixedDigits(minValue, digits));
		if (value > maxValue)
			throw fieldError("Значение больше допустимого: " + Formatter.formatFixedDigits(maxValue, digits));
	}

	/**
	 * Example: a label "Name:" becomes "'Name'" in the message.
	 */
	private static String quoteLabel(String label) {
		if (label.endsWith(":"))
			label = label.substring(0, label.length() - 1);
		return "'" + label + "'";
	}

}
