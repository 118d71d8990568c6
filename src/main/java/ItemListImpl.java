/*
 * Builds an editable list from parallel arrays of titles and images and serves the entries by
 * index through ItemList.
 */
import javax.microedition.lcdui.Image;

public final class ItemListImpl implements ItemList {
	
	/**Элементы списка*/
	public LabeledIcon[] items;
	
	/**Флаг наличия изображений*/
	public boolean imagesEnabled;
	
	/**
	 * The titles array sets the count, so an images array shorter than it makes the loop throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public ItemListImpl(String[] titles, Image[] images) {
		int count = titles.length;
		items = new LabeledIcon[count];
		// A null image array marks the list as having no images, so callers must not ask its items
		// for icons.
		if (images == null) {
			imagesEnabled = false;
			for (int i = 0; i < count; i++) {
				items[i] = new LabeledIcon(titles[i], null);
			}
		} else {
			imagesEnabled = true;
			for (int i = 0; i < count; i++) {
				items[i] = new LabeledIcon(titles[i], images[i]);
			}
		}
	}
	
	public final boolean isReadOnly() {
		return false;
	}

	public final boolean hasImages() {
		return imagesEnabled;
	}
	
	public final int size() {
		return items.length;
	}

	public final ListItem itemAt(int index) {
		// Reads the array directly, so an index outside 0..size()-1 throws
		// ArrayIndexOutOfBoundsException.
		return items[index];
	}

}
