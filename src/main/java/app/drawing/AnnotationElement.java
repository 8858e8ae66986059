package app.drawing;

import android.graphics.RectF;
import drawing.ToolType;

/** One drawn element of a page's annotation layer: its id, the tool it was drawn with and its bounds. */
public class AnnotationElement {
    private final String id;
    private final ToolType tool;
    private final RectF bounds;

    public AnnotationElement(String id, ToolType tool, RectF bounds) {
        this.id = id;
        this.tool = tool;
        this.bounds = bounds;
    }

    public String getId() {
        return id;
    }

    public ToolType getTool() {
        return tool;
    }

    public RectF getBounds() {
        return bounds;
    }
}
