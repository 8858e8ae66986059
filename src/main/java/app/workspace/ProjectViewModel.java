package app.workspace;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/**
 * The projects (the user's workspaces: plain binders that are not deleted) of a project screen
 * and the one open now. load reads them from the service; the open project stays open while it
 * exists, otherwise pickNewProject takes the most recently active one.
 */
public class ProjectViewModel extends ViewModel {

    private final MutableLiveData<List<UserBinder>> projects = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<UserBinder> currentProject = new MutableLiveData<>();

    public LiveData<List<UserBinder>> getProjects() {
        return projects;
    }

    public LiveData<UserBinder> getSelectedProject() {
        return currentProject;
    }

    /** Reads the user's binders and keeps the workspaces among them, newest activity first. */
    public void load() {
        ApiClient client = ClientFactory.getApiClient();
        String userId = client.getUserId();
        ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
        request.setUserId(userId);
        List<UserBinder> found = new ArrayList<>();
        client.send(request, (response, requestId) -> {
            if (!response.isSuccess()) {
                return;
            }
            for (ResponseData entry : response.getData().getList("boards")) {
                String id = entry.getString("id");
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                UserBinder binder = new UserBinder(userId, id);
                if (!binder.isDeleted() && binder.isPlainBoard()) {
                    found.add(binder);
                }
            }
        });
        found.sort((a, b) -> Long.compare(b.getLastFeedTimestamp(), a.getLastFeedTimestamp()));
        projects.setValue(found);
    }

    public boolean hasProjects() {
        List<UserBinder> list = projects.getValue();
        return list != null && !list.isEmpty();
    }

    public UserBinder getCurrentProject() {
        return currentProject.getValue();
    }

    /** The chat shown for the open project: the project binder itself. */
    public UserBinder getCurrentChat() {
        return currentProject.getValue();
    }

    public void selectProject(UserBinder project) {
        currentProject.setValue(project);
    }

    /** Opens the most recently active project, or none when there are none. */
    public void pickNewProject() {
        List<UserBinder> list = projects.getValue();
        currentProject.setValue(list == null || list.isEmpty() ? null : list.get(0));
    }

    /** Asks the screen to open the call-now picker for the project; carries the project. */
    public final MutableLiveData<UserBinder> callNowRequest = new MutableLiveData<>();
    /** Asks the screen to open the meet scheduler for the project; carries the project. */
    public final MutableLiveData<UserBinder> scheduleRequest = new MutableLiveData<>();

    public UserBinder getProject() {
        return getCurrentProject();
    }

    /** The open project's board; null when no project is open. */
    public app.model.Room getBoard() {
        UserBinder project = getCurrentProject();
        return project == null ? null : new app.model.Room(project.getBoardId());
    }

    /** Starts a meet in the project's board at once, with the camera on when video. */
    public void startAudioCall(boolean video) {
        UserBinder project = getCurrentProject();
        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().startMeetWithKey(project == null ? null : project.getName(),
                project == null ? null : project.getBoardId(), new com.belrazo.binder.ui.meet.LiveMeetManager.StartSessionCallback() {
                    @Override
                    public void onStarted(String sessionKey) {
                        com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().setMeetFlagsFor(true, video);
                        app.launch.MeetLauncher.getInstance().showMeet();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        android.util.Log.w("ProjectViewModel", "startAudioCall: " + errorCode + " " + errorMessage);
                    }
                });
    }

    public void navigateToCallNow() {
        callNowRequest.setValue(getCurrentProject());
    }

    public void preScheduleMeet() {
        scheduleRequest.setValue(getCurrentProject());
    }
}
