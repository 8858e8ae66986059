package app.flows;

/** Keeps a FlowsView's list of flows and runs its searches. */
public interface FlowsPresenter {
    /** Must run before attachView. */
    void initConversationManager(Void v);

    void attachView(FlowsView view);

    void setArchived(boolean archived);

    /** Shows the flows whose title holds the keywords, among those searched so far. */
    void filterByQuery(String keyWords);

    /** Searches the keywords; loading asks for the next page. */
    void loadFlows(String keyWords, boolean loading);

    void onStop();

    void onDestroy();
}
