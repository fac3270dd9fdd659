/*
 * Takes a one-time snapshot of a directory's free and total space, with readable size strings and
 * the used share, all fields marked as attributes.
 */
package ca.pelvirex.java.file;

import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.util.TextUtil;

import java.io.File;

public class FreeSpaceInfo
{
	@XMLNodeType("attribute")
	private final long freeSpace;
	@XMLNodeType("attribute")
	private final String freeSpaceStr;
	@XMLNodeType("attribute")
	private final long totalSpace;
	@XMLNodeType("attribute")
	private final String totalSpaceStr;
	@XMLNodeType("attribute")
	private final String percentUsed;
	@XMLNodeType("attribute")
	private final File dir;
	
	public FreeSpaceInfo(File dir)
	{
		this.dir = dir;
		freeSpace = dir.getFreeSpace();
		freeSpaceStr = TextUtil.lengthToString(freeSpace);
		totalSpace = dir.getTotalSpace();
		totalSpaceStr = TextUtil.lengthToString(totalSpace);
		// Used share rounded to one decimal: total 3 and free 1 give 2/3*1000 = 666.67, rounded to
		// 667, /10 = "66.7%". A total of 0 gives NaN, which Math.round turns into 0, so "0.0%".
		percentUsed = "" + (((double)Math.round((double)(totalSpace - freeSpace) / totalSpace * 1000))/10) + "%";
	}
	
	public long getFreeSpace()
	{
		return freeSpace;
	}
	
	public long getTotalSpace()
	{
		return totalSpace;
	}
	
	public String getPercentUsed()
	{
		return percentUsed;
	}

	public File getDirectory() 
	{
		return dir;
	}
}
