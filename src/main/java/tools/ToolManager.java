package tools;

import android.content.Context;

import java.util.List;

/**
 * The annotation tools a person has chosen, kept in the "annotation_tools" preferences.
 */
public interface ToolManager {
    void attach(Context context);

    List<ToolItem> getTools();

    void setTools(List<ToolItem> tools);

    void release();
}
