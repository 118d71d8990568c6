import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Balance, request search, provider list update and version through the server stand-in, and
 * the reasons shown when it is stopped.
 */
public class ServerJobsTest {

	@Test
	public void balanceAndVersionOrTheReasonWithoutTheServer() throws Exception {
		final MRMA m = Phone.boot();
		assertTrue(Phone.open(m, 2, 3, "Баланс").contains("Баланс точки 1001"));
		assertTrue(Phone.open(m, 6, 1, "О программе").contains("Сервер-заглушка платежей 1.0"));

		Phone.withoutServer(new Runnable() {
			public void run() {
				try {
					assertTrue(Phone.open(m, 2, 3, "Баланс").contains("Ошибка получения баланса"));
					// a failed search, then the balance's reason again, logged before the search's
					m.showMainMenu();
					Phone.choose(m, 3);
					((MultiTapField) m.searchForm.getItem(0)).setText("9167654321");
					((MultiTapField) m.searchForm.getItem(1)).setText(Amount.now().formatDate());
					Phone.press(m, -5);
					Phone.waitFor(m, "Поиск Заявки");
					assertTrue(Phone.text(m).contains("Ошибка поиска заявки"));
					assertTrue(Phone.open(m, 2, 3, "Баланс").contains("Ошибка получения баланса"));
					assertTrue(Phone.open(m, 6, 1, "О программе").contains("Сбой при взаимодействии с сервером"));
				} catch (Exception e) {
					// Wraps checked exceptions so that the Runnable can still fail the test.
					throw new AssertionError(e);
				}
			}
		});
	}

	@Test
	public void searchFindsTodaysRequestsForThePhone() throws Exception {
		MRMA m = Phone.boot();
		PaymentTest.newRequest(m, "МТС");
		Phone.type(m, "9167654321");
		Phone.press(m, -2);
		Phone.type(m, "75");
		Phone.press(m, -7);
		// The search below needs this operation already decided by the stub.
		PaymentTest.waitState(m.store.getOperation(0), OperationRecord.STATE_COMPLETED);

		m.showMainMenu();
		Phone.choose(m, 3);
		Phone.press(m, -5);
		assertTrue(Phone.text(m), Phone.text(m).contains("Требуется заполнить поле 'Телефон'"));
		Phone.press(m, -7);
		Phone.type(m, "9167654321");
		Phone.press(m, -2);
		Phone.type(m, Amount.now().formatDate());
		Phone.press(m, -5);
		Phone.waitFor(m, "Поиск Заявки");
		// The stub prints amounts from kopecks, so 7500 becomes 75.00.
		assertTrue(Phone.text(m), Phone.text(m).contains("9167654321, 75.00 руб.: Платеж исполнен"));
	}

	@Test
	public void updatedProviderListShowsAndStaysAfterARestart() throws Exception {
		MRMA m = Phone.boot();
		assertTrue(Phone.open(m, 5, 7, "Обновить Список Провайдеров").contains("Список провайдеров обновлен"));
		assertTrue(m.config.configDir.findById(4700) != null);
		m = Phone.restart("Главное меню");
		// Finding it after a restart shows the list was stored, not only kept in memory.
		assertTrue(m.config.configDir.findById(4700).name.equals("Теле2"));
	}
}
