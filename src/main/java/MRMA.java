import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, opens the stores and the server client off the UI thread, then
 * runs the menus.
 */
public final class MRMA extends MIDlet implements CommandHandler {

	/**How many days of reports are kept*/
	public static final int REPORT_DAYS = 31;

	public CountObserver view = null;
	public StatsModel stats;
	public ConfigStore config;
	public OperationStore store;
	public TemplateStore templates;
	public ServerClient client;

	public ComponentPanel splash;
	public ScrollableList mainMenu, requestMenu, settingsMenu, infoMenu;

	public final Command selectCommand = new Command("Выбор", Command.OK, 1);
	public final Command backCommand = new Command("Назад", Command.BACK, 1);
	public final Command exitCommand = new Command("Выход", Command.EXIT, 1);

	protected final void startApp() {
		if (view != null) {
			return;
		}
		stats = new StatsModel();
		view = new CountObserver(stats);
		splash = new ComponentPanel();
		splash.title = getAppProperty("MIDlet-Name");
		splash.addItem(new SplashAnimation());
		view.show(splash);
		Display.getDisplay(this).setCurrent(view);
		new StartupThread(this).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (client != null) {
			client.closeConnection();
		}
	}

	public static void runStartup(MRMA owner) {
		try {
			owner.config = ConfigStore.open();
			owner.store = new OperationStore(owner, owner.stats, REPORT_DAYS, owner.config.maxRequests);
			owner.templates = owner.config.state;
			owner.client = new ServerClient(owner.config, owner.stats, owner.getAppProperty("MIDlet-Version"));
			owner.buildMenus();
			owner.showMainMenu();
		} catch (Exception e) {
			e.printStackTrace();
			owner.showText("Ошибка", e.toString(), owner.exitCommand);
		}
	}

	private void buildMenus() {
		mainMenu = menu("Главное меню", ResourceLoader.mainMenuItems, ResourceLoader.icons, exitCommand);
		requestMenu = menu(ResourceLoader.mainMenuItems[1], ResourceLoader.requestMenuItems, ResourceLoader.smallIcons, backCommand);
		settingsMenu = menu(ResourceLoader.mainMenuItems[4], ResourceLoader.settingsMenuItems, null, backCommand);
		infoMenu = menu(ResourceLoader.mainMenuItems[5], ResourceLoader.infoMenuItems, null, backCommand);
	}

	private ScrollableList menu(String title, String[] items, javax.microedition.lcdui.Image[] icons, Command back) {
		return list(title, new ItemListImpl(items, icons), back);
	}

	private ScrollableList list(String title, ItemList items, Command back) {
		ScrollableList list = new ScrollableList(items);
		list.title = title;
		list.listener = this;
		list.setCommands(null, selectCommand, back);
		return list;
	}

	public final void showMainMenu() {
		if (splash != null) {
			((SplashAnimation) splash.getItem(0)).stopAnimation();
		}
		view.show(mainMenu);
	}

	public final TextPanel showText(String title, String text, Command back) {
		TextPanel panel = new TextPanel(text);
		panel.title = title;
		panel.listener = this;
		panel.setCommands(null, null, back);
		view.show(panel);
		return panel;
	}

	/**
	 * Repaints the screen on show when it lists operations.
	 */
	public final void operationChanged(OperationRecord record) {
		if (view != null && view.screen == store.storeListener) {
			view.paint();
		}
	}

	public final void commandAction(Command command, Screen screen) {
		if (command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (command == backCommand) {
			view.show(mainMenu);
		} else if (command == selectCommand) {
			int index = ((ScrollableList) screen).selectedIndex;
			if (screen == mainMenu) {
				mainMenuSelected(index);
			} else if (screen == requestMenu) {
				requestMenuSelected(index);
			} else if (screen == settingsMenu) {
				settingsMenuSelected(index);
			} else if (screen == infoMenu) {
				infoMenuSelected(index);
			}
		}
	}

	private void mainMenuSelected(int index) {
		switch (index) {
			case 1:
				view.show(requestMenu);
				break;
			case 4:
				view.show(settingsMenu);
				break;
			case 5:
				view.show(infoMenu);
				break;
			case 6:
				commandAction(exitCommand, mainMenu);
				break;
		}
	}

	private void requestMenuSelected(int index) {
	}

	private void settingsMenuSelected(int index) {
	}

	private void infoMenuSelected(int index) {
	}
}
