/*
 * Reads a feed entry's fields from the Item property store and caches the feed, base object and
 * base object type strings on their first non-empty read.
 */
package app.model;

import android.text.TextUtils;

public class FeedItem extends Item {
	private String feed;
	private String baseObject;
	private String baseObjectType;

	public FeedItem() {
	}

	public FeedItem(String binderId, String id) {
		super(binderId, id);
	}

	public long getCreatedTime() {
		return getLong("created_time");
	}

	public String getFeed() {
		// A null or empty value is not cached, so the property is read again on the next call.
		if (TextUtils.isEmpty(feed)) {
			feed = getString("feed");
		}
		return feed;
	}

	public String getBaseObject() {
		if (TextUtils.isEmpty(baseObject)) {
			baseObject = getString("base_object");
		}
		return baseObject;
	}

	public String getBaseObjectType() {
		if (TextUtils.isEmpty(baseObjectType)) {
			baseObjectType = getString("base_object_type");
		}
		return baseObjectType;
	}
}
