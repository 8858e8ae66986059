/*
 * Declares the operations and listener contracts of a live meet session: creating, joining and
 * ending it, managing participants, control, audio, recording, pages and settings, and reading its
 * state. Actions report asynchronously through a ResultCallback, while the state getters return
 * values directly. Events reach callers through the listener interfaces, handed over by
 * attachListeners, addPageListener and addMediaListener. Two static helpers sit beside the
 * instance contract: one reads a process-wide error handler held in a volatile field, the other
 * starts a meet through the LiveMeetManager singleton.
 */
package app.meet;

import app.model.BinderFile;
import app.model.Item;
import app.model.MeetCommand;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;

import app.upload.Uploader;

import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.Participant;

import app.api.ApiClient;

import java.util.List;
import java.util.Map;
import meet.CallErrorHandler;

/**
 * 用来控制会议的所有行为
 */
public interface MeetController {
    /**
     * Receives the meet's start and end and each participant's arrival, departure and update, with
     * the affected Participant where there is one.
     */
    interface ParticipantListener {
        /**
         * 会议开始
         */
        public void onMeetStarted();

        /**
         * 会议结束
         */
        public void onMeetEnded();

        /**
         * 有参加着离开会议
         */
        public void onUserLeft(Participant user);

        /**
         * 用户入会
         */
        public void onUserJoined(Participant user);

        /**
         * 会议参与者信息发生更新
         */
        public void onUserUpdated(Participant participant);
    }

    /**
     * A single boolean answer, used to reply to a ResultListener's query.
     */
    interface BooleanCallback {
        void onBooleanResult(boolean value);
    }

    interface ResultListener{
        /**
         * The key names what is being asked, and the listener replies through the given callback
         * rather than a return value, so it can answer later.
         */
        void onResult(String key, BooleanCallback callback);
    }

    /**
     * Connection and media lifecycle events of the running meet, from connect and reconnect
     * through errors, messages, playback time and recording progress.
     */
    interface MeetListener{
        /**
         * 会议连接建立成功
         */
        void onConnected();

        /**
         * 会议断开连接
         */
        void onDisconnected();

        /**
         * 会议断线后重连
         */
        void onReconnect();

        /**
         * 会议链接异常
         */
        void onError();

        /**
         * 视频会议中的接收消息
         */
        void onMessage(String message);

        /**
         * 加入会议Start
         */
        void onStart();

        /**
         * 会议结束
         */
        void onStop();

        /**
         * 当媒体播放的时间发生改变时触发
         */
        void onTimeUpdate(long time);

        /**
         * 音频&屏幕共享可用
         */
        void onReady();

        /**
         * 录音进度发生改变时触发
         */
        void onProgress(int progress);
    }

    /**
     * Page changes arrive in two forms: whole lists of Page objects, or single BinderFile items
     * added, removed, changed or updated.
     */
    interface PageListener {
        /**
         * 会议中有新的页面添加时触发
         */
        public void onPagesAdded(List<Page> pages);

        /**
         * 会议中有页面发生更新时触发
         */
        public void onPagesUpdated(List<Page> pages);

        public void onPageAdded(BinderFile item);

        public void onPageRemoved(BinderFile item);

        public void onPageChanged(BinderFile item);

        public void onPageUpdated(BinderFile item);
    }

    /**
     * Told when an annotation layer's media item is added to or removed from the meet.
     */
    interface  MediaListener{
        public void onMediaAdded(AnnotationLayer.Annotation annotation);

        public void onMediaRemoved(AnnotationLayer.Annotation annotation);
    }

    /**
     * 开启视频会议，如果成功会返回会议的ID，失败就错误回调
     */
    void createMeet(String topic, String agenda, String timezone, String password,  ResultCallback<String> callback);

    /**
     * 加入用户
     */
    void joinMeet(ResultCallback<Void>  callback);

    /**
     * 结束当前会议
     */
    public void endMeet(ResultCallback<Void> callback);

    /**
     * 锁定会议，无法加入
     */
    public void lockMeet(ResultCallback<Boolean>  callback);

    /**
     * Whether the meet is currently locked against new joiners, the state lockMeet changes.
     */
    public boolean isLocked();

    /**
     * 请求静音所有人
     */
    public void requestMuteAll( ResultCallback<Boolean> callback);

    /**
     * 从会议中踢出某人
     */
    public void kickUser(Participant user,  ResultCallback<Boolean>  callback );

    /**
     * 控制会议
     */
    public void requestControl( ResultCallback<Boolean> callback);

    /**
     * 把控制权转给某人
     */
    public void grantControl( Participant user,  ResultCallback<Boolean >callback );

    /**
     * Turns the local audio on or off and reports the resulting state through the callback.
     */
    public void setAudioEnabled(boolean enable,   ResultCallback<Boolean> callback);


    /**
     * 开始视频会议录制
     */
    public void startRecording(ResultCallback<Void> callback);

    /**
     * 结束视频会议录制
     */
    public void stopRecording(ResultCallback<Void> callback);

    /**
     * 请求视频会议的分享链接
     */
    public void getShareLink(ResultCallback<String> callback);

    /**
     * 更改新会员参与视频会议的权限级别
     */
    public void changeRole(String level,  ResultCallback<Void> callback);

    /**
     * 发送消息
     */
    public void sendMessages(List<BinderFile> messages, ResultCallback<Void> callback);

