/*
 * Declares a store of named values whose typed getters throw NoSuchAttributeException when a name
 * has no value, plus listener registration for set and remove events.
 */
package ca.pelvirex.java.collection;

/**
 * <p>An interface for a map of named attribute values.</p>
 *
 */
public interface AttributeMap {
	public abstract void setValue(String name, Object value);

	public abstract void setValue(String name, int value);

	public abstract int getValueAsInt(String name)
			throws NoSuchAttributeException;

	public abstract String getValueAsString(String name)
			throws NoSuchAttributeException;

	public abstract Class getValueAsClass(String name)
			throws NoSuchAttributeException;

	public abstract Object getValueAsObject(String name)
			throws NoSuchAttributeException;

	/**
	 * Lets callers test for a name without catching NoSuchAttributeException.
	 */
	public abstract boolean hasValue(String name);

	public abstract void removeAttribute(String name);

	public abstract void registerListener(AttributeMapListener listener);

}
