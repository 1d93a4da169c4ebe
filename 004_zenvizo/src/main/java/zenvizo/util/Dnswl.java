/*
 * Checks whether an IP address is on a remote whitelist by fetching a lookup page and searching
 * its text, and caches each answer in a static map shared by every instance. isWhiteListed
 * consults the cache first; otherwise request fetches the page and reduces its HTML to trimmed
 * non-empty lines, and the answer plus any details parsed from those lines goes into a CacheBean.
 * The cache is kept as a tab-separated file under the conf directory: save writes it after enough
 * additions or whenever the timer fires, and load replaces the map from it. As a TimerTask, run
 * drops entries older than cacheTimeout seconds before saving.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import zenvizo.tools.Http;

import org.apache.log4j.Logger;

/**
 * This class is used to interrogate http://dnswl.org/ server.
 *<br>
 */
public class Dnswl extends TimerTask
{
    /**
     * Keyed by the IP string exactly as passed in, so two spellings of one address are two
     * entries. Static, so every instance and the timer task share one map; writes and iterations
     * lock on it.
     */
    static HashMap<String,CacheBean> cache = new HashMap<String,CacheBean>();

    /**
     * Shared formatter for the request-date field, a 14-digit timestamp to the second, used both
     * to write entries in toString and to read them back in load.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * With the default of 10, the 11th cached addition since the last save triggers a save,
     * because the test is strictly greater than.
     */
    static int maxAddBeforeSave = 10;

    /**
     * Counts additions since the last save and is reset to zero in save's finally block, even when
     * writing fails.
     */
    static int addcount;
    static int requestCount;

    String url = "https://www.dnswl.org/s/index.pl?s=";
    boolean debug;
    boolean useCache;
    int maxCacheSize;
    /**
     * Age limit in seconds, not milliseconds; cleanupCache multiplies it by 1000. Zero or less
     * disables expiry in run.
     */
    long cacheTimeout;

    String text;
    /**
     * Holds the last exception from isWhiteListed; it is not cleared by later successful calls.
     */
    Exception error;

    Logger log4j;

    public String getUrl()                              { return url; }

    public void setUrl(String s)                        { url = s; }

    public boolean isDebug()                            { return debug; }

    public void setDebug(boolean b)                     { debug = b; }

    public boolean isUseCache()                         { return useCache; }

    public void setUseCache(boolean b)                  { useCache = b; }

    public int getMaxCacheSize()                        { return maxCacheSize; }

    public void setMaxCacheSize(int i)                  { maxCacheSize = i; }

    public long getCacheTimeout()                      { return cacheTimeout; }

    public void setCacheTimeout(long l)                { cacheTimeout = l; }

    public Logger getLog4j()                            { return log4j; }

    public void setLog4j(Logger o)                      { log4j = o; }


    public static int getMaxAddBeforeSave() {
        return maxAddBeforeSave;
    }

    public static void setMaxAddBeforeSave(int i) {
        maxAddBeforeSave = i;
    }

    public static int getRequestCount() {
        return requestCount;
    }

    public String getText()                             { return text; }

    public Exception getError()                         { return error; }

    /**
     * Falls back to the whole configured URL when URLParser throws on it.
     */
    public String getHost() {
        try {
            URLParser p = new URLParser(url);
            return p.getHost();
        }
        catch(Exception e) {
            return url;
        }
    }

