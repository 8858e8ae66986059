package conversation;

import android.os.Bundle;

import app.model.UserBinder;
import selectbinder.SelectBinderFragment;

/**
 * Picks the conversation an action (a to-do) is copied or moved to. Flow conversations
 * (workspaces) are listed only with "show_flow_conversation"; the pick goes back on the EventBus
 * as SelectBinderFragment says ("action_id" 180 for a to-do's copy or move).
 */
public class FlowConversationFragment extends SelectBinderFragment {

    @Override
    protected boolean isListed(UserBinder binder) {
        Bundle args = getArguments();
        boolean showFlows = args == null || args.getBoolean("show_flow_conversation", true);
        return showFlows || !binder.isWorkspace();
    }
}
