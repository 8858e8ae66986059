package browser;

import java.io.Serializable;

/** How the in-app browser opens a page: its look ("default"), how it opens (1: in the app) and the URL. */
public class BrowserConfig implements Serializable {
    private String style = "default";
    private int openType;
    private String url;

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
