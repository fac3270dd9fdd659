/*
 * Static helpers for moving bytes and text between URLs, files, streams and zip archives, plus
 * temp-directory and file-name utilities. Most stream work funnels into the six-argument copy,
 * which buffers the input, wraps the output in DownloadProgressWrapperStream when a length is
 * given, pumps 10 KB chunks and closes each side only on request. copyToDir and unzip resolve
 * target files through fileInDir, which rejects names that land outside the target directory. The
 * temp directory is computed once into the tmpDir field and reused by createTempDirectory, whose
 * shutdown hooks run DeleteDirThread to remove directories when the JVM exits.
 */
package ca.pelvirex.java.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IOUtil
{


    /**
     * Parses the string as a URL and returns the body as text; a malformed string throws
     * MalformedURLException before any connection is opened.
     */
    public static String getFromURL(String fromURL) throws IOException, MalformedURLException {
        return readFromURL(new URL(fromURL));
    }
    public static String readFromURL(URL fromURL) throws IOException {
        return readFromURL(fromURL, null);
    }

    /**
     * Reads the whole response line by line and rejoins the lines with \n, so the result ends in a
     * newline unless the body is empty, and \r\n endings come back as \n. The default User-Agent
     * is set before the caller's headers, so a User-Agent key in the map replaces it. Bytes are
     * decoded with the platform default charset.
     */
    public static String readFromURL(URL fromURL, Map<String, String> headers) throws IOException {
        URLConnection conn = fromURL.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0");
        if (headers != null) {
            for (String key:headers.keySet()) {
                String val = headers.get(key);
                conn.setRequestProperty(key, val);

            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inStr = "";
        String currStr = in.readLine();
        while(currStr != null) {
            inStr+=currStr+"\n";
            currStr=in.readLine();
        }
        in.close();
        return inStr;
    }

    public static File urlToFile(URL url) throws IOException {
        // Only file: URLs are accepted, compared case-insensitively. The path is the raw URL text
        // minus its five-character prefix, so file:/tmp/a yields /tmp/a and percent-escapes such
        // as %20 are not decoded.
        if ("FILE".equals(url.getProtocol().toUpperCase())) {
            return new File(url.toString().substring("file:".length()));
        } else {
            throw new IOException("The given url is not a file:// :"+url);
        }
    }

	public static void copyFile(File fromFile, File toFile) throws FileNotFoundException, IOException {
		copy(fromFile, toFile);
	}

    /**
     * Creates any missing parent directories of the target, then overwrites it (append false) with
     * the source bytes in 10 KB chunks. Both file streams are closed in finally, even when a read
     * or write fails.
     */
    public static void copy(File fromFile, File toFile) throws FileNotFoundException, IOException {
        if (!toFile.getAbsoluteFile().getParentFile().exists()) {
            toFile.getAbsoluteFile().getParentFile().mkdirs();
        }
    	FileInputStream fis = new FileInputStream(fromFile);
	    FileOutputStream fos = new FileOutputStream(toFile, false);
        try {
	        InputStream is = new BufferedInputStream(fis);
	        byte[] buff = new byte[1024*10];
	        int read = is.read(buff);
	        while (read > 0) {
	        	fos.write(buff, 0, read);
	        	fos.flush();
		        read = is.read(buff);
	        }
        } finally {
        	fis.close();
        	fos.close();
        }
    }




    /**
     * Copies an existing file to a sibling with a trailing ~, e.g. notes.txt to notes.txt~,
     * replacing any earlier backup. Returns null without touching disk when the file does not
     * exist.
     */
    public static File backupFile(File saveFile) throws IOException {
        if (saveFile.exists()) {
            File toFile = new File(saveFile.getAbsolutePath()+"~");
            IOUtil.copyFile(saveFile, toFile);
            return toFile;
        } else {
            return null;
        }
    }
   
    /**
     * A move is a copy followed by a delete, so it also works across file systems. The delete
     * result is not checked, so a source that cannot be deleted stays in place beside the copy.
     */
    public static void moveFile(File fromFile, File toFile) throws IOException {
        IOUtil.copyFile(fromFile, toFile);
        fromFile.delete();
    }

    /**
     * Wrapping the output and closing the wrapper also closes the given stream. The input is
     * closed too, because the two-argument copy sets closeIn to true.
     */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
    	output = new BufferedOutputStream(output);
    	IOUtil.copy(input, output);
    	output.close();
    }
    
    /**
     * Leaves out open but closes the input: this overload passes closeOut false, and the next one
     * sets closeIn to true.
     */
    public static long copy(InputStream input, OutputStream out) throws IOException {
    	return copy(input, out, false);
    }

    public static long copy(InputStream input, OutputStream out, boolean closeOut) throws IOException {
    	return copy(input, out, true, closeOut);
    }

    public static long copy(InputStream input, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
	    return copy(input, out, closeIn, closeOut, -1);
    }

    /**
     * Closes both streams and passes the length on to the progress wrapper, counting from offset
     * 0.
     */
    public static long copy(InputStream input, OutputStream out, long len) throws IOException {
	    return copy(input, out, true, true, len);
	}
    public static long copy(InputStream input, OutputStream out, boolean closeIn, boolean closeOut, long len) throws IOException {
    	return copy(input, out, closeIn, closeOut, 0, len);
    }

	/**
	 * Core copy that every other stream overload reaches. The input is buffered unless it already
	 * is a BufferedInputStream. When len is not -1 and out is not already a
	 * DownloadProgressWrapperStream, out is wrapped with startFrom and len. The returned count
	 * covers only the bytes moved in this call, not startFrom. Closing happens after the loop, so
	 * when a read or write throws, neither stream is closed here.
	 */
	public static long copy(InputStream input, OutputStream out,
			boolean closeIn, boolean closeOut, long startFrom, long len) throws IOException {

		InputStream in = input;
    	if (!(input instanceof BufferedInputStream)) {
    		in = new BufferedInputStream(input);
    	}
    	if (!(out instanceof DownloadProgressWrapperStream)) {
    		if (len != -1) {
    			out = new DownloadProgressWrapperStream(out, startFrom, len);
    		}
    	}
    	
		byte[] buff = new byte[1024*10];
		int numRead = in.read(buff);
		long total = 0;
		// Each chunk is flushed at once; a read of 0 bytes writes nothing and loops again, and
		// only -1 ends the copy.
		while(numRead > -1) {
			out.write(buff, 0, numRead);
			out.flush();
			total+=numRead;
			numRead = in.read(buff);
		}
		if (closeIn) {
			in.close();
		}
		if (closeOut) {
			out.close();
		}
		return total;
	}
    /**
     * Set at class load by getTempDirectory, which runs its lookup because the field is still null
     * at that point. Being public and non-final, it can be reassigned, and later calls return
     * whatever it then holds.
     */
    public static File tmpDir = getTempDirectory();

    /**
     * Finds the system temp directory by creating a throwaway temp file, taking its parent and
     * deleting the file. An IOException becomes a RuntimeException, which during class load
     * surfaces as an initialization error.
     */
    public static File getTempDirectory()
    {
    	if (tmpDir == null) {
	        try {
	            File tmpFile = File.createTempFile("blarg", "blarg");
	            tmpDir = tmpFile.getParentFile();
	            tmpFile.delete();
	        } catch (IOException e) {
	            throw new RuntimeException("Error determining temporary directory", e);
	        }    	
    	}
        return tmpDir;
    }

    public static List<String> readLinesFrom(File file, int numLines) throws IOException {
        return readLinesFrom(new BufferedReader(new FileReader(file)), numLines);
    }
    /**
     * Always returns exactly numLines entries; once the reader is exhausted the rest are null,
     * e.g. numLines 5 on a 3-line file gives three lines and two nulls. This method does not close
     * the reader.
     */
    public static List<String> readLinesFrom(BufferedReader reader, int numLines) throws IOException {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < numLines; i++) {
            String line = reader.readLine();
            result.add(line);
        }
        return result;    
    }
    
    /**
     * Tries name.ext, then name1.ext, name2.ext and so on inside the temp directory until a path
     * does not exist, creates it and returns it; with work.d already taken, name work and ext d
     * gives work1.d. With deleteOnExit set, a shutdown hook deletes the directory recursively when
     * the JVM exits. The loop ends only when a free name turns up.
     */
    public static File createTempDirectory(String name, String ext, boolean deleteOnExit)
    {
        int count = 0;
        //noinspection InfiniteLoopStatement
        while(true) {
            File tempDir = new File(getTempDirectory(), count==0?name+"."+ext:name+count+"."+ext);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
                if (deleteOnExit) {
                    Runtime.getRuntime().addShutdownHook(new DeleteDirThread(tempDir));
                }
                return tempDir;
            } else {
                count++;
            }
        }
    }


	/**
	 * Appends each line plus \n, decoding with the platform default charset; the file reader is
	 * closed in finally even when reading fails.
	 */
	public static void readFromFile(File cached, StringBuffer out) throws IOException {
	    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cached)));
	    try {
		    String currStr = in.readLine();
		    while(currStr != null) {
		    	out.append(currStr+"\n");
		        currStr=in.readLine();
		    }
	    } finally {
	        in.close();
	    }
	}

	/**
	 * println ends each line with the platform line separator, and out is left open for the
	 * caller.
	 */
	public static void readFromFile(File cached, PrintWriter out) throws IOException {
	    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(cached)));
	    try {
		    String currStr = in.readLine();
		    while(currStr != null) {
		    	out.println(currStr);
		        currStr=in.readLine();
		    }
	    } finally {
	        in.close();
	    }
	}
	
	public static void copy(Reader src, Writer dest) throws IOException {
		copy(src, dest, true);
	}	

	/**
	 * Copies through buffered wrappers in 10 KB char chunks and returns the char count. src is
	 * always closed; dest is closed only when closeOut is true, and the flush after each chunk
	 * pushes the data into dest even when it stays open.
	 */
	public static int copy(Reader src, Writer dest, boolean closeOut) throws IOException {
		BufferedReader in = new BufferedReader(src);
		if (in == null) {
			return 0;
		}
		BufferedWriter out = new BufferedWriter(dest);
		char[] buff = new char[1024*10];
		int total = 0;
		int numRead = in.read(buff);
		while(numRead > -1) {
			out.write(buff, 0, numRead);
			out.flush();
			total += numRead;
			numRead = in.read(buff);
		}
		in.close();
		if (closeOut) {
			out.close();
		}
		return total;
	}
	
    /**
     * Whole file as one string with each line ending in \n, so an empty file gives "" and a last
     * line without a newline still gains one.
     */
    public static String readFromFile(File src) throws IOException {
    	StringBuffer buff = new StringBuffer();
    	readFromFile(src, buff);
    	return buff.toString();
    }

    /**
     * Creates the canonical parent directory when missing, then overwrites the file with the text
     * plus the platform line separator, in the platform default charset.
     */
    public static void write(String text, File outFile) throws IOException {
        File parentDir = outFile.getCanonicalFile().getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        PrintWriter out = new PrintWriter(new FileWriter(outFile));
        try {
            out.println(text);
            out.flush();
        } finally {
            out.close();
        }
    }

	/**
	 * Joins lines with \n like readFromURL, so the result ends in \n unless empty. With close true
	 * the stream is closed in finally, even when reading fails; with close false it is left open.
	 */
	public static String readFromStream(InputStream inputStream, boolean close) throws IOException {
		try {
			String read = "";
	        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	        String line = in.readLine();
	        while (line != null) {
	            read+=line+"\n";
	            line=in.readLine();
	        }
	        return read;
		} finally {
			if (close) {
				inputStream.close();
			}
		}
	}
	public static String readFromStream(InputStream inputStream) throws IOException {
		return readFromStream(inputStream, true);
	}

	/**
	 * Leaves is open and closes out; the int len widens to long and goes to the progress wrapper.
	 */
	public static void copy(InputStream is, FileOutputStream out, int len) throws IOException {
		IOUtil.copy(is, out, false, true, len);
	}

    /**
     * Depth-first delete: children go before the directory itself, and failures on them are not
     * reported, so the result says only whether the top directory was removed. Returns false for
     * null, a missing path, or a plain file, for which listFiles gives null.
     */
    public static boolean deleteDir (File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            File currFile = files[i];
            if (currFile.isDirectory()) {
                deleteDir(currFile);
            } else {
                currFile.delete();
            }
        }
        return dir.delete(); // delete the directory after it is emptied
    }

    /**
     * Deletes the directory only when listFiles returns nothing or only entries named . or ..; a
     * path that is not a directory is left alone.
     */
    public static void deleteDirIfEmpty(File dir) {
        if (!dir.isDirectory()) {
            return;
        } else {
            File[] files = dir.listFiles();
            boolean empty = files.length == 0;
            for (File file : files) {
                if (!(file.getName().equals(".") || file.getName().equals(".."))) {
                    empty = false;
                    break;
                } else {
                    empty = true;
                }
            }
            if (empty) {
                dir.delete();
            }
        }
    }
    /**
     * Shutdown-hook body registered by createTempDirectory; it recursively deletes the given
     * directory when it runs.
     */
    public static class DeleteDirThread extends Thread
    {
        private final File dir;

        public DeleteDirThread(File dir) {
            this.dir = dir;
        }

        @Override
        public void run() {
            deleteDir(dir);
        }
    }
    /**
     * Accented lowercase letters mapped to plain ASCII letters for makeFileNameSafe; uppercase and
     * unlisted characters have no entry.
     */
    private static final Map<Character, String> ASCII_REPLACEMENTS = new HashMap<Character, String>();
    static {
        ASCII_REPLACEMENTS.put('é', "e");
        ASCII_REPLACEMENTS.put('ä', "a");
        ASCII_REPLACEMENTS.put('ö', "o");
        ASCII_REPLACEMENTS.put('ô', "o");
        ASCII_REPLACEMENTS.put('â', "a");
        ASCII_REPLACEMENTS.put('ã', "a");
        ASCII_REPLACEMENTS.put('á', "a");
        ASCII_REPLACEMENTS.put('ç', "c");
        ASCII_REPLACEMENTS.put('è', "e");
        ASCII_REPLACEMENTS.put('ê', "e");
        ASCII_REPLACEMENTS.put('ë', "e");
        ASCII_REPLACEMENTS.put('ì', "i");
        ASCII_REPLACEMENTS.put('í', "i");
        ASCII_REPLACEMENTS.put('î', "i");
        ASCII_REPLACEMENTS.put('ï', "i");
        ASCII_REPLACEMENTS.put('ñ', "n");
        ASCII_REPLACEMENTS.put('ò', "o");
        ASCII_REPLACEMENTS.put('ó', "o");
        ASCII_REPLACEMENTS.put('õ', "o");
        ASCII_REPLACEMENTS.put('ù', "u");
        ASCII_REPLACEMENTS.put('ú', "u");
        ASCII_REPLACEMENTS.put('û', "u");
        ASCII_REPLACEMENTS.put('ü', "u");
        ASCII_REPLACEMENTS.put('ř', "r");
    }

    /**
     * Replaces slash, backslash, colon and semicolon with -, drops double and single quotes,
     * trims, then maps each non-ASCII char through ASCII_REPLACEMENTS. A char with no replacement
     * is kept and reported on stderr, so the result can still hold non-ASCII text. Example: l'été:
     * a/b becomes lete- a-b.
     */
    public static String makeFileNameSafe(String lbl) {
        lbl = lbl.replace("/", "-");
        lbl = lbl.replace("\\", "-");
        lbl = lbl.replace(":", "-");
        lbl = lbl.replace(";", "-");
        lbl = lbl.replace("\"", "");
        lbl = lbl.replace("'", "");
        lbl = lbl.trim();

        Charset charset = Charset.forName("ASCII");
        CharsetEncoder encoder = charset.newEncoder();
        StringBuilder builder = new StringBuilder(lbl.length());
        for (int i = 0; i < lbl.length(); i++) {
            char c = lbl.charAt(i);
            if (encoder.canEncode(c)) {
                builder.append(c);
            } else if (ASCII_REPLACEMENTS.containsKey(c)) {
                builder.append(ASCII_REPLACEMENTS.get(c));
            } else {
                System.err.println("Missing ascii replacement: " + c + " (0x" + Integer.toHexString(c) + ", "+(int)c+"), not replacing.");
                builder.append(c);
            }
        }
        lbl = builder.toString();
        return lbl;
    }

    /**
     * Prints the text plus the platform line separator and flushes; the PrintWriter is not closed,
     * so outputStream stays open.
     */
    public static void write(String read, OutputStream outputStream) {
        PrintWriter out = new PrintWriter(outputStream);
        out.println(read);
        out.flush();
    }

     /**
      * Streams the connection body to outFile and closes both. With a Content-Length header the
      * length-aware copy is used, and a value that does not parse leaves len at 0 on that path;
      * without the header the plain copy runs.
      */
     public static void copy(URLConnection conn, File outFile) throws IOException {

        BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        long len = 0;
        String lenStr = conn.getHeaderField("Content-Length");
        if (lenStr != null) {
            try {
                len = Long.parseLong(lenStr);
            } catch (NumberFormatException ignore) {
            }
            copy(in, out, true, true, len);
        } else {
            copy(in, out, true, true);
        }
    }
    public static File saveToDir(URL url, File toDir) throws IOException {
        return copyToDir(url, toDir);
    }
    public static File copyToDir(URL url, File toDir) throws IOException {
        return copyToDir(url, toDir, false);
    }
    public static File copyToDir(URL url, File toDir, boolean renameIfExists) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        return copyToDir(conn, toDir, renameIfExists);
    }

    /**
     * The file name is everything after filename= in Content-Disposition with quotes removed, e.g.
     * attachment; filename="a.pdf" gives a.pdf, resolved under toDir through fileInDir. The body
     * is read only when the file is absent or renameIfExists is set; in the rename case a counter
     * goes before the last dot, a.0.pdf, a.1.pdf, until a free name turns up. Otherwise the
     * existing file is returned untouched.
     */
    public static File copyToDir(HttpURLConnection conn, File toDir, boolean renameIfExists) throws IOException {

        String disp = conn.getHeaderField("Content-Disposition");
        int pos = disp.indexOf("filename=");
        String fname = disp.substring(pos+"filename=".length());
        fname = fname.replace("\"", "");
        File outFile = fileInDir(toDir, fname);
        // -1 when the response has no Content-Length, as a chunked one does.
        long len = conn.getContentLengthLong();
        if (!outFile.exists() || renameIfExists) {
            int count = 0;
            while (outFile.exists()) {
                int dotpos = fname.lastIndexOf(".");
                outFile = fileInDir(toDir, fname.substring(0, dotpos) +"."+(count++) +"."+fname.substring(dotpos+1, fname.length()));
            }
            IOUtil.copy(conn.getInputStream(), new BufferedOutputStream(new FileOutputStream(outFile)), len);
        }
        return outFile;
    }
    
	/**
	 * Writes the archive beside the directory, e.g. /data/site becomes /data/site.zip.
	 */
	public static File zipDirectory(File toZip) throws IOException {
		return zipDirectory(toZip, new File(toZip.getParentFile(), toZip.getName()+".zip"));
		
	}
    /**
     * Entry paths start with the directory's own name, so /data/site/a/b.txt is stored as
     * site/a/b.txt. Directories get no entries of their own, so empty subdirectories are not
     * recorded.
     */
    public static File zipDirectory(File toZip, File outFile) throws IOException {
    	ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outFile));
    	try {
	    	File[] files = toZip.listFiles();
	    	for (File curr:files) {
	    		zipFile(zipOut, curr, toZip.getName());
	    	}
    	} finally {
    		zipOut.flush();
    		zipOut.close();
    	}
        return outFile;
    }
	/**
	 * Recurses into directories, extending prefix by each directory name, and writes one entry per
	 * regular file. The copy closes the file input but leaves zipOut open, and closeEntry runs in
	 * finally.
	 */
	private static void zipFile(ZipOutputStream zipOut,
			File curr, String prefix) throws IOException {
		if (curr.isDirectory()) {
			File[] files = curr.listFiles();
			for (File inDirFile:files) {				
				zipFile(zipOut, inDirFile, (prefix!=null?prefix+"/":"")+curr.getName());
			}
		} else {
			zipOut.putNextEntry(new ZipEntry((prefix!=null?prefix+"/":"")+curr.getName()));
			try {
				IOUtil.copy(new BufferedInputStream(new FileInputStream(curr)), zipOut);
			} finally {
				zipOut.flush();
				zipOut.closeEntry();
			}
		}
	}

	/**
	 * The source directory is removed only after the archive is written; if zipping throws,
	 * nothing is deleted.
	 */
	public static void zipDirectory(File workingDir, File zipFile,
			boolean deleteAfterZip) throws IOException {
		IOUtil.zipDirectory(workingDir, zipFile);
		if (deleteAfterZip) {
			IOUtil.deleteDir(workingDir);
		}
	}
    /**
     * Lower-cased text after the last dot, e.g. Photo.JPG gives jpg and archive.tar.gz gives gz;
     * null when there is no dot, and an empty string for a trailing dot.
     */
    public static String getFileExtension(String imageFileName) {
        int pos = imageFileName.lastIndexOf(".");
        if (pos == -1) {
            return null;
        }
        return imageFileName.substring(pos + 1).toLowerCase();
    }

    /**
     * Names the output after the last segment of the URL path, so a query string plays no part,
     * and creates toDir when missing.
     */
    public static File downloadToDir(URL fromURL, File toDir) throws IOException {
        if (!toDir.exists()) {
            toDir.mkdirs();
        }
        File outFile = new File(toDir, new File(fromURL.getPath()).getName());
        download(fromURL, outFile);
        return outFile;
    }

    public static void download(URL fromURL, File outFile) throws IOException {
        download(fromURL, outFile, null);
    }

    /**
     * Resumes a partial file by appending the rest when the server sends only that (206 Partial
     * Content); otherwise the whole file is downloaded again. If the file already holds at least
     * Content-Length bytes, it returns without reading the body.
     */
    public static void download(URL fromURL, File outFile, DownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) fromURL.openConnection();
        conn.addRequestProperty("user-agent", "Mozilla/5.0 (X11; Linux x86_64; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
        long len = -1;
        // Reading a header opens the connection; a Content-Length that is present but not numeric
        // throws NumberFormatException here.
        String val = conn.getHeaderField("Content-Length");
        if (val != null) {
            len = Long.parseLong(val);
        }
        OutputStream out;
        long startFrom = 0;
        // An existing non-empty file counts as complete only when a positive len is known and the
        // file is at least that long.
        if (outFile.exists() && outFile.length() > 0) {
            if (len > 0 && len <= outFile.length()) {
                System.out.println("Already downloaded ("+outFile.length()+">="+len+")");
                return;
            }
            // Resuming needs Accept-Ranges: bytes on the first response. A fresh connection is
            // opened because request headers cannot be added once the first one has connected.
            String rangeVal = conn.getHeaderField("Accept-Ranges");
            if (rangeVal != null && rangeVal.equals("bytes")) {
                startFrom = outFile.length();
                conn = (HttpURLConnection) fromURL.openConnection();
                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:7.0.1) Gecko/20100101 Firefox/7.0.1");
                conn.addRequestProperty("Range", "bytes=" + startFrom + "-");
            }
            // Appends only when the server answered 206; any other status, such as a 200 that
            // ignored Range, truncates and rewrites from 0. Example: 400 of 1000 bytes on disk and
            // a 206 reply append the remaining 600 and pass startFrom 400 on.
            if (startFrom > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                out = new BufferedOutputStream(new FileOutputStream(outFile, true));
            } else {
                startFrom = 0;
                out = new BufferedOutputStream(new FileOutputStream(outFile));
            }
        } else {
            out = new BufferedOutputStream(new FileOutputStream(outFile));
        }
        if (listener != null) {
            out = new DownloadProgressWrapperStream(out, listener, startFrom, len);
            Date lastModified = null;
            String lastModifiedStr = conn.getHeaderField("Last-Modified");
            if (lastModifiedStr != null) {
                // A Last-Modified value that does not match this pattern leaves lastModified null.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
                try {
                    lastModified = format.parse(lastModifiedStr);
                } catch (ParseException ignore) {
                }
            }
            listener.onStart(fromURL, len, lastModified);
        }
        InputStream in = conn.getInputStream();
        // Statuses of 400 or more become an IOException that carries the response body as text.
        if (conn.getResponseCode() >= 400) {
            String body = IOUtil.readFromStream(in);
            throw new IOException("Error reading from: "+ fromURL+ " (" + conn.getResponseCode() + ")  Response:\n"+body);
        }
        // len is the full length from the first response, not the size of the range. When out was
        // already wrapped for the listener above, copy does not wrap it again.
        copy(in, out, true, true, startFrom, len);
    }


    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    /**
     * Case-insensitive match on the last extension only, so a.tar.gz has gz but not tar.gz; a name
     * with no dot never matches.
     */
    public static boolean hasExtension(File toInspect, String extension) {
        String ext = IOUtil.getFileExtension(toInspect);
        if (ext != null) {
            return extension.toUpperCase().equals(ext.toUpperCase());
        }
        return false;
    }

    /**
     * Extracts beside the archive and returns the number of files written, not counting directory
     * entries.
     */
    public static int unzip(File zipFile) throws IOException {
        return unzip(zipFile, zipFile.getParentFile());
    }


	/**
	 * Each entry name passes through fileInDir, so one such as ../x that resolves outside outDir
	 * throws before anything is written for it. Entries ending in / only create directories. Each
	 * file is copied with closeIn false so the ZipInputStream stays usable for the next entry,
	 * while its FileOutputStream is closed.
	 */
	private static int unzip(File zipFile, File outDir) throws IOException {
		System.out.println("Extracting: "+zipFile.getAbsolutePath()+" to: "+outDir.getAbsolutePath());
		int extracted = 0;
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry entry = zin.getNextEntry();
		while(entry != null) {
			File outFile = fileInDir(outDir, entry.getName());
			outFile.getParentFile().mkdirs();
			System.out.println("Extracting: "+entry.getName());
			if (!entry.getName().endsWith("/")) {
				copy(zin, new FileOutputStream(outFile), false, true);
				extracted++;
			}
	        entry = zin.getNextEntry();
		}
		return extracted;
	}

	/**
	 * Canonicalizes both the base and the candidate, resolving .. and symlinks, and accepts the
	 * name only if the result lies under the base by whole path components. With base /out,
	 * /out/sub/x passes while /out/../etc/x and /out2/x are rejected. A null dir means the current
	 * directory.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File base = (dir != null ? dir : new File(".")).getCanonicalFile();
		File result = new File(dir, name);
		if (!result.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return result;
	}

	/**
	 * Reads the stream to its end into memory and closes it, since the two-argument copy closes
	 * its input.
	 */
	public static byte[] copyToBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		copy(is, bytesOut);
		return bytesOut.toByteArray();
	}

    
}
