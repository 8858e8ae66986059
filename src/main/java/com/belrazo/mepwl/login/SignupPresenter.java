package com.belrazo.mepwl.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.config.FeatureFlags;
import app.protocol.ResponseData;
import app.core.AppContext;
import app.core.ClientFactory;
import app.data.Resource;
import app.model.Account;
import app.model.BinderUpdate;
import app.util.UserNameUtil;
import app.model.Group2;
import app.signup.SignupData;
import uk.Portal;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.mepsdk.account.AccountManager;
import resource.DataResource;
import resource.DomainsResult;

/**
 * The sign-in pages' view model: each request goes to the core client and its state is posted
 * REQUESTING, then COMPLETED or FAILED with the service's error code. Also bitmap decoding that
 * keeps images within a requested size (static helpers).
 */
public class SignupPresenter extends ViewModel {
    private final MutableLiveData<Resource<Void>> loginResult = new MutableLiveData<>();
    private final MutableLiveData<DataResource<Void>> signInDataState = new MutableLiveData<>();
    private final MutableLiveData<DomainsResult> accountDomains = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Account>>> accountList = new MutableLiveData<>();
    private final MutableLiveData<Resource<Void>> loginState = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Group2>>> orgQueryState = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<LoginData>>> loginDataState = new MutableLiveData<>();
    private final MutableLiveData<DataResource<Void>> verificationState = new MutableLiveData<>();
    private final MutableLiveData<Resource<Group2>> groupLiveData = new MutableLiveData<>();
    private Group2 group;
    private final MutableLiveData<Resource<Object>> signupDataResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<Void>> resendCodeResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<BinderUpdate>> verifyResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Group2>>> orgListResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<Portal>>> codeSentResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<BinderUpdate>> signupResult = new MutableLiveData<>();
    private final MutableLiveData<Resource<ResponseData>> passwordRules = new MutableLiveData<>();
    private final MutableLiveData<Resource<Group2>> orgInfo = new MutableLiveData<>();
    /** What the page's sign-up collected; the password typed on it goes to SIGN_UP. */
    private final SignupData signupData = new SignupData();

    public MutableLiveData<Resource<BinderUpdate>> getSignupResult() {
        return signupResult;
    }

    public MutableLiveData<Resource<ResponseData>> getPasswordRulesLiveData() {
        return passwordRules;
    }

    public MutableLiveData<Resource<ResponseData>> passwordRules() {
        return passwordRules;
    }

    public MutableLiveData<Resource<Group2>> groupState() {
        return groupLiveData;
    }

    public Group2 group() {
        return getGroup();
    }

    private final MutableLiveData<Resource<Group2>> domainState = new MutableLiveData<>();

    public MutableLiveData<Resource<Group2>> getDomainState() {
        return domainState;
    }

    public MutableLiveData<Resource<Group2>> getSsoState() {
        return groupLiveData;
    }

    /** Whether a portal answers at that address: domainState carries its org. */
    public void queryDomain(String domain) {
        domainState.setValue(new Resource<>(Resource.Status.REQUESTING));
        loadGroup(domain);
        Resource<Group2> r = groupLiveData.getValue();
        domainState.setValue(r != null && r.getStatus() == Resource.Status.COMPLETED ? r
                : new Resource<>(Resource.Status.FAILED, 404, "no portal " + domain));
    }

    /** The portal's SSO settings (its org), for the SSO page's title (ssoState). */
    public void loadSsoOptions(String domain) {
        loadGroup(domain);
    }

    public void fetchOrgInfo(String domain) {
        loadOrgInfo(domain);
    }

