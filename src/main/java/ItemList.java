/**
 * A list of items for display. Indexes run from 0 to size()-1. Callers check hasImages before
 * asking an item for its image.
 */
public interface ItemList {
	
	/**
	 * Возвращает общее количество пунктов списка.
	 * @return Количество пунктов списка.
	 */
	public int size();
	
	/**
	 * Возвращает пункт списка, находящийся по заданному индексу.
	 * Пункты списка индексируются с 0 до количества пунктов минус 1.
	 * @param index Индекс пункта списка.
	 * @return Пункт списка или <code>null</code>.
	 */
	public ListItem itemAt(int index);
	
	/**
	 * Список предназначен только для чтения.
	 * @return <code>true</code> - Список предназначен только для чтения.
	 * <code>false</code> - Пользователь может изменять элементы списка.
	 */
	public boolean isReadOnly();
	
	/**
	 * Возвращает <code>true</code>, если пункты списка содержат изображения,
	 * <code>false</code> - в противном случае.
	 * Вызов <code>ItemList.itemAt(int n).getIcon()</code>
	 * следует выполнять только для списков, имеющих изображения.
	 */
	public boolean hasImages();

}
