package api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A DocuSign envelope (or template) as the integration server lists it: its id and documents. */
public class Envelope {
    @SerializedName("envelope_id")
    private String envelopeId;
    @SerializedName("status")
    private String status;
    @SerializedName("documents")
    private List<Document> documents;

    /** One document of an envelope; its id and name address its pages and its download. */
    public static class Document {
        @SerializedName("document_id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("pages")
        private int pageCount;

        public Document(String id, String name, int pageCount) {
            this.id = id;
            this.name = name;
            this.pageCount = pageCount;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getPageCount() {
            return pageCount;
        }

        @Override
        public String toString() {
            return "Document{id=" + id + ", name=" + name + ", pages=" + pageCount + "}";
        }
    }
}
