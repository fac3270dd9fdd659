package ca.pelvirex.java.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps at most maxSize keys, evicting the least recently used on put.
 */
public class MRUHashMap<K,V> extends HashMap<K,V> {

    private List<K> keysMRU = new ArrayList<K>();

    private int maxSize;
    
    public MRUHashMap(int maxSize) {
    	this.maxSize = maxSize;
    }

	@Override
	public V get(Object key) {
		// Only a key in the map moves to the front.
		if (containsKey(key)) {
			keysMRU.remove(key);
			keysMRU.add(0, (K)key);
		}
		return super.get(key);
	}
    
    @Override
    public V put(K key, V value) {
    	// Only a new key evicts the last key, before it is inserted.
    	if(keysMRU.size() >= maxSize && !containsKey(key)) {
    		K todel = keysMRU.remove(keysMRU.size()-1);
    		super.remove(todel);
    	}
    	keysMRU.remove(key);
    	keysMRU.add(0, key);
    	return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
    	keysMRU.remove(key);
    	return super.remove(key);
    }
}
