package util;

import java.util.UUID;

import app.core.ClientFactory;
import app.model.BinderFile;
import app.protocol.ApiRequest;

/** Asks the server to convert an uploaded file of a binder into another format, e.g. "PDF". */
public final class FileConverter {

    private FileConverter() {
    }

    public static void convert(BinderFile file, String format) {
        ApiRequest req = new ApiRequest("CONVERT_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        req.setItemId(file.getId());
        req.addParam("format", format);
        ClientFactory.getApiClient().send(req, (resp, id) -> { });
    }
}
