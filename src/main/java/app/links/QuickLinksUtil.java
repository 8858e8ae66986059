package app.links;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.belrazo.util.Log;

import app.model.Account2;
import app.model.Feed;
import app.model.UserBinder;

import app.flows.QuickLink;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.core.AppContext;
import app.core.FeedManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksUtil {

    /**
     * Sorts by ascending sort order. On a tie, the later timestamp comes first, but only when both
     * titles are non-empty; otherwise the tie returns 0. Example: orders 2 and 1 put the 1 first,
     * and equal orders with timestamps 5 and 9 put the 9 first.
     */
    private static final Comparator<QuickLink> QUICK_LINK_COMPARATOR = new Comparator<QuickLink>() {
        @Override
        public int compare(QuickLink o1, QuickLink o2) {
            if (o1.getSortOrder() > o2.getSortOrder()) {
                return 1;
            } else if (o1.getSortOrder() < o2.getSortOrder()) {
                return -1;
            } else {
                // later timestamp first
                if (!TextUtils.isEmpty(o1.getTitle()) && !TextUtils.isEmpty(o2.getTitle())) {
                    if (o1.getTimestamp() > o2.getTimestamp()) {
                        return -1;
                    } else if (o1.getTimestamp() < o2.getTimestamp()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                return 0;

            }

        }
    };

    /**
     * <p>Fetch the feeds of the specified binder and return their quick links.</p>
     * <p>Filter out the non-Android quick links.</p>
     */
    public static void fetchQuickLinks(UserBinder binder, final ResultCallback<List<QuickLink>> callback) {
        FeedManager feedManager = AppContext.getInstance().getFeedManager();
        if (feedManager != null) {
            feedManager.fetchFeeds(binder, new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> result) {
                    // Capacity 3 is only an initial size, not a limit. A null result yields an
                    // empty list.
                    List<QuickLink> quickLinks = new ArrayList<>(3);
                    if (result != null) {
                        for (Feed feed : result) {
                            List<QuickLink> qls = parseQuickLinks(feed);
                            // Feeds that are not quick link cards return null and are skipped.
                            if (qls != null && !qls.isEmpty()) {
                                quickLinks.addAll(qls);
                            }
                        }
                    }

                    // Filtering removes entries in place, so the list passed in must support
                    // removal.
                    filterAndroidLinks(quickLinks);

                    if (callback != null) {
                        callback.onSuccess(quickLinks);
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }

                }
            });
        }
    }

    /**
     * <p> Fetch the user subscription feeds and return their quick links.</p>
     * <p>Filter out the non-Android quick links.</p>
     */
    public static void fetchSubscriptionQuickLinks(final ResultCallback<List<QuickLink>> callback) {
        FeedManager feedManager = AppContext.getInstance().getFeedManager();
        if (feedManager != null) {
            feedManager.fetchSubscriptionFeeds(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> result) {
                    Log.d("QuickLinksUtil", "fetchSubscriptionFeeds() omCompleted, response size={}", result.size());
                    List<QuickLink> quickLinks = new ArrayList<>(3);
                    for (Feed feed : result) {
                        List<QuickLink> qls = parseQuickLinks(feed);
                        if (qls != null && !qls.isEmpty()) {
                            quickLinks.addAll(qls);
                        }
                    }

                    //Filter out the non-android ones
                    QuickLinksUtil.filterAndroidLinks(quickLinks);
                    if (callback != null) {
                        callback.onSuccess(quickLinks);
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }
                }
            });
        }
    }

    /**
     * <p>Remove quick links whose flags have none of the specified bits set.</p>
     *
     * @param quickLinks The quick link list to filter
     * @param flags      The flag bits to keep
     */
    private static void filterByFlags(List<QuickLink> quickLinks, int flags) {
        // A link stays when it shares at least one bit with flags. With flags 6, link flags 4 stay
        // and 9 are removed. Null entries are kept, and flags 0 removes every non-null link.
        if (quickLinks != null) {
            Iterator<QuickLink> it = quickLinks.iterator();
            while (it.hasNext()) {
                QuickLink quickLink = it.next();
                if (quickLink != null && (quickLink.getFlags() &flags) == 0) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Filter out the quick links which are not available for Android. Note: "platforms" are null or empty also means available to all
     *
     * @param quickLinks The list to operate.
     */
    public static void filterAndroidLinks(List<QuickLink> quickLinks) {
        if (quickLinks != null) {
            // Null entries pass, because isAndroidCompatible returns true for null. The list's
            // iterator must support remove.
            Iterator<QuickLink> it = quickLinks.iterator();
            while (it.hasNext()) {
                QuickLink quickLink = it.next();
                if (!isAndroidCompatible(quickLink)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * <p>Load quick links from the user's configuration.</p>
     *
     * <li>Filter out the links that not support Android.</li>
     * <p/>
     * <p>Note: always return a non-null data.</p>
     *
     * @return The list of the quick links
     */
    public static List<QuickLink> loadQuickLinks(int flag) {
        JSONObject config = SessionManager.getInstance().toJson();

        Account2 account = SessionManager.getInstance().getAccount();
        // Client accounts read Quick_Links_Client; all other accounts read Quick_Links_Internal.
        String key = account.isClientAccount() ? "Quick_Links_Client" : "Quick_Links_Internal";

        if (config != null) {

            String json = config.optString(key, "");
            if (TextUtils.isEmpty(json)) {
                // The empty result is immutable, while a parsed result is a mutable ArrayList, so
                // callers should not add to what this returns.
                return Collections.emptyList();
            }


            JsonParser parser = new JsonParser();
            try {
                JsonElement root = parser.parse(json);
                JsonArray array = root.getAsJsonArray();
                com.google.gson.Gson gson = new com.google.gson.Gson();

                List<QuickLink> quickLinks = new ArrayList<>();
                for (JsonElement element : array) {
                    // A JSON null element yields a null entry, which both filters keep.
                    QuickLink quickLink = gson.fromJson(element, QuickLink.class);
                    quickLinks.add(quickLink);
                }

                // Both filters only remove entries, so swapping their order gives the same list.
                filterAndroidLinks(quickLinks);
                filterByFlags(quickLinks, flag);
                return quickLinks;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }

        }

        return Collections.emptyList();
    }

    /**
     * Does the specified quick link support Android? Note: "platforms" are null or empty also means available to all.
     *
     * @param quickLink The quick link to check
     * @return <tt>true</tt> if the quick link is available for Android
     */
    public static boolean isAndroidCompatible(QuickLink quickLink) {
        // A null link, or a missing or empty platform list, counts as available everywhere. The
        // match is exact: ["ios","android"] passes, while ["ios"] and ["Android"] do not.
        if (quickLink != null) {
            List<String> platforms = quickLink.getPlatforms();
            if (platforms == null || platforms.isEmpty()) {
                return true;
            } else {
                return platforms.contains("android");
            }
        }

        return true;
    }


    /**
     * <p>Create the quick link from the specified feed.</p>
     * <p/>
     * <p/>
     * <p>A feed is a quick link if and only if:</p>
     * <li>A feed comment + card + type = quicklink.</li>
     * <li>feed data is parseable.( the data node is array.</li>
     *
     * @param feed The feed may carries the quick links
     * @return The quick links
     */
    public static List<QuickLink> parseQuickLinks(Feed feed) {
        if (feed == null) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid feed!");
            return null;
        }

        app.model.Comment comment = feed.getBoardComment();
        if (comment == null) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid comment!");
            return null;
        }

        String richText = comment.getRichText();
        Log.d("QuickLinksUtil", "toQuickLink: richText={}", richText);

        if (TextUtils.isEmpty(richText)) {
            Log.w("QuickLinksUtil", "toQuickLink: invalid rich text");
            return null;
        }

        try {
            // The rich text must be a JSON object whose "card" object has type "quicklink" and a
            // "data" array. Anything else gives null.
            JSONObject json = new JSONObject(richText);
            JSONObject card = json.optJSONObject("card");
            Log.d("QuickLinksUtil", "toQuickLink: card={}", card);
            if (card == null) {
                return null;
            }

            String type = card.optString("type");
            if (!"quicklink".equals(type)) {
                return null;
            }

            // optString also accepts "data" given as a nested array, since its text form is again
            // a JSON array.
            String content = card.optString("data");

            JsonParser parser = new JsonParser();
            try {
                JsonElement root = parser.parse(content);
                if (root == null || !root.isJsonArray()) {
                    return null;
                }
                JsonArray array = root.getAsJsonArray();
                com.google.gson.Gson gson = new com.google.gson.Gson();

                List<QuickLink> linkList = new ArrayList<>();
                for (JsonElement element : array) {
                    QuickLink quickLink = gson.fromJson(element, QuickLink.class);
                    // Every link from one feed gets the feed's binder id, feed id and created
                    // time, so links from the same feed share one id. The type is fixed to 1.
                    quickLink.setBinderId(feed.getBinderId());
                    quickLink.setId(feed.getId());
                    quickLink.setCreatedTime(feed.getCreatedTime());
                    quickLink.setType(1);
                    linkList.add(quickLink);
                }

                return linkList;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Failures return null rather than an empty list, so callers check for both.
        return null;
    }

    /**
     * The comparator keeps no state, so one shared instance serves all callers.
     */
    public static Comparator<QuickLink> getComparator(){

        return QUICK_LINK_COMPARATOR;

    }
}
