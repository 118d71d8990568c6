/**
 * Server-communication failure whose help text first advises checking the network, updating the
 * app and restarting, then appends the inherited help message.
 */
public final class ServerException extends HelpException{
	
	public ServerException(String message) {
		super(message);
	}
	
	public final String getHelpMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Сбой при взаимодействии с сервером demo-pay.\n");
		buffer.append("Убедитесь, что сеть оператора доступна и у Вас установлена последняя версия приложения, ");
		buffer.append("попробуйте перезапустить приложение.\n");
		buffer.append(super.getHelpMessage());
		return buffer.toString();
	}

}
