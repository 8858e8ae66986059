package tests.files;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.binder.ui.widget.ColorButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.binder.view.AnnotationToolListener;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StyleRes;
import app.core.AppContext;

/** On the page's annotation toolbar, a picked colour becomes the preview colour and reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationPanelTest {

    @Test
    public void pickedSwatchColourIsPreviewedAndReported() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), StyleRes.AppTheme);
        PageDetailActionPanel panel = (PageDetailActionPanel) LayoutInflater.from(context)
                .inflate(LayoutRes.page_detail_action_panel, null);
        List<Object[]> reported = new ArrayList<>();
        panel.setOnActionPanelEventListener((AnnotationToolListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AnnotationToolListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onSelectionChanged") && m.getParameterTypes()[0] == int.class) {
                        reported.add(args);
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));

        ColorButton swatch = panel.findViewById(IdRes.color_swatch_3);
        swatch.setFilledColor(0xFF3366CC);
        swatch.performClick();

        assertEquals(1, reported.size());
        assertEquals(0xFF3366CC, reported.get(0)[0]);
        ColorButton preview = panel.findViewById(IdRes.preview_color);
        assertEquals(0xFF3366CC, preview.getFilledColor());
    }
}
