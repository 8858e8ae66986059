package app.docusign.model;

/** The address of an embedded signing view. */
public class RecipientViewResponse {
    public String url;

    public String getUrl() {
        return url;
    }
}
