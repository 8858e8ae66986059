package app.filelist;

import java.util.ArrayList;
import java.util.List;

import app.model.Attachment2;
import app.model.Element2;
import app.model.Page;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/** The files side of the screens that show a board's pages: a page's annotations, attachments and source files. */
public interface FileManager {

    /** The annotation elements drawn on the page, in the order stored. */
    default List<Element2> getPageAnnotations(Page page) {
        List<Element2> out = new ArrayList<>();
        if (page == null || page.getApiClient() == null) return out;
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setBinderId(page.getBoardId());
        req.addParam("property", "elements");
        ApiResponse resp = page.getApiClient().send(req, null);
        if (resp == null || !resp.isSuccess()) return out;
        for (ResponseData d : resp.getData().getList("elements")) {
            if (page.getId().equals(d.getString("page_id"))) {
                Element2 e = new Element2();
                e.setBinderId(page.getBoardId());
                e.setItemId(d.getString("id"));
                out.add(e);
            }
        }
        return out;
    }

    default List<Element2> getAnnotations(Page page) {
        return getPageAnnotations(page);
    }

    /** The files attached to the page (audio notes and the like). */
    default List<Attachment2> getAttachments(Page page) {
        List<Attachment2> out = new ArrayList<>();
        if (page == null) return out;
        for (String id : page.getStringList("attachments")) {
            Attachment2 a = new Attachment2();
            a.setBinderId(page.getBoardId());
            a.setItemId(id);
            out.add(a);
        }
        return out;
    }

    /** The document the page was made from, when it is kept (a PDF's source). */
    default List<Attachment2> getSourceFiles(Page page) {
        List<Attachment2> out = new ArrayList<>();
        Attachment2 source = page == null ? null : page.getOriginalResource();
        if (source != null) out.add(source);
        return out;
    }
}