    /**
     * 更新meet info
     */
    public void updateMeetInfo(String topic, String agenda);

    /**
     * Registers a listener for the PageListener events; removePageListener below detaches it
     * again.
     */
    public  void addPageListener(PageListener listener);

    public  void removePageListener(PageListener listener);

    /**
     * 上传到会议分组
     */
    public void uploadFile(Uploader.UploadSource input, ResultCallback<String> callback);

    /**
     * 更新用户状况
     * @param role 用户角色
     * @param status 用户状态
     */
    public void updateStatus(String role, int status, long updatedTime, ResultCallback<Void> callback);

    /**
     * Sends the request lists, attendee list, per-level member map and meet mode together as one
     * settings update, reported through one callback.
     */
    public void updateSettings(List<String> mRequests, List<String> mRequestsDrive, List<String> mRequestsDropbox, List<String> mRequestsGoogle, List<String> mMemberAttendee,
                               Map<String, List<String>> mMemberLevel, String mMeetMode, ResultCallback<Void> callback);

    /**
     * Ends this controller's use; after it, no further events should be expected.
     */
    public void release();


    /**
     * 当前会议号
     */
    String getMeetId();

    /**
     * 当前会议名称
     */
    String getTitle();

    /**
     * The current meet's agenda text, the counterpart of getTitle.
     */
    String getAgenda();

    /**
     * 获取会议参与者列表
     */
    List<Participant> getUsers();

    /**
     * Looks up a participant by numeric id, whereas findParticipant looks one up by a string
     * identity.
     */
    Participant getUserById(long id);

    /**
     * 是否接收到会议启动通知
     */
    boolean isStarted();

    /**
     * 是否有权限控制
     */
    boolean isHost();

    /**
     * 自己是否是创建者
     */
    boolean isOwner();

    /**
     * Whether the local user has joined the meet, as distinct from isConnected and isStarted.
     */
    boolean isJoined();

    /**
     * 是否接收到会议连接可用通知
     */
    boolean isReady();

    /**
     * 是否包含视频元素
     */
    boolean isVideoEnabled();

    /**
     * isAudioEnabled gives the audio state, while isMutedLocally and setMuted below cover a local
     * mute flag.
     */
    boolean isAudioEnabled();

    boolean isMutedLocally();

    public void setMuted(boolean muted);

    /**
     * Whether the local screen is being shared.
     */
    boolean isScreenSharing();

    /**
     * 是否已经连接视频会议
     */
    boolean isConnected();

    /**
     * Whether a recording started by startRecording is still running.
     */
    boolean isRecording();

    /**
     * 是否有权限分享控制
     */
    boolean isSharing();

    /**
     * Sends a MeetCommand to the meet and reports delivery through the callback.
     */
    void sendCommand(MeetCommand protocol, ResultCallback<Void> callback);

    /**
     * Installs the listener that answers keyed boolean queries (see ResultListener).
     */
    void setResultListener(ResultListener listener);

    /**
     * Sets the Reporter that this controller reports to.
     */
    void setDelegate(Reporter delegate);

    /** An embedding app's handler of a chat call's errors; null when the app shows them itself. */
    final class CallErrors {
        /**
         * Volatile, so a handler set on one thread is seen by the others that read it through
         * getCallErrorHandler.
         */
        public static volatile CallErrorHandler handler;
    }

    /**
     * Reads the shared handler; it returns null until an app sets one.
     */
    static CallErrorHandler getCallErrorHandler() {
        return CallErrors.handler;
    }

    /** Starts a meet on the conversation's board, named after it. */
    static void startMeet(Room room, LiveMeetManager.StartSessionCallback callback) {
        // The room's name serves as the meet key and its binder id as the board; the callback
        // hears how the session start went.
        LiveMeetManager.getInstance().startMeetWithKey(room.getName(), room.getBinderId(), callback);
    }

    /**
     * Registers a listener for the MediaListener events.
     */
    void addMediaListener(MediaListener listener);

    /**
     * Hands over the API client and both event listeners together, before meet and participant
     * events are delivered.
     */
    void attachListeners(ApiClient client, MeetListener meetListener, ParticipantListener listener);

    /**
     * The pages held now; loadPages fetches them asynchronously instead.
     */
    List<Item> getPages();

    /**
     * 获取视频会议页面列表
     */
    void loadPages(ResultCallback<List<Item>> callback);

    /**
     * 获取会议室中待会议的信息
     */
    Page getMeetInfo();

    /**
     * 根据会议ID获取视频会议详情
     */
    Page getMeetInfoById(String id);
    /**
     * 获取当前进行的视频会议的信息
     */
    public Page getCurrentMeetInfo();

    /**
     *获取当前的主持人
     */
    Participant getHostUser();

    /**
     * 获取当前参与者
     */
    public Participant getSelf();

    /**
     * The user's binder settings for this meet.
     */
    UserBinder getSettings();

    /**
     * The Room this meet belongs to, as used by startMeet.
     */
    Room getRoom();

    /**
     * The meet's status as a plain int.
     */
    int getStatus();

    /**
     * The account id of the signed-in user.
     */
    String getAccountId();

    /**
     * 获取当前登陆用户
     */
    Participant getLocalUser();

    /**
     * Messages of the meet as BinderFile items, the same type sendMessages sends.
     */
    List<BinderFile> getMessages();
    /**
     * 查找用户
     */
    Participant findParticipant(String identity);
}
