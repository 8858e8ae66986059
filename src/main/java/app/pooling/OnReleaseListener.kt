package app.pooling

/**
 * Callback for when a View is released.
 */
interface OnReleaseListener { fun onRelease() }
