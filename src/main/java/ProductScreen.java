/*
 * Entry form for one product, with a title, one text field per product option and an amount field.
 * Key handling lets the selected item act first, then validates the current field before moving
 * on, and hands control to the superclass once the amount is accepted. Validation errors appear in
 * an alert panel that is built once, and commandAction returns from that panel to the form.
 */
import javax.microedition.lcdui.Command;

public final class ProductScreen extends ComponentPanel implements CommandHandler {
	public Product product;	
	public int itemCount;
	/**
	 * Entered option texts, indexed like product.options.
	 */
	public String[] values;
	public long amount;

	public TextPanel alertForm = null;
	public Command okCommand = null;
	
	public ProductScreen() {
		stopAtSelection = true;
	}
	
	public final void startProduct(Product _product, long _amount, String[] _values) {
		product = _product;
		clear();
		addItem(new TextItem(product.name, true));
		Setting[] options = product.options;
		itemCount = options.length;
		values = new String[itemCount];
		// Prefilled texts are used only when their count matches the options; otherwise every
		// field starts empty.
		if (_values != null && _values.length == itemCount) {
			System.arraycopy(_values, 0, values, 0, itemCount);
		}
		for (int i = 0; i < itemCount; i++) {
			Setting v = options[i];
			
			int flags;
			// Maps an option's kind to input flags for its field; unknown kinds are treated
			// like 1.
			switch (v.kind) {
				default:
				case 1:	flags = 2; break;
				case 0:	flags = 26; break;
				case 2:	flags = 6; break;
				case 3: flags = 32; break;
				case 4: flags = 66; break;
			}
			// Children are laid out as 0 for the title, 1..itemCount for the options and
			// itemCount+1 for the amount, so option n sits at child n+1.
			addItem(new MultiTapField(
					v.text + ":",
					(values[i] == null) ? "" : values[i],
					flags, v.maxLength));
		}
		BaseItem amountField;
		// Products with equal start and end values have a fixed amount with tax, shown read-only.
		if (product.hasSameValues()) {
			amount = product.addTax(product.startValue);
			amountField = new TextItem(ResourceLoader.strings[73] + Formatter.formatFixed(amount), true);
		} else {
			String initialValue = "";
			// A non-positive _amount leaves the field empty and keeps whatever amount was held
			// before.
			if (_amount > 0L) {
				amount = _amount;
				initialValue = Formatter.formatFixed(amount);
			}
			amountField = new MultiTapField(ResourceLoader.strings[73], initialValue, 6, 10);
		}
		addItem(amountField);		
		// Whenever _values is non-null, even with the wrong length, selection starts on the amount
		// field instead of the first option.
		int initialIndex = 1;
		if (_values != null) {
			initialIndex += itemCount;
		}
		setSelected(initialIndex);
		
		invalidate();
	}
	
	/**
	 * Returns true when the form should stay where it is (an error was shown or the next field was
	 * selected) and false when the amount was accepted or no next field exists.
	 */
	private boolean validateField() {
		int newIndex = selectedIndex + 1;
		if (newIndex > size()) {
			return false;
		}
		int n = selectedIndex - 1;
		if (n < itemCount) {
			try {
				MultiTapField mtf = (MultiTapField) getItem(selectedIndex);
				Setting v = product.options[n];
				String value = mtf.getValidatedText(v.required, v.minLength, v.maxLength);
				values[n] = value;
				
				// For the card product, the second option is checked against a checksum of the
				// first with its seventh character removed; non-numeric input skips the check
				// because NumberFormatException is caught.
				if (product.id == MRMA.CARD_PRODUCT /* e-port */ && n==1 && value.length() != 0) {
					try {
						String fullAccount = values[0];
						String abridgedAccount = fullAccount.substring(0, 6) + fullAccount.substring(7);
						long account = Long.parseLong(abridgedAccount);
						long checkSum = Long.parseLong(value);						
						if (TextUtil.computeChecksum(account) != checkSum) {
							throw new ValidationException("Неверно указаны реквизиты карты e-port");
						}
					} catch (NumberFormatException nfe) {
						
					}
				}
				
				
			} catch (ValidationException ve) {
				showError(ve.getMessage());
				return true;
			}
			setSelected(newIndex);
		} else if (n == itemCount) {
			if (product.hasSameValues()) {
				amount = product.addTax(product.startValue);
			} else {
				try {
					MultiTapField amountField = (MultiTapField) getItem(selectedIndex);
					amount = amountField.getLongValue(true, product.getStartPrice(), product.getEndPrice());
				} catch (ValidationException ve) {
					showError(ve.getMessage());
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
	
	private void showError(String message) {
		if (alertForm == null) {
			alertForm = new TextPanel();
			alertForm.title = "Внимание!";
			alertForm.listener = this;
			okCommand = new Command("OK", Command.OK, 1);
			alertForm.setCommands(null, null, okCommand);
		}
		alertForm.setText(message);
		view.show(alertForm);
	}

	/**
	 * The OK command on the alert panel brings this form back into view.
	 */
	public final void commandAction(Command command, Screen screen) {
		if (screen == alertForm) {
			screen.view.show(this);
		}
	}
	
	public final void handleKey(int keyCode) {
		if (selectedIndex >= 0 && selectedIndex < children.size()) {
			if (getItem(selectedIndex).handleKey(keyCode)) {
				return;
			}
		}
		switch (keyCode) {
			// The three codes all validate; only a finished form passes -7 to the superclass,
			// whatever key was pressed.
			case -7:
			case -4:
			case -2:
				if (!validateField()) {
					super.handleKey(-7);
				}
				break;
			case -6:
				if (selectedIndex > 1) { 
					setSelected(selectedIndex - 1);
				} else {
					super.handleKey(keyCode);
				}
				break;
			case -3:
			case -1:
				// Moving back stops at child 1, the first option field, so the title is never
				// selected.
				if (selectedIndex > 1) {
					setSelected(selectedIndex - 1);
				} 
				break;
			default:
				super.handleKey(keyCode);
		}
	}
}
