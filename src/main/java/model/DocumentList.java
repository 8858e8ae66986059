package model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The documents of a DocuSign envelope, as the server lists them under "data". */
public class DocumentList {
    @SerializedName("data")
    public List<Document> documents;

    public List<Document> getDocuments() {
        return documents;
    }

    public static class Document {
        @SerializedName("document_id")
        public String id;
        public String name;
        public int pages;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The document as kept in a transaction's DocuSign data. */
        public JSONObject getJson() {
            try {
                return new JSONObject().put("document_id", id).put("name", name).put("pages", pages);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
