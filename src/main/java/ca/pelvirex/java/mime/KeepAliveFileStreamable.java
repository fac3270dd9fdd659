package ca.pelvirex.java.mime;

import ca.pelvirex.java.throwable.NotImplementedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An extension of FileStreamable that keeps the underlying file alive while
 * it is being read. It adds a delay for up to a given number of seconds
 * while waiting for the file to be read, or when it tries to read past
 * the end of the file.
 *
 */
public class KeepAliveFileStreamable extends FileStreamable {
	/** This sleeps for the given second, if we cant find anything after that
	 * something is wrong, so we just bail out, and let somebody else complain*/
	private int seconds;
	

	/**
	 * Wraps a stream so that running out of data is retried once a second, up to seconds retries,
	 * letting a file still being written be read further. Only the reads and available() work;
	 * skip, mark and reset throw.
	 */
	public class KeepAliveStreamWrapper extends InputStream {

		private InputStream wrapped;
		@Override
		public void close() throws IOException {
			wrapped.close();
		}
		@Override
		public synchronized void mark(int readlimit) {
			throw new NotImplementedException();
		}
		@Override
		public boolean markSupported() {
			return false;
		}
	
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Read with the same waiting as read(byte[]).
			byte[] buff = new byte[len];
			int cnt = read(buff);
			if (cnt > 0) {
				System.arraycopy(buff, 0, b, off, cnt);
			}
			return cnt;
		}
		@Override
		public synchronized void reset() throws IOException {
			throw new NotImplementedException();
		}
		@Override
		public long skip(long n) throws IOException {
			throw new NotImplementedException();
		}
		public KeepAliveStreamWrapper(InputStream wrapped){
			this.wrapped = wrapped;
		}
		@Override
		public int read(byte[] b) throws IOException {
			int count = 0;
			int cnt = wrapped.read(b);
			// A count of 0 or -1 triggers retries. With seconds = 3, reads retry after 1, 2 and 3
			// s, and -1 is returned after the fourth sleep.
			while(cnt <= 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interruption stops the waiting and returns the last count, which is 0 or -1.
					break;
				}
				
				count++;
				if(count > seconds){
					return -1;
				}
				cnt = wrapped.read(b);
			}
			return cnt;
		}
		@Override
		public int read() throws IOException {
			int count = 0;
			int cnt = wrapped.read();
			// Data was there, so return at once without sleeping.
			if(cnt != -1){
				return cnt;
			}
			while(cnt == -1){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				
				count++;
				if(count > seconds){
					return -1;
				}
				cnt = wrapped.read();
			}
			return cnt;
		}
		/**
		 * Unlike InputStream.available, this blocks while nothing is available and returns -1 once
		 * the retries run out.
		 */
		public int available() throws IOException {
			int count = 0;
			int cnt = wrapped.available();
			while(cnt <= 0){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				count++;
				if(count > seconds){
					return -1;
				}
				cnt = wrapped.available();
			}
			return cnt;
		}
		
	}
	
	public KeepAliveFileStreamable(MimeType type, File src, int seconds) {
		super(type, src);
		this.seconds = seconds;
	}

	@Override
	public InputStream getStream() throws IOException {
		InputStream in = super.getStream();
		return new KeepAliveStreamWrapper(in);
	}
	
}
