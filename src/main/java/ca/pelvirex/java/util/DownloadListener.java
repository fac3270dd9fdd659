/*
 * Receives a download's start details, then ProgressCalculator snapshots during the transfer and
 * at its end.
 */
package ca.pelvirex.java.util;

import java.net.URL;
import java.util.Date;

public interface DownloadListener {
	void onStart(URL url, long len, Date lastModified);

	void onProgress(ProgressCalculator progressCalculator);

	void onEnd(ProgressCalculator progressCalculator);
}
