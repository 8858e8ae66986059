package bus

import org.greenrobot.eventbus.EventBus

/** The app-wide event bus under the name the flow and step screens use. */
object EventHub {
    @JvmStatic
    fun getDefault(): EventBus = EventBus.getDefault()
}
