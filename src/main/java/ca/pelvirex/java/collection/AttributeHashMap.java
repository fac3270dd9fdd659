/*
 * A HashMap keyed by attribute name that notifies every registered AttributeMapListener after
 * setValue or removeAttribute changes the map. The typed getters all go through getValueAsObject,
 * which throws NoSuchAttributeException for a missing or null value, and then cast to the
 * requested type.
 */
package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * <p>A HashMap of named attributes that notifies registered listeners
 * when attributes are set or removed.</p>
 *
 */
public class AttributeHashMap extends HashMap implements AttributeMap {
	private static Category log = Category.getInstance(AttributeHashMap.class.getName());
	
	protected Collection listeners = new ArrayList();
	
	public boolean hasValue(String name) {
		return get(name) != null;
	}
	
	public void setValue(String name, Object value) {
		// A null value throws NullPointerException here. A value equal to the stored one causes no
		// put and no notification.
		boolean changed = !value.equals(get(name));
		if(changed) {
			if(log.isDebugEnabled()) {
				if(get(name) == null) {
					log.debug("attribute '" + name + "' added: " + value);
				} else {
					log.debug("attribute '" + name + "' changed from " + get(name) + " to " + value);				
				}
			}
			put(name, value);
			// Listeners are called after the put, so a get inside a callback already sees the new
			// value.
			triggerOnSet(name, value);
		}
	}
	
	public void setValue(String name, int value) {
		setValue(name, Integer.valueOf(value));
	}
	
	public int getValueAsInt(String name) throws NoSuchAttributeException {
		// Throws ClassCastException if the stored value is not an Integer, for example one stored
		// as a String.
		return ((Integer)getValueAsObject(name)).intValue();
	}
	
	public String getValueAsString(String name) throws NoSuchAttributeException {
		return (String)getValueAsObject(name);
	}
	
	public Class getValueAsClass(String name) throws NoSuchAttributeException {
		return (Class)getValueAsObject(name);
	}
	
	public Object getValueAsObject(String name) throws NoSuchAttributeException {
		Object value = get(name);
		if(value == null) {
			throw(new NoSuchAttributeException(name));
		}
		return value;
	}
	
	public void registerListener(AttributeMapListener listener) {
		listeners.add(listener);
	}
	
	public void removeAttribute(String name) {
		remove(name);
		// Listeners are told even when the name had no value to remove.
		triggerOnRemove(name);		
	}
	
	private void triggerOnRemove(String name) {
		Iterator i = listenersOfClass(AttributeMapListener.class);
		while(i.hasNext()) {
			((AttributeMapListener)i.next()).onRemoveAttribute(this, name);
		}
	}

	/**
	 * Copies the matching listeners into a new list, so a listener registered during a callback is
	 * neither called in that round nor disturbs the iteration.
	 */
	protected Iterator listenersOfClass(Class listenerClass) {
		Collection results = new ArrayList();
		Iterator i = listeners.iterator();
		while(i.hasNext()) {
			Object currObj = i.next();
			if(listenerClass.isAssignableFrom(currObj.getClass())) {
				results.add(currObj);
			}
		}
		return results.iterator();
	}

	private void triggerOnSet(String name, Object value) {
		Iterator i = listenersOfClass(AttributeMapListener.class);
		while(i.hasNext()) {
			((AttributeMapListener)i.next()).onSetAttribute(this, name, value);
		}
	}
}
