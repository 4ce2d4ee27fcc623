package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * What is stored offline for one page: the page itself and the resources it loads, each with its
 * local path. Saved as JSON by OfflineConfigStore.
 */
public class OfflineConfig {
    private String url;
    private ResourceConfig page;
    private List<ResourceConfig> resources = new ArrayList<>();
    /**
     * transient, so Java serialization and Gson's default settings leave it out of the saved form.
     */
    private transient long lastModified;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ResourceConfig getPage() {
        return page;
    }

    public void setPage(ResourceConfig page) {
        this.page = page;
    }

    public List<ResourceConfig> getResources() {
        return resources;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Matches URLs once normalized, so a fragment does not hide a resource.
     */
    public ResourceConfig getResource(String url) {
        if (resources == null || url == null) {
            return null;
        }
        String key = UrlUtils.normalizeUrl(url);
        for (ResourceConfig resource : resources) {
            if (resource != null && key.equals(UrlUtils.normalizeUrl(resource.getUrl()))) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Adds the resource, or replaces the one recorded for the same URL.
     */
    public void putResource(String url, ResourceConfig resource) {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        ResourceConfig old = getResource(url);
        if (old != null) {
            // ResourceConfig does not override equals, so indexOf finds this very entry, not an
            // equal one.
            resources.set(resources.indexOf(old), resource);
        } else {
            resources.add(resource);
        }
    }

    public void addResource(String url, String path, long time) {
        ResourceConfig resource = new ResourceConfig();
        resource.setUrl(url);
        resource.setPath(path);
        resource.setCreateTime(time);
        resource.setUpdateTime(time);
        putResource(url, resource);
    }

    public void updateResource(String url, String path, long time) {
        ResourceConfig resource = getResource(url);
        if (resource == null) {
            addResource(url, path, time);
            return;
        }
        resource.setPath(path);
        resource.setUpdateTime(time);
        // An entry created with a zero time takes its creation time from the first update.
        if (resource.createTime == 0) {
            resource.setCreateTime(time);
        }
    }

    /**
     * This config laid over an older one for the same page. The page entry, and each resource
     * matched by URL, keeps this entry's path (null included), and its hash and times where set,
     * else the old entry's. Resources that only the old config has stay.
     */
    public OfflineConfig merge(OfflineConfig old) {
        // Returns this object itself, not a copy.
        if (old == null) {
            return this;
        }
        // lastModified is not carried over, so the merged config starts at 0.
        OfflineConfig merged = new OfflineConfig();
        // Each field falls back to the old config's when this one lacks it.
        merged.url = url != null ? url : old.url;
        merged.page = page != null ? join(page, old.page) : old.page;
        // Old entries come first, so a replaced entry keeps its place and new ones go after.
        if (old.resources != null) {
            merged.resources.addAll(old.resources);
        }
        if (resources != null) {
            for (ResourceConfig resource : resources) {
                if (resource == null) {
                    continue;
                }
                // Looked up in merged, which already holds entries added earlier in this loop, so
                // two entries here for one URL join into one.
                ResourceConfig previous = merged.getResource(resource.url);
                if (previous == null) {
                    merged.resources.add(resource);
                    continue;
                }
                merged.resources.set(merged.resources.indexOf(previous), join(resource, previous));
            }
        }
        return merged;
    }

    private static ResourceConfig join(ResourceConfig entry, ResourceConfig previous) {
        if (previous == null) {
            return entry;
        }
        ResourceConfig joined = new ResourceConfig();
        joined.url = entry.url;
        joined.path = entry.path;
        // 0 means unset for the hash and times: e.g. entry hash 0 and previous 42 gives 42.
        joined.hash = entry.hash != 0 ? entry.hash : previous.hash;
        joined.createTime = entry.createTime != 0 ? entry.createTime : previous.createTime;
        joined.updateTime = entry.updateTime != 0 ? entry.updateTime : previous.updateTime;
        return joined;
    }

    /**
     * True when the page and every resource have a local path.
     */
    public boolean isOfflined() {
        if (page == null || page.getPath() == null) {
            return false;
        }
        if (resources != null) {
            for (ResourceConfig resource : resources) {
                // Null entries are skipped; with no resources, only the page path counts.
                if (resource != null && resource.getPath() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One URL's offline entry; hash and times use 0 for unset.
     */
    public static class ResourceConfig {
        private String url;
        private String path;
        private long hash;
        private long createTime;
        private long updateTime;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setHash(long hash) {
            this.hash = hash;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }
    }
}
