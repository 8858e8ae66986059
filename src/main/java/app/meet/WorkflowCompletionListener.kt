/*
 * Listener with a single no-argument completion notification.
 */
package app.meet

interface WorkflowCompletionListener {
    fun onComplete()
}
