/*
 * An abstract ActivityAction that adds nothing, so its subclasses still implement run.
 */
package app.util;

public abstract class DefaultActivityAction extends ActivityAction {
}