    /**
     * Returns false both when the address is not listed and when any step throws; callers can tell
     * these cases apart only through getError.
     */
    public boolean isWhiteListed(String ipaddr, String heloParameter) {
        try {
            // On a cache hit, text and requestCount keep the values from the previous remote
            // lookup.
            if (useCache && cache.get(ipaddr) != null) {
                return cache.get(ipaddr).isWhiteListed();
            }

            text = request(ipaddr);
            requestCount++;
            if (debug) {
                System.err.println("--- Dnswl response for ip "+ipaddr+" -----------");
                System.err.println(text);
                System.err.println("----------------------------------------------------");
            }
            // The decision rests only on this phrase appearing in the tag-stripped text; every
            // other line is just optional detail.
            boolean found = text.contains("is whitelisted at dnswl.org");
            CacheBean cb = new CacheBean(found, System.currentTimeMillis());

            if (found) {
                try {
                    // try to get more information if possible
                    BufferedReader br = new BufferedReader(new StringReader(text));
                    for (String line; (line = br.readLine()) != null; ) {
                        // Each substring offset equals the length of its label, so the rest of the
                        // line after the label is stored, leading spaces included. For example,
                        // the 23 characters of "Daily/monthly magnitude" are skipped before the
                        // magnitude value.
                        if (line.startsWith("IP range")) {
                            cb.setIpRange(line.substring(8));
                        }
                        else if (line.startsWith("Hostname")) {
                            cb.setHostname(line.substring(8));
                        }
                        else if (line.startsWith("Hostname")) {
                            cb.setHostname(line.substring(8));
                        }
                        else if (line.startsWith("Score")) {
                            cb.setScore(line.substring(5));
                        }
                        else if (line.startsWith("Daily/monthly magnitude")) {
                            cb.setMagnitude(line.substring(23));
                        }
                    }
                    // Parsing failures here are swallowed, so a listed address is still cached and
                    // reported even if its details could not be read.
                    br.close();
                }
                catch(Exception e) { }
            }
            else if (!StringUtility.isEmpty(heloParameter)) {
                cb.setHostname(heloParameter);
            }

            if (debug) {
                System.err.println("CacheBean for "+ipaddr+" = "+cb.toString());
            }

            // A maxCacheSize of 0 means unbounded. When the map is full, the result is still
            // returned but not cached, and addcount does not grow.
            if (useCache && (maxCacheSize == 0 || cache.size() < maxCacheSize)) {
                synchronized(cache) {
                    cache.put(ipaddr, cb);
                }
                addcount++;
            }
            // This check runs on every remote lookup, even when the result was not cached, but
            // addcount only changes through caching.
            if (addcount > maxAddBeforeSave) {
                save();
            }
            return found;
        }
        catch(Exception e) {
            // The exception is kept for getError and printed only in debug mode.
            error = e;
            if (debug) {
                System.err.println("An error occured in Dnswl searching for ip "+ipaddr);
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns plain text: tags removed, each line trimmed, blank lines dropped, lines joined with
     * the platform separator, and tabs turned into spaces.
     */
    private String request(String ipaddr) throws IOException {
        Http http = new Http();
        // Output from the HTTP helper is suppressed unless debug is on.
        http.setQuiet(debug ? false : true);
        http.setIgnoreBadCertificate(false);
        http.setOutputFile("+");
        http.setUrl(url+ipaddr);
        http.get();
        String html = http.getResponse().trim();
        if (debug) {
            System.err.println("HTML response : [ "+html+" ]");
        }
        // remove any HTML tags:
        String text = html.replaceAll("\\<.*?>", "").trim();
        // trim each line and remove empty lines:
        BufferedReader br = new BufferedReader(new StringReader(text));
        // The reluctant pattern above removes each tag from a '<' to the nearest following '>', so
        // tags left adjacent to text leave their content in place but may leave blank or padded
        // lines, which this loop cleans up.
        StringBuilder sb = new StringBuilder();
        for (String line; (line = br.readLine()) != null; ) {
            line = line.trim();
            if (line.length() > 0) {
                sb.append(line).append(System.getProperty("line.separator"));
            }
        }
        br.close();
        // Replacing tabs keeps any parsed detail from adding fields to the tab-separated cache
        // file, which load would then reject for having the wrong field count.
        text = sb.toString().trim().replace('\t', ' ');
        return text;
    }

    /**
     * Overwrites the whole cache file with a comment header followed by one line per entry: the
     * IP, a tab, then CacheBean.toString, seven tab-separated fields in all, matching what load
     * expects.
     */
    public void save() {
        PrintWriter out = null;
        try {
            File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}dnswl-cache.txt"));
            out = new PrintWriter(file);
            out.println("#");
            out.println("# DNSWL.ORG cache");
            out.println("# This file is autogenerated by zenvizo.util.Dnswl class");
            out.println("# Format : <tab> separated fields :");
            out.println("# ipaddr found-in-dnswl.org request-date hostname ip-range score magnitude");
            out.println("#");
            // Holding the lock while iterating keeps lookups and cleanup from changing the map
            // mid-write.
            synchronized(cache) {
                for (Iterator<String> it = cache.keySet().iterator(); it != null && it.hasNext(); ) {
                    String ipaddr = it.next();
                    CacheBean cb = cache.get(ipaddr);
                    out.println(ipaddr +"\t"+ cb.toString());
                }
            }
            out.flush();
            out.close();
            out = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Resetting here means a failed write still restarts the additions count, so the next
            // automatic save waits for another batch.
            addcount = 0;
            try { out.close(); } catch(Exception ex) { }
        }
    }

    /**
     * Replaces the in-memory cache with the file contents, but only when the file exists; with no
     * file the current map is left untouched.
     */
    public void load() {
        BufferedReader br = null;
        try {
            File file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}dnswl-cache.txt"));
            if (file.exists()) {
                cache.clear();
                br = new BufferedReader(new FileReader(file));
                int count = 0;
                for (String line; (line = br.readLine()) != null; ) {
                    count++;
                    line = line.trim();
                    if (line.startsWith("#") || line.length() == 0) {
                        continue; // comment or empty line
                    }
                    try {
                        String[] fields = StringUtility.toArray(line, "\t", true);
                        // Lines without exactly seven fields are skipped silently. Lines that have
                        // seven fields but a bad date are reported by the inner catch and skipped.
                        if (fields.length != 7) {
                            continue;
                        }
                        // The found flag is true only for the exact string "true"; anything else
                        // reads as not listed.
                        CacheBean cb = new CacheBean("true".equals(fields[1]), sdf.parse(fields[2]).getTime());
                        // "-" is the placeholder toString writes for an empty field, so it maps
                        // back to an unset value.
                        if (!"-".equals(fields[3])) { cb.setHostname(fields[3]); }
                        if (!"-".equals(fields[4])) { cb.setIpRange(fields[4]); }
                        if (!"-".equals(fields[5])) { cb.setScore(fields[5]); }
                        if (!"-".equals(fields[6])) { cb.setMagnitude(fields[6]); }

                        cache.put(fields[0], cb);
                    }
                    catch(Exception e) {
                        System.err.println("Dnswl.load error line "+count+" [ "+line.replace('\t', '|')+" ]");
                        e.printStackTrace();
                    }
                }
                br.close();
                br = null;
            }
        }
        catch(Exception e) {
            System.err.println("Dnswl.load error");
            e.printStackTrace();
        }
        finally {
            try { br.close(); } catch(Exception ex) { }
        }
    }

    public static int getCacheSize() {
        return cache.size();
    }

    /**
     * Counts only the entries whose remote answer was "listed", under the map lock.
     */
    public static int getWhiteListedCacheSize() {
        int count = 0;
        synchronized(cache) {
            for (Iterator<CacheBean> it = cache.values().iterator(); it != null && it.hasNext(); ) {
                CacheBean cb = it.next();
                if (cb.isWhiteListed()) { count++; }
            }
        }
        return count;
    }

    /**
     * Returns an empty string for an unknown IP, otherwise the same line that save would write for
     * it.
     */
    public static String getCacheData(String ipaddr) {
        CacheBean cb = cache.get(ipaddr);
        if (cb == null) { return ""; }
        return ipaddr +"\t"+ cb.toString();
    }

    /**
     * Meant to be scheduled on a Timer: expire old entries if a timeout is set, then persist
     * whatever remains.
     */
    public void run() {
        if (cacheTimeout > 0) {
            cleanupCache(cacheTimeout);
        }
        save();
    }

    /**
     * Removes entries whose lookup time is older than time seconds before now. For example, time =
     * 3600 drops anything fetched more than an hour ago.
     */
    public void cleanupCache(long time) {
        long start = System.currentTimeMillis();

        long maxtime = System.currentTimeMillis() - (time * 1000L);

        ArrayList<String> remove = new ArrayList<String>();
        // Keys are collected first and removed in a second pass, because removing during key-set
        // iteration would throw ConcurrentModificationException.
        synchronized(cache) {
            for (Iterator<String> it = cache.keySet().iterator(); it != null && it.hasNext(); ) {
                String ipaddr = it.next();
                CacheBean cb = cache.get(ipaddr);
                if (cb.getTime() < maxtime) {
                    remove.add(ipaddr);
                }
            }
            for (int i=0; i<remove.size(); i++) {
                cache.remove(remove.get(i));
            }
        }
        if (remove.size() > 0) {
            // The removal count is logged only when something was removed, to log4j if it is set
            // and always to standard error.
            if (log4j != null) { log4j.info(remove.size() +" records removed from Dnswl cache in "+ (System.currentTimeMillis() - start) +" ms."); }
            System.err.println(remove.size() +" records removed from Dnswl cache in "+ (System.currentTimeMillis() - start) +" ms.");
        }
    }

    public void clearCache() {
        long start = System.currentTimeMillis();
        // The size is taken before clearing so the message can report how many entries went away.
        int size = cache.size();
        synchronized(cache) {
            cache.clear();
        }
        if (size > 0) {
            if (log4j != null) { log4j.info("clear : "+size +" records removed from Dnswl cache in "+ (System.currentTimeMillis() - start) +" ms."); }
            System.err.println("clear : "+size +" records removed from Dnswl cache in "+ (System.currentTimeMillis() - start) +" ms.");
        }
    }

    /**
     * One cached answer: whether the address was listed, when it was fetched in epoch
     * milliseconds, and optional details parsed from the response.
     */
    class CacheBean
    {
        boolean whiteListed;
        long time;
        String ipRange;
        String hostname;
        String score;
        String magnitude;

        CacheBean(boolean found, long time) {
            whiteListed = found;
            this.time = time;
        }

        public boolean isWhiteListed() {
            return whiteListed;
        }

        public void setWhiteListed(boolean whiteListed) {
            this.whiteListed = whiteListed;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getIpRange() {
            return ipRange;
        }

        public void setIpRange(String ipRange) {
            this.ipRange = ipRange;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getMagnitude() {
            return magnitude;
        }

        public void setMagnitude(String magnitude) {
            this.magnitude = magnitude;
        }

        /**
         * Produces the six tab-separated fields after the IP in the file format, writing "-" for
         * each empty text field so the field count stays fixed.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(whiteListed).append('\t').append(sdf.format(new Date(time))).append('\t');
            sb.append(StringUtility.isEmpty(hostname) ? "-" : hostname).append('\t');
            sb.append(StringUtility.isEmpty(ipRange) ? "-" : ipRange).append('\t');
            sb.append(StringUtility.isEmpty(score) ? "-" : score).append('\t');
            sb.append(StringUtility.isEmpty(magnitude) ? "-" : magnitude);
            return sb.toString();
        }
    }

    /**
     * A single argument is taken as the IP to check. Otherwise flags are read: -d enables debug,
     * -url replaces the lookup URL, and -ip gives the address. A flag that needs a value is
     * ignored when it comes last.
     */
    public static void main(String args[]) throws Exception
    {
        Dnswl dnswl = new Dnswl();
        if (args.length == 1) {
            System.out.println("ip addr "+args[0]+" white-listed at dnswl.org = "+dnswl.isWhiteListed(args[0], null));
        }
        else {
            String ipaddr = null;
            for (int i=0; i<args.length; i++) {
                if ("-d".equals(args[i])) {
                    dnswl.setDebug(true);
                }
                else if ("-url".equals(args[i]) && i < args.length-1) {
                   dnswl.setUrl(args[++i]);
                }
                else if ("-ip".equals(args[i]) && i < args.length-1) {
                   ipaddr = args[++i];
                }
            }
            if (ipaddr != null) {
                System.out.println("ip addr "+ipaddr+" white-listed at dnswl.org = "+dnswl.isWhiteListed(ipaddr, null));
            }
        }
    }
}