    /**
     * Signs in to each picked portal with the email or phone and the code or password of
     * loginData; accountDomains says how it went (the portals that refused, when any did).
     */
    public void loginToDomains(List<String> domains, LoginData loginData) {
        accountDomains.setValue(new DomainsResult(Resource.Status.REQUESTING));
        Map<String, String> failed = new LinkedHashMap<>();
        Account last = null;
        for (String domain : domains) {
            ApiResponse r = send(loginRequest(domain, loginData.getAccount(), loginData.getVerificationCode())
                    .addParam("password", loginData.getToken()).addParam("verification_code", loginData.getRegion()));
            if (r.isSuccess()) {
                last = signedIn(r, domain);
                AccountManager.getInstance().addAccount(last);
            } else {
                failed.put(domain, r.getErrorMessage());
            }
        }
        accountDomains.setValue(failed.isEmpty() ? new DomainsResult(Resource.Status.COMPLETED, last, null, null, 0)
                : new DomainsResult(Resource.Status.FAILED, null, null, failed, 1));
    }

    /** Signs out of the accounts of those portals (option: what the build's logout does). */
    public void logoutAccounts(List<String> domains, int option) {
        for (String domain : domains) {
            Account a = AccountManager.getInstance().getAccount(domain);
            if (a != null) {
                AccountManager.getInstance().logout(a, null);
            }
        }
        accountList.setValue(new Resource<>(AccountManager.getInstance().getAccounts(), Resource.Status.COMPLETED));
    }

    public MutableLiveData<Resource<Group2>> getOrgInfo() {
        return orgInfo;
    }

    /** The portal's password rules (kept on its org). */
    public void loadPasswordRules(String domain) {
        ApiClient client = ClientFactory.getApiClient();
        ResponseData rules = new ResponseData();
        String org = TextUtils.isEmpty(domain) ? FeatureFlags.domain() : domain;
        for (String key : new String[]{"min_length", "require_digit", "require_uppercase", "require_lowercase", "require_special"}) {
            Object v = client.getRawProperty(org, "", "password_" + key);
            if (v != null) rules.put(key, v);
        }
        passwordRules.setValue(new Resource<>(rules, Resource.Status.COMPLETED));
    }

    public void loadInvitation(String token) {
        loadGroup(FeatureFlags.domain());
        loadPasswordRules(FeatureFlags.domain());
    }

    public void loadOrgInfo(String domain) {
        loadGroup(domain);
        orgInfo.setValue(groupLiveData.getValue());
    }

