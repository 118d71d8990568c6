/*
 * Base screen holding a title, its view, a listener and three command slots. handleKey turns the
 * codes -7, -6 and -5 into the back, primary and secondary commands and passes them to the
 * listener. setCommands also records the defaults that setPrimaryCommand and setSecondaryCommand
 * fall back to when given null.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class Screen {
	public String title;
	public CountObserver view;
	public CommandHandler listener;

	public Command primaryCommand = null;
	public Command secondaryCommand = null;
	public Command backCommand = null;
	
	public Command defaultPrimary = null;
	public Command defaultSecondary = null;

	public Screen() {
		title = null;			
	}
	
	/**
	 * Placeholder drawing for screens that do not override it; nothing is drawn without a view.
	 */
	public void paintContent() {
		if (view == null) {
			return;
		}
		
		Graphics graphics = view.graphics;
		graphics.setColor(0x000000); // BLACK
		graphics.drawString("New view", 0, view.top, Graphics.LEFT|Graphics.TOP);
	}
	
	public final void paintView() {
		if (view != null) {
			view.paint();
		}
	}
	
	public final void refreshView() {
		if (view != null) {
			view.refresh();
		}
	}
	
	public void pointerPressed(int y) {
		// Do nothing by default
	}
	
	public void handleKey(int keyCode) {
		// Without a listener every key is ignored, and unlisted codes or empty slots do nothing.
		if (listener == null) {
			return;
		}
		
		switch (keyCode) {
			case -7:
				if (backCommand != null) {	
					listener.commandAction(backCommand, this);
				}
				break;
			case -6:
				if (primaryCommand != null) {	
					listener.commandAction(primaryCommand, this);
				}
				break;
			case -5:
				if (secondaryCommand != null) {
					listener.commandAction(secondaryCommand, this);
				}
				break;
		}
	}
	
	public final void setCommands(Command primary, Command secondary, Command back) {
		primaryCommand = primary;
		secondaryCommand = secondary;
		backCommand = back;
		defaultPrimary = primaryCommand;
		defaultSecondary = secondaryCommand;
	}
	
	public final void setPrimaryCommand(Command command) {
		// Skips the refresh when the command is unchanged, whereas setSecondaryCommand always
		// refreshes.
		if (primaryCommand != command) {
			primaryCommand = (command == null) ? defaultPrimary : command;
			refreshView();
		}
	}
	
	public final void setSecondaryCommand(Command command) {
		secondaryCommand = (command == null) ? defaultSecondary : command;
		refreshView();
	}
}
