/*
 * Callback through which a screen passes a triggered Command together with the screen that raised
 * it.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
	public abstract void commandAction(Command command, Screen screen);
}
