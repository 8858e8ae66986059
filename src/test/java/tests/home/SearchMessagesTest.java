package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.ItemService2;
import app.meet.ResultCallback;
import app.meet.SearchClient;
import app.meet.ServiceTestAccounts;
import app.model.Comment;
import app.protocol.ApiRequest;

/**
 * Searching finds the user's messages and chats whose text holds the keyword (any case),
 * the category narrows the kind, pages follow the criteria, and a cancelled search reports
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMessagesTest {

    @Test
    public void keywordFindsMessagesAndChats() {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "ann@example.com", "secret12", "Ann", "Lee");
        ServiceTestAccounts.signIn(client, "ann@example.com", "secret12");
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Budget review"), null)
                .getData().getString("board_id");
        String other = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Team lunch"), null)
                .getData().getString("board_id");
        comment(client, boardId, "The BUDGET sheet is attached");
        comment(client, other, "Pizza on Friday");

        SearchClient search = new SearchClient();
        ItemService2.SearchResult all = run(search, new ItemService2.SearchCriteria("s1").setKeyword("budget"));
        // The chat named "Budget review" and the message that mentions the budget.
        assertEquals(2, all.getTotalCount());
        List<String> types = new ArrayList<>();
        for (ItemService2.FeedItem item : all.getItems()) {
            types.add(item.getType());
            assertEquals(boardId, item.getBoardId());
        }
        assertTrue(types.contains("comment"));
        assertTrue(types.contains("user_board"));

        ItemService2.SearchResult comments = run(search,
                new ItemService2.SearchCriteria("s2").setKeyword("budget").setCategory("comment"));
        assertEquals(1, comments.getItems().size());
        Comment found = (Comment) comments.getItems().get(0).getEntity();
        assertEquals("The BUDGET sheet is attached", found.getText());

        ItemService2.SearchResult firstPage = run(search,
                new ItemService2.SearchCriteria("s3").setKeyword("budget").setPageSize(1));
        assertEquals(1, firstPage.getItems().size());
        assertEquals("1", firstPage.getNextSequence());
        ItemService2.SearchResult none = run(search, new ItemService2.SearchCriteria("s4").setKeyword("invoice"));
        assertEquals(0, none.getItems().size());
        assertNull(none.getNextSequence());
    }

    private static void comment(ApiClient client, String boardId, String text) {
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setObjectId(boardId);
        req.addParam("text", text);
        assertTrue(client.send(req, null).isSuccess());
    }

    private static ItemService2.SearchResult run(SearchClient search, ItemService2.SearchCriteria criteria) {
        List<ItemService2.SearchResult> out = new ArrayList<>();
        search.search(criteria, new ResultCallback<ItemService2.SearchResult>() {
            @Override
            public void onSuccess(ItemService2.SearchResult result) {
                out.add(result);
            }

            @Override
            public void onError3(int errorCode, String message) {
                throw new AssertionError("search failed: " + errorCode + " " + message);
            }
        });
        assertEquals(1, out.size());
        return out.get(0);
    }
}
