package app.binder.presenter;

import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

/** Hears the outcome of picking and inviting members from the binder screen. */
public interface BinderMemberListener {

    void onEntitiesSelected(ArrayList<EntityVO> items);

    void onInviteSentFailed(int errorCode, String errorMessage);
}
