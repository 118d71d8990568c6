/*
 * Keeps the product list shown in a scrollable list, with one extra root row in front when the
 * template store is not empty. It syncs that list through a versioned byte format. toBytes writes
 * a full snapshot. loadFromBytes either replaces the list or applies '+'/'-' commands keyed by
 * product id to the current one, then sorts, renumbers sortOrder from 1 and refreshes the
 * listener. swapWithPrevious moves an entry up and keeps sortOrder in step, and createDefault
 * builds a fixed starter list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ProductDirectory implements ItemList {
  public TemplateStore templates;
  public long version;
  public Product[] entries;
  private LabeledIcon rootItem = new LabeledIcon("Шаблоны", null);
  public ScrollableList listener = null;

    /**
     * Adds one for the root row when hasRoot is true; itemAt uses the same offset, so the two must
     * stay in agreement.
     */
    public final int size() {
	int i = entries.length;
	if (hasRoot())
	    i++;
	return i;
    }

    public final boolean hasRoot() {
	if (!templates.isEmpty())
	    return true;
	return false;
    }

    /**
     * With templates present, index 0 is the root row and index 3 maps to entries[2]; without them
     * the index is used as is.
     */
    public final ListItem itemAt(int index) {
	if (hasRoot()) {
	    if (index == 0)
		return rootItem;
	    index--;
	}
	return getEntry(index);
    }

    public final boolean isReadOnly() {
	return false;
    }

    public final boolean hasImages() {
	return false;
    }

  /**
   * An index past the end gives null instead of throwing; a negative index still throws.
   */
  public final Product getEntry(int index) {
    if (index >= entries.length)
      return null;
    return entries[index];
  }

  /**
   * Linear scan that returns the first match, or null if no entry has the id.
   */
  public final Product findById(int id) {
    for (int i = 0; i < entries.length; ++i)
      if (entries[i].id == id)
        return entries[i];
    return null;
  }
  
  public final void setTaxRate(int taxRate) {
    for(int i =0; i < entries.length; i++) {
      entries[i].taxRate = taxRate; 
    }
  }

  /**
   * Writes version, then a zero requested-version field, a short count, and a '+' byte before each
   * entry, so loadFromBytes reads this back as a full replacement.
   */
  public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeLong(version);
        dos.writeLong(0);
        int ln = entries.length;
        dos.writeShort(ln);
        for (int i = 0; i < ln;) {
	    dos.writeByte('+');
	    entries[i++].writeTo(dos);
        }
        dos.close();
        return bos.toByteArray();
    }


  public final void loadFromBytes(byte[] bytes) throws IOException {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
    
    long targetVersion = dis.readLong();
    long requestedVersion = dis.readLong();
    short commandCount = dis.readShort();
    // An empty command list with no base version, or with a base that matches, only moves the
    // version; entries stay and the listener is not called.
    if (commandCount == 0 && (requestedVersion == 0 || requestedVersion == version)) {
      version = targetVersion;
      return;
    }
    Hashtable prods = new Hashtable();
    short position = 0;
    // A nonzero requested version means a diff against the current entries, and it must match the
    // held version. New products then number after the existing ones; in a full load the table
    // starts empty and numbering starts at 0.
    if (requestedVersion != 0) { // инкрементальный update?
      if (requestedVersion != version) {
        throw new IOException("DIR: bad increment:" + requestedVersion
            + "->" + targetVersion+ ", but request " + version);
      }
      position = (short)entries.length;
      for (int i = 0; i < position; ++i) {
        Product existing = entries[i];
        prods.put(new Integer(existing.id), existing);
      }
    }
    for (int i = 0; i < commandCount; ++i) {
      char command = (char)dis.readByte();
      Product product = new Product();
      product.readFrom(dis);
      Integer key = new Integer(product.id);
      switch (command) {
        case '+':
          // '+' replaces any product with the same id. With 3 existing entries, a new id gets
          // sortOrder 4, and a replaced id keeps its old sortOrder.
          Product previous = (Product)prods.put(key, product);
          short sortOrder;
          if (previous == null) {// новая запись
            // after the entries, which a load numbered 1..n
            sortOrder = ++position;
          } else { // наследуем нумерацию
            sortOrder = previous.sortOrder;
          }
          product.sortOrder = sortOrder;
          break;
        case '-':
          // Removing an id that is not present does nothing.
          prods.remove(key);
          break;
        default:
          throw new IOException("Dir: unknown command: " + command);
      }
    }
    // Hashtable enumeration order is arbitrary, so the sort below sets the real order.
    Product[] prodArray = new Product[prods.size()];
    Enumeration prodList = prods.elements();
    for (int i = 0; prodList.hasMoreElements(); ) {
      prodArray[i++] = (Product)prodList.nextElement();
    }

    // сортировка по порядку, затем по имени
    TextUtil.sort(prodArray, prodArray.length, new ItemComparator() {
      public final int compare(Object e1, Object e2) {
        final Product p1 = (Product)e1;
        final Product p2 = (Product)e2;
        if (p1.sortOrder > p2.sortOrder) return 1;
        if (p1.sortOrder < p2.sortOrder) return -1;
        return p1.name.compareTo(p2.name);
      }
    });

    // renumerate
    for (int i = 0; i < prodArray.length; ++i) {
      prodArray[i].sortOrder = (short)(i + 1);
    }

    // State changes only after the whole stream is parsed, so an exception midway leaves version
    // and entries as they were.
    version = targetVersion;
    entries = prodArray;
    if (listener != null)
      listener.refresh();
  }

  /**
   * targetIndex must be at least 1 and below entries.length. Swapping sortOrder as well keeps the
   * new order when a later incremental load inherits sortOrder values.
   */
  public final void swapWithPrevious(int targetIndex) {
    int previousIndex = targetIndex - 1;

    Product target = entries[targetIndex];
    Product previous = entries[previousIndex];

    entries[targetIndex] = previous;
    entries[previousIndex] = target;
    
    short sortOrder = target.sortOrder;
    target.sortOrder = previous.sortOrder;
    previous.sortOrder = sortOrder;

    if (listener != null)
      listener.refresh();
  }
  
  
  /**
   * Builds ten fixed entries with version 0, numbered 0..9 by the loop at the end.
   */
  public static ProductDirectory createDefault() {
	ProductDirectory dir = new ProductDirectory();
	dir.version = 0;
	dir.entries = new Product[10];
	// The first entry takes two settings; the others take a single setting each.
	Setting[] fields = new Setting[2];
	final String phoneName = "Телефон";
	fields[0] = new Setting("Номер карты", 12, 12,
		3, true);
	fields[1] = new Setting("Контрольный код", 0, 3,
		1, false);
	dir.entries[0] = new Product('e', 4566, "e-port", 30, 300000000,
		fields);

	int price = 300000;
	int taxGroup = 30;
	dir.entries[1] = new Product('e', 4420, "МТС", taxGroup, price,
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[2] = new Product('e', 4165, "Билайн", 21, price,
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[3] = new Product('e', 4099, "МегаФон Москва", 100, price,
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[4] = new Product('e', 5534, "МегаФон Кавказ", 100, price,
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[5] = new Product('e', 4503, "МегаФон Северо-запад", 100, price, 
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[6] = new Product('e', 5614, "МегаФон Урал", 100, price, 
		new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[7] = new Product('e', 4505, "МегаФон Поволжье", 100, price, 
		new Setting(phoneName, 10, 10,
			1, true));
	
	dir.entries[8] = new Product('e', 4524, "СКАЙЛИНК Москва", 3000,
		price, new Setting(phoneName, 10, 10,
			1, true));

	dir.entries[9] = new Product('e', 4268, "НТВ-Плюс", 10, price,
		new Setting("Клиент", 10, 10,
			1, true));

	for (int i = 0; i < dir.entries.length; ++i) {
	  dir.entries[i].sortOrder = (short)i;
        }
	return dir;
    }
}
