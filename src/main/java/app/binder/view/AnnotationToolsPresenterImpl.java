/*
 * Supplies the annotation tool list to an AnnotationToolsView and keeps it current. attach builds
 * and attaches a fresh ToolManagerImpl and registers for changes to the "annotation_tools"
 * preferences. bindView then pushes the manager's tools once. Later edits to the "ids" key are
 * parsed and pushed again while a view is bound. Calls must run attach, then bindView, then
 * detach: bindView and getActiveTools need the manager, and detach needs the stored context.
 */
package app.binder.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import tools.ToolItem;
import tools.ToolManager;
import tools.ToolManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener  {
    private static final String TAG = AnnotationToolsPresenterImpl.class.getSimpleName();

    private AnnotationToolsView view;
    private Context context;

    /**
     * Created in attach and nulled in release, so bindView and getActiveTools must run between
     * those two calls.
     */
    private ToolManager toolManager;

    @Override
    public void release() {
        if (toolManager != null) {
            toolManager.release();
            toolManager = null;
        }
    }

    @Override
    public void detach() {
        this.view = null;

        // Must name the same preferences file as attach, or the listener registered there stays
        // registered.
        SharedPreferences pref =  context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void attach(Context context) {
        this.context = context;

        this.toolManager = new ToolManagerImpl();
        this.toolManager.attach(context);

        SharedPreferences pref =  this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);

        // Any other key in the file is ignored.
        if ("ids".equals(key)) {
            List<ToolItem> items = new ArrayList<>();

            // The stored value is semicolon-separated tool ids, e.g. "3;7" gives ToolItem(3, true)
            // and ToolItem(7, true). An empty or missing value yields an empty list, which is
            // still pushed and clears the view's tools.
            String ids = sp.getString(key, "");
            if (!TextUtils.isEmpty(ids)) {
                String[] list = ids.split(";");
                if (list != null && list.length > 0) {
                    for (String it : list) {
                        // Each segment must parse as an int, or parseInt throws
                        // NumberFormatException out of this callback.
                        items.add(new ToolItem(Integer.parseInt(it), true));
                    }
                }
            }

            if (view != null) {
                view.setActiveTools(items);
            }
        }
    }

    @Override
    public void bindView(AnnotationToolsView view) {
        this.view = view;

        // Shows the manager's current tools at bind time; later changes reach the view only
        // through the preference listener.
        List<ToolItem> tools = toolManager.getTools();
        this.view.setActiveTools(tools);
    }

    @Override
    public List<ToolItem> getActiveTools() {
        return toolManager.getTools();
    }
}
