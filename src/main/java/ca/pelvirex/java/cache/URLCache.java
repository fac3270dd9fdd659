/*
 * Fetches URL content through a file cache: each URL gets a body file and a headers file in the
 * cache directory, named from the hash code of the URL string. request serves the body file when
 * it exists; otherwise it connects and writes the headers and body to disk. Either way, the
 * returned Response streams from the body file. The shared instance from getInstance starts a
 * daemon thread that deletes files older than five minutes, and that deletion is what makes
 * entries go stale. Optional staggering spaces consecutive network fetches, and default headers
 * merge with per-call headers.
 */
package ca.pelvirex.java.cache;

import ca.pelvirex.java.config.entry.FileConfigurationEntry;
import ca.pelvirex.java.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class URLCache {

    public static final String HEADER_VALUE_USER_AGENT_FIREFOX_13_LINUX = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:13.0) Gecko/20100101 Firefox/13.0.1 FirePHP/0.7.0";
    public static final String HEADER_VALUE_USER_AGENT_FIREFOX = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:13.0) Gecko/20100101 Firefox/13.0.1 FirePHP/0.7.0";
    public static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Age limit in milliseconds (five minutes), used by CacheTrimmer both as the file age and as
     * its sleep interval.
     */
    private static final long MAX_CACHE_TIME = 300000;
    public static final FileConfigurationEntry CFG_CACHE_DIR = new FileConfigurationEntry("cacheDir", new File("var/cache/urls"), false, "Cache dir where content is stored.");

    private final static Logger log = Logger.getLogger(URLCache.class);

    /**
     * Reads the static instance, so it must start only after that instance is set, as getInstance
     * does. It follows any later setCacheDir on that instance.
     */
    static class CacheTrimmer extends Thread {

        public CacheTrimmer() {
            super("cache-trimmer");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                if (instance.cacheDir.exists()) {
                    for (File cacheFile : instance.cacheDir.listFiles()) {
                        // Example: a file written 301 s ago is deleted, while one written 299 s
                        // ago survives until the next pass, so a file can last up to about ten
                        // minutes.
                        if (System.currentTimeMillis() - cacheFile.lastModified() > MAX_CACHE_TIME) {
                            cacheFile.delete();
                            log.debug("Deleted from cache: " + cacheFile.getAbsolutePath());
                        }
                    }
                }
                try {
                    Thread.sleep(MAX_CACHE_TIME);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static CacheTrimmer trimmer;

    private static URLCache instance;

    /**
     * Filled by request. in is an open stream on the cached body file, and request does not close
     * it.
     */
    public class Response {

        public InputStream in;
        public Map<String, String> responseHeaders;
        public long lastModified;
        public URL url;
        public boolean fetched;
        public File cacheFile;

        Response() {
        }

    }

    /**
     * Set when the noCache system property is present at construction, with any value.
     */
    private boolean bypassCache = System.getProperty("noCache") != null;
    private boolean stagger;
    private long minSpacingMillis;
    private long randomSpanMillis;
    /**
     * Time of this instance's last connection; zero means none yet, which skips staggering.
     */
    private long lastFetch;
    private final Map<String, String> defaultHeaders = new HashMap<String, String>();

    private File cacheDir = CFG_CACHE_DIR.getFileValue();
    private int readTimeoutInMillis = 30000;

    public URLCache() {
        if (bypassCache) {
            log.info("URLCache is bypassed via -DnoCache");
        }
    }

    public URLCache bypassCache() {
        // No method clears this again. Every request then opens a connection, even when a body
        // file exists.
        bypassCache = true;
        return this;
    }

    public URLCache setStagger(long minSpacingMillis, long randomSpanMillis) {
        this.stagger = true;
        this.minSpacingMillis = minSpacingMillis;
        this.randomSpanMillis = randomSpanMillis;
        return this;
    }

    public URLCache setReadTimeoutInMillis(int millis) {
        this.readTimeoutInMillis = millis;
        return this;
    }

    public URLCache addDefaultHeader(String name, String value) {
        this.defaultHeaders.put(name, value);
        return this;
    }

    public URLCache setCacheDir(File cacheDir) {
        // On the shared instance, this also changes the directory the trimmer scans.
        this.cacheDir = cacheDir;
        return this;
    }

    public URLCache clear() {
        // request recreates the directory on its next call.
        IOUtil.deleteDir(cacheDir);
        return this;
    }

    public Response request(String urlStr, Map<String, String> headers) throws IOException {
        return request(new URL(urlStr), headers);
    }

    public Response request(URL url) throws IOException {
        return request(url, null);
    }

    public Response request(URL url, Map<String, String> headers) throws IOException {
        boolean refetched = false;
        // Example: a URL whose string hashes to -123 uses the files N123.html and N123.headers.
        String prefix = "" + url.toString().hashCode();
        prefix = prefix.replace("-", "N");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File cacheFile = new File(cacheDir, prefix + ".html");
        File cacheRespFile = new File(cacheDir, prefix + ".headers");
        Map<String, String> loadedHeaders = null;
        // The network branch runs when bypassing or when no body file exists; otherwise the file
        // is served without contacting the server.
        if (bypassCache || !cacheFile.exists()) {
            // Reachable only with bypass on, since otherwise this branch runs only when the file
            // is missing.
            if (cacheFile.exists()) {
                log.info("Replacing stale file: " + new Date(cacheRespFile.lastModified()) + " file: " + cacheRespFile.getAbsolutePath());
            }
            if (stagger && lastFetch != 0) {
                long sinceFetch = System.currentTimeMillis() - lastFetch;
                if (sinceFetch < minSpacingMillis) {
                    // Example: spacing 2000, span 1000, 500 ms since the last fetch gives 1500
                    // plus a random 0 to 999, so 1500 to 2499 ms.
                    long toWait = minSpacingMillis - sinceFetch + (long) (Math.random() * randomSpanMillis);
                    log.info("Waiting: " + toWait + " until next request");
                    try {
                        Thread.sleep(toWait);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            log.info("Connecting to: " + url);
            lastFetch = System.currentTimeMillis();
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(readTimeoutInMillis);
            // Per-call headers override default headers of the same name.
            Map<String, String> hs = new HashMap<String, String>(defaultHeaders);
            if (headers != null) {
                hs.putAll(headers);
            }
            for (String key : hs.keySet()) {
                conn.addRequestProperty(key, hs.get(key));
            }
            // URLConnection reports the server's Last-Modified in epoch milliseconds, or 0 when it
            // is absent; reading it connects.
            long mustBe = conn.getLastModified();
            // The body's mtime is the local write time set below, so this keeps the file only when
            // it equals the server's Last-Modified value exactly.
            if (cacheFile.exists() && cacheFile.lastModified() == mustBe) {
                log.info("Delivering " + url + " from cache: " + cacheFile.getAbsolutePath());
            } else {
                if (!cacheFile.exists()) {
                    log.debug("Fetching  from " + url + " to: " + cacheFile.getAbsolutePath());
                } else {
                    log.debug("Source is newer, refetching from: " + url + " to: " + cacheFile.getAbsolutePath());
                }
                refetched = true;
                // A header with several values is written once per value, but the map keeps only
                // the last one. For HTTP, the status line comes with a null key: it is stored here
                // under null and, after reloading from the file, under the string "null".
                Map<String, List<String>> respHdrs = conn.getHeaderFields();
                loadedHeaders = new HashMap<String, String>();
                String hdrStr = "";
                for (String key : respHdrs.keySet()) {
                    List<String> vals = respHdrs.get(key);
                    for (String val : vals) {
                        hdrStr += key + ": " + val + "\n";
                        loadedHeaders.put(key, val);
                    }
                }
                IOUtil.write(hdrStr, cacheRespFile);
                IOUtil.copy(conn.getInputStream(), new FileOutputStream(cacheFile), true);
                // Stamps the body with the local fetch time, which CacheTrimmer ages from and
                // resp.lastModified reports.
                cacheFile.setLastModified(System.currentTimeMillis());
            }
        } else {
            log.info("Delivering " + url + " from cache: " + cacheFile.getAbsolutePath());
        }

        // When the body was served from cache, headers are read from disk. With no headers file,
        // responseHeaders stays null.
        if (loadedHeaders == null && cacheRespFile.exists()) {
            loadedHeaders = loadHeaders(cacheRespFile);
        }

        Response resp = new Response();
        resp.url = url;
        resp.in = new BufferedInputStream(new FileInputStream(cacheFile));
        resp.responseHeaders = loadedHeaders;
        resp.lastModified = cacheFile.lastModified();
        resp.fetched = refetched;
        resp.cacheFile = cacheFile;
        return resp;
    }

    private Map<String, String> loadHeaders(File reqHdrsFile) throws IOException {
        Map<String, String> results = new HashMap<String, String>();
        // Returns an empty map when the file is missing or unreadable; read errors are logged, not
        // thrown.
        if (reqHdrsFile.exists()) {
            try {
                String hdrsStr = IOUtil.readFromFile(reqHdrsFile);
                String[] lines = hdrsStr.split("\n");
                for (String line : lines) {
                    // Split at the first colon only, so "Date: Mon, 14 Dec 2026 10:00:00 GMT"
                    // keeps its whole value. Lines with no colon are dropped.
                    String[] hdr = line.split(":", 2);
                    if (hdr.length == 2) {
                        // A later line with the same name replaces an earlier one.
                        results.put(hdr[0], hdr[1].trim());
                    }
                }
            } catch (Exception e) {
                log.warn("Error reading from: " + reqHdrsFile.getAbsolutePath(), e);
            }
        }
        return results;
    }

    public String fetch(URL url) throws IOException {
        return fetch(url, null);
    }

    private String fetch(URL url, Map<String, String> headers) throws IOException {
        Response resp = request(url, headers);
        if (resp == null) {
            return null;
        }
        return IOUtil.readFromStream(resp.in, true);
    }

    public static URLCache getInstance() {
        // The first call creates the shared instance and only then starts the trimmer that reads
        // it.
        if (instance == null) {
            instance = new URLCache();
            trimmer = new CacheTrimmer();
            trimmer.start();
        }
        return instance;
    }

}
