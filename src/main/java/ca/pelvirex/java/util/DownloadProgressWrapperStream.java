/*
 * An OutputStream wrapper that passes each byte on to another stream and counts the bytes from a
 * starting offset. It reports a shared ProgressCalculator to a DownloadListener every 1024 bytes
 * and again on close. Without a given listener it uses a console listener that redraws one status
 * line.
 */
package ca.pelvirex.java.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public class DownloadProgressWrapperStream extends OutputStream {

	private final OutputStream out;
	private final DownloadListener listener;
	/**
	 * Starts at startFrom, so a resumed transfer counts bytes already present and reports at
	 * absolute positions: from 1000, the first report comes at 1024.
	 */
	private long pos;
	private final long totalLen;
	private final long start;
	private final ProgressCalculator progress;

	private static class SysOutListener implements DownloadListener {
		private Object lastInfo;

		@Override
		public void onStart(URL url, long bytes, Date lastModified) {
			
		}
		
		@Override
		public void onProgress(ProgressCalculator info) {
			// Prints only when the text changes; the "\r" returns to the line start so the next
			// update overwrites it.
			if (!info.toString().equals(lastInfo)) {
				System.out.print(TextUtil.pad(info.toString() + "\r", 60, " ", false, true));
				System.out.flush();
				lastInfo = info.toString();
			}
		}

		@Override
		public void onEnd(ProgressCalculator info) {
			System.out.println(TextUtil.pad(info.toEndString(), 60));
		}
		
	}
	
	public DownloadProgressWrapperStream(OutputStream out, DownloadListener listener, long startFrom, long totalLen) {
		this.out = out;
		this.listener = listener;
		this.pos = startFrom;
		this.totalLen = totalLen;
		this.start = System.currentTimeMillis();
		this.progress = new ProgressCalculator(pos, totalLen);
	}

	public DownloadProgressWrapperStream(OutputStream out, long startFrom, long len) {
		this(out, new SysOutListener(), startFrom, len);
	}
	
	/**
	 * OutputStream's array write methods call this method once per byte, so every byte goes
	 * through the counter.
	 */
	@Override
	public void write(int b) throws IOException {
		out.write(b);
		pos++;
		// report progress once per kilobyte written
		if (pos % 1024 == 0) {
			this.progress.update(pos);
			listener.onProgress(progress);
		}
	}
	
	@Override
	public void flush() throws IOException {
		this.out.flush();
	}
	
	/**
	 * The target is closed before the final update, so if close throws, onEnd is not called.
	 */
	public void close() throws IOException {
		this.out.close();
		this.progress.update(pos);
		listener.onEnd(progress);
	}

}
