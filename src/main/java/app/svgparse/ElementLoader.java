package app.svgparse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.am.svg.SVGTextareaElement;

import app.element.ElementInfo;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the elements of an SVG tag (as stored with a signature field), outermost first.
 */
public final class ElementLoader {
    private static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w:-]*)([^>]*?)/?>");
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final List<ElementInfo> elements;

    private ElementLoader(List<ElementInfo> elements) {
        this.elements = elements;
    }

    public static ElementLoader load(String svg) {
        List<ElementInfo> out = new ArrayList<>();
        if (svg != null) {
            Matcher m = TAG.matcher(svg);
            while (m.find()) {
                Map<String, String> attrs = new LinkedHashMap<>();
                Matcher a = ATTR.matcher(m.group(2));
                while (a.find()) {
                    attrs.put(a.group(1), a.group(3) != null ? a.group(3) : a.group(4));
                }
                String name = m.group(1);
                int close = svg.indexOf("</" + name + ">", m.end());
                if ("textArea".equalsIgnoreCase(name) && !m.group().endsWith("/>") && close >= 0) {
                    // a text area keeps the text inside it
                    out.add(new SVGTextareaElement(name, attrs, unescape(svg.substring(m.end(), close))));
                    continue;
                }
                out.add(new ElementInfo(name, attrs));
            }
        }
        return new ElementLoader(out);
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    public static ElementLoader loadElements(String svg) throws XmlPullParserException, IOException {
        return load(svg);
    }

    public List<ElementInfo> getElements() {
        return elements;
    }

    public List<ElementInfo> getInfos() {
        return elements;
    }
}
