package core;

import java.util.function.Function;

import response.ImportResponse;

/** Receives the late answer of an async file import; the function's return value is ignored. */
public class ResponseCallback {

    private final Function<ImportResponse, Void> onResponse;

    public ResponseCallback(Function<ImportResponse, Void> onResponse) {
        this.onResponse = onResponse;
    }

    public void onResponse(ImportResponse response) {
        onResponse.apply(response);
    }
}
