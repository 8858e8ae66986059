package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import annotation.AnnotationManager;
import app.config.IdRes;
import app.core.AppContext;
import app.signature.SignatureFragment;

/** F8: a guest signer picks a typed signature and it becomes the signature stamped on the document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

    @Test
    public void typedSignatureIsSavedForTheSigner() throws Exception {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        AnnotationManager.getInstance().setSignaturePath(null);
        Bundle args = new Bundle();
        args.putBoolean("isAnonymous", true);
        Intent intent = ActivityNavigator.buildIntent(RuntimeEnvironment.getApplication(), SignatureActivity.class,
                SignatureFragment.class.getName(), args, null);
        ActivityController<SignatureActivity> controller = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
        SignatureActivity activity = controller.get();

        activity.findViewById(IdRes.text_font_1).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(IdRes.done_btn).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra("KEY_SIGN_FILE_PATH");
        assertTrue(new File(path).isFile());
        byte[] png = java.nio.file.Files.readAllBytes(new File(path).toPath());
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        assertEquals(path, AnnotationManager.getInstance().getSignaturePath());
        assertEquals(path, AnnotationManager.getInstance().getSignatureFilePath());
    }
}
