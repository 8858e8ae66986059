package com.belrazo.mepsdk.quicklink;

import android.net.Uri;
import android.text.TextUtils;

import app.model.User;

/**
 * The org's quick link for one person: the link template with {email}, {user_id}, {unique_id},
 * {name} and {org_domain} filled in (each value URL-encoded; a missing value leaves it empty).
 */
public final class QuickLinkUrls {
    private QuickLinkUrls() {
    }

    public static String build(User user, String orgDomain, String template, String label) {
        if (TextUtils.isEmpty(template)) {
            return template;
        }
        String url = template;
        url = fill(url, "email", user == null ? null : user.getEmail());
        url = fill(url, "user_id", user == null ? null : user.getUserId());
        url = fill(url, "unique_id", user == null ? null : user.getUniqueId());
        url = fill(url, "name", user == null ? null : user.getName());
        url = fill(url, "org_domain", orgDomain);
        url = fill(url, "label", label);
        return url;
    }

    private static String fill(String url, String key, String value) {
        return url.replace("{" + key + "}", value == null ? "" : Uri.encode(value));
    }
}
