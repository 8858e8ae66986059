package app.res

import app.core.AppContext

/** Resources of the running app, for code without a Context at hand. */
object ResourceHelper {
    @JvmStatic
    fun getString(id: Int, vararg args: Any?): String = AppContext.getContext().getString(id, *args)

    @JvmStatic
    fun getDimension(id: Int): Float = AppContext.getContext().resources.getDimension(id)
}
