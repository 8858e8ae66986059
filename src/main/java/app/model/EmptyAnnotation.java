/*
 * An Annotation subclass that adds nothing beyond a no-argument constructor.
 */
package app.model;

public class EmptyAnnotation extends Annotation {

    public EmptyAnnotation() {

    }

}
