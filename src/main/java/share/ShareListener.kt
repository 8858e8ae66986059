package share

/** Hears whether a share (a form as PDF ...) reached the share sheet. */
interface ShareListener {
    fun onShareStateChanged(share: Boolean)
}
