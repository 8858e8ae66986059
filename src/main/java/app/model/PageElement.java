/*
 * A serializable holder that pairs a page id and element id with the element's SVG tag, an int
 * type, a temporary signee, a flag and a client UUID. It only stores and returns these through
 * getters and setters, with no checks on the values.
 */
package app.model;

import java.io.Serializable;

public class PageElement implements Serializable {

    private String pageId;

    private String elementId;

    private String svgTag;

    private int type;

    /**
     * A non-null SigningRequest here must itself be serializable, or serializing this PageElement
     * throws NotSerializableException.
     */
    private SigningRequest tempSignee;

    private boolean flag;

    private String clientUuid;

    public PageElement() {
        super();
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getSvgTag() {
        return svgTag;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }

    public SigningRequest getTempSignee() {
        return tempSignee;
    }

    public void setTempSignee(SigningRequest tempSignee) {
        this.tempSignee = tempSignee;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Leaves out flag, so two elements that differ only in flag print the same text.
        return "PageElement{" +
                "pageId='" + pageId + '\'' +
                ", element_id='" + elementId + '\'' +
                ", svg_tag='" + svgTag + '\'' +
                ", type=" + type +
                ", tempSignee=" + tempSignee +
                ", clientUuid='" + clientUuid + '\'' +
                '}';
    }
}
