package app.util

import app.meet.ResultCallback
import app.model.Item

/** Content-library templates. */
object TemplateUtils {

    /** Counts one more use of the template an action was made from. */
    @JvmStatic
    fun markUsed(template: Item, callback: ResultCallback<Void>?) {
        BinderUtil.increaseUseCount(template, callback)
    }
}
