/*
 * A MIDlet that builds every screen, routes soft-key commands by comparing the command and the
 * screen on show, and sends queued payment operations to a server from its own thread. startApp
 * puts up the splash and hands the slow start to StartupThread, which calls runStartup: the stores
 * and the client are opened before buildScreens, which wires them into the lists. Jobs that talk
 * to the server run on fresh threads behind the splash and end by showing a text screen. The
 * sender thread loops while the sender field names it, and waits on this object's monitor, where
 * wakeSender sets wake and notifies. The parents table and the shown and template fields carry
 * state from one command to the next.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash, opens the stores and the server client off the UI thread, asks
 * for the password and the point when needed, then runs the menus. Its own thread sends the
 * operations to the server.
 */
public final class MRMA extends MIDlet implements CommandHandler, Runnable {

	/**How many days of reports are kept*/
	public static final int REPORT_DAYS = 31;

	/**The card product, which the point tops up*/
	public static final int CARD_PRODUCT = 4566;

	/**The server's operation request; its body is OperationRecord.toShortBytes()*/
	public static final String OPERATION_URI = "cp/jrma/pay";

	/**
	 * Null until the first startApp; a later startApp, as after a pause, sees it set and returns
	 * without building anything again.
	 */
	public CountObserver view = null;
	public StatsModel stats;
	public ConfigStore config;
	public OperationStore store;
	public TemplateStore templates;
	public ServerClient client;
	/**
	 * run loops only while this field is the running thread, so setting it to null or to a new
	 * thread makes an older sender stop at its next check.
	 */
	private Thread sender = null;

	/**Set when a new operation waits for the sender*/
	private boolean wake = false;

	public ComponentPanel splash;
	public ScrollableList mainMenu, requestMenu, settingsMenu, infoMenu;
	public ScrollableList providerList, templateList, statusList, sortList;
	public ProductScreen productScreen;
	public ComponentPanel passwordForm, pointForm, cabinetForm, newPasswordForm, searchForm;
	public ComponentPanel connectionForm, storageForm, feeForm;
	public TextPanel details;

	/**The operation that details shows*/
	private OperationRecord shown = null;

	/**The template that the product form was filled from*/
	private StoredRecord template = null;

	/**Where the back command of a screen leads*/
	private final Hashtable parents = new Hashtable();

	/**
	 * commandAction tells commands apart by reference, so every screen must be given these
	 * instances and not equal new ones.
	 */
	public final Command selectCommand = new Command("Выбор", Command.OK, 1);
	public final Command backCommand = new Command("Назад", Command.BACK, 1);
	public final Command exitCommand = new Command("Выход", Command.EXIT, 1);
	public final Command okCommand = new Command("OK", Command.OK, 1);
	public final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
	public final Command doneCommand = new Command("Далее", Command.OK, 1);
	public final Command refundCommand = new Command("Возврат", Command.SCREEN, 1);
	public final Command keepCommand = new Command("В шаблоны", Command.SCREEN, 1);
	public final Command deleteCommand = new Command("Удалить", Command.SCREEN, 1);
	public final Command upCommand = new Command("Вверх", Command.SCREEN, 1);
	public final Command toggleCommand = new Command("Отметить", Command.SCREEN, 1);

	protected final void startApp() {
		if (view != null) {
			return;
		}
		stats = new StatsModel();
		// The view registers itself with stats, so the status line repaints when the counters
		// change.
		view = new CountObserver(stats);
		splash = new ComponentPanel();
		splash.title = getAppProperty("MIDlet-Name");
		splash.addItem(new SplashAnimation());
		// The splash is on show before StartupThread opens the stores, so the display has
		// something to paint during the slow start.
		view.show(splash);
		Display.getDisplay(this).setCurrent(view);
		new StartupThread(this).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// The sender sees this at its next loop check; if it is inside wait, it stops once the
		// timeout ends or a wake arrives.
		sender = null;
		if (client != null) {
			client.closeConnection();
		}
	}

