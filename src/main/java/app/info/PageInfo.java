package app.info;

import java.util.HashMap;
import java.util.Map;

/** Plain page data as listed outside the binder (search results, shared items). */
public final class PageInfo {
    private PageInfo() {
    }

    public static class Details {
        public String id;
        public int type;
        public Map<String, String> tags = new HashMap<>();
    }
}
