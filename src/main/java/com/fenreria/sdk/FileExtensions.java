package com.fenreria.sdk;

final class FileExtensions {
    private FileExtensions() {
    }

    /**
     * The extension of the URL's path with its dot, e.g. ".png" for "https://a.com/b.png?c#d", or
     * "" when the last path segment has none.
     */
    static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String path = url.substring(0, end);
        int scheme = path.indexOf("://");
        // With a scheme, the path starts at the first slash after the host, so a dot in the host
        // ("a.com") is never taken.
        int start = scheme >= 0 ? path.indexOf('/', scheme + 3) : 0;
        if (start < 0) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') && dot >= start ? path.substring(dot) : "";
    }
}
