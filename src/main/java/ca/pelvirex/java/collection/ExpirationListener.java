package ca.pelvirex.java.collection;

/*
 * This interface allows you to notice when an object expires and give
 * additional time.
 * 
 */
public interface ExpirationListener {
  /**
   * A listener for objects found in this list. This method should
   * return <em>true</em> if the item should be <em>extended</em>,
   * i.e., not be removed from the list.
   * 
   * @param obj
   * @return true if this item is to be extended
   */
  public boolean extend(Object obj);

}
