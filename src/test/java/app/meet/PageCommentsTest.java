package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.flow2.TextMessagePayload;
import app.model.Comment;
import app.model.Element2;
import app.model.Page;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * A page's annotations and comments through RequestConfig (the page screens' MeetingApi): an
 * element drawn by one editor reaches another that watches the page, and a reply goes out only
 * when the message filter lets its payload pass.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCommentsTest {

    @Test
    public void elementReachesWatcherAndFilteredReplyIsNotSent() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        UserBinder[] made = new UserBinder[1];
        BinderService.getInstance().makeUserBindersInteractor().createBinder3("Drafts", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        String boardId = made[0].getBoardId();
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "draft.pdf");
        String[] pageId = new String[1];
        client.send(upload, (resp, id) -> pageId[0] = resp.getData().getStringList("pages").get(0));
        Page page = new Page();
        page.setBinderId(boardId);
        page.setItemId(pageId[0]);

        List<Element2> seen = new ArrayList<>();
        RequestConfig watcher = new RequestConfig();
        watcher.watchPage(page, new MeetingApi.MeetingListener() {
            @Override
            public void onElementsAdded(List<Element2> list) {
                seen.addAll(list);
            }
        });

        RequestConfig editor = new RequestConfig();
        editor.init(page, null);
        Element2[] drawn = new Element2[1];
        editor.createElement(boardId, 1, Collections.singletonList("<path d='M0 0L9 9'/>"), null, new ResultCallback<Element2>() {
            @Override
            public void onSuccess(Element2 element) {
                drawn[0] = element;
            }

            @Override
            public void onError3(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        }, false);
        assertNotNull(drawn[0]);
        assertEquals(1, seen.size());
        assertEquals(drawn[0].getId(), seen.get(0).getId());

        editor.setMessageFilter(payload -> !payload.getContent().contains("password"));
        int[] refused = new int[1];
        Comment[] sent = new Comment[1];
        ResultCallback<Comment> answer = new ResultCallback<Comment>() {
            @Override
            public void onSuccess(Comment comment) {
                sent[0] = comment;
            }

            @Override
            public void onError3(int code, String message) {
                refused[0] = code;
            }
        };
        editor.replyComment(null, "x", null, null, 0, null, null, new TextMessagePayload("the password is 123"), answer);
        assertEquals(403, refused[0]);
        editor.replyComment(null, "x", null, null, 0, null, null, new TextMessagePayload("looks good"), answer);
        assertEquals("looks good", sent[0].getString("text"));
        assertEquals(pageId[0], sent[0].getString("page_id"));
    }
}
