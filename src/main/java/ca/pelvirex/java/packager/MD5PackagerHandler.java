/*
 * Writes md5 listings of files and uses such listings to update local files from a template
 * server. In a package build with --md5-include, calcDigest walks each include and writes
 * path:lastModified:md5 lines, skipping names or relative paths that match the exclude globs. main
 * scans the working directory into memory the same way and fetches each named package's listing.
 * For paths where the remote entry is newer and differs, it backs up the local file, downloads the
 * remote one, checks its md5 and writes it. The backup is restored on failure.
 */
package ca.pelvirex.java.packager;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

public class MD5PackagerHandler extends PackagerHandlerImpl
{
    /**
     * One listing entry: the relative path, the last-modified time in milliseconds as calcDigest
     * writes it, the hex md5, and the URL the file is fetched from.
     */
    public static class MD5Info
    {
        public final long modified;
        public final String md5;
        public final URL url;
        public final String path;

        public MD5Info ( String path, long mod, String md5, URL url )
        {
            this.path = path;
            this.modified = mod;
            this.md5 = md5;
            this.url = url;
        }
    }

    private static final Logger log = Logger.getLogger(MD5PackagerHandler.class);

    /**
     * Base of the template server; main appends /project/<package>/dev-template/ and then
     * etc/md5.list for the listing, or the entry's path for a file.
     */
    private static final StringConfigurationEntry CFG_TEMPLATE_SERVER = new StringConfigurationEntry("templateServer", "http://projects.example", "Server of the dev templates and their md5.list");

    /**
     * Comma-separated globs; each is tried against a file's bare name and against its relative
     * path.
     */
    private static final String DEFAULT_EXCLUDES = "CVS,*~,.*,var/test/Spewer.class,database";
    
    private Argument includeArg;
    private Argument outArg;
    private Argument excludeArg;
    /**
     * Static, so the value onBuildPackage sets also governs any later calcDigest in the same JVM;
     * main never sets it and so uses the defaults.
     */
    private static String[] excludes = DEFAULT_EXCLUDES.split(",");

    public MD5PackagerHandler ( Packager pkgr )
    {
        super (pkgr);

        priority = 98;
    }

    @Override
    public void specifyArguments ( ArgumentSpecification spec )
    {
        includeArg = spec.specArg("--md5-include", "Single or CSV file(s) or director(ies) (recursive) to calc md5 for");
        includeArg.setIsOptional();
        excludeArg = spec.specArg("--md5-exclude", "Paths or filenames (CSV) to exclude from md5 calc");
        excludeArg.setInstanceValue(DEFAULT_EXCLUDES);
        outArg = spec.specArg("--md5-out", "Output file for md5 sums");
        outArg.setInstanceValue("etc/md5.list");
        outArg.setIsOptional();
    }

    @Override
    public void onBuildPackage ( ArgumentContext ctx ) throws Throwable
    {
        // Without --md5-include the handler writes nothing, not even an empty output file.
        if (!includeArg.isProvided (ctx))
        {
            return;
        }

        excludes = excludeArg.getStringValues(ctx);
        // FileWriter truncates any existing file at this path. The header lines that follow start
        // with '#', which readers of the listing skip.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File (outArg.getValueAsString(ctx)))));
        try
        {
            out.println ("# MD5 Sums, Example Org, <maintainer@mail.example>");
            out.println ("# for: " + includeArg.getStringValue(ctx) + " at " + new Date());

            String[] vals = includeArg.getValueAsStrings ( ctx );
            for (String val : vals)
            {
                File currFile = new File (val);
                // The empty prefix makes paths relative to each include's parent: including
                // directory lib that holds a.jar yields lib/a.jar.
                calcDigest ( currFile, out, "" );
            }
        }
        finally
        {
            out.flush();
            out.close();
        }
    }

