/*
 * Keeps permission bit masks per domain in one shared instance and resolves a URL's mask from its
 * host suffixes. getWebLevel ORs the stored and temporary mask for each suffix and returns the
 * first nonzero result. addUrlLevel merges new bits into that resolved mask and stores it under
 * the URL's domain.
 */
package com.fenreria.sdk;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class UrlLevelManager {
    private final Map<String, Long> domainLevels = new HashMap<>();
    private final Hashtable<String, Long> tempLevels = new Hashtable<>();

    private static UrlLevelManager instance;
    private UrlLevelManager() {
    }

    public static UrlLevelManager getInstance() {
        if (instance == null) {
            instance = new UrlLevelManager();
        }
        return instance;
    }

    public long getWebLevel(String url) {
        URL urlObj;
        String[] domains = null;
        try {
            urlObj = new URL(url);
            // 依次向上，直到找到?
            domains = UrlUtils.getHostSuffixes(urlObj);
            // Suffixes are tried in the order UrlUtils returns them. With stored 1 and temporary 2
            // for one suffix the result is 3, and later suffixes are not consulted. An unparsable
            // URL yields 0.
            for (String domain : domains) {
                long tempLevel = 0;
                if (tempLevels.containsKey(domain)) {
                    tempLevel = tempLevels.get(domain);
                }

                long level = 0;
                if (domainLevels.containsKey(domain)) {
                    level = domainLevels.get(domain);
                }

                long newLevel = level | tempLevel;
                if (newLevel > 0) {
                    return newLevel;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void addUrlLevel(String url, long level) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The old mask may come from a parent suffix or the temporary table, so those bits are
        // copied into this domain's entry: old 1 plus level 4 stores 5.
        long oldLevel = getWebLevel(url);
        long value = oldLevel | level;

        // 记录权限，相对于这个web
        String domain = UrlUtils.getDomain(url);
        if (domain == null) {
            return;
        }

        setDomainLevel(domain, value);
    }

    /**
     * 检查xblocal页面是否具有权限，其他页面直接放行
     *
     * @param userPermission 用户权限
     * @param url 页面地址
     * @return true为具有该权限，false为没有
     */
    public boolean isPermitted(long userPermission, String url) {
        // 判断permission，权限信息见 PermissionUtils的实现
        if (url.startsWith("xblocal")) {
            // url must be non-null, since startsWith runs on it first. The checks are tried in
            // turn, and the first one that passes grants access.
            if (PermissionUtils.check(userPermission)) {
                return true;
            }
            if (PermissionUtils.check(userPermission, 2L)) {
                return true;
            }
            return PermissionUtils.check(userPermission, 1L);
        }
        return true;
    }

    public boolean hasVisitPermission(String url, long level) {
        long webLevel = UrlLevelManager.getInstance().getWebLevel(url);
        return PermissionUtils.check(webLevel, level);
    }

    /**
     * Replaces the stored mask rather than merging it; addUrlLevel does the merge before calling
     * this.
     */
    public void setDomainLevel(String domain, long level) {
        domainLevels.put(domain, level);
    }
}
