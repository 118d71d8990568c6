import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the server stand-in and boots MicroEmulator headless once per test JVM, with the MIDlet loaded by the
 * system class loader so that tests reach its objects, and presses its keys.
 */
final class Phone {

	static MRMA midlet;
	static StubServer server;

	static synchronized MRMA boot() throws Exception {
		if (midlet == null) {
			server = new StubServer(new java.io.File("stubs"), null).start();
			Headless.main(new String[] { "--appclassloader", "system", "MRMA" });
			midlet = (MRMA) MIDletBridge.getCurrentMIDlet();
			waitForMenu(midlet);
		}
		return midlet;
	}

	static void waitForMenu(MRMA m) throws InterruptedException {
		for (int i = 0; i < 600 && (m.mainMenu == null || m.view.screen != m.mainMenu); i++) {
			Thread.sleep(50);
		}
		paint(m);
	}

	/** Has the device paint the canvas now, which lays out the screen on show. */
	static void paint(MRMA m) {
		m.view.repaint();
		m.view.serviceRepaints();
	}

	static void press(MRMA m, int... keys) {
		for (int key : keys) {
			m.view.keyPressed(key);
			paint(m);
		}
	}
}
