/*
 * Tracks progress of a job counted in bytes or other units, recomputing every figure and display
 * string on each update call. The constructor records the start time and runs update once, so the
 * strings are filled before any progress is reported. setStyle, setUnitName and setAction return
 * the calculator for chaining and change how later updates and toEndString format values. update
 * derives percent, rate since start, a smoothed average rate and an eta, then joins them into
 * asStr, which toString and equals use.
 */
package ca.pelvirex.java.util;

import org.apache.log4j.Logger;

public class ProgressCalculator
{
	private static final Logger log = Logger.getLogger(ProgressCalculator.class);

	/**
	 * Transfer formats counts through TextUtil; Processing prints raw counts and rates per
	 * "object".
	 */
	public enum Style
	{
		Transfer,
		Processing
	}

	/**
	 * Weight of the newest rate in the moving average, so each update moves the average only 0.5%
	 * toward the current rate.
	 */
	private static final double SMOOTHING_FACTOR = 0.005;
	public long currBytes;
	public String currBytesStr;
	public long totalBytes;
	public String totalBytesStr;
	public double pct;
	public String pctStr;
	public double rateInBytesPerSecond = 0.0;
	public String rateStr;
	public long elapsedInMillis;
	public String elapsedStr;
	public long etaMillis;
	public String etaStr;
	public String asStr = "";
	public final long start;
	public double averageRate = 0.0;
	public String averageRateStr;
	String action = "copied";
	/**
	 * True sends counts and elapsed time through TextUtil; false prints them as plain numbers.
	 */
	private boolean collapseProgress = true;
	private Style style = Style.Transfer;
	/**
	 * Null formats the average rate through TextUtil.rateToString; otherwise it is a plain number
	 * followed by this name and "s/s".
	 */
	private String unitName;

	public ProgressCalculator(long totalBytes)
	{
		this(0, totalBytes);
	}

	public ProgressCalculator(long currBytes, long totalBytes)
	{
		this.totalBytes = totalBytes;
		start = System.currentTimeMillis();
		update(currBytes);
	}

	public ProgressCalculator setAction(String action)
	{
		this.action = action;
		return this;
	}

	public Style getStyle()
	{
		return style;
	}

	/**
	 * setStyle overwrites unitName, so call setUnitName after it; strings already built keep their
	 * old format until the next update.
	 */
	public ProgressCalculator setStyle(Style style)
	{
		this.style = style;
		if (style == Style.Transfer)
		{
			unitName = null;
			collapseProgress = true;
		}
		else if (style == Style.Processing)
		{
			unitName = "object";
			collapseProgress = false;
		}
		else
		{
			// Only a null style reaches here, since both constants are handled above.
			log.warn("Unhandled style: " + style + ".  Defaulting to transfer.");
			setStyle(Style.Transfer);
		}
		return this;
	}

	public ProgressCalculator setUnitName(String unitName)
	{
		this.unitName = unitName;
		return this;
	}

	public void update(long currBytes)
	{
		this.currBytes = currBytes;
		elapsedInMillis = System.currentTimeMillis() - start;
		if (collapseProgress)
		{
			this.totalBytesStr = TextUtil.lengthToString(totalBytes);
			currBytesStr = TextUtil.lengthToString(currBytes);
			elapsedStr = TextUtil.millisToString(elapsedInMillis);
		}
		else
		{
			totalBytesStr = "" + totalBytes;
			currBytesStr = "" + currBytes;
			elapsedStr = "" + elapsedInMillis;
		}
		if (totalBytes <= 0)
		{
			pct = 0;
			pctStr = "?";
		}
		else
		{
			pct = ((double) currBytes / (double) totalBytes) * 100;
			pctStr = TextUtil.percentage(currBytes, totalBytes);
		}
		double durationS = (double) elapsedInMillis / 1000;
		// Under one millisecond the previous rate is kept, which avoids dividing by zero.
		if (durationS > 0)
		{
			rateInBytesPerSecond = currBytes / durationS;
		}
		rateStr = TextUtil.bitrate(currBytes, elapsedInMillis);
		// Seeds the average with the first nonzero rate: a first rate of 1000 gives 1000, and a
		// next rate of 2000 gives 0.005*2000+0.995*1000 = 1005.
		if (averageRate == 0)
		{
			averageRate = rateInBytesPerSecond;
		}
		averageRate = SMOOTHING_FACTOR * rateInBytesPerSecond + (1 - SMOOTHING_FACTOR) * averageRate;
		// Round to two decimals to keep the rate string short
		if (unitName != null)
		{
			// The cast truncates, so 3.4567 becomes 345 and then 3.45.
			averageRateStr = ((int) (averageRate * 100)) / 100.0 + " " + unitName + "s/s";
		}
		else
		{
			averageRateStr = TextUtil.rateToString(averageRate);
		}
		long remain = totalBytes - currBytes;
		// 500 bytes per second gives 2 ms per byte, so 10000 remaining bytes give an eta of 20000
		// ms.
		double mspb = (1.0 / averageRate) * 1000.0;
		etaMillis = (long) (remain * mspb);
		// Show eta only after we've run a bit
		if (elapsedInMillis < 2 * 1000)
		{
			etaStr = "n/a";
		}
		else
		{
			etaStr = TextUtil.millisToString(etaMillis);
		}
		asStr = currBytesStr + " of " + totalBytesStr + "  " + pctStr + "  " + averageRateStr + "  eta: " + etaStr;
	}

	public boolean equals(Object obj)
	{
		// Two calculators are equal when their summary text matches, whatever their other fields.
		return (obj instanceof ProgressCalculator) && (((ProgressCalculator) obj).asStr.equals(asStr));
	}

	public String toString()
	{
		return asStr;
	}

	public String toEndString()
	{
		return totalBytesStr + " " + action + " in " + elapsedStr + "  (" + averageRateStr + ")";
	}
}
