import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Product implements ListItem {
	
	/**Ид. в базе данных*/
	public int id;
	
	/**Тип продукта*/
	public char type;

	/**Наименование*/
	public String name;

	/**Настройки*/
	public Setting[] options;
	
	/**Начальное значение без НДС*/
	public long startValue;

	/**Конечное значение без НДС*/
	public long endValue;
	
	/**Налоговая ставка, умноженная на миллион*/
	public int taxRate;
	
	/**Вес сортировки*/
	public short sortOrder;
	
	public Product() {
		
	}
	
	/**
	 * @param type Тип
	 * @param id Ид. в БД
	 * @param name Наименование
	 * @param start Начальное значение
	 * @param end Конечное значение
	 * @param options Настройки
	 */
	public Product(char type, int id, String name, int start, int end, Setting[] options) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.options = options;
		startValue = start;
		endValue = end;
	}
	
	/**
	 * @param type Тип
	 * @param id Ид. в БД
	 * @param name Наименование
	 * @param start Начальное значение
	 * @param end Конечное значение
	 * @param option Настройка
	 */
	public Product(char type, int id, String name, int start, int end, Setting option) {
		this.type = type;
		this.id = id;
		this.name = name;
		options = new Setting[1];
		options[0] = option;
		startValue = start;
		endValue = end;
	}
	
	/**
	 * @return <code>true</code>, если тип продукта 'p'
	 */
	public final boolean isPeriodic() {
		return type == 'p';
	}
	
	/**
	 * @return <code>true</code> - Начальное значение равно конечному, <code>false</code> - значения различны
	 */
	public final boolean hasSameValues() {
		return startValue == endValue;
	}
	
	/**
	 * @return Начальное значение с НДС
	 */
	public final long getStartPrice() {
		return addTax(startValue);
	}
	
	/**
	 * @return Конечное значение с НДС
	 */
	public final long getEndPrice() {
		return addTax(endValue);
	}
	
	/**
	 * Возвращает цену без НДС
	 */
	public final long stripTax(long price) {
		if (taxRate == 0) {
			return price;
		}
		// Computes ten times the untaxed price, then rounds. For example, 1180 at rate 180000
		// gives 11800000000/1180000 = 10000, which rounds to 1000.
		price = 10L * price * 1000000L;
		price = price / (1000000L + taxRate);
		return roundTenths(price);
	}
	
	/**
	 * Возвращает цену с НДС
	 * @param price Цена БЕЗ НДС
	 */
	public final long addTax(long price) {
		if (taxRate == 0) {
			return price;
		}
		// Dividing by 100000 instead of 1000000 leaves one extra decimal digit for rounding. For
		// example, 1000 at rate 180000 gives 1180000000/100000 = 11800, which rounds to 1180.
		price = price * (1000000L + taxRate);
		price = price / 100000L;
		return roundTenths(price);
	}
	
	/**
	 * Делит на 10 с округлением
	 */
	private static long roundTenths(long value) {
		long remainder = value % 10L;
		value = (value - remainder) / 10L;
		if (remainder >= 5L) {
			value++;
		}
		return value;
	}
	
	public final int getColor(boolean selected) {
		return 0;
	}

	public final String getTitle() {
		return name;
	}

	public final Image getIcon() {
		return null;
	}

	/**
	 * Field order must match writeTo exactly. A count of 0 gives null options.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		id = in.readInt();
		type = (char)in.readByte();
		name = in.readUTF();
		startValue = in.readLong();
		endValue = in.readLong();
		taxRate = in.readInt();
		sortOrder = in.readShort();
		// The count is a signed byte. writeTo stores options.length in one byte, so only lengths 0
		// to 127 read back the same.
		byte count = in.readByte();
		if (count == 0) {
			options = null;
			return;
		}
		options = new Setting[count];
		for (int i = 0; i < count; i++) {
			Setting setting = new Setting();
			options[i] = setting;
			setting.required = in.readBoolean();
			setting.kind = in.readByte();
			setting.minLength = in.readByte();
			setting.maxLength = in.readByte();
			setting.text = in.readUTF();
		}
	}

	/**
	 * Null options are written as a count of 0. name and each setting text must be non-null for
	 * writeUTF.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeByte(type);
		out.writeUTF(name);
		out.writeLong(startValue);
		out.writeLong(endValue);
		out.writeInt(taxRate);
		out.writeShort(sortOrder);
		if (options == null) {
			out.writeByte(0);
			return;
		}
		out.writeByte(options.length);
		for (int i = 0; i < options.length; i++) {
			Setting setting = options[i];
			out.writeBoolean(setting.required);
			out.writeByte(setting.kind);
			out.writeByte(setting.minLength);
			out.writeByte(setting.maxLength);
			out.writeUTF(setting.text);
		}
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Product ");
		buffer.append(id);
		buffer.append(".");
		buffer.append(name);
		buffer.append("/");
		buffer.append(type);
		buffer.append("/");
		buffer.append(startValue);
		buffer.append(" - ");
		buffer.append(endValue);
		buffer.append(" ;");
		buffer.append(taxRate);
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				Setting setting = options[i];
				buffer.append("\n\t[");
				buffer.append(setting.text);
				buffer.append(" ");
				buffer.append(setting.kind);
				buffer.append("[");
				buffer.append(setting.minLength);
				buffer.append("-");
				buffer.append(setting.maxLength);
				buffer.append("]");
				if (setting.required) buffer.append(",required");
				buffer.append("]");
			}
		}
		return buffer.toString();
	}

}
