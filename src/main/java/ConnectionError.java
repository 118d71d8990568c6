/**
 * Exception for failed exchanges with the payment server; its help text puts advice on checking
 * the Java access point, GPRS service, account balance and network before the inherited help text.
 */
public final class ConnectionError extends HelpException {
	public ConnectionError(String message) {
		super(message);
	}
	
	public final String getHelpMessage() {
		return 
			"Сбой при взаимодействии с сервером e-port.\n" +
			"Убедитесь, что у Вас правильно настроена точка доступа для java-приложений, подключена услуга GPRS, достаточно средств на л/с и сеть оператора доступна.\n" +
		super.getHelpMessage();		
	}
}
