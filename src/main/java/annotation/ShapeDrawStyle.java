package annotation;

/** What kind of shape an annotation on a page is: drawn lines, text, a signature, a voice bubble ... */
public enum ShapeDrawStyle {
    Line, Arrow, Rectangle, Ellipse, Freehand, Highlight, Text, Signature, AudioBubble, Image
}
