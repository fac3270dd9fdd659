package ca.pelvirex.java.collection;

import java.util.List;

/**
 * A list that can inform an object which elements were added to and
 * removed from it.
 */
public interface JournaledList<E> extends List<E> {
	/**
	 * @return All removed elements since the last {@link #takeRemoved() take} call.
	 */	
	public List<E> getRemoved();	
	/**
	 * Returns what was removed since the last take and starts a fresh journal.
	 */
	public List<E> takeRemoved();

	/**
	 * <p>Reset the list and forget what's been removed.</p>
	 */
	public void clearRemoved();
    
	/** @return all added elements since last take */
	public List<E> getAdded();

	/** @return all added elements. Empties the inner list */
	public List<E> takeAdded();

	/** Reset the list and forget what's been added. */
	public void clearAdded();
    
	/**
	 * <p>Forgets what's been added and removed without changing the list contents.</p>
	 */
	public void reset();
    
	/**
	 * Adds without recording the item in the added journal.
	 */
	public void addQuietly(E item);
    
	public boolean removeQuietly(E item);
    
	/**
	 * Empties both the added and removed journals.
	 */
	public void clearModifications();
}
