/*
 * Stand-in for the SVG library's textarea element (com.am.svg), which Maven Central does not
 * serve: a <textArea> element of a signature field's SVG tag, its attributes and the text inside,
 * written back as SVG once the text changes.
 */
package com.am.svg;

import java.util.Map;

import app.element.ElementInfo;
import xml.XmlEscaper;

public class SVGTextareaElement extends ElementInfo {
    private final TextElement textElement;

    public SVGTextareaElement(String name, Map<String, String> attributes, String text) {
        super(name, attributes);
        textElement = new TextElement(this, text);
    }

    public TextElement getTextElement() {
        return textElement;
    }

    /** The text of a textarea: its id is the textarea's (the form variable it shows). */
    public static class TextElement {
        private final SVGTextareaElement owner;
        private String text;

        TextElement(SVGTextareaElement owner, String text) {
            this.owner = owner;
            this.text = text;
        }

        public String getId() {
            String id = owner.getAttribute("id");
            return id != null ? id : "";
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * The whole textarea element as SVG, holding the current text (escaped); the attributes
         * are written as they were read.
         */
        public String getSvg() {
            StringBuilder sb = new StringBuilder("<").append(owner.getName());
            for (Map.Entry<String, String> e : owner.getAttributes().entrySet()) {
                sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
            }
            sb.append('>');
            if (text != null) {
                sb.append(XmlEscaper.escape(text));
            }
            return sb.append("</").append(owner.getName()).append('>').toString();
        }
    }
}
