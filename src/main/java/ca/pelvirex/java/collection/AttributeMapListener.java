package ca.pelvirex.java.collection;

/**
 * <p>Notified when attributes of an {@link AttributeMap} are set or removed.</p>
 *
 */
public interface AttributeMapListener {
	/**
	 * AttributeHashMap calls this after storing the value, and only when it changed.
	 */
	public void onSetAttribute(AttributeMap attributes, String name, Object value);
	public void onRemoveAttribute(AttributeMap attributes, String name);
}
