/*
 * Holds a single shared instance that, when the class loads, turns the comma-separated
 * MxpBaseProperties.urlWhiteList into regular expressions anchored at the start. It then answers
 * whether a URL matches any of them. isAllowed reduces a URL to protocol, host, explicit port and
 * path, and tests each pattern against that form and a port-less form. Positive results are
 * remembered in a map keyed by the port form. The pattern list and the cache are plain collections
 * shared by every caller.
 */
package com.solvador.command.policy;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhiteListManager {
    private static WhiteListManager instance = new WhiteListManager();
    private ArrayList<Pattern> patterns = new ArrayList<Pattern>();
    private HashMap<String, Boolean> matchCache = new HashMap<String, Boolean>();
    private String whiteList;

    public static WhiteListManager getInstance() {
        return instance;
    }

    private WhiteListManager() {
        this.parseWhiteList();
    }

    private void parseWhiteList() {
        String[] entries = MxpBaseProperties.urlWhiteList.split(",");
        int length = entries.length;

        for (int i = 0; i < length; ++i) {
            String url = entries[i];
            // Empty entries, such as the one after a trailing comma, are skipped; trimming happens
            // only after this check.
            if (url == null || url.length() == 0) {
                continue;
            }

            url = entries[i].trim();

            try {
                int queryStart;
                if (url.contains("?")) {
                    // 63 is the character code of '?', so everything from the last question mark
                    // onward is dropped.
                    queryStart = url.lastIndexOf(63);
                    url = url.substring(0, queryStart);
                }

                if (url.compareTo("*") == 0) {
                    LogUtil.log("WhiteListManager", "Unlimited access to network resources");
                    this.patterns.add(Pattern.compile(".*"));
                } else {
                    // A leading "*." is rewritten so the entry matches both the bare domain and
                    // any subdomain. For example, "*.example.com" ends as
                    // "^https?://(s{0}|.*\.)example\.com(?=[:/]|$)".
                    if (url.startsWith("*.")) {
                        url = url.replaceFirst("\\*\\.", "(\\s{0}|*.)");
                    }

                    // Dots are escaped first, so the ".*" produced by the next line is not escaped
                    // again.
                    url = url.replaceAll("\\.", "\\\\.");
                    url = url.replaceAll("[*]", ".*");
                    // An entry without a path ends at the host, so the host must end there too.
                    if (!url.replaceFirst("^https?://", "").contains("/")) {
                        url = url + "(?=[:/]|$)";
                    }
                    // A written scheme is swapped for "^https?://", so http and https both match;
                    // entries without a scheme get that prefix added.
                    if (url.startsWith("http")) {
                        this.patterns.add(Pattern.compile(url.replaceFirst("https?://", "^https?://")));
                    } else {
                        this.patterns.add(Pattern.compile("^https?://" + url));
                    }

                    LogUtil.log("WhiteListManager", "Origin to allow = " + url);
                }
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("WhiteListManager", e);
            }
        }
    }

    private void addOrigin(String origin, boolean subdomains) {
        try {
            int queryStart;
            if (origin.contains("?")) {
                queryStart = origin.lastIndexOf(63);
                origin = origin.substring(0, queryStart);
            }

            if (origin.compareTo("*") == 0) {
                LogUtil.log("WhiteListManager", "Unlimited access to network resources");
                this.patterns.add(Pattern.compile(".*"));
            } else {
                if (origin.startsWith("*.")) {
                    origin = origin.replaceFirst("\\*\\.", "(\\s{0}|*.)");
                }

                origin = origin.replaceAll("\\.", "\\\\.");
                origin = origin.replaceAll("[*]", ".*");
                if (origin.startsWith("http")) {
                    this.patterns.add(Pattern.compile(origin.replaceFirst("https?://", "^https?://")));
                } else {
                    this.patterns.add(Pattern.compile("^https?://" + origin));
                }

                LogUtil.log("WhiteListManager", "Origin to allow = " + origin);
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("WhiteListManager", e);
        }

    }

    public final boolean isAllowed(String url) {
        String extractedUrl;
        // URLs starting with "about", such as about:blank, are allowed without matching.
        if (url.startsWith("about")) {
            return true;
        } else {
            try {
                URL parsedUrl = new URL(url);
                int value = parsedUrl.getPort() == -1 ? parsedUrl.getDefaultPort() : parsedUrl.getPort();
                extractedUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + ":" + value + parsedUrl.getPath();
                String portlessUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + parsedUrl.getPath();

                // Only matches are cached, so a rejected URL is tested against all patterns again
                // on every call.
                if (this.matchCache.get(extractedUrl) != null) {
                    return true;
                }

                Iterator iterator = this.patterns.iterator();

                while (iterator.hasNext()) {
                    Pattern pattern = (Pattern) iterator.next();

                    Matcher matcher = pattern.matcher(extractedUrl);

                    // find() is used with patterns anchored only at the start, so an entry without
                    // a path accepts any path after the host.
                    if (matcher.find() || pattern.matcher(portlessUrl).find()) {
                        this.matchCache.put(extractedUrl, Boolean.TRUE);
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed URL is reported and then rejected by the false below.
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("WhiteListManager", e);
            }

            return false;
        }
    }
}
