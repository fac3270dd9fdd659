/*
 * Lists the immediate entries of one directory, keeps files, directories or both after the hidden,
 * ignore and accept filters, and orders them by name, case-folded name, size, modification time or
 * creation time. It returns one page of the result, or a text table of that page. Each call to
 * getFiles reads the directory afresh and uses the settings current at that moment, so setters
 * affect only later calls. Sorting goes through a TreeMap whose keys come from makeKey and are
 * compared by ToggleComparator, and paging is applied after sorting. toString builds its table
 * from the same getFiles call.
 */
package ca.pelvirex.java.io;

import ca.pelvirex.java.collection.ArraySubList;
import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Support sorting and returning of the contents of a directory.
 * 
 *
 */
public class DirectorySorter {
	/** Use to sort on in SubList to specify starting at beginning of list as opposed to a specific index */
	public static final int FROM_START = 0;
	/** flag for SubList to include all remaining elements in the sublist */
	public static final int SPANNING_ALL = -1;
	private File dir;
    /**
     * Sort field.
     * 
     */
    public enum SortField {
        NAME,
        NAME_NO_CASE,
        MODIFIED,
        CREATE,
        SIZE
    }
    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }
    /**
     * Compare Longs numerically and anything else as Strings, ASCENDING or DESCENDING.
     * 
     */
    public static class ToggleComparator implements Comparator<Object> {
        private SortOrder order;
        public ToggleComparator(SortOrder order) {
            this.order = order;
        }
        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments must be Longs for numeric order; every key built by makeKey is a
            // String, so directory sorting always takes the text branch.
            if (o1.getClass().equals(Long.class) && o2.getClass().equals(Long.class)) {
                // DESCENDING swaps the arguments rather than negating the result.
                return (order == SortOrder.ASCENDING ? ((Long)o1).compareTo((Long)o2) : ((Long)o2).compareTo((Long)o1));
            } else {
                // Non-Long values compare by their string form, so Integers 10 and 9 order as "10"
                // before "9".
                return (order == SortOrder.ASCENDING ? ("" + o1).compareTo("" + o2) : ("" + o2).compareTo("" + o1));
            }
        }
        
    }
    /** Match a file for acceptance or not */
    public interface Matcher {
    	/**
    	 * Does the file match?
    	 */
    	boolean matches(File f);
    	String getName();
    }
    
    /**
     * A null sortField is read by makeKey as NAME, and hidden entries are skipped unless
     * setIgnoreHidden(false) is called.
     */
    private SortOrder sortOrder = SortOrder.ASCENDING;
    private SortField sortField;
    private boolean ignoreHidden = true;
    /**
     * The ignore matcher rejects entries it matches, the accept matcher rejects entries it does
     * not match, and null disables either one.
     */
    private Matcher ignoreMatcher;
    private Matcher acceptMatcher;
    
	public DirectorySorter(File dir) {
		this.dir = dir;
	}
	public void setOrder(SortField field, SortOrder direction) {
	    this.sortField = field;
	    this.sortOrder = direction;
	}
	public void setIgnoreHidden(boolean hidden) {
	    this.ignoreHidden = hidden;
	}
	public void setIgnoreMatcher(Matcher matcher) {
	    this.ignoreMatcher  = matcher;
	}
	public void setAcceptMatcher(Matcher matcher) {
	    this.acceptMatcher  = matcher;
	}
    /**
     * The all-variants include files and directories, getFiles includes only files, and
     * getDirectories includes only directories.
     */
    public List<File> getAllFiles() {
        return getFiles(FROM_START, SPANNING_ALL, true, true);
    }
    public List<File> getAllFiles(int start, int span) {
        return getFiles(start, span, true, true);
    }
    public SubList<File> getFiles(int start, int span) {
        return getFiles(start, span, true, false);
    }
    public List<File> getFiles() {
        return getFiles(FROM_START, SPANNING_ALL, true, false);
    }
    public SubList<File> getDirectories(int start, int span) {
        return getFiles(start, span, false, true);
    }

    public List<File> getDirectories() {
        return getFiles(FROM_START, SPANNING_ALL, false, true);
    }
    /**
     * start is 1-based: an entry at 0-based position count is kept once count >= start - 1, so
     * start 0 and 1 both begin at the first entry and start 5 begins at the fifth; span caps how
     * many are kept, SPANNING_ALL means no cap, and 0 gives an empty page.
     */
    protected SubList<File> getFiles(int start, int span, boolean includeFiles, boolean includeDirs) {
        // listFiles returns null when dir is not a readable directory, so the loop below needs an
        // existing directory.
        File[] files = dir.listFiles();
        Comparator<Object> comparator = new ToggleComparator(sortOrder);
        // The TreeMap both sorts and deduplicates; size and time keys carry the name, so files that
        // share a size or time are all kept.
        Map<Object, File> fileBySortKey = new TreeMap<Object, File>(comparator);
        for (File curr : files) {
            // Only the requested kinds pass; an entry that is neither a regular file nor a
            // directory is never included.
            if (!((curr.isDirectory() && includeDirs) || (curr.isFile() && includeFiles))) {
                continue;
            }
            if (ignoreHidden && curr.isHidden()) {
                continue;
            }
            // The ignore matcher is tested before the accept matcher, so an entry that both match
            // is dropped.
            if (ignoreMatcher != null && ignoreMatcher.matches(curr)) {
                continue;
            }
            if (acceptMatcher != null && !acceptMatcher.matches(curr)) {
                continue;
            }
            Object key = makeKey(curr);
            // A key equal to an earlier one replaces that entry: under NAME_NO_CASE, "Readme" and
            // "README" share a key and only the one listed later survives.
            fileBySortKey.put(key, curr);
        }
        List<File> contents = new ArrayList<File>();
        int count = 0;
        // Order comes from the TreeMap's key order; count advances for every entry, even after the
        // page is full.
        for (Object key : fileBySortKey.keySet()) {
            File curr = fileBySortKey.get(key);
            if (start == FROM_START || count >= start -1) {
                if (span == SPANNING_ALL || contents.size() < span) {
                    contents.add(curr);
                }
            }
            count++;
        }
        // The page is already cut from the sorted entries. The superset size counts every raw entry,
        // including hidden and filtered ones.
        ArraySubList<File> result = new ArraySubList<File>(contents, start);
        result.setSupersetSize(files.length);
        return result;
    }
    private Object makeKey(File curr) {
        // Plain name order is case-sensitive String order, so "B" sorts before "a".
        if (sortField == null || sortField == SortField.NAME) {
            return curr.getName();
        } else if (sortField == SortField.NAME_NO_CASE) {
            return curr.getName().toUpperCase();
        } else if (sortField == SortField.SIZE) {
            return numberKey(curr.length(), curr);
        } else if (sortField == SortField.MODIFIED) {
            return numberKey(curr.lastModified(), curr);
        } else {
            try {
                return numberKey(Files.readAttributes(curr.toPath(), BasicFileAttributes.class).creationTime().toMillis(), curr);
            } catch (IOException e) {
                return numberKey(curr.lastModified(), curr);
            }
        }
    }
    /**
     * The number padded to sort as text, then the name, so that equal numbers do not collide.
     */
    private static String numberKey(long number, File curr) {
        // Example: a 1234-byte file a.txt gets "00000000000000001234 a.txt", so sizes 9 and 10
        // sort as "...09" before "...10" even though "9" follows "1" as text.
        return String.format("%020d ", number) + curr.getName();
    }
	@Override
	public String toString() {
		return toString(FROM_START, SPANNING_ALL, true, true);
	}
	public String toString(int from, int spanning) {
	    return toString(from, spanning, true, true);
	}

	public String toString(int from, int spanning, boolean includeFiles, boolean includeDirectories) {
	    String result = "Listing of " + 
	                ((includeFiles && includeDirectories) ? "everything" :  (includeFiles ? "files" : "directories"))
	                + " in: " +
                    dir.getAbsolutePath() + "\n";
	    // sortField is null by default, so this block runs even with default settings, and the
	    // length check below keeps an empty options line out of the result.
	    if (from != FROM_START || spanning != SPANNING_ALL || sortField != SortField.NAME || sortOrder == SortOrder.DESCENDING ||
	            acceptMatcher != null || ignoreMatcher != null) {
	        String line = "";
	        if (from != FROM_START) {
	            line += "from: "+ from + " ";
	        }
	        if (spanning != SPANNING_ALL) {
	            line += "spanning: " + spanning + " ";
	        }
	        if ( sortField != null) {
	            line += "sort: " + sortField + " ";
	        }
	        if (sortOrder == SortOrder.DESCENDING) {
	            line += "direction: descending ";
	        }
            if ( acceptMatcher != null) {
                line += "acceptor: " + acceptMatcher.getName() + " ";
            }
            if ( ignoreMatcher != null) {
                line += "ignorer: " + ignoreMatcher.getName() + " ";
            }
	        if (line.length() > 0) {
	            result += line + "\n";
	        }
	    }
	    // One getFiles result feeds both the width pass and the row pass, so the column width
	    // matches the rows printed.
	    SubList<File> files = getFiles(from, spanning, includeFiles, includeDirectories);
	    int maxLen = 0;
	    for (File curr : files) {
	        if (curr.getName().length() > maxLen) {
	            maxLen = curr.getName().length();
	        }
	    }
	    // The name column is one wider than the longest name, leaving room for the "/" that
	    // getFileLine adds to directories: names a.txt and docs give width 6, and "docs/" fits.
	    result += TextUtil.pad("Name", maxLen + 1) + "\t" + TextUtil.pad("Size", 16, " ", false, true) + "\t"  + "Modified" + "\n";
	    for (File curr : files) {
	        result += getFileLine(maxLen + 1, curr) + "\n";
	    }
	    return result;
	}
    private String getFileLine(int namePad, File curr) {
        // The modified column prints java.util.Date's default toString form of lastModified.
        return TextUtil.pad(curr.getName() + (curr.isDirectory() ? "/" : ""), namePad) + "\t" + TextUtil.pad("" + curr.length(), 16, " ", false, true) + 
            "\t" + new Date(curr.lastModified());
    }
    public static void main(String[] args) {
        // The first argument must name an existing directory; otherwise usage goes to standard
        // error and the process exits with status -1.
        if (args.length == 0 || !new File(args[0]).isDirectory()) {
            System.err.println("Usage: " + DirectorySorter.class.getName() + " DIR\nwhere DIR is an existing folder.");
            System.exit(-1);
        }
        File inDir = new File(args[0]);
        DirectorySorter sorter = new DirectorySorter(inDir);
        System.out.println(sorter);
        // A fresh sorter resets the order and the matchers.
        sorter = new DirectorySorter(inDir);
        sorter.setOrder(SortField.SIZE, SortOrder.DESCENDING);
        System.out.println(sorter.toString());
        sorter.setOrder(SortField.SIZE, SortOrder.ASCENDING);
        System.out.println(sorter.toString(0, 15));
        sorter.setOrder(SortField.SIZE, SortOrder.DESCENDING);
        // Largest first, starting at the fifth entry and listing at most 20.
        System.out.println(sorter.toString(5, 20));
        sorter.setOrder(SortField.SIZE, SortOrder.DESCENDING);
        // The accept matcher upper-cases names, so entries starting with c or C are listed; it
        // stays on this sorter until a new one is made below.
        sorter.setAcceptMatcher(new Matcher() {
            @Override
            public boolean matches(File f) {
                return f.getName().toUpperCase().startsWith("C");
            }
			@Override
			public String getName() {
				return "Starts with C";
			}
        });
        System.out.println(sorter.toString());
        sorter = new DirectorySorter(inDir);
        sorter.setOrder(SortField.MODIFIED, SortOrder.DESCENDING);
        System.out.println(sorter.toString());
    }
    private static void dumpList(Object[] vals, ToggleComparator toggleComparator) {

        // vals must be non-empty, since its first element supplies the printed type name.
        System.out.println(vals[0].getClass().getName() + " " + toggleComparator.order);
        Map<Object,String> sorted = new TreeMap<Object, String>(toggleComparator);
        for (Object curr : vals) {
            // Values the comparator finds equal share one key, so only one is printed; for
            // example, Long 5 and the String "5" compare equal as text.
            sorted.put(curr, curr + "");
        }
        for (Object key : sorted.keySet()) {
            String val = sorted.get(key);
            System.out.println(val);
        }
        
    }

}
