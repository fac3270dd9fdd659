package ca.pelvirex.java.collection;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p><em>SubList</em> is a version of an <code>ArrayList</code> that
 * holds a page of a larger set of items.  This class takes an
 * enumeration or collection and cherrypicks the allowed amount of
 * output either from the parameters passed in to the constructor, or
 * as defaults from defined constants.</p>
 *
 */
@MapTo.XMLMapTo("sublist")
public class ArraySubList<E> extends ArrayList<E> implements
		SubList<E> {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(ArraySubList.class);
	/**
	 * <p>Size of superset.</p>
	 */
	@XMLNodeType("attribute")
	@XMLNodeName("super-count")
	@GetMethod("getSuperSetSize")
	protected int superSetCount = 0;
	
	@XMLNodeType("attribute")
	@XMLNodeName("from")
	protected int startPos = 0;
	
	@GetMethod("getEndIndex")
	@SetMethod("setEndIndex")
	@XMLNodeType("attribute")
	protected int endIndex;
	
	/**
	 * <p>Constructs a SubList that contains no data.</p>
	 */
	public ArraySubList() {
		
	}
	
	/**
	 * Builds an empty page that records only its position and the superset size.
	 */
	public ArraySubList(int startPos, int supersetSize) {
		this.startPos = startPos;
		this.superSetCount = supersetSize;
	}
	
	/**
	 * <p>Takes all items of the enumeration.</p>
	 */
	public ArraySubList(Enumeration<E> results) {
		populateFrom(results, SubList.FROM_START, SubList.SPANNING_ALL);
	}
	
	/**
	 * <p>Generates a subset of the collection passed in starting from
	 * the beginning and going for all the rest of the collection.</p>
	 */
	public ArraySubList(Collection<E> src) {
		this(src, SubList.FROM_START, SubList.SPANNING_ALL);
	}
	
	/**
	 * <p>Generates a subset of the collection passed in.  This is used
	 * as the source of a set of data.  This parses out a subset of
	 * the collection passed in.</p>
	 *
	 * @param src The source {@link Collection} to parse out data
	 * (zero indexed).  Lets pretend that this collection contains: [A,
	 * B, C, D, E].
	 * @param starting Index to start from (in this example a
	 * starting index of 0 would mean the data set had A, B, C, D, E;
	 * a starting index of 1 would mean the data set had B, C, D, E; a
	 * starting index of 2 would mean the data set had C, D, E)
	 * @param spanning Number of values to span (in this example if
	 * the source collection was <code>[A, B, C, D, E]</code> and the
	 * starting index was 1 and the number spanning is 2 then the
	 * results would contain <code>[B, C]</code>).
	 */
	public ArraySubList(Collection<E> src, int starting, int spanning) {
		populateFrom(src, starting, spanning);
	}
	
	private void setSize(int size) {}
	
	/**
	 * Superset index of the last held item. With startPos 10 and five items this is 14. An empty
	 * list gives 0.
	 */
	private int getEndIndex() {
		if(size() == 0) return 0;
		return this.startPos + size() - 1;
	}
	
	private void setEndIndex(int idx) {
	}
	
	/**
	 * Construct a sub list from the items of an enumeration, starting
	 * at the given position.  All items are counted towards the
	 * superset size.
	 * @param results source of the items
	 * @param startPos zero indexed position of the first item to take
	 * @param spanning Maximum number of items to take, or
	 * {@link SubList#SPANNING_ALL} to take all remaining items.
	 */
	public ArraySubList(Enumeration<E> results, int startPos, int spanning) {
		populateFrom(results, startPos, spanning);
	}
	
	/**
	 * Takes every item of results as the page. superSetCount is not set here.
	 */
	public ArraySubList(Collection<E> results, int startPos) {
		addAll(results);
		this.startPos = startPos;
	}
	
	/**
	 * Every element is counted in superSetCount, including those skipped before and after the
	 * page, so the superset size is the full enumeration length. For example, five items with
	 * startPos 1 and spanning 2 hold positions 1 and 2, and superSetCount is 5.
	 */
	private void populateFrom(Enumeration<E> results, int startPos, int spanning) {
		this.superSetCount = 0;
		this.startPos = startPos;
		Object currResult = null;
		while(results.hasMoreElements()) {
			currResult = results.nextElement();
			
			// Elements before startPos are counted but not added.
			if(this.superSetCount >= startPos) {
				if(spanning != SubList.SPANNING_ALL && 
						this.superSetCount >= startPos + spanning) {
					log.debug("skipped element: " + this.superSetCount + ": " + currResult);
				} else {
					add((E)currResult);
					log.debug("added element: " + this.superSetCount + ": " + currResult);
				}
			}
			this.superSetCount++;
		}
	}
	
	/**
	 * If starting is at or past the source size, the list stays empty, superSetCount stays 0 and
	 * startPos keeps its prior value.
	 */
	private void populateFrom(Collection<E> src, int starting, int spanning) {
		this.superSetCount = 0;
		
		// If the starting value is higher than the list
		// we just return now
		if(starting >= src.size()) return;
		
		setSupersetSize(src.size());

		// If spanning all then use whole list
		if(spanning == SubList.SPANNING_ALL) {
			// SPANNING_ALL is replaced by the source size so the loop bound covers every remaining
			// item.
			spanning = src.size();
		}
		
		List<E> srcList;
		
		// Make a list out of src
		if(src instanceof List) {
			// A List is read by index directly. Other collections are copied so they can be read
			// by index in their iteration order.
			srcList = (List<E>)src;
		} else {
			srcList = new ArrayList<E>(src);
		}
		
		// A negative starting is treated as 0, and startPos records that clamped value.
		int first = Math.max(starting, 0);
		this.startPos = first;
		int currNum = first;
		// Stops after spanning items or at the end of the source. For [A, B, C, D, E] with
		// starting 3 and spanning 5, the list holds D and E.
		while(currNum - first < spanning && currNum < srcList.size()) {
			add(srcList.get(currNum++));
		}
	}

	public E getFirst() {
		return size() > 0 ? get(0) : null;
	}
	
	public int getSuperSetSize() {
		return superSetCount;
	}
	
	public void setSupersetSize(int size) {
		this.superSetCount = size;
	}
	
	public int getStartPos() {
		return startPos;
	}
}
