package partj

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.config.IdRes
import app.docusign.DocuSignManager
import app.integration.client.AccessTokenProvider
import app.integration.server.DocuSignServer
import app.meet.ServiceTestAccounts
import com.belrazo.binder.ui.util.ActivityNavigator
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.service.docusign.DSActivity
import com.talmelor.service.docusign.DSTemplateListActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J1: from the DocuSign screen a linked user opens a folder, sees its templates and picks one for its preview. */
@RunWith(RobolectricTestRunner::class)
class TemplateListScreenTest {

    @Test
    fun folderListsTemplatesAndOpensThePickedOnesPreview() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            DocuSignManager.cacheDir = RuntimeEnvironment.getApplication().cacheDir
            server.addTemplate("Mutual NDA", "nda.pdf", 2, "Client")
            server.addTemplate("Invoice", "invoice.pdf", 1, "Payer")
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw", "Dee", "D").isSuccess)
            val linked = runBlocking {
                val done = CompletableDeferred<Boolean>()
                DocuSignManager.save(this, AuthResult(AuthProvider.DOCUSIGN, "auth-9"),
                    { done.complete(true) }, { _, _ -> done.complete(false) })
                done.await()
            }
            assertTrue(linked)

            val app = RuntimeEnvironment.getApplication()
            val ds = Robolectric.buildActivity(DSActivity::class.java, DSActivity.createIntent(app, null, "board-1"))
                .setup().get()
            ds.findViewById<ViewPager2>(IdRes.pH).currentItem = 0
            val folders = waitFor { ds.findViewById<RecyclerView>(IdRes.L8)?.takeIf { it.isShown && it.childCount > 0 } }
            val all = (0 until folders.childCount).map { folders.getChildAt(it) }.first { it.tag == "all" }
            all.performClick()

            val listIntent = waitFor { shadowOf(ds).nextStartedActivity }
            assertEquals(DSTemplateListActivity::class.java.name, listIntent.component!!.className)
            val list = Robolectric.buildActivity(DSTemplateListActivity::class.java, listIntent).setup().get()
            val rows = waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.childCount >= 2 } }
            val names = (0 until rows.childCount).mapNotNull {
                rows.getChildAt(it).findViewById<TextView>(IdRes.template_name)?.text?.toString()
            }
            assertEquals(setOf("Mutual NDA", "Invoice"), names.toSet())

            val ndaRow = (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(IdRes.template_name)?.text == "Mutual NDA" }
            ndaRow.performClick()
            val preview = waitFor { shadowOf(list).nextStartedActivity }
            assertEquals("app.docusign.TemplatePreviewFragment",
                preview.getStringExtra(ActivityNavigator.EXTRA_FRAGMENT))
            val args = preview.getBundleExtra(ActivityNavigator.EXTRA_ARGS)!!
            assertTrue(args.containsKey("ds_template"))
            assertTrue(args.getParcelableArrayList<android.os.Parcelable>("doc_list")!!.isNotEmpty())
        } finally {
            server.stop()
        }
    }

    private fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val v = value()
            if (v != null && v != false) return v
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
