package app.integration.api;

import model.CopyResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Copies the workflow templates of one org into another (body: target_org, source_org).
 */
public interface TemplatesCopyService {
    @POST("integration/templates/copy")
    Call<CopyResponse> copyTemplates(@Header("Authorization") String authorization, @Body RequestBody body);
}
