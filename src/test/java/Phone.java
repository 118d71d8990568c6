import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the server stand-in and boots MicroEmulator headless once per test JVM,
 * with the MIDlet loaded by the system class loader so that tests reach its objects; registers
 * point 1001 on the first start, and presses the MIDlet's keys as a user would.
 */
final class Phone {

	static MRMA midlet;
	static StubServer server;
	static final File STATE = new File("target/test-server.state");

	/** Stops the server stand-in for the time the job runs. */
	static void withoutServer(Runnable job) throws Exception {
		server.stop();
		try {
			job.run();
		} finally {
			// In the finally, so later tests have a server even when the job throws.
			server = new StubServer(new File("stubs"), STATE).start();
		}
	}

	/** The MIDlet, on its main menu. */
	static synchronized MRMA boot() throws Exception {
		// Only the first call boots and registers. Later calls reuse the MIDlet and its record
		// stores.
		if (midlet == null) {
			STATE.delete();
			server = new StubServer(new File("stubs"), STATE).start();
			Headless.main(new String[] { "--appclassloader", "system", "MRMA" });
			midlet = (MRMA) MIDletBridge.getCurrentMIDlet();
			waitFor(midlet, "Сменить точку");
			register(midlet, "1001");
			waitFor(midlet, "Данные точки");
		}
		midlet.showMainMenu();
		paint(midlet);
		return midlet;
	}

	/** Fills the point form on show with the point, phone 22212345678 and a start date, and confirms. */
	static void register(MRMA m, String point) {
		m.pointForm.setSelected(0);
		// Emptied first because typing adds to what a field holds.
		for (int i = 0; i < 4; i++) {
			((MultiTapField) m.pointForm.getItem(i)).setText("");
		}
		type(m, point);
		press(m, -2);
		type(m, "22212345678");
		press(m, -2);
		type(m, "01.12.26");
		press(m, -5);
	}

	/** A new MIDlet on the same record stores, as after the phone's restart. */
	static MRMA restart(String firstTitle) throws Exception {
		midlet.destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (MRMA) MIDletBridge.getCurrentMIDlet();
		waitFor(midlet, firstTitle);
		return midlet;
	}

	/** Waits until a screen with the title shows. */
	static void waitFor(MRMA m, String title) throws Exception {
		// Waits up to 600 * 50 ms = 30 s.
		for (int i = 0; i < 600 && (m.view == null || m.view.screen == null || !title.equals(m.view.screen.title)); i++) {
			Thread.sleep(50);
		}
		paint(m);
		if (!title.equals(m.view.screen.title)) {
			throw new AssertionError("expected " + title + ", shown " + m.view.screen.title
					+ (m.view.screen instanceof TextPanel ? ": " + text(m) : ""));
		}
	}

	/**
	 * Paints the canvas, which lays out the screen on show, on the device's event thread like its
	 * own paints, and waits for it.
	 */
	static void paint(MRMA m) {
		press(m);
	}

	/** Presses each key, then paints, on the device's event thread as its own key events run. */
	static void press(final MRMA m, final int... keys) {
		// An off-screen target of the view's size for the paints.
		final Image screen = Image.createImage(m.view.getWidth(), m.view.getHeight());
		final CountDownLatch done = new CountDownLatch(1);
		// An array so the event-thread job can hand its failure back to the test thread.
		final Throwable[] failure = new Throwable[1];
		Display.getDisplay(m).callSerially(new Runnable() {
			public void run() {
				try {
					for (int key : keys) {
						m.view.keyPressed(key);
						// Painted after every key, because the screen shown lays out on paint.
						m.view.paint(screen.getGraphics());
					}
					m.view.paint(screen.getGraphics());
				} catch (Throwable e) {
					failure[0] = e;
				} finally {
					done.countDown();
				}
			}
		});
		try {
			// Ten seconds for the device thread, then the test fails instead of hanging.
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the device didn't paint");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError("the device failed", failure[0]);
		}
	}

	/** Types digits; a dot is the '*' key. */
	static void type(MRMA m, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The char widens to its code, so a digit is pressed as its own key.
			press(m, c == '.' ? '*' : c);
		}
	}

	/** Picks a menu row by its number key. */
	static void choose(MRMA m, int row) {
		// Row 1 presses '1'. Only rows 0..9 map to a digit key.
		press(m, '0' + row);
	}

	/** Opens row of the main menu's row menu, waits for the title and gives the text on show. */
	static String open(MRMA m, int menu, int row, String title) throws Exception {
		m.showMainMenu();
		choose(m, menu);
		choose(m, row);
		waitFor(m, title);
		return text(m);
	}

	/** The text of the TextPanel on show. */
	static String text(MRMA m) throws Exception {
		// Read by reflection because the field isn't visible to tests.
		Field lines = TextPanel.class.getDeclaredField("lines");
		lines.setAccessible(true);
		paint(m);
		StringBuilder out = new StringBuilder();
		for (Object line : (Vector<?>) lines.get(m.view.screen)) {
			out.append(line).append(' ');
		}
		// Runs of spaces between joined lines become one.
		return out.toString().replaceAll(" +", " ");
	}
}
