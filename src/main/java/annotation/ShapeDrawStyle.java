package annotation;

/** The kind of shape selected on a shared page; the context menu depends on it. */
public enum ShapeDrawStyle {
    Line,
    Arrow,
    Rectangle,
    Ellipse,
    Freehand,
    Highlight,
    Image,
    Text,
    Signature,
    AudioBubble
}
