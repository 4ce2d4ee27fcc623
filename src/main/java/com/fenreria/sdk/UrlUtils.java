package com.fenreria.sdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Drops the #fragment and keeps the rest, so a page's and its resources' keys match.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        // The first '#' starts the fragment, so "a.html?x#y" gives "a.html?x".
        int fragment = url.indexOf('#');
        return fragment >= 0 ? url.substring(0, fragment) : url;
    }

    /**
     * The URL cut to 100 characters, for log lines.
     */
    static String shorten(String url) {
        // This keeps 100 characters and adds "...", so a shortened URL is 103 characters long.
        return url != null && url.length() > 100 ? url.substring(0, 100) + "..." : url;
    }

    /**
     * scheme://host[:port], or null for a malformed URL.
     */
    static String getOrigin(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    static String getDomain(String url) {
        try {
            // Returns null for a malformed URL.
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The host and each parent domain down to two labels: "a.b.com" gives "a.b.com" and "b.com".
     */
    static String[] getHostSuffixes(URL url) {
        String host = url.getHost();
        List<String> suffixes = new ArrayList<>();
        suffixes.add(host);
        int dot;
        // Stops while one dot is left, so a bare "com" is never added; a host with no dot gives
        // only itself.
        while ((dot = host.indexOf('.')) >= 0 && host.indexOf('.', dot + 1) >= 0) {
            host = host.substring(dot + 1);
            suffixes.add(host);
        }
        return suffixes.toArray(new String[0]);
    }

    static boolean isMainFrameRequest(String url, String mainFrameUrl) {
        // A null on either side never matches; otherwise both are compared without fragments.
        return url != null && mainFrameUrl != null && normalizeUrl(url).equals(normalizeUrl(mainFrameUrl));
    }
}
