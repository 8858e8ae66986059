package flow

import androidx.fragment.app.Fragment

/** The flow-details step of CreateFlowConversationActivity; the toolbar titles it "Add details". */
class FlowDetailsFragment : Fragment()
