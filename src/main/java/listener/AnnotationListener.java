package listener;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import annotation.BubbleTagData;
import annotation.TextTagData;
import drawing.ToolType;

/**
 * What a page being annotated tells the screen that shows it: touches, the selection's context
 * menu, the text-style and bubble popups, undo/redo state, the tool in use, pages removed or
 * renamed, and the signature the page asks for.
 */
public interface AnnotationListener {
    void onPageTouched(MotionEvent e);

    void onPagePrepared();

    void onPageDetached();

    void showSelectContextMenu(RectF rectF, ToolType toolType, boolean isMultipleSelect, int rotatedXY, boolean isReadOnly, boolean sendEnable);

    void hideSelectContextMenu2();

    void showTextStyleSelectView2(TextTagData t, float centerX, float bottomY);

    void hideTextStyleSelectView2();

    void showBubblePlayIndicator2(boolean isShow, RectF rectF);

    void showBubbleText2(String text, float textCenterX, float textCenterY, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface);

    void onPageRemoved(String page);

    void onPageNamesChanged(String oldName, String newName);

    void onPageProgress(String path, long current, long total);

    void openImagePicker();

    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void onPageStyleChanged(Integer color, float thickness);

    void setShapeDrawTool(ToolType toolType);

    void onBubbleTagSelected(BubbleTagData tagData);

    void onBubbleTagUpdated(BubbleTagData tagData);

    void close();

    void onSignatureSaved(String path);

    String getSignaturePath();

    String getInitialsPath();
}