    /**
     * Recurses through directories, extending the relative path as it descends. Each child is
     * tested against the excludes before it is visited, so an excluded directory is never entered.
     */
    private static void calcDigest ( File currFile, PrintWriter out, String path )
    {
        if (currFile.isDirectory ())
        {
            for ( File next : currFile.listFiles () )
            {
                String tpath = path + currFile.getName() + "/";
                if (!excluded(next, tpath))
                {
                    calcDigest(next, out, tpath);
                }
            }
        }
        else
        {
            String tpath = path + currFile.getName();
            if (!excluded (currFile, tpath))
            {
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream (currFile)))
                {
                    System.out.print("Calculating md5 of: " + currFile.getAbsolutePath() + "... ");
                    System.out.flush();
                    String md5 = DigestUtils.md5Hex(in);
                    System.out.println(md5);
                    // main later splits these lines on ':' into path, time and md5.
                    out.println(tpath + ":" + currFile.lastModified() + ":" + md5);
                }
                catch ( IOException e )
                {
                    // A file that cannot be read is logged and left out, and the walk continues.
                    log.warn ("Unexpected IOException on: " + currFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * The first match wins, and the bare name is checked before path plus name. A default such as
     * var/test/Spewer.class names a directory, so it is aimed at the joined form var/test/ +
     * Spewer.class.
     */
    private static boolean excluded ( File currFile, String path )
    {
        for ( String exclude : excludes )
        {
            if (TextUtil.globMatch(currFile.getName(), exclude))
            {
                log.debug("Excluded: " + currFile.getName() + " by exclude: " + exclude);
                return true;
            }
            else if (TextUtil.globMatch(path + currFile.getName(), exclude))
            {
                log.debug("Excluded: " + path + " by exclude: " + exclude);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires at least two arguments but reads only args[1], a comma-separated list of package
     * names.
     */
    public static void main ( String[] args )
    {
        LogManager.loadLogging ();
        
        if (args.length < 2)
        {
            System.out.println ("Usage: java " + MD5PackagerHandler.class.getName () + " --with pkg1[,pkg2]\n" +
                    "where pkgN was pkg installed with ProjectMaker (ie repository or web, etc)");
            System.exit ( -1 );
        }

        StringWriter strOut = new StringWriter ( );
        PrintWriter out = new PrintWriter(new BufferedWriter(strOut));

        try
        {
            // Scans every entry of the canonical working directory, so the listing paths are
            // relative to it, like lib/a.jar.
            File[] files = new File (".").getCanonicalFile().listFiles();
            for ( File curr : files )
            {
                calcDigest ( curr, out, "" );
            }
        }
        catch ( IOException e )
        {
            log.warn ("Unexpected", e);
            System.exit ( -1);
        }

        out.flush();
        out.close();
        String currMD5Scan = strOut.toString ( );
        System.out.println ("Current md5:\n" + currMD5Scan);
        // A path listed by several packages keeps the entry of the last package fetched.
        Map<String, MD5Info> thereMD5InfoByPath = new HashMap<> ( );
        String[] withs = args[1].split(",");
        String server = CFG_TEMPLATE_SERVER.getStringValue();

        for ( String with : withs )
        {
            try
            {
                URL curr = new URL (server + "/project/" + with + "/dev-template/etc/md5.list");
                System.out.println ("Fetching " + with + " md5 from: " + curr);
                String read = IOUtil.readFromURL(curr);
                String[] split = read.split("\n");
                int count = 0;
                for ( String line : split )
                {
                    if (!line.startsWith("#"))
                    {
                        // A non-comment line without three ':'-separated parts throws and ends
                        // this package, but entries read before it stay in the map.
                        String[] parts = line.split(":");
                        String path = parts[ 0 ];
                        long mod = Long.parseLong(parts[ 1 ]);
                        String md5 = parts[ 2 ];
                        count++;
                        thereMD5InfoByPath.put(path, new MD5Info(path, mod, md5, new URL(server + "/project/" + with + "/dev-template/" + path)));
                    }
                }
                System.out.println ("Fetched " + count + " entries from: " + curr);
            }
            catch ( Exception e )
            {
                log.warn ("Unexpected error fetching md5 for: " + with + ".  excluding.", e);
            }
        }

        // find stuff that's different
        List<MD5Info> toUpdate = new ArrayList<> ( );
        String[] lines = currMD5Scan.split("\n");
        for ( String line : lines )
        {
            if (!line.startsWith("#"))
            {
                String[] parts = line.split(":");
                String path = parts[ 0 ];
                long modified = Long.parseLong(parts[ 1 ]);
                String md5 = parts[ 2 ];
                MD5Info thereInfo = thereMD5InfoByPath.get(path);
                // Only paths present both locally and remotely are compared; local-only and
                // remote-only files are left alone.
                if (thereInfo != null)
                {
                    // An update needs a strictly newer remote time and a different md5. Local 1000
                    // against remote 2000 with different sums updates; equal times print local is
                    // newer.
                    if (modified < thereInfo.modified) // don't update over old versions
                    {
                        if (!md5.equals(thereInfo.md5)) // don't update if the same anyway
                        {
                            System.out.println("Will update " + path);
                            toUpdate.add(thereInfo);
                        }
                        else
                        {
                            System.out.println ("is same: " + path);
                        }
                    }
                    else
                    {
                        System.out.println ("local is newer: " + path);
                    }
                }
            }
        }

        if (toUpdate.isEmpty())
        {
            log.info ("No update required.");
        }
        else
        {
            String prefix = null;
            try
            {
                prefix = new File ( "." ).getCanonicalFile().getAbsolutePath ( );
            }
            catch ( IOException e )
            {
                log.warn("unexpected", e);
                System.exit (-1 );
            }

            // Backups go to .updated/<dd-MM-yy>, and if that already exists the name gains a
            // 12-hour time down to the second.
            File backupBase = new File (".updated/" + new SimpleDateFormat( "dd-MM-yy").format(new Date()));
            if (backupBase.exists())
            {
                backupBase = new File (".updated/" + new SimpleDateFormat( "dd-MM-yy-hh-mm-ss").format(new Date()));
            }
            backupBase.mkdirs();
            System.out.println ("Backing up replaced files to: " + backupBase.getAbsolutePath());

            int updated = 0;
            for ( MD5Info info : toUpdate )
            {
                File curr = new File (info.path);
                String path = null;
                try
                {
                    // Strips the working directory and one separator: /work/proj/lib/a.jar with
                    // prefix /work/proj gives lib/a.jar, which is mirrored under the backup
                    // directory.
                    path = curr.getCanonicalFile().getAbsolutePath().substring(prefix.length() + 1);
                }
                catch ( IOException e )
                {
                    log.warn("unexpected", e);
                    System.exit (-1 );
                }

                File backupFile = new File(backupBase, path);
                backupFile.getParentFile().mkdirs();
                try
                {
                    IOUtil.copy(curr, backupFile);
                    System.out.println ("Backed up: " + path);
                }
                catch ( IOException e )
                {
                    log.warn("Unexpected error backing up to: " + backupFile.getAbsolutePath() + ".  Not updating.", e);
                    // A file that could not be backed up is never overwritten.
                    continue;
                }

                try
                {
                    // HttpURLConnection.getInputStream throws IOException on error responses,
                    // which leads to the restore branch below.
                    HttpURLConnection conn = (HttpURLConnection) info.url.openConnection();
                    // Read whole and checked against the listed md5 before the file is replaced.
                    byte[] data = IOUtil.copyToBytes(new BufferedInputStream(conn.getInputStream()));
                    if (!DigestUtils.md5Hex(data).equals(info.md5))
                    {
                        throw new IOException("md5 of the download does not match: " + info.md5);
                    }
                    // FileOutputStream truncates the local file before the verified bytes are
                    // written.
                    IOUtil.copy(new ByteArrayInputStream(data), new BufferedOutputStream(new FileOutputStream(curr)), data.length);
                    updated++;
                }
                catch ( IOException e )
                {
                    // Any IOException here, including an md5 mismatch raised before anything is
                    // written, copies the backup back over the local file.
                    log.warn("Error copying from: " + info.url + ".  Original file will be restored.", e);
                    try
                    {
                        IOUtil.copy(backupFile, curr);
                        System.out.println ("Restored: " + curr.getAbsolutePath());
                    }
                    catch ( IOException e1 )
                    {
                        log.warn("Error restoring: " + backupFile.getAbsolutePath() + ".  Restore manually to: " + curr.getAbsolutePath());
                    }
                }
            }

            System.out.println ("Updated " + updated + " files.");
        }

        // Exits 0 even when some updates failed or were restored.
        System.exit (0);
    }

}
