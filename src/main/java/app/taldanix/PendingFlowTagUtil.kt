/*
 * Reads a pending flow config kept as JSON in the session store and opens the screen it points to.
 * A stored template binder id takes precedence; otherwise the org chosen for the app version opens
 * a workspace build screen. launchPendingFlow clears the stored config before starting either
 * activity.
 */
package app.taldanix

import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.meet.TaldaNixManager
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.UserBinder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.taldanix.builder.BuildWorkspaceActivity
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object PendingFlowTagUtil {
    /**
     * Every property has a default, so Gson can use the generated no-arg constructor, and keys
     * absent from the JSON keep those defaults.
     */
    data class Config(
        @SerializedName("tour_config") var tourConfig: TourConfig? = null,
        @SerializedName("use_flow_config") var useFlowConfig: UseFlowConfig? = null
    )

    data class UseFlowConfig(
        @SerializedName("binderId") var binderId: String? = ""
    )

    data class TourConfig(
        @SerializedName("orgs") var orgs: List<Organization>? = null
    )

    data class Organization(
        @SerializedName("version") var version: String = "",
        @SerializedName("orgID") val orgId: String = ""
    )

    @JvmStatic
    fun launchPendingFlow(context: Context) {
        val templateBinderId = getPendingBinderId()
        val version = AndroidUtils.getVersionName(context, "9.0.10")
        val tourOrgId = findOrgIdForVersion(version)

        Log.d(
            "PendingFlowTagUtil",
            "useFlowConfig=$templateBinderId, tourConfig=$tourOrgId"
        )

        if (!TextUtils.isEmpty(templateBinderId)) {
            queryTemplate(templateBinderId, object : ResultCallback<UserBinder> {
                override fun onSuccess(template: UserBinder?) {
                    // Cleared once the query completes, even when no template matched and nothing
                    // is started.
                    clearPendingFlow()

                    template?.let {
                        val intent = UseFlowTemplateActivity.Starter.createIntent(context, it, null)
                        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an
                        // activity.
                        if (context is Application) {
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                    }
                }

                // On error nothing is started and the config stays stored, so hasPendingFlow keeps
                // returning true.
                override fun onError(code: Int, message: String?) {
                }
            })

        } else if (!TextUtils.isEmpty(tourOrgId)) {
            clearPendingFlow()

            val intent = BuildWorkspaceActivity.createIntent(context, tourOrgId)
            if (context is Application) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    @JvmStatic
    fun hasPendingFlow(context: Context): Boolean {
        val templateBinderId = getPendingBinderId()
        val version = AndroidUtils.getVersionName(context, "9.0.10")
        val tourOrgId = findOrgIdForVersion(version)
        // Only checks that a binder id or a matching org is stored; the template list is not
        // queried here.
        return (!TextUtils.isEmpty(templateBinderId) ||
                !TextUtils.isEmpty(tourOrgId))
    }

    fun clearPendingFlow() {
        val storedValue = SessionManager.getInstance().getStoredValue(STORED_VALUE_KEY)
        SessionManager.getInstance().setStoredValue(storedValue, null)
    }

    private fun loadConfig(): Config? {
        val storedValue = SessionManager.getInstance().getStoredValue(STORED_VALUE_KEY)
        if (storedValue != null) {
            // Malformed JSON makes Gson throw, and no caller here catches it.
            return Gson().fromJson(storedValue.value, Config::class.java)
        }
        return null
    }

    // Picks the organization with the highest version not above the given one
    private fun findOrgIdForVersion(version: String): String {
        // Versions are compared part by part, numerically where both parts are numbers. A missing
        // config or empty list gives "".
        val orgs = loadConfig()?.tourConfig?.orgs
        var target: Organization? = null
        // With app version "9.0.10" and orgs "9.0.2", "9.0.9", "9.1": 9.0.2 is taken first, then
        // replaced by 9.0.9 because 9 > 2, and 9.1 is skipped as it is above 9.0.10, so the result
        // is the orgId of 9.0.9.
        orgs?.forEach { org ->
            if (compareVersions(version, org.version) > 0 &&
                (target == null || compareVersions(target!!.version, org.version) < 0)) {
                target = org
            } else if (version == org.version) {
                target = org
            }
        }
        Log.d("PendingFlowTagUtil", "version=${target?.version}")
        return target?.orgId ?: ""
    }

    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".")
        val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // Missing parts count as "0", so "9.0" and "9.0.0" compare equal.
            val x = pa.getOrNull(i) ?: "0"
            val y = pb.getOrNull(i) ?: "0"
            val xi = x.toIntOrNull()
            val yi = y.toIntOrNull()
            // Mixed parts compare as strings, so "2b" against "10" counts as greater.
            val c = if (xi != null && yi != null) xi.compareTo(yi) else x.compareTo(y)
            if (c != 0) return c
        }
        return 0
    }

    private fun getPendingBinderId(): String {
        return loadConfig()?.useFlowConfig?.binderId ?: ""
    }

    private fun queryTemplate(binderId: String?, callback: ResultCallback<UserBinder>) {
        MainScope().launch {
            val templateBinders = TaldaNixManager.queryTemplateList("", true)
            // First template whose boardId equals binderId; null if none matches or the list is
            // null, and onSuccess still receives that null.
            val templateBinder = templateBinders?.find {
                it.boardId == binderId
            }
            callback.onSuccess(templateBinder)
        }
    }

    private const val STORED_VALUE_KEY = "pending_flow"
}
