package flows;

import java.util.List;

import app.model.BinderMember;
import app.model.UserBinder;
import app.mvp.BaseView;
import model.TeamMember;

/** The client's team screen: the people they talk with directly, with chat and call actions. */
public interface TeamView extends BaseView {
    void setMembers(List<TeamMember> members);

    void showEmptyState();

    void showRecyclerView();

    void navigateToAudioCall(BinderMember member);

    /** A call through an outside meeting service (vendorType, such as "SERVICE_ZOOM"). */
    void navigateToVendorCall(String vendorType, UserBinder binder, BinderMember member);

    void showErrorDialog();

    /** Presence of the shown members changed. */
    void refreshAdapter();
}