	public static void runStartup(MRMA owner) {
		try {
			// Order matters: the store, the templates and the client all read config, and
			// buildScreens needs config.configDir, templates and store.
			owner.config = ConfigStore.open();
			owner.store = new OperationStore(owner, owner.stats, REPORT_DAYS, owner.config.maxRequests);
			owner.templates = owner.config.templates;
			owner.client = new ServerClient(owner.config, owner.stats, owner.getAppProperty("MIDlet-Version"));
			owner.buildScreens();
			// With a password hash, unlocked runs only after passwordForm's OK passes
			// config.unlock; without one, the keys are restored here first.
			if (owner.config.hasPasswordHash()) {
				owner.show(owner.passwordForm, null);
			} else {
				owner.config.restoreKeys();
				owner.unlocked();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any startup failure ends on a text screen in place of the splash.
			owner.showText("Ошибка", e.toString(), null);
		}
	}

	/** The keys are open: a point with no key goes to the point form first. */
	private void unlocked() {
		// The sender starts before any menu shows, so active operations kept in the store are sent
		// as soon as the keys are open.
		sender = new Thread(this);
		sender.start();
		if (config.hasPrivateKey()) {
			showMainMenu();
		} else {
			show(pointForm, null);
		}
	}

	private void buildScreens() {
		mainMenu = menu("Главное меню", ResourceLoader.mainMenuItems, ResourceLoader.icons);
		mainMenu.setCommands(null, selectCommand, exitCommand);
		// Submenu titles reuse the main menu's labels by index, so the indices here must agree
		// with the switch in selected.
		requestMenu = menu(ResourceLoader.mainMenuItems[1], ResourceLoader.requestMenuItems, ResourceLoader.smallIcons);
		settingsMenu = menu(ResourceLoader.mainMenuItems[4], ResourceLoader.settingsMenuItems, null);
		infoMenu = menu(ResourceLoader.mainMenuItems[5], ResourceLoader.infoMenuItems, null);
		providerList = list(ResourceLoader.mainMenuItems[0], config.configDir);
		templateList = list("Шаблоны", templates);
		templateList.setCommands(deleteCommand, selectCommand, backCommand);
		statusList = list(ResourceLoader.requestMenuItems[0], store);
		// The store tells statusList when operations change; registerPoint sets this again after
		// it replaces the store.
		store.storeListener = statusList;
		sortList = list(ResourceLoader.settingsMenuItems[5], config.configDir);
		sortList.setCommands(null, upCommand, backCommand);
		productScreen = new ProductScreen();
		productScreen.listener = this;
		details = new TextPanel();
		details.listener = this;

		// Each form's items are later read back by position through field(form, index), so
		// reordering items here means changing those indices too.
		passwordForm = form("Пароль", new BaseItem[] { field("Пароль:", "", 26, 16) });
		passwordForm.setCommands(null, okCommand, exitCommand);
		pointForm = form(ResourceLoader.settingsMenuItems[0], new BaseItem[] { field("Номер точки:", "", 2, 9),
				field("Телефон точки:", "", 2, 11), field("Начало (ДД.ММ.ГГ):", "", 6, 8),
				field("Окончание (ДД.ММ.ГГ):", "", 6, 8) });
		cabinetForm = form(ResourceLoader.settingsMenuItems[7], new BaseItem[] { field("E-mail:", "", 26, 40),
				field("Код:", "", 2, 16) });
		newPasswordForm = form(ResourceLoader.settingsMenuItems[1], new BaseItem[] { field("Новый пароль:", "", 26, 16) });
		searchForm = form(ResourceLoader.mainMenuItems[2], new BaseItem[] { field("Телефон:", "", 2, 10),
				field("Дата (ДД.ММ.ГГ):", "", 6, 8) });
		// The check box is item 0 of connectionForm, which settingsMenuSelected and saveSettings
		// cast by that index.
		CheckBoxItem http = new CheckBoxItem("HTTP", false);
		http.toggleCommand = toggleCommand;
		connectionForm = form(ResourceLoader.settingsMenuItems[2], new BaseItem[] { http,
				field("Попыток (1-99):", "", 2, 2), field("Таймаут, с (5-999):", "", 2, 3) });
		storageForm = form(ResourceLoader.settingsMenuItems[3], new BaseItem[] { field("Хранить заявок:", "", 2, 3) });
		feeForm = form(ResourceLoader.settingsMenuItems[4], new BaseItem[] { field("Процент:", "", 6, 8) });
	}

	private ScrollableList menu(String title, String[] items, Image[] icons) {
		return list(title, new ItemListImpl(items, icons));
	}

	private ScrollableList list(String title, ItemList items) {
		ScrollableList list = new ScrollableList(items);
		list.title = title;
		list.listener = this;
		list.setCommands(null, selectCommand, backCommand);
		return list;
	}

	private ComponentPanel form(String title, BaseItem[] items) {
		ComponentPanel form = new ComponentPanel();
		form.title = title;
		form.listener = this;
		for (int i = 0; i < items.length; i++) {
			form.addItem(items[i]);
		}
		form.setCommands(null, okCommand, cancelCommand);
		return form;
	}

	private static MultiTapField field(String label, String text, int mode, int maxLength) {
		return new MultiTapField(label, text, mode, maxLength);
	}

	/**
	 * The cast holds only for indices that hold a MultiTapField, so it must not be used for
	 * connectionForm's item 0.
	 */
	private static MultiTapField field(ComponentPanel form, int index) {
		return (MultiTapField) form.getItem(index);
	}

	/**
	 * Shows the screen; its back command leads to parent, or with none to where it led before, or
	 * to the main menu.
	 */
	private void show(Screen screen, Screen parent) {
		// A null parent keeps the mapping from an earlier call; for example statusList opened from
		// requestMenu leads back there until productDone shows it with mainMenu as parent.
		if (parent != null) {
			parents.put(screen, parent);
		}
		// Leaving the splash for any other screen stops its animation.
		if (screen != splash) {
			((SplashAnimation) splash.getItem(0)).stopAnimation();
		}
		view.show(screen);
	}

	public final void showMainMenu() {
		show(mainMenu, null);
	}

	public final void showText(String title, String text, Screen parent) {
		TextPanel panel = new TextPanel(text);
		panel.title = title;
		panel.listener = this;
		panel.setCommands(null, null, backCommand);
		show(panel, parent);
	}

	/** Shows what went wrong; the back command returns to parent for another try. */
	private void showError(Exception e, Screen parent) {
		String text;
		// HelpException is checked first; any exception that is not one of the three known kinds
		// is wrapped so the user gets a help message and not a raw trace.
		if (e instanceof HelpException) {
			text = ((HelpException) e).getHelpMessage();
		} else if (e instanceof ValidationException || e instanceof AppException) {
			text = e.getMessage();
		} else {
			text = new UnexpectedFailureException("MRMA", e).getHelpMessage();
		}
		showText("Внимание!", text, parent);
	}

	/** Runs a job off the UI thread with the splash on show. */
	private void background(Runnable job) {
		// The splash covers the wait; the job must end by showing a screen itself, or the splash
		// stays.
		show(splash, null);
		new Thread(job).start();
	}

	/**
	 * Repaints the screen on show when it lists operations or shows the one that changed; on the
	 * event thread, since the sender calls it while paints run.
	 */
	public final void operationChanged(final OperationRecord record) {
		// callSerially moves the repaint onto the event thread; record is final so the runnable
		// can compare it with the operation that details shows.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				if (view.screen == statusList) {
					view.paint();
				} else if (view.screen == details && record == shown) {
					showDetails(record);
				}
			}
		});
	}

	public final void commandAction(Command command, Screen screen) {
		try {
			// Checks by command come first, so exit, back, cancel, done and select work the same
			// on every screen; the screen checks below catch the remaining command, such as OK on
			// a form.
			if (command == exitCommand) {
				destroyApp(true);
				notifyDestroyed();
			} else if (command == backCommand || command == cancelCommand) {
				// A screen with no recorded parent goes back to the main menu.
				Screen parent = (Screen) parents.get(screen);
				show(parent != null ? parent : mainMenu, null);
			} else if (command == doneCommand) {
				productDone();
			} else if (command == selectCommand) {
				// Only lists carry selectCommand, so the cast holds for every screen that can send
				// it.
				selected(screen, ((ScrollableList) screen).selectedIndex);
			} else if (screen == passwordForm) {
				if (config.unlock(field(passwordForm, 0).getRawText())) {
					unlocked();
				} else {
					showError(new ValidationException("Неверный пароль"), passwordForm);
				}
			} else if (screen == pointForm) {
				registerPoint();
			} else if (screen == cabinetForm) {
				openCabinet();
			} else if (screen == newPasswordForm) {
				changePassword();
			} else if (screen == searchForm) {
				search();
			} else if (command == refundCommand) {
				store.completeOperation(shown);
				// The sender is woken so the refunded operation is sent without waiting out the
				// timeout.
				wakeSender();
			} else if (command == keepCommand) {
				keepTemplate(shown);
			} else if (command == deleteCommand) {
				templates.dropTemplate(templateList.selectedIndex);
				// When the last template is deleted, the empty template list is skipped for the
				// provider list.
				show(templates.isEmpty() ? providerList : templateList, null);
			} else if (command == upCommand) {
				// With a root row the list's first row is not a product, so the row is shifted
				// down by one; for example row 3 becomes index 2, swaps with index 1, and the
				// selection follows to row 2. Index 0 has nothing above it.
				int index = sortList.selectedIndex - (config.configDir.hasRoot() ? 1 : 0);
				if (index > 0) {
					config.configDir.swapWithPrevious(index);
					config.saveDir();
					sortList.setSelected(sortList.selectedIndex - 1);
				}
			} else if (command == okCommand) {
				saveSettings(screen);
			}
		} catch (Exception e) {
			// The failing screen becomes the error's parent, so back returns to it for another
			// try.
			showError(e, screen);
		}
	}

	private void selected(Screen screen, int index) throws Exception {
		if (screen == mainMenu) {
			switch (index) {
				case 0:
					// providerList and sortList both show configDir, so its listener is pointed at
					// whichever list is about to show.
					config.configDir.listener = providerList;
					show(providerList, mainMenu);
					break;
				case 1:
					show(requestMenu, mainMenu);
					break;
				case 2:
					show(searchForm, mainMenu);
					break;
				case 3:
					topUpCard();
					break;
				case 4:
					show(settingsMenu, mainMenu);
					break;
				case 5:
					show(infoMenu, mainMenu);
					break;
				case 6:
					commandAction(exitCommand, mainMenu);
					break;
			}
		} else if (screen == requestMenu) {
			requestMenuSelected(index);
		} else if (screen == settingsMenu) {
			settingsMenuSelected(index);
		} else if (screen == infoMenu) {
			infoMenuSelected(index);
		} else if (screen == providerList) {
			if (config.configDir.hasRoot() && index == 0) {
				show(templateList, providerList);
			} else {
				// No template: productDone then adds the request without saving any template.
				template = null;
				startProduct((Product) config.configDir.itemAt(index), 0, null, providerList);
			}
		} else if (screen == templateList) {
			// Kept so productDone can write the user's edits back into this template.
			template = templates.getTemplate(index);
			Product product = config.configDir.findById(template.productId);
			if (product == null) {
				throw new ValidationException("Провайдера шаблона нет в списке");
			}
			OperationRecord record = new OperationRecord(product, template);
			startProduct(product, record.amount, record.params, templateList);
		} else if (screen == statusList) {
			shown = store.getOperation(index);
			showDetails(shown);
		}
	}

	// -------------------------------------------------------------------------
	// Point, personal cabinet and password
	// -------------------------------------------------------------------------

	private static RsaKeyPair registrationKey() throws Exception {
		return RsaKeyPair.fromPublicBytes(ResourceLoader.readResource("/reg.key"), 0);
	}

	private void registerPoint() throws Exception {
		// All fields are read and checked on the UI thread, so a ValidationException reaches
		// commandAction's catch before any background work starts.
		final String id = String.valueOf(field(pointForm, 0).getIntValue(true, 1, Integer.MAX_VALUE));
		final String phone = field(pointForm, 1).getValidatedText(true, 11, 11);
		final String from = field(pointForm, 2).getDateValue(true).formatDate();
		// The end date is optional; an empty field gives null, and null is passed on as to.
		Amount until = field(pointForm, 3).getDateValue(false);
		final String to = (until == null) ? null : until.formatDate();
		background(new Runnable() {
			public void run() {
				try {
					// A new key is made and stored before registration, and the old records,
					// operation store and counters are dropped only after the server accepts the
					// key.
					RsaKeyPair key = RsaKeyPair.generateKeyPair();
					config.clearRecords();
					config.setPrivateKey(key);
					config.setPointCardData(id, phone);
					client.registerKey(registrationKey(), from, to);
					store.deleteStores();
					for (int i = 0; i < 4; i++) {
						// The four counters are the ones the status line and the legend show.
						stats.stats[i] = 0;
					}
					// The new store replaces the old one in every place that holds it: this field,
					// statusList's source and the store's listener.
					store = new OperationStore(MRMA.this, stats, REPORT_DAYS, config.maxRequests);
					store.storeListener = statusList;
					statusList.source = store;
					showText(ResourceLoader.infoMenuItems[1], pointData(), null);
				} catch (Exception e) {
					showError(e, pointForm);
				}
			}
		});
	}

	private void openCabinet() throws Exception {
		final String email = field(cabinetForm, 0).getNonEmptyText(true);
		final String code = field(cabinetForm, 1).getNonEmptyText(true);
		background(new Runnable() {
			public void run() {
				// The old key is kept so a refused or failed verification leaves the point with
				// the key it had.
				RsaKeyPair old = config.privateKey;
				try {
					config.setPrivateKey(RsaKeyPair.generateKeyPair());
					if (client.registerAndVerify(registrationKey(), email, code)) {
						showText(ResourceLoader.infoMenuItems[1], pointData(), settingsMenu);
					} else {
						config.setPrivateKey(old);
						showText(ResourceLoader.settingsMenuItems[7], "Учетная запись не подтверждена", cabinetForm);
					}
				} catch (Exception e) {
					// Restoring is in its own try so a failure there does not replace the original
					// error shown to the user.
					try {
						config.setPrivateKey(old);
					} catch (Exception ignored) {
					}
					showError(e, cabinetForm);
				}
			}
		});
	}

	/** Пароль: the current password first when one is set, then the new one. */
	private void changePassword() throws Exception {
		// The field's label holds the step: with a hash set, settingsMenuSelected labels it for
		// the current password; a correct entry relabels it for the new one and shows the form
		// again, and the next OK reaches setPassword.
		MultiTapField input = field(newPasswordForm, 0);
		if (input.label.startsWith("Текущий")) {
			if (!config.checkPassword(input.getRawText())) {
				throw new ValidationException("Неверный пароль");
			}
			askPassword("Новый пароль:");
			return;
		}
		config.setPassword(input.getRawText());
		// Cleared so the password is not left in the form.
		input.setText("");
		showText(ResourceLoader.settingsMenuItems[1],
				config.hasPasswordHash() ? "Пароль установлен" : "Пароль снят", settingsMenu);
	}

	private void askPassword(String label) {
		MultiTapField input = field(newPasswordForm, 0);
		input.label = label;
		input.setText("");
		show(newPasswordForm, settingsMenu);
	}

	public final String pointData() {
		return "Точка: " + config.pointCardId + "\nТелефон: " + config.pointCardPhone + "\nКарта: " + config.pointCard
				+ "\nСервер: " + config.getCurrentHost();
	}

	// -------------------------------------------------------------------------
	// Payment requests
	// -------------------------------------------------------------------------

	private void startProduct(Product product, long amount, String[] values, Screen parent) {
		productScreen.title = product.name;
		productScreen.startProduct(product, amount, values);
		// a new form's left soft key is Отмена, not the last form's clear command
		productScreen.setCommands(cancelCommand, null, doneCommand);
		show(productScreen, parent);
	}

	private void topUpCard() {
		Product card = config.configDir.findById(CARD_PRODUCT);
		String number = config.pointCard;
		String[] values = null;
		// Card numbers longer than six characters are split after the sixth, so 1234567890 fills
		// the first field with 123456-7890 and the second with its checksum; shorter numbers leave
		// the form empty.
		if (number.length() > 6) {
			values = new String[] { number.substring(0, 6) + "-" + number.substring(6), TextUtil.formatChecksum(number) };
		}
		template = null;
		startProduct(card, 0, values, mainMenu);
	}

	/** The product form is filled in: the request is added and sent. */
	private void productDone() throws Exception {
		// The operation is stored before the template is compared, and the template is saved only
		// when the request differs from it.
		OperationRecord record = new OperationRecord(productScreen.product, productScreen.values, productScreen.amount);
		store.addOperation(record);
		if (template != null && !template.matches(record)) {
			template.copyFrom(record);
			templates.saveTemplate(template);
		}
		// The sender is woken at once, and the list opens on row 0 with mainMenu as its parent.
		wakeSender();
		statusList.setSelected(0);
		show(statusList, mainMenu);
	}

	private void keepTemplate(OperationRecord record) throws Exception {
		// A template that matches the record already stops the save, so the same request is never
		// kept twice.
		for (int i = 0; i < templates.size(); i++) {
			if (templates.getTemplate(i).matches(record)) {
				showText(ResourceLoader.requestMenuItems[0], "Такой шаблон уже есть", details);
				return;
			}
		}
		templates.addTemplate(providerName(record), record);
		showText(ResourceLoader.requestMenuItems[0], "Шаблон сохранен", details);
	}

	private String providerName(OperationRecord record) {
		Product product = config.configDir.findById(record.productId);
		return (product == null) ? "Провайдер " + record.productId : product.name;
	}

	private void showDetails(OperationRecord r) {
		Product product = config.configDir.findById(r.productId);
		StringBuffer text = new StringBuffer(providerName(r)).append('\n');
		// Labels come from the product's options by position; when the product is gone or has
		// fewer options than params, the extra params print without a label, so 3 params and 2
		// options give one unlabelled line.
		for (int i = 0; r.params != null && i < r.params.length; i++) {
			if (product != null && product.options != null && i < product.options.length) {
				text.append(product.options[i].text).append(": ");
			}
			text.append(r.params[i]).append('\n');
		}
		text.append("Сумма: ").append(Formatter.formatFixed(r.amount)).append("\nБез вознаграждения: ")
				.append(Formatter.formatFixed(r.netAmount)).append("\nСостояние: ").append(r.getStateName());
		appendDate(text, "\nПринята: ", r.startDate);
		appendDate(text, "\nЗавершена: ", r.endDate);
		appendDate(text, "\nВозврат: ", r.paidDate);
		if (r.comment != null) {
			text.append('\n').append(r.comment);
		}
		if (r.note != null) {
			text.append('\n').append(r.note);
		}
		details.title = ResourceLoader.requestMenuItems[0];
		// Refund is offered only for finished operations.
		details.setCommands(r.isFinished() ? refundCommand : null, keepCommand, backCommand);
		details.setText(text.toString());
		show(details, statusList);
	}

	private static void appendDate(StringBuffer text, String label, Amount date) {
		if (date != null) {
			text.append(label).append(date.formatDateTime());
		}
	}

	/**
	 * wake is set under the monitor the sender waits on, so a wake that comes while the sender is
	 * busy sending is not lost: the sender then skips its next wait.
	 */
	private synchronized void wakeSender() {
		wake = true;
		notify();
	}

	/**
	 * The sender: every active operation goes to the server, each up to ConfigStore.attempts
	 * times; then it waits ConfigStore.timeout seconds, or until a new one comes.
	 */
	public final void run() {
		while (sender == Thread.currentThread()) {
			// The store is read again on each pass, so operations added or replaced since the last
			// pass are seen; null entries are skipped.
			for (int i = store.size() - 1; i >= 0; i--) {
				OperationRecord record = store.getOperation(i);
				if (record != null && record.isActive(false)) {
					sendOperation(record);
				}
			}
			synchronized (this) {
				try {
					if (!wake) {
						// The timeout is in seconds, so 30 waits 30000 ms.
						wait(config.timeout * 1000L);
					}
					// Cleared after a wake or a timeout alike, so one wakeSender call skips at
					// most one wait.
					wake = false;
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void sendOperation(OperationRecord record) {
		// The first answer ends the loop; each failure only adds a message, and after the last
		// attempt the record stays active and is tried again on the next pass.
		for (int attempt = 0; attempt < config.attempts; attempt++) {
			try {
				store.beginOperation(record);
				byte[] answer = client.sendCrypted(OPERATION_URI, record.toShortBytes());
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
				// The answer is read in order as a short, a long and two UTF strings, the same
				// order as the arguments of setOperationState.
				store.setOperationState(record, in.readShort(), in.readLong(), in.readUTF(), in.readUTF());
				return;
			} catch (AppException e) {
				// Application errors show their message; other exceptions show toString, which
				// names the exception class too.
				stats.addMessage(e.getMessage());
			} catch (Exception e) {
				stats.addMessage(e.toString());
			}
		}
	}

	// -------------------------------------------------------------------------
	// Menus
	// -------------------------------------------------------------------------

	private void requestMenuSelected(int index) {
		switch (index) {
			case 0:
				show(statusList, requestMenu);
				break;
			case 1:
				// A new table is built on each visit, so it shows the store's reports as they are
				// now.
				ResultTable table = new ResultTable();
				table.title = ResourceLoader.requestMenuItems[1];
				table.listener = this;
				table.setCommands(null, null, backCommand);
				table.setData(store.reports);
				show(table, requestMenu);
				break;
			case 2:
				background(new Runnable() {
					public void run() {
						String balance = client.getBalance();
						// A null balance means the call failed, and the client's last message is
						// shown in its place.
						showText(ResourceLoader.requestMenuItems[2], balance != null ? balance : client.lastMessage, requestMenu);
					}
				});
				break;
		}
	}

	private void search() throws Exception {
		// Both fields are checked here on the UI thread; only the server query runs in the
		// background.
		final String phone = field(searchForm, 0).getNonEmptyText(true);
		final String day = field(searchForm, 1).getDateValue(true).formatDate();
		background(new Runnable() {
			public void run() {
				String found = client.search(phone, day);
				showText(ResourceLoader.mainMenuItems[2], found != null ? found : client.lastMessage, searchForm);
			}
		});
	}

	private void settingsMenuSelected(int index) {
		switch (index) {
			case 0:
				show(pointForm, settingsMenu);
				break;
			case 1:
				askPassword(config.hasPasswordHash() ? "Текущий пароль:" : "Новый пароль:");
				break;
			case 2:
				((CheckBoxItem) connectionForm.getItem(0)).setChecked(client.useHttp);
				field(connectionForm, 1).setNumber(config.attempts);
				field(connectionForm, 2).setNumber(config.timeout);
				show(connectionForm, settingsMenu);
				break;
			case 3:
				field(storageForm, 0).setNumber(config.maxRequests);
				show(storageForm, settingsMenu);
				break;
			case 4:
				// Four fractional digits, the same scale saveSettings reads back, so the stored
				// value keeps one scale both ways.
				field(feeForm, 0).setText(config.hasTaxRate() ? Formatter.formatFixedDigits(config.taxRate, 4) : "");
				show(feeForm, settingsMenu);
				break;
			case 5:
				config.configDir.listener = sortList;
				show(sortList, settingsMenu);
				break;
			case 6:
				background(new Runnable() {
					public void run() {
						showText(ResourceLoader.settingsMenuItems[6],
								client.updateDirectory() ? "Список провайдеров обновлен" : client.lastMessage, settingsMenu);
					}
				});
				break;
			case 7:
				show(cabinetForm, settingsMenu);
				break;
		}
	}

	private void saveSettings(Screen form) throws Exception {
		if (form == connectionForm) {
			// The ranges match the field labels; note that setAttemptsAndTimeout takes the timeout
			// first.
			int attempts = field(connectionForm, 1).getIntValue(true, 1, 99);
			int timeout = field(connectionForm, 2).getIntValue(true, 5, 999);
			client.useHttp = ((CheckBoxItem) connectionForm.getItem(0)).checked;
			config.setAttemptsAndTimeout(timeout, attempts);
		} else if (form == storageForm) {
			config.setMaxRequests(field(storageForm, 0).getIntValue(true, 1, 999));
			// Lowering the limit trims the stored operations at once, not on the next add.
			store.trimOperations(config.maxRequests);
		} else if (form == feeForm) {
			// Read with four fractional digits and a range of 0 to 1000000, the same scale that
			// settingsMenuSelected shows.
			config.setTaxRate((int) field(feeForm, 0).getFixedValue(4, true, 0, 1000000));
		}
		show(settingsMenu, null);
	}

	private void infoMenuSelected(int index) throws Exception {
		// The title comes from the same index as the switch, so menu order and cases must agree.
		String title = ResourceLoader.infoMenuItems[index];
		switch (index) {
			case 0:
				background(new Runnable() {
					public void run() {
						String text = getAppProperty("MIDlet-Name") + " " + client.version + "\n";
						// A failed version query adds its message to the text instead of opening
						// an error screen, so the app version still shows.
						try {
							text += client.getVersionInfo();
						} catch (HelpException e) {
							text += e.getHelpMessage();
						} catch (Exception e) {
							text += e.getMessage();
						}
						showText(ResourceLoader.infoMenuItems[0], text, infoMenu);
					}
				});
				break;
			case 1:
				showText(title, pointData(), infoMenu);
				break;
			case 2:
				showText(title, "Платформа: " + CountObserver.platform + "\nIMEI: " + CountObserver.imei
						+ "\nУстановка: " + config.installId + "\nХранилище заявок: " + store.getStoreSize()
						+ " байт, свободно " + store.getFreeSpace() + " байт\nОтправлено: " + client.bytesSent
						+ " байт\nПолучено: " + client.bytesRead + " байт", infoMenu);
				break;
			case 3:
				showText(title, stats.historyText(), infoMenu);
				break;
			case 4:
				ScrollableList states = list(title, new ItemListImpl(OperationRecord.STATE_NAMES, OperationRecord.STATE_IMAGES));
				states.setCommands(null, null, backCommand);
				show(states, infoMenu);
				break;
			case 5:
				// The counter indices match those on the status line, left to right after the
				// connection colour.
				showText(title, "Слева - цвет связи с сервером: белый - соединение, желтый - соединено, синий - запрос "
						+ "отправлен, зеленый - ответ получен, красный - сбой, серый - нет разрешения.\nДалее счетчики "
						+ "заявок: принятые (" + stats.getCount(0) + "), в обработке (" + stats.getCount(1)
						+ "), отложенные (" + stats.getCount(2) + "), завершенные (" + stats.getCount(3) + ").", infoMenu);
				break;
			case 6:
				showText(title, new HelpException("Телефон Службы Поддержки: " + config.supportPhone).getHelpMessage(),
						infoMenu);
				break;
			case 7:
				background(new Runnable() {
					public void run() {
						// Sending the SMS runs behind the splash; on failure SmsSender's last
						// message is shown instead.
						boolean sent = SmsSender.sendSms(config.supportPhone, "Прошу перезвонить: точка "
								+ config.pointCardId + ", телефон " + config.pointCardPhone, stats);
						showText(ResourceLoader.infoMenuItems[7], sent ? "Запрос звонка отправлен" : SmsSender.lastMessage, infoMenu);
					}
				});
				break;
		}
	}
}
