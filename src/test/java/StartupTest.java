/*
 * Boots to the main menu and checks that digit and arrow keys open the request, settings and info
 * menus, and that -7 goes back each time.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartupTest {

	@Test
	public void startsToMainMenuAndEachSubmenuOpensAndGoesBack() throws Exception {
		MRMA m = Phone.boot();
		assertSame(m.mainMenu, m.view.screen);
		Phone.press(m, '2');
		assertSame(m.requestMenu, m.view.screen);
		Phone.press(m, -7);
		assertSame(m.mainMenu, m.view.screen);
		// down four rows, then select
		Phone.press(m, -2, -2, -2, -5);
		assertSame(m.settingsMenu, m.view.screen);
		Phone.press(m, -7, '6');
		assertSame(m.infoMenu, m.view.screen);
		Phone.press(m, -7);
		assertSame(m.mainMenu, m.view.screen);
	}
}
