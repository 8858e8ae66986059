package bus

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** The app-wide event bus that screens register with and post BusEvents to. */
object MessageBus {
    @JvmStatic
    fun getDefault(): EventBus = EventBus.getDefault()
}

/** Marks a method that receives events posted to [MessageBus]. */
typealias BusSubscriber = Subscribe