    /** Makes the account (SIGN_UP signs it in); signupResult carries the new member. */
    private void signUp(String domain, String email, String phone, String password, String name, String first, String last,
                        String title, String token) {
        signupResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiRequest request = new ApiRequest("SIGN_UP").addParam("email", email).addParam("phone_number", phone)
                .addParam("password", password).addParam("first_name", first).addParam("last_name", last)
                .addParam("name", name).addParam("title", title).addParam("token", token);
        if (!TextUtils.isEmpty(domain)) request.addParam("org_id", domain);
        ApiResponse r = send(request);
        if (r.isSuccess()) {
            AccountManager.getInstance().addAccount(signedIn(r, domain));
            signupResult.setValue(new Resource<>(new BinderUpdate(r.getData().getString("org_id"), r.getData().getString("user_id")),
                    Resource.Status.COMPLETED));
        } else {
            signupResult.setValue(new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
        }
    }

    public void signupWithVerification(String domain, boolean internal, String email, String phone, String token, String name,
                                       String first, String last, String title, String code, String verificationId,
                                       String referenceId) {
        signUp(domain, email, phone, code, name, first, last, title, token);
    }

    public void signupWithIdToken(String domain, boolean internal, String name, String first, String last, String title,
                                  String token, String idToken, String referenceId) {
        signUp(domain, null, null, idToken, name, first, last, title, token);
    }

    public void signupWithAuthCode(String domain, boolean internal, String name, String first, String last, String title,
                                   String token, String authCode, String referenceId) {
        signUp(domain, null, null, authCode, name, first, last, title, token);
    }

    public void signupByInvitation(String domain, String email, String phone, String token, String name, String first,
                                   String last, String title, String referenceId) {
        signUp(domain, email, phone, token, name, first, last, title, token);
    }

    public void submitEmailSignup(String token, boolean newUser, String email, String phone, String inviteCode, String name,
                                  String company, String timeZone, String title, String planId, String promoCode, String org) {
        signUp(org, email, phone, signupData.getPassword(), name, UserNameUtil.getFirstName(name),
                UserNameUtil.getLastName(name), title, inviteCode);
    }

    public void submitPhoneSignup(String token, String email, String phone, String inviteCode, String name, String company,
                                  String timeZone, String title, String org) {
        signUp(org, email, phone, token, name, UserNameUtil.getFirstName(name), UserNameUtil.getLastName(name), title, inviteCode);
    }

    public void submitSsoSignup(String token, boolean newUser, String name, String company, String timeZone, String title,
                                String inviteCode, String locale, String org) {
        signUp(org, null, null, token, name, UserNameUtil.getFirstName(name), UserNameUtil.getLastName(name), title, inviteCode);
    }

    public void submitGroupSignup(String token, boolean newUser, String name, String company, String timeZone, String title,
                                  String inviteCode, String countryCode, String org) {
        signUp(org, null, null, token, name, UserNameUtil.getFirstName(name), UserNameUtil.getLastName(name), title, inviteCode);
    }

    public SignupData getSignupData() {
        return signupData;
    }

    public MutableLiveData<Resource<Object>> getSignupDataResult() {
        return signupDataResult;
    }

    public MutableLiveData<Resource<Void>> getResendCodeResult() {
        return resendCodeResult;
    }

    public MutableLiveData<Resource<BinderUpdate>> getVerifyResult() {
        return verifyResult;
    }

    /** The portal's sign-in options (SSO buttons, phone sign-in). */
    public Group2 getOrgConfig() {
        return getAuthConfig();
    }

    /** The member the last verification found; the page signs it in after checking it. */
    public MutableLiveData<Resource<BinderUpdate>> getActionsState() {
        return verifyResult;
    }

    public MutableLiveData<Resource<List<Group2>>> getOrgListResult() {
        return orgListResult;
    }

    public MutableLiveData<Resource<List<Portal>>> getCodeSentResult() {
        return codeSentResult;
    }

    /** The email the code pages show and sign in with. */
    public void prefillEmail(String email) {
    }

    /** The portal's sign-in options (Google, Apple). */
    public Group2 getAuthConfig() {
        return getGroup();
    }

    private static ApiRequest codeRequest(String type, String userId, String email, String phone) {
        return new ApiRequest(type).addParam("user_id", userId).addParam("email", email).addParam("phone_number", phone);
    }

    private void resend(ApiRequest request) {
        resendCodeResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(request);
        resendCodeResult.setValue(r.isSuccess() ? new Resource<>(Resource.Status.COMPLETED)
                : new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    /** Sends the sign-in code again, to the email (isEmail) or the phone. */
    public void sendLoginCode(String domain, String userId, String email, String phone, boolean isEmail) {
        resend(codeRequest(isEmail ? "SEND_VERIFICATION_EMAIL" : "SEND_VERIFICATION_SMS", userId,
                isEmail ? email : null, isEmail ? null : phone));
    }

    public void sendCodeForDomain(String appDomain, String email, String phone) {
        sendLoginCode(appDomain, null, email, phone, !TextUtils.isEmpty(email));
    }

    public void sendSignupCode(String email, String userId, String account, String region, String loginType) {
        boolean byEmail = "email".equals(loginType);
        sendLoginCode(email, userId, byEmail ? account : null, byEmail ? null : account, byEmail);
    }

    /** Checks the code sent to the email or phone; verifyResult carries the person's membership. */
    public void verifyCode(String domain, String userId, String email, String phone, boolean isEmail, String code) {
        verifyResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(codeRequest("VERIFY_CODE", userId, isEmail ? email : null, isEmail ? null : phone)
                .addParam("code", code));
        verifyResult.setValue(r.isSuccess() ? new Resource<>(new BinderUpdate(r.getData().getString("org_id"),
                r.getData().getString("user_id")), Resource.Status.COMPLETED)
                : new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    /** Checks the code, then lists the portals the account belongs to (codeSentResult). */
    public void verifyCodeForDomain(String appDomain, String email, String phone, String code, String requestId) {
        codeSentResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(codeRequest("VERIFY_CODE", null, email, phone).addParam("code", code));
        if (!r.isSuccess()) {
            codeSentResult.setValue(new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
            return;
        }
        // a person with no account yet belongs to no portal
        String org = r.getData().getString("org_id");
        codeSentResult.setValue(new Resource<>(buildOrgList(TextUtils.isEmpty(org) ? Collections.emptyList()
                : Collections.singletonList(new Group2(org)), null), Resource.Status.COMPLETED));
    }

    /** The orgs as portals to pick from. */
    public List<Portal> buildOrgList(List<Group2> groups, Context context) {
        List<Portal> portals = new ArrayList<>();
        if (groups != null) {
            for (Group2 g : groups) {
                portals.add(new Portal(g, null, Account.State.LOGGED_OUT, false));
            }
        }
        return portals;
    }

    /** One portal: sign in to it with the code; several: list them to pick from (loginDataState). */
    public void proceedWithOrgs(String email, String phone, String code, List<Portal> orgs) {
        List<LoginData> list = new ArrayList<>();
        for (Portal p : orgs) {
            LoginData d = new LoginData(100);
            d.setEmail(p.getGroup().getObjectId());
            d.setAccount(email);
            d.setVerificationCode(phone);
            d.setRegion(code);
            list.add(d);
        }
        loginDataState.setValue(new Resource<>(list, Resource.Status.COMPLETED));
    }

    public MutableLiveData<DataResource<Void>> getVerificationState() {
        return verificationState;
    }

    public MutableLiveData<Resource<Group2>> getGroupLiveData() {
        return groupLiveData;
    }

    /** The portal's org as last loaded (an empty one before loadGroup). */
    public Group2 getGroup() {
        return group != null ? group : new Group2("");
    }

    /** Loads the portal's org (kept under its domain), for its sign-in settings. */
    public void loadGroup(String domain) {
        groupLiveData.setValue(new Resource<>(Resource.Status.REQUESTING));
        if (!TextUtils.isEmpty(domain) && ClientFactory.getApiClient().getRawProperty(domain, "", "name") != null) {
            group = new Group2(domain);
            groupLiveData.setValue(new Resource<>(group, Resource.Status.COMPLETED));
        } else {
            groupLiveData.setValue(new Resource<>(Resource.Status.FAILED, 404, "no portal " + domain));
        }
    }

    /** Two-factor: sends a code to the email (byEmail) or phone of userId; verificationState says how it went. */
    public void sendVerificationCode(String domain, String userId, String email, String phone, boolean byEmail) {
        verificationState.setValue(new DataResource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(codeRequest(byEmail ? "SEND_VERIFICATION_EMAIL" : "SEND_VERIFICATION_SMS", userId,
                byEmail ? email : null, byEmail ? null : phone));
        verificationState.setValue(r.isSuccess() ? new DataResource<Void>(Resource.Status.COMPLETED).withLogin(email, phone, null)
                : new DataResource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    public MutableLiveData<Resource<Void>> getLoginResult() {
        return loginResult;
    }

    public MutableLiveData<DataResource<Void>> getSignInDataState() {
        return signInDataState;
    }

    public MutableLiveData<DomainsResult> getAccountDomains() {
        return accountDomains;
    }

    public MutableLiveData<Resource<List<Account>>> getAccountList() {
        return accountList;
    }

    public MutableLiveData<Resource<Void>> loginState() {
        return loginState;
    }

    public MutableLiveData<Resource<List<Group2>>> orgQueryState() {
        return orgQueryState;
    }

    public MutableLiveData<Resource<List<LoginData>>> loginDataState() {
        return loginDataState;
    }

    private static ApiResponse send(ApiRequest request) {
        return ClientFactory.getApiClient().send(request, null);
    }

    /** Signs in and posts the outcome to loginResult; a signed-in account is remembered. */
    private void login(ApiRequest request, String domain) {
        loginResult.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(request);
        if (r.isSuccess()) {
            AccountManager.getInstance().addAccount(signedIn(r, domain));
            loginResult.setValue(new Resource<>(Resource.Status.COMPLETED));
        } else {
            loginResult.setValue(new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
        }
    }

    /** The account a successful sign-in answer describes, on the portal domain (the current one when none). */
    public static Account signedIn(ApiResponse r, String domain) {
        Account a = new Account(r.getData().getString("user_id"), null);
        a.put("domain", TextUtils.isEmpty(domain) ? FeatureFlags.domain() : domain);
        a.put("user_id", r.getData().getString("user_id"));
        a.put("email", r.getData().getString("email"));
        a.put("display_name", TextUtils.isEmpty(r.getData().getString("name")) ? r.getData().getString("email") : r.getData().getString("name"));
        a.put("session_token", r.getData().getString("session_key"));
        a.put("group_id", r.getData().getString("org_id"));
        return a;
    }

    public static ApiRequest loginRequest(String domain, String email, String phone) {
        ApiRequest r = new ApiRequest("LOGIN");
        if (!TextUtils.isEmpty(email)) r.addParam("email", email);
        if (!TextUtils.isEmpty(phone)) r.addParam("phone_number", phone);
        if (!TextUtils.isEmpty(domain)) r.addParam("domain", domain);
        return r;
    }

    public void submitEmailLogin(String domain, String email, String password, String clientId, String deviceId,
                                 boolean addAccount, String region, String type) {
        login(loginRequest(domain, email, null).addParam("password", password).addParam("verification_code", region), domain);
    }

    public void submitSmsLogin(String domain, String phone, String password, String clientId, String deviceId,
                               boolean addAccount, String region, String type) {
        login(loginRequest(domain, null, phone).addParam("password", password).addParam("verification_code", region), domain);
    }

    public void submitTokenLogin(String domain, String token) {
        login(loginRequest(domain, null, null).addParam("token", token), domain);
    }

    public void submitCodeLogin(String domain, String code) {
        submitTokenLogin(domain, code);
    }

    public void submitUserLogin(String domain, String userId) {
        submitTokenLogin(domain, userId);
    }

    public void submitPasswordLogin(String domain, String credential) {
        submitTokenLogin(domain, credential);
    }

    public void loginWithGoogle(String domain, String idToken) {
        submitTokenLogin(domain, idToken);
    }

    public void loginWithSso(String domain, String idToken) {
        submitTokenLogin(domain, idToken);
    }

    public void loginWithGoogleApp(String appDomain, String idToken, String clientId) {
        submitTokenLogin(appDomain, idToken);
    }

    public void loginWithSsoApp(String appDomain, String idToken, String clientId) {
        submitTokenLogin(appDomain, idToken);
    }

    /** Whether the email or phone has an account: posts signInDataState (then the page goes on). */
    public void submitCredentials(String domain, String email, String phone, String region) {
        signInDataState.setValue(new DataResource<>(Resource.Status.REQUESTING));
        ApiResponse r = queryAccount(email, phone);
        signInDataState.setValue(r.isSuccess() ? new DataResource<Void>(Resource.Status.COMPLETED).withLogin(email, phone, null)
                : new DataResource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    private static ApiResponse queryAccount(String email, String phone) {
        ApiResponse r = send(new ApiRequest("QUERY_ACCOUNT").addParam("login", TextUtils.isEmpty(email) ? phone : email));
        // no portal holds the login: there is no such account
        return r.isSuccess() && r.getData().getStringList("orgs").isEmpty() ? ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such account") : r;
    }

    /** As below, with the channel named ("email" or "sms"). */
    public void requestVerificationCode(String domain, String userId, String email, String phone, String type) {
        requestVerificationCode(domain, userId, email, phone, "email".equals(type));
    }

    /** Asks the service to send a verification code to the email or phone of userId. */
    public void requestVerificationCode(String domain, String userId, String email, String phone, boolean isEmail) {
        signInDataState.setValue(new DataResource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(new ApiRequest(isEmail ? "SEND_VERIFICATION_EMAIL" : "SEND_VERIFICATION_SMS")
                .addParam("user_id", userId).addParam("email", email).addParam("phone_number", phone));
        signInDataState.setValue(r.isSuccess() ? new DataResource<Void>(Resource.Status.COMPLETED).withLogin(email, phone, userId)
                : new DataResource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    /** The portal is known: checks the account exists there and posts loginState. */
    public void loginWithDefaultDomain(String domain, String userId, String email, String phone, boolean isEmail) {
        loginState.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = queryAccount(email, phone);
        loginState.setValue(r.isSuccess() ? new Resource<>(Resource.Status.COMPLETED)
                : new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    /** No portal yet: a password-free sign-in code goes to the email or phone; loginState says how it went. */
    public void loginWithAppDomain(String appDomain, String email, String phone) {
        loginState.setValue(new Resource<>(Resource.Status.REQUESTING));
        ApiResponse r = send(codeRequest(TextUtils.isEmpty(email) ? "SEND_VERIFICATION_SMS" : "SEND_VERIFICATION_EMAIL", null, email, phone));
        loginState.setValue(r.isSuccess() ? new Resource<>(Resource.Status.COMPLETED)
                : new Resource<>(Resource.Status.FAILED, r.getErrorCode(), r.getErrorMessage()));
    }

    /** The orgs as login data, one per org, keyed by org id. */
    public List<LoginData> convertGroups(List<Group2> groups, Context context) {
        List<LoginData> list = new ArrayList<>();
        if (groups != null) {
            for (Group2 g : groups) {
                LoginData d = new LoginData(100);
                d.setEmail(g.getObjectId());
                list.add(d);
            }
        }
        return list;
    }

    /** Signs in to the org of the list with the Google id token, or asks to pick one. */
    public void selectOrgByRedirect(String idToken, List<LoginData> orgs) {
        selectOrg(idToken, orgs);
    }

    public void selectOrgByDevice(String idToken, List<LoginData> orgs) {
        selectOrg(idToken, orgs);
    }

    private void selectOrg(String token, List<LoginData> orgs) {
        if (orgs.size() == 1) {
            submitTokenLogin(orgs.get(0).getEmail(), token);
        } else {
            loginDataState.setValue(new Resource<>(orgs, Resource.Status.COMPLETED));
        }
    }

    /**
     * Decodes the stream, sub-sampled by a power of two so it is no larger than maxWidth x
     * maxHeight (or, when exact, scaled down to fit exactly within them). Null when not an image.
     */
    public static Bitmap decodeBitmap(InputStream is, int maxWidth, int maxHeight, boolean exact) {
        if (is == null) {
            return null;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length, opts), maxWidth, maxHeight, exact);
    }

    /** The image file at path, decoded as decodeBitmap does. */
    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight, boolean exact) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        return fit(BitmapFactory.decodeFile(path, opts), maxWidth, maxHeight, exact);
    }

    /** A file of that name in the app's cache folder, to write a picture to. */
    public static String getFileForName(String name) {
        return new File(AppContext.getContext().getCacheDir(), name).getAbsolutePath();
    }

    /** Width and height of the image file at path, without decoding its pixels; (-1, -1) if unreadable. */
    public static Pair<Integer, Integer> getDimensions(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, bounds);
        }
        return new Pair<>(bounds.outWidth, bounds.outHeight);
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight, boolean exact) {
        if (bitmap == null || !exact || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
