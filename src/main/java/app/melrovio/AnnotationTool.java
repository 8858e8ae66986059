/*
 * Declares the annotation tool contract on top of MeetAnnotationTool. A caller picks a ToolType,
 * sets lock, hidden and selection state, and drives an edit through commit, finishEdit, cancel or
 * clearSelection. The one AnnotationToolListener installed through setListener hears about these
 * changes, and ToolType can also be built from the MeetTool enum.
 */
package app.melrovio;

import app.drawing.AnnotationElement;

import com.belrazo.meetsdk.MeetAnnotationTool;

public interface AnnotationTool extends MeetAnnotationTool {
    /**
     * One listener, set through setListener, receives every event the tool raises.
     */
    interface AnnotationToolListener {
        void onAnnotationChanged(AnnotationElement annotation);
        void onToolTypeChanged(AnnotationTool tool, ToolType type);
        void onToolChanged(AnnotationTool tool);
        void onFinished();
        void onEdited();
        void onCleared();
        void onCanceled();
        void onTextChanged(String newText);
        void onSelectionChanged(int[] indexes);
    }

    public enum ToolType {
        None, Handwriting, Highlight, Arrow, Line, RoundRect, Ellipse,
        Eraser, LaserPointer, Select, Write, FilledRect, FilledEllipse,
        Text, Image, Signature, VoiceTag, TextTag, AudioBubble, Cut, UserPointer;

        /**
         * Maps nine named MeetTool values to the ToolType of the same name, and any other MeetTool
         * value yields None. The filled shapes, Text, Select and the remaining types can never
         * come out of this conversion.
         */
        static ToolType fromMeetTool(MeetTool tool) {
            switch (tool) {
                case None:
                    return ToolType.None;
                case Handwriting:
                    return ToolType.Handwriting;
                case Highlight:
                    return ToolType.Highlight;
                case Arrow:
                    return Arrow;
                case Line:
                    return Line;
                case RoundRect:
                    return RoundRect;
                case Eraser:
                    return Eraser;
                case LaserPointer:
                    return LaserPointer;
                case Ellipse:
                    return Ellipse;
                default: return ToolType.None;
            }
        }
    }

    void reset();
    int getStrokeWidth();
    int getStrokeColor();
    ToolType getTool();

    void setLocked(boolean lock);
    void setTool(ToolType tool);
    void setAnnotation(AnnotationElement annotation);
    void cancel();
    void finishEdit();
    void clearSelection();
    void commit();

    void setText(String text);
    void setSelection(int[] indexes);

    void setListener(AnnotationToolListener listener);
    void setHidden(boolean hidden);
}
