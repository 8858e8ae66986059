package app.integration.api;

import api.EnvelopeResponse;
import app.docusign.model.AccountsResponse;
import model.CopyResponse;
import model.DSRecipientList;
import model.DocumentList;
import model.DocuSignResponse;
import app.docusign.model.RecipientViewResponse;
import model.TemplateList;
import model.TemplateResponse;

import network.ApiService;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API to access DocuSign app.
 */
public interface DocuSignApi extends ApiService {

    /**
     * Delete an envelope by envelope id.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    @DELETE("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<CopyResponse> deleteEnvelope(@Header("Authorization") String authorization,
                                      @Path("account_id") String api_account_id,
                                      @Path("envelope_id") String envelope_id);

    /**
     * Get the auth info for the specified account.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     */
    @GET("/integration/docusign/accounts/{account_id}/auth")
    Call<CopyResponse> getAccountAuth(@Header("Authorization") String authorization,
                                      @Path("account_id") String api_account_id);

    /**
     * Update an envelope by envelope id.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelop_id     The envelop id
     */
    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<CopyResponse> updateEnvelope(@Header("Authorization") String authorization,
                                      @Path("account_id") String api_account_id,
                                      @Path("envelope_id") String envelop_id,
                                      @Body RequestBody body);

    /**
     * Get the recipients of an envelop.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    /** The envelope with the parts asked for (include: "recipients,documents" ...). */
    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<EnvelopeResponse> getEnvelope(@Header("Authorization") String authorization,
                                           @Path("account_id") String api_account_id,
                                           @Path("envelope_id") String envelope_id,
                                           @Query("include") String include);

    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<DSRecipientList> listRecipients(@Header("Authorization") String authorization,
                                         @Path("account_id") String api_account_id,
                                         @Path("envelope_id") String envelope_id);

    /**
     * Delete envelop recipients.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    @HTTP(method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients",
            hasBody = true)
    Call<CopyResponse> deleteRecipients(@Header("Authorization") String authorization,
                                        @Path("account_id") String api_account_id,
                                        @Path("envelope_id") String envelope_id,
                                        @Body RequestBody body);

    /**
     * Update envelop recipients.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<CopyResponse> updateRecipients(@Header("Authorization") String authorization,
                                        @Path("account_id") String api_account_id,
                                        @Path("envelope_id") String envelope_id,
                                        @Body RequestBody body);

    /**
     * Create an embedded signing.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    @POST("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    Call<RecipientViewResponse> getRecipientViewUrl(@Header("Authorization") String authorization,
                                                    @Path("account_id") String api_account_id,
                                                    @Path("envelope_id") String envelope_id,
                                                    @Body RequestBody body);

    /**
     * Download documents from docusign.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     * @param document_id    The documents id of an envelop
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    Call<ResponseBody> downloadDocument(@Header("Authorization") String authorization,
                                        @Header("Accept") String renderedType,
                                        @Path("account_id") String api_account_id,
                                        @Path("envelope_id") String envelope_id,
                                        @Path("document_id") String document_id);

    /**
     * List documents of an envelop.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     */
    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    Call<DocumentList> listDocuments(@Header("Authorization") String authorization,
                                     @Path("account_id") String api_account_id,
                                     @Path("envelope_id") String envelope_id);

    /**
     * Download documents from docusign.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param envelope_id    The envelop id
     * @param document_id    The documents id of an envelop
     * @param page_number    The page number for the envelope document file
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadDocumentPage(@Header("Authorization") String authorization,
                                            @Header("Accept") String renderedType,
                                            @Path("account_id") String api_account_id,
                                            @Path("envelope_id") String envelope_id,
                                            @Path("document_id") String document_id,
                                            @Path("page_number") int page_number);

    /**
     * Create a new envelope.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     */
    @POST("integration/docusign/accounts/{account_id}/envelopes")
    Call<DocuSignResponse> createEnvelope(@Header("Authorization") String authorization,
                                          @Path("account_id") String api_account_id,
                                          @Body RequestBody body);

    /**
     * Query templates.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param searchText     The text to match in template name
     * @param startPosition  The position of the current template list in the global template list
     * @param count          The template count
     */
    @GET("integration/docusign/accounts/{account_id}/templates")
    Call<TemplateList> listTemplates(@Header("Authorization") String authorization,
                                     @Path("account_id") String api_account_id,
                                     @Query("category") String category,
                                     @Query("search_text") String searchText,
                                     @Query("start_position") int startPosition,
                                     @Query("count") int count);

    /**
     * Query template by template id.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param template_id    The template id
     */
    @GET("integration/docusign/accounts/{account_id}/templates/{template_id}")
    Call<TemplateResponse> getTemplate(@Header("Authorization") String authorization,
                                       @Path("account_id") String api_account_id,
                                       @Path("template_id") String template_id);

    /**
     * Download a template's document.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param template_id    The template_id
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    Call<ResponseBody> downloadTemplateDocument(@Header("Authorization") String authorization,
                                                @Header("Accept") String renderedType,
                                                @Path("account_id") String api_account_id,
                                                @Path("template_id") String template_id,
                                                @Path("document_id") String document_id);

    /**
     * Download a page of a template's document.
     *
     * @param authorization  Auth token
     * @param api_account_id The api account id
     * @param template_id    The template_id
     */
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadTemplatePage(@Header("Authorization") String authorization,
                                            @Header("Accept") String renderedType,
                                            @Path("account_id") String api_account_id,
                                            @Path("template_id") String template_id,
                                            @Path("document_id") String document_id,
                                            @Path("page_number") int page_number);

    /**
     * Query accounts.
     *
     * @param authorization Auth token
     */
    @GET("integration/docusign/accounts")
    Call<AccountsResponse> listAccounts(@Header("Authorization") String authorization);

    /**
     * Start events.
     *
     * @param authorization Auth token
     */
    @POST("integration/docusign/events/start")
    Call<CopyResponse> startEvents(@Header("Authorization") String authorization,
                                   @Body RequestBody body);

    /**
     * Revoke the DocuSign tokens the integration server keeps for the user's link.
     *
     * @param authorization Auth token
     */
    @HTTP(method = "DELETE", path = "integration/docusign/tokens", hasBody = true)
    Call<CopyResponse> deleteClientTokens(@Header("Authorization") String authorization,
                                          @Body RequestBody body);
}
