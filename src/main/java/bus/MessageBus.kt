package bus

import org.greenrobot.eventbus.EventBus

/** The app-wide event bus that screens register with and post BusEvents to. */
object MessageBus {
    @JvmStatic
    fun getDefault(): EventBus = EventBus.getDefault()
}
