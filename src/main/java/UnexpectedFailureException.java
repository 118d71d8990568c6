/**
 * Wraps an unexpected exception. Its message adds the cause's toString after a colon, and the
 * constructor prints the cause's stack trace. Its help text adds advice to update, restart or
 * reinstall before the inherited help message.
 */
public final class UnexpectedFailureException extends HelpException {
	
	public UnexpectedFailureException(String message, Exception cause) {
		super(message + ":" + cause.toString());
		cause.printStackTrace();
	}
	
	public final String getHelpMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Произошел непредвиденный сбой.\n");
		buffer.append("Убедитесь, что у Вас установлена последняя версия приложения.\n");
		buffer.append("Попробуйте перезапустить программу, если после перезапуска ошибка повторится, переустановите программу.\n");
		buffer.append(super.getHelpMessage());
		return buffer.toString();
	}

}
