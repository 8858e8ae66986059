package partb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Feed;
import app.util.ChatCodeUtil;

/** Flow feeds drop only other feeds about the signature a 1200 feed created, never that feed. */
@RunWith(RobolectricTestRunner.class)
public class SignatureFeedRuleTest {
    private static Feed feed(String id, String signature) {
        Feed f = Feed.create(id, "b1");
        f.put("signature_reference", signature);
        return f;
    }

    @Test
    public void onlyOtherFeedsOfTheSameSignatureAreDropped() {
        Feed created = feed("f1", "s1");
        assertTrue(ChatCodeUtil.isSignatureCreatedFeed(created, feed("f2", "s1")));
        assertFalse(ChatCodeUtil.isSignatureCreatedFeed(created, created));
        assertFalse(ChatCodeUtil.isRelated(created, feed("f3", "s2")));
        assertFalse(ChatCodeUtil.isRelated(created, feed("f4", null)));
        assertFalse(ChatCodeUtil.isSignatureCreatedFeed(null, feed("f5", "s1")));
    }
}
