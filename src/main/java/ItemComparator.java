/**
 * Ordering callback for TextUtil.sort, which treats any result above zero as out of order.
 */
public interface ItemComparator {
	
	public abstract int compare(Object first, Object second);

}
