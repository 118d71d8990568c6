/**
 * Checked exception for a wrongly filled field; its message is shown to the user.
 */
public final class ValidationException extends Exception {

	/**
	 * The message is used unchanged and shown to the user.
	 */
	public ValidationException(String message) {
		super(message);
	}
}
