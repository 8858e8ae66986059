/*
 * Reacts to file results for one binder on behalf of the decline screen. loadBinderObject converts
 * the value object and starts a ChatService file loader and a RemoteApi member loader, each
 * reporting back to this object. attachView then asks the file loader for pending items. A partial
 * result that contains the sign file makes the view show the confirmation. The other callbacks are
 * empty, and onDestroy releases both loaders.
 */
package app.sign.decline;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import app.model.BinderMember;
import app.model.Document2;
import app.model.Room;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.RemoteApi;

import java.util.List;

import mvp.BasePresenter;

public class DeclineSignRequestPresenterImpl extends BasePresenter<DeclineSignRequestView, BinderObjectVO> implements DeclineSignRequestPresenter, ChatService.ResultListener, RemoteApi.SyncListener {
    private Room binderObject;
    private ChatService signaturesLoader;
    private Document2 signFile;
    private RemoteApi membersLoader;
    /**
     * The null checks cover the case where loadBinderObject never ran. Clearing the fields makes a
     * second call do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.signaturesLoader != null) {
            this.signaturesLoader.close();
            this.signaturesLoader = null;
        }

        if (this.membersLoader != null) {
            this.membersLoader.disconnect();
            this.membersLoader = null;
        }

    }
    /**
     * Matching uses Document2.equals against the file from setSignFile; if that was never called,
     * only a null element matches.
     */
    @Override
    public void onPartial(List<Document2> items) {
        if (items.contains(this.signFile)) {
            view.showDeclineConfirmation();
        }

    }

    /**
     * Full, failed, error and count results are ignored; only partial lists can trigger the
     * prompt.
     */
    @Override
    public void onSuccess(List<Document2> items) {
    }

    @Override
    public void onFailure(List<Document2> items) {
    }

    @Override
    public void onError2(int result, String error) {
    }

    @Override
    public void onCount(int count) {
    }

    /**
     * sendRequest receives null and this as its result listener. The member loader registers this
     * as its SyncListener before fetchDetails runs with the binder's object id.
     */
    @Override
    public void loadBinderObject(BinderObjectVO binderObjectVO) {
        this.binderObject = binderObjectVO.toBinderObject();
        this.signaturesLoader = this.createSignaturesLoader();
        this.signaturesLoader.sendRequest(this.binderObject, null, this);
        this.membersLoader = this.createMembersLoader();
        this.membersLoader.addListener(this);
        this.membersLoader.fetchDetails(this.binderObject.getObjectId(), null);
    }

    /**
     * Package-visible and not final, so a subclass in the package can return another ChatService.
     */
    ChatService createSignaturesLoader() {
        return new BinderFileManager();
    }

    /**
     * This and every other RemoteApi.SyncListener callback below is empty.
     */
    @Override
    public void onMemberUpdated(RemoteApi.Member member) {
    }

    @Override
    public void onMembersAdded2(List<BinderMember> binderMembers) {
    }

    @Override
    public void onMemberJoined(BinderMember binderMember, long timestamp) {
    }

    @Override
    public void onMembersRemoved2(List<BinderMember> binderMembers) {
    }

    @Override
    public void onMembersLoaded(List<BinderMember> binderMembers) {
    }

    @Override
    public void onStatus(int status, String message) {
    }

    @Override
    public void onWarningCode(int status, String message) {
    }

    @Override
    public void onSync() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onStateChanged(boolean authenticated) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onHeartbeat() {
    }

    /**
     * Package-visible like createSignaturesLoader, so a subclass can supply another RemoteApi.
     */
    RemoteApi createMembersLoader() {
        return new BinderInteractor();
    }

    /**
     * Requests pending items only when loadBinderObject has already created the file loader.
     */
    @Override
    public void attachView(DeclineSignRequestView view) {
        super.attachView(view);
        if (this.signaturesLoader != null) {
            this.signaturesLoader.listPending(null);
        }
    }

    @Override
    public void setSignFile(Document2 signFile) {
        this.signFile = signFile;
    }
}
