package ca.pelvirex.java.collection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>An ArrayList that can journal it's own list of deleted and added
 * items.</p>
 *
 */
public class JournaledArrayList<E> extends ArrayList<E> implements
		JournaledList<E> {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(JournaledArrayList.class);

	/**
	 * Journals of changes since the last take or clear. Being transient, they are not serialized.
	 */
	private transient List<E> added = new ArrayList<E>();
	private transient List<E> removed = new ArrayList<E>();

	public JournaledArrayList() {

	}

	/**
	 * The journals start empty again after the list is read back.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		added = new ArrayList<E>();
		removed = new ArrayList<E>();
	}

	@Override
	public boolean add(E e) {
		added.add(e);
		if (super.contains(e)) {
			log.debug("break");
		}
		return super.add(e);
	}

	@Override
	public void add(int index, E element) {
		added.add(element);
		super.add(index, element);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		added.addAll(c);
		return super.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		added.addAll(c);
		return super.addAll(index, c);
	}

	@Override
	public E remove(int index) {
		E item = super.remove(index);
		removed.add(item);
		return item;
	}

	@Override
	public boolean remove(Object o) {
		// Removal is journaled only if the item was present. One matching entry is also struck
		// from added.
		boolean done = super.remove(o);
		if (done) {
			removed.add((E) o);
		}
		added.remove(o);
		return done;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// Each element of c found in the list is journaled once, even when the list holds several
		// copies.
		for (Object curr : c) {
			if (contains(curr))
				removed.add((E) curr);
		}
		return super.removeAll(c);
	}

	/**
	 * Hands the current journal to the caller and starts a new one.
	 */
	public List<E> takeRemoved() {
		List<E> taken = removed;
		removed = new ArrayList<E>();
		return taken;
	}

	public List<E> takeAdded() {
		List<E> taken = added;
		added = new ArrayList<E>();
		return taken;
	}

	/**
	 * Every current element goes to removed, and added is emptied.
	 */
	@Override
	public void clear() {
		added.clear();
		for (E curr : this) {
			removed.add(curr);
		}
		super.clear();
	}

	/**
	 * Forgets all added and removed items without changing the
	 * contents of the list.
	 */
	public void reset() {
		added.clear();
		removed.clear();
	}

	/**
	 * <p>Adds the item without affect the list of changes to unsaved items.</p>
	 */
	public void addQuietly(E item) {
		super.add(item);
	}

	/**
	 * <p>Removes the item without affect the list of changes to unsaved items.</p>
	 */
	public boolean removeQuietly(E item) {
		return super.remove(item);
	}

	/**
	 * <p>Syntatical sugar for getRemoved.clear()</p>
	 */
	public void clearRemoved() {
		removed.clear();
	}

	/**
	 * <p>Syntatical sugar for getAdded.clear()</p>
	 */
	public void clearAdded() {
		added.clear();
	}

	/**
	 * <p>Syntatical sugar for calling clearRemoved and clearAdded.</p>
	 */
	public void clearModifications() {
		clearAdded();
		clearRemoved();
	}

	/**
	 * <p>Get all non-persisted added items since last journal reset.</p>
	 */
	public List<E> getAdded() {
		return added;
	}

	/**
	 * <p>Get all removed items since last journal reset.</p>
	 */
	public List<E> getRemoved() {
		return removed;
	}

}
