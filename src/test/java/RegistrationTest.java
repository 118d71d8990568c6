import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Point registration, the personal cabinet and the password, from the menus against the server
 * stand-in.
 */
public class RegistrationTest {

	@Test
	public void refusedRegistrationKeepsTheFormAndAKnownPointRegisters() throws Exception {
		MRMA m = Phone.boot();
		Phone.choose(m, 5);
		Phone.choose(m, 1);
		Phone.register(m, "1999");
		Phone.waitFor(m, "Внимание!");
		assertTrue(Phone.text(m), Phone.text(m).contains("регистрация отклонена"));
		Phone.press(m, -7);
		assertSame(m.pointForm, m.view.screen);

		Phone.register(m, "1001");
		Phone.waitFor(m, "Данные точки");
		assertTrue(Phone.text(m).contains("Точка: 1001"));
		// A new registration leaves no operations in the store.
		assertEquals(0, m.store.size());
		// the new key talks to the server
		assertTrue(m.client.getBalance().contains("1001"));
		Phone.press(m, -7);
		assertSame(m.mainMenu, m.view.screen);
	}

	@Test
	public void personalCabinetConfirmsOnlyTheRightCode() throws Exception {
		MRMA m = Phone.boot();
		Phone.choose(m, 5);
		Phone.choose(m, 8);
		((MultiTapField) m.cabinetForm.getItem(0)).setText("dealer@example.com");
		((MultiTapField) m.cabinetForm.getItem(1)).setText("1111");
		Phone.press(m, -5);
		Phone.waitFor(m, "Личный Кабинет");
		assertTrue(Phone.text(m).contains("не подтверждена"));
		Phone.press(m, -7);

		((MultiTapField) m.cabinetForm.getItem(1)).setText("4711");
		Phone.press(m, -5);
		Phone.waitFor(m, "Данные точки");
		assertTrue(Phone.text(m), Phone.text(m).contains("Карта: 10000000001"));
		assertTrue(m.client.getBalance().contains("1001"));
	}

	@Test
	public void passwordIsAskedAtStartUntilItIsRight() throws Exception {
		MRMA m = Phone.boot();
		Phone.choose(m, 5);
		Phone.choose(m, 2);
		Phone.type(m, "2468");
		Phone.press(m, -5);
		Phone.waitFor(m, "Пароль");

		// The restart stops at the password screen because a password is now set.
		m = Phone.restart("Пароль");
		Phone.type(m, "1357");
		Phone.press(m, -5);
		assertTrue(Phone.text(m).contains("Неверный пароль"));
		Phone.press(m, -7);
		((MultiTapField) m.passwordForm.getItem(0)).setText("2468");
		Phone.press(m, -5);
		Phone.waitFor(m, "Главное меню");
		assertTrue(m.client.getBalance().contains("1001"));

		// the current password, then an empty one removes it
		Phone.choose(m, 5);
		Phone.choose(m, 2);
		Phone.type(m, "2468");
		Phone.press(m, -5);
		// The current password opens the form for a new one.
		assertEquals("Новый пароль:", ((MultiTapField) m.newPasswordForm.getItem(0)).label);
		Phone.press(m, -5);
		assertTrue(Phone.text(m).contains("Пароль снят"));
		// Booting straight to the main menu shows that no password is left.
		Phone.restart("Главное меню");
	}
}
