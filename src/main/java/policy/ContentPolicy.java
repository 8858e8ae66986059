package policy;

import java.util.ArrayList;
import java.util.List;

/**
 * What content the organization accepts: a largest size in bytes (0 for no limit) and the
 * content types allowed (null for any type).
 */
public class ContentPolicy {
    private final long maxSize;
    private final List<String> allowedTypes;

    public ContentPolicy(long maxSize, List<String> allowedTypes) {
        this.maxSize = maxSize;
        this.allowedTypes = allowedTypes == null ? null : new ArrayList<>(allowedTypes);
    }

    public long getMaxSize() {
        return maxSize;
    }

    public List<String> getAllowedTypes() {
        return allowedTypes;
    }
}
