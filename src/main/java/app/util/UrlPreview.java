/*
 * Builds link previews for comments. It finds the single link in a text, fetches that page with
 * jsoup in a background task, and fills a LinkPreview with a title, description and image. These
 * come from Open Graph and standard meta tags, falling back to the host and the URL. Plain http
 * links become https both for the fetch and in the result. A comment stores its preview as JSON in
 * LinkPreview's shape, read back with Gson. getPreviewState uses the timestamp to tell a finished
 * preview from one whose title and subtitle are both still empty.
 */
package app.util;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import app.links.LinkNormalizer;
import app.model.Comment;
import app.text.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class UrlPreview {

    /**
     * Matches an http or https URL made of a host with dot-separated labels, plus an optional
     * port, query and path. The match must be followed by the end of text, whitespace, ')' or ']'.
     * findFirstUrl compiles it case-insensitively, so the lowercase ranges also match capitals.
     */
    public static String URL_PATTERN = "\\b((?:https?:\\/\\/)([-a-z\\d]+(?:\\.[-a-z\\d]+)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/\\])";

    public static class LinkPreview {

        /**
         * These serialized names are the keys of the comment's stored JSON, read back by
         * parseCachedPreview and getPreviewState.
         */
        @com.google.gson.annotations.SerializedName("url")
        private String url;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("subtitle")
        private String subtitle;

        @com.google.gson.annotations.SerializedName("image")
        private String image;

        /**
         * Milliseconds since the epoch, taken when the fetch finished; getPreviewState measures
         * its 10-second limit from here.
         */
        @com.google.gson.annotations.SerializedName("timestamp")
        private long timestamp;

        public String getImage() {
            return image;
        }

        /** The page's description line. */
        public String getDescription() {
            return subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public interface PreviewCallback {
        /**
         * onError and onSuccess forward to onPreviewFailed and onPreviewLoaded, which do nothing
         * by default, so overriding either method of a pair receives the event.
         */
        default void onError() {
            onPreviewFailed();
        }

        default void onSuccess(LinkPreview preview) {
            onPreviewLoaded(preview);
        }

        default void onPreviewFailed() {
        }

        default void onPreviewLoaded(LinkPreview preview) {
        }
    }

    public static void fetch(String url, PreviewCallback callback) {
        fetchPreview(url, callback);
    }

    public static String extractHost(String url) {
        try {
            URL parsed = new URL(url);
            // Only the host part is returned. Text that does not parse as a URL comes back
            // unchanged.
            return parsed.getHost();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public static LinkPreview parseCachedPreview(Comment comment) {
        String s = comment.getUrlPreview();
        if (StringUtil.isBlank(s)) {
            return null;
        }

        // Unlike in getPreviewState, malformed JSON here is not caught, so Gson's exception
        // reaches the caller.
        return new Gson().fromJson(s, LinkPreview.class);
    }

    // 1: querying, 2: query timed out, 3: valid, 4: none
    public static int getPreviewState(Comment comment) {
        String s = comment.getUrlPreview();
        if (StringUtil.isBlank(s)) {
            return 4;
        }

        try {
            LinkPreview preview = new Gson().fromJson(s, LinkPreview.class);
            if (StringUtil.isBlank(preview.getTitle()) && StringUtil.isBlank(preview.getSubtitle())) {
                // A preview saved at time t with neither title nor subtitle reads as querying
                // until t + 10,000 ms, and as timed out from then on. JSON that cannot be read, or
                // that reads as null, lands in the catch and gives 4.
                if (System.currentTimeMillis() - preview.getTimestamp() >= 10 * 1000) {
                    return 2;
                }

                return 1;
            }
            return 3;
        } catch (Exception e) {
            return 4;
        }
    }

    public static String findFirstUrl(String text) {
        String url = "";
        Pattern p = Pattern.compile(URL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        // Every match after the first leaves url empty until the loop ends. So text with two or
        // more links, like text with none, yields the empty string.
        int num = 0;
        while (m.find()) {
            num++;
            if (num != 1) {
                // More than one link in the text: no single link to return
                url = "";
                continue;
            }

            url = m.group();
            // The normalized form replaces the match only if it still matches the whole pattern;
            // otherwise the raw match is kept.
            String s = LinkNormalizer.normalize(url);
            Matcher m2 = p.matcher(s);
            if (m2.matches()) {
                url = s;
            }
        }

        return url;
    }

    public static String toHttps(String url) {
        String link = url;
        String prefix = "http://";
        if (url.toLowerCase().startsWith(prefix)) {
            link = "https://" + url.substring(prefix.length());
        }
        return link;
    }

    public static void fetchPreview(String url, PreviewCallback callback) {
        // doInBackground reads the captured url and ignores its params. An IOException calls
        // onError on the worker thread, while success reaches onSuccess on the main thread through
        // onPostExecute. The two callbacks therefore arrive on different threads.
        new AsyncTask<String, Void, LinkPreview>() {
            @Override
            protected LinkPreview doInBackground(String... params) {
                Document document;
                try {
                    String prefix = "http://";
                    if (url.toLowerCase().startsWith(prefix)) {
                        document = Jsoup.connect("https://" + url.substring(prefix.length())).get();
                    } else {
                        document = Jsoup.connect(url).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                    return null;
                }

                // The preview keeps the https form of the URL, which is the one that was fetched.
                LinkPreview preview = new LinkPreview();
                String prefix = "http://";
                if (url.toLowerCase().startsWith(prefix)) {
                    preview.setUrl("https://" + url.substring(prefix.length()));
                } else {
                    preview.setUrl(url);
                }

                String title = "";
                // Title falls back from og:title content to document.title(), then to the URL's host.
                ArrayList<Element> metaElems = document.select("meta[property=og:title]");
                if (metaElems.size() > 0) {
                    title = metaElems.get(0).attr("content");
                }
                if (StringUtil.isBlank(title)) {
                    title = document.title();
                    if (StringUtil.isBlank(title)) {
                        title = extractHost(url);
                    }
                }

                preview.setTitle(title);

                // The description falls back from og:description to the description meta tag, then
                // to the https form of the URL. A preview built here therefore has a non-blank
                // subtitle whenever url is non-blank, and getPreviewState reads it as valid.
                String subtitle = "";
                metaElems = document.select("meta[property=og:description]");
                if (metaElems.size() > 0) {
                    subtitle = metaElems.get(0).attr("content");
                }

                if (StringUtil.isBlank(subtitle)) {
                    metaElems = document.select("meta[name=description]");

                    if (metaElems.size() > 0) {
                        subtitle = metaElems.get(0).attr("content");
                    }
                    if (StringUtil.isBlank(subtitle)) {
                        if (url.toLowerCase().startsWith(prefix)) {
                            subtitle = "https://" + url.substring(prefix.length());
                        } else {
                            subtitle = url;
                        }
                    }
                }
                preview.setSubtitle(subtitle);

                // The image prefers og:image and falls back to the href of the first
                // apple-touch-icon link.
                String image = "";
                metaElems = document.select("meta[property=og:image]");

                if (metaElems.size() > 0) {
                    image = metaElems.get(0).attr("content");
                }

                if (StringUtil.isBlank(image)) {
                    ArrayList<Element> elements = document.select("link[rel=apple-touch-icon]");
                    if (elements != null && elements.size() > 0) {
                        image = elements.get(0).attr("href");
                    }
                }

                // A reference with no host, such as /img/a.png, is joined to the page's https URL
                // and takes its scheme and host. A scheme-relative //cdn/x.png has a host but no
                // scheme, so it becomes https plus that host and path, dropping any query. If
                // parsing fails, the image is kept as found.
                if (!StringUtil.isBlank(image)) {
                    try {
                        URI imageUri = new URI(image);
                        if (!imageUri.isAbsolute()) {
                            if (StringUtil.isBlank(imageUri.getHost())) {
                                if (url.toLowerCase().startsWith(prefix)) {
                                    image = new URL(new URL("https://" + url.substring(prefix.length())), image)
                                            .toString();
                                } else {
                                    image = new URL(new URL(url), image).toString();
                                }
                            } else if (!StringUtil.isBlank(imageUri.getHost())) {
                                image = "https://" + imageUri.getHost() + imageUri.getPath();
                            } else {
                                String scheme = imageUri.getScheme();
                                if (StringUtil.isBlank(scheme)) {
                                    scheme = "https://" + image;
                                }
                                image = scheme;
                            }
                        }
                    } catch (URISyntaxException | MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("URLPreviewUtil", "image=" + image);
                preview.setImage(image);
                // getPreviewState later compares this timestamp with the current time.
                preview.setTimestamp(System.currentTimeMillis());
                return preview;
            }

            @Override
            protected void onPostExecute(LinkPreview linkPreview) {
                super.onPostExecute(linkPreview);
                // A null result comes only from the IOException path, which has already called
                // onError. So only a built preview is delivered here.
                if (callback != null && linkPreview != null) {
                    callback.onSuccess(linkPreview);
                }
            }
        }.execute(url);
    }
}
