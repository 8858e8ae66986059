package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the chosen tools as the "ids" key of the "annotation_tools" preferences: a
 * semicolon-separated list of tool types ("0;5;3"). With nothing saved, the default tools are the
 * pen, highlighter, arrow, text, eraser and selection.
 */
public class ToolManagerImpl implements ToolManager {
    static final String PREFS = "annotation_tools";
    static final String KEY_IDS = "ids";
    static final int[] DEFAULT_TOOLS = {0, 5, 3, 1, 4, 10};

    private SharedPreferences prefs;

    @Override
    public void attach(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public List<ToolItem> getTools() {
        List<ToolItem> tools = new ArrayList<>();
        String ids = prefs == null ? null : prefs.getString(KEY_IDS, null);
        if (ids == null) {
            for (int type : DEFAULT_TOOLS) {
                tools.add(new ToolItem(type, true));
            }
            return tools;
        }
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(";")) {
                tools.add(new ToolItem(Integer.parseInt(id), true));
            }
        }
        return tools;
    }

    @Override
    public void setTools(List<ToolItem> tools) {
        if (prefs == null) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (ToolItem tool : tools) {
            if (!tool.isActive()) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(';');
            }
            ids.append(tool.getType());
        }
        prefs.edit().putString(KEY_IDS, ids.toString()).apply();
    }

    @Override
    public void release() {
        prefs = null;
    }
}
