/*
 * Model holding a current color, four counters and a message history. Every change to the color or
 * the counters notifies the registered observers in the order they were added. The history keeps
 * at most 32 distinct messages, newest first, and counts repeats instead of adding duplicates.
 */
import java.util.Vector;

public final class StatsModel {
	public int color;
	
	/**
	 * Indexes 0 to 3 only, matching the four counters.
	 */
	public final static int palette[] = { 0xffffff, 0xccffcc, 0xffcccc, 0xcccccc };
	
	/**
	 * Null until the first addObserver call.
	 */
	public Vector observers;
	public Vector history = new Vector();
	public int stats[];
	
	public StatsModel() {
		color = 0x99ff99;
		stats = new int[4];
		for (int i=0; i<4; i++) stats[i] = 0;
		observers = null;
	}

	// Update fields
	
	public final void setCurrentColor(int newColor) {
		color = newColor;
		notifyObservers();
	}

	// Access fields
	
	public static int paletteColor(int i) {return palette[i]; }
	
	public final int getCount(int i) {return stats[i]; };
	
	/**
	 * The sum of the four counters.
	 */
	public final int total() { return  stats[0] + stats[1] + stats[2] + stats[3]; }
	
	// Counters
	
	public final void increment(int group) {
		stats[group]++;
		notifyObservers();
	}
	
	public final void move(int from, int to) {
		// Moves one count between groups, so total() is unchanged; no lower bound is kept, so a
		// counter can go negative.
		stats[from]--;
		stats[to]++;
		notifyObservers();
	}
	
	// Handle model-view relationship
	
	public final void addObserver(CountObserver view) {
		if (observers == null) {
			observers = new Vector();
		}
		
		observers.addElement(view);
	}	
	private void notifyObservers() {
		if (observers == null) {
			return;
		}
		
		for (int i=0; i<observers.size(); i++) {
			CountObserver view = (CountObserver) observers.elementAt(i);
			view.update();
		}
	}
	
	// History

	public final synchronized void addMessage(final String message) {
		int historySize = history.size();
		for (int i = 0; i < historySize; i++) {
			HistoryEntry he = (HistoryEntry) history.elementAt(i);
			if (he.text.equals(message)) {
				he.count++;
				return;
			}
		}
		history.insertElementAt(new HistoryEntry() {{ text = message; count = 1; }} , 0);			
		if (historySize >= 32) {
			history.removeElementAt(historySize);
		}
	}
	/**
	 * Lists entries newest first, each on its own line followed by its repeat count in
	 * parentheses.
	 */
	public final String historyText() {
		StringBuffer result =  new StringBuffer();
		int historySize = history.size();
		for (int i = 0; i < historySize; i++) {
			HistoryEntry he = (HistoryEntry) history.elementAt(i);
			result.append(he.text);
			result.append(" (повторов: ");
			result.append(he.count);
			result.append(")\n");
		}
		return result.toString();
	}

	static class HistoryEntry {
		public String text;
		public int count;
	}
}
