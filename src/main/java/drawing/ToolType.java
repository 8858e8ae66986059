package drawing;

/** The drawing tools of the annotation layer, as the toolbars and the meet screens name them. */
public enum ToolType {
    None, Select, Handwriting, Highlight, Points, Line, Arrow, ArrowLine, Rect, RoundRect, Ellipse,
    Eraser, Text, Image, Sign, Signature, AudioBubble, LaserPointer, UserPointer
}
