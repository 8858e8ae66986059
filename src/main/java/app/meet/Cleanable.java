/*
 * Single-method contract for releasing what a component holds, such as subscriptions.
 */
package app.meet;

public interface Cleanable {
    void cleanup();
}
