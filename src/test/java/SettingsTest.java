/*
 * Enters values on the connection, storage, fee and sort screens and checks the refusal shown for
 * each value out of range. It then reads each accepted value back after a restart. The second test
 * opens each help screen and reads the support-call SMS from the outbox file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The settings and help screens.
 */
public class SettingsTest {

	/** Fills the form field on show and confirms. */
	static void enter(MRMA m, ComponentPanel form, int index, String text) {
		((MultiTapField) form.getItem(index)).setText(text);
		form.setSelected(index);
		Phone.press(m, -5);
	}

	@Test
	public void settingsRefuseValuesOutOfRangeAndStayAfterARestart() throws Exception {
		MRMA m = Phone.boot();
		Phone.choose(m, 5);
		Phone.choose(m, 3);
		enter(m, m.connectionForm, 1, "0");
		// 0 is under the attempts minimum of 1; -7 then closes the message.
		assertTrue(Phone.text(m), Phone.text(m).contains("Значение меньше допустимого: 1"));
		Phone.press(m, -7);
		((MultiTapField) m.connectionForm.getItem(1)).setText("5");
		m.connectionForm.setSelected(0);
		Phone.press(m, -5);
		enter(m, m.connectionForm, 2, "30");
		assertSame(m.settingsMenu, m.view.screen);
		assertTrue(m.client.useHttp);

		Phone.choose(m, 4);
		enter(m, m.storageForm, 0, "0");
		assertTrue(Phone.text(m).contains("Значение меньше допустимого"));
		Phone.press(m, -7);
		enter(m, m.storageForm, 0, "25");

		Phone.choose(m, 5);
		enter(m, m.feeForm, 0, "100.5");
		// 100.5 is over the fee limit, which is shown with four decimals.
		assertTrue(Phone.text(m), Phone.text(m).contains("Значение больше допустимого: 100.0000"));
		Phone.press(m, -7);
		enter(m, m.feeForm, 0, "1.5");
		Product mts = m.config.configDir.findById(4420);
		// 1.5 percent is stored scaled by 10000 as 15000, and 10000 plus 1.5 percent of it is
		// 10150.
		assertEquals(15000, mts.taxRate);
		assertEquals(10150, mts.addTax(10000));

		Phone.choose(m, 6);
		ScrollableList sort = m.sortList;
		// With a root entry the list has one extra row ahead of entry 0, so first + 1 is entry 1's
		// row, and confirming it should move that entry to the top.
		int first = m.config.configDir.hasRoot() ? 1 : 0;
		String second = m.config.configDir.getEntry(1).name;
		sort.setSelected(first + 1);
		Phone.press(m, -5);
		assertEquals(second, m.config.configDir.getEntry(0).name);

		m = Phone.restart("Главное меню");
		assertEquals(5, m.config.attempts);
		assertEquals(30, m.config.timeout);
		assertEquals(25, m.config.maxRequests);
		assertEquals(15000, m.config.configDir.findById(4420).taxRate);
		assertEquals(second, m.config.configDir.getEntry(0).name);
		// Puts the fee and the request limit back so that later boots start without them.
		m.config.setTaxRate(0);
		m.config.setMaxRequests(10);
	}

	@Test
	public void helpScreensAndTheSupportCall() throws Exception {
		MRMA m = Phone.boot();
		assertTrue(Phone.open(m, 6, 2, "Данные точки").contains("Точка: 1001"));
		assertTrue(Phone.open(m, 6, 3, "Данные телефона").contains("Платформа: MicroEmulator"));
		m.stats.addMessage("Проба журнала");
		assertTrue(Phone.open(m, 6, 4, "Журнал событий").contains("Проба журнала (повторов: 1)"));
		m.showMainMenu();
		Phone.choose(m, 6);
		Phone.choose(m, 5);
		assertEquals(OperationRecord.STATE_NAMES[0], ((ScrollableList) m.view.screen).source.itemAt(0).getTitle());
		assertTrue(Phone.open(m, 6, 6, "Статусная строка").contains("завершенные (" + m.stats.getCount(3) + ")"));
		assertTrue(Phone.open(m, 6, 7, "Служба поддержки").contains(m.config.supportPhone));

		File outbox = new File("target/sms.txt");
		// Emptied first so the file holds only this request's line.
		outbox.delete();
		assertTrue(Phone.open(m, 6, 8, "Запросить звонок СП").contains("Запрос звонка отправлен"));
		String sms = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
		// The SMS stub writes "number: text", so the line starts with the support phone.
		assertTrue(sms, sms.startsWith(m.config.supportPhone + ": Прошу перезвонить: точка 1001, телефон 22212345678"));
	}
}
