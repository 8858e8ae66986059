package app.workspace.template

import android.content.Context
import com.talmelor.summitven.R

/** Display texts of a sign-up template, from its workflow name (a "[SignUp]" prefix is dropped). */
object TemplateTextUtils {
    private fun plainName(key: String) = key.replace(Regex("^\\[sign ?up]\\s*", RegexOption.IGNORE_CASE), "").trim()

    private fun resId(prefix: String, key: String, type: String, context: Context): Int =
        context.resources.getIdentifier(prefix + plainName(key).lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_'), type, context.packageName)

    fun getTitleText(key: String, context: Context): String =
        resId("template_title_", key, "string", context).let { if (it != 0) context.getString(it) else plainName(key) }

    fun getDescriptionText(key: String, context: Context): String =
        resId("template_desc_", key, "string", context).let { if (it != 0) context.getString(it) else "" }

    fun getWorkflowKey(name: String, context: Context): String = plainName(name)

    fun getBannerResId(key: String, context: Context): Int =
        resId("template_banner_", key, "drawable", context).takeIf { it != 0 } ?: R.drawable.default_banner
}
