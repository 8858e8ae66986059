package tests.files;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.binder.view.AnnotationToolsPresenterImpl;
import app.binder.view.AnnotationToolsView;
import tools.ToolItem;

/** The annotation toolbar's tools follow the person's saved choice of tools. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationToolsTest {

    static class ToolsView implements AnnotationToolsView {
        final List<List<Integer>> shown = new ArrayList<>();

        @Override
        public void setActiveTools(List<ToolItem> items) {
            List<Integer> types = new ArrayList<>();
            for (ToolItem item : items) {
                types.add(item.getType());
            }
            shown.add(types);
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }
    }

    @Test
    public void savedToolChoiceReachesTheToolbar() {
        Context context = RuntimeEnvironment.getApplication();
        AnnotationToolsPresenterImpl presenter = new AnnotationToolsPresenterImpl();
        ToolsView view = new ToolsView();
        presenter.attach(context);
        presenter.bindView(view);
        // nothing saved yet: the default tools, pen first
        assertEquals(0, (int) view.shown.get(0).get(0));

        context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE).edit().putString("ids", "3;7").commit();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(3, 7), view.shown.get(view.shown.size() - 1));
        assertEquals(2, presenter.getActiveTools().size());

        // once detached, later changes no longer reach the view
        presenter.detach();
        int seen = view.shown.size();
        context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE).edit().putString("ids", "1").commit();
        ShadowLooper.idleMainLooper();
        assertEquals(seen, view.shown.size());
        presenter.release();
    }
}
