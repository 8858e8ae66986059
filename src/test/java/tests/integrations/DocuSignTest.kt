package tests.integrations

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.config.IdRes
import app.config.StringRes
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.service.docusign.DSActivity
import com.talmelor.service.docusign.DSTemplateListActivity
import com.talmelor.service.docusign.NewEnvelopeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import app.docusign.DocuSignManager
import app.docusign.DSAccountFragment
import app.docusign.DSFoldersFragment
import app.docusign.DSTemplateListViewModel
import app.docusign.TemplateListFragment
import app.docusign.TemplatesTabsFragment
import app.data.Resource
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.common.MXStackActivity
import model.DSRecipientList
import model.TemplateResponse
import app.integration.api.DocuSignService
import app.integration.client.AccessTokenProvider
import app.integration.server.DocuSignServer
import app.meet.ServiceTestAccounts
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import tests.start.LaunchApp
import we.Credentials
import java.util.concurrent.TimeUnit

/** Rules: disconnecting keeps the link's id for a relink; a revoked link asks for a new sign-in (2083). */
@RunWith(RobolectricTestRunner::class)
class DocuSignTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun connectAndDisconnectOnTheDocuSignScreen() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val invoice = server.addTemplate("Invoice", "invoice.pdf", 1, "Payer")
            val lease = server.addTemplate("Lease", "lease.pdf", 1, "Tenant")
            server.templateUser(invoice, "my", "bob@example.com")
            server.templateUser(lease, "shared", "bob@example.com")
            server.templateUser(lease, "favorite", "bob@example.com")
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").isSuccess)
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(DSActivity::class.java, DSActivity.createIntent(app, null, "board-1"))
                .setup().get()
            val pager = activity.findViewById<ViewPager2>(IdRes.pH)
            pager.currentItem = 1
            waitFor { activity.findViewById<View>(IdRes.ds_connect_button)?.isShown == true }

            activity.findViewById<View>(IdRes.ds_connect_button).performClick()
            val signIn = waitFor { shadowOf(activity).nextStartedActivityForResult }
            assertEquals(OAuthActivity::class.java.name, signIn.intent.component!!.className)
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                Intent().putExtra("auth_provider", "DOCUSIGN").putExtra("auth_id", "auth-2"))
            waitFor { activity.findViewById<TextView>(IdRes.tv_account).text.startsWith("DocuSign account") }
            assertTrue(DocuSignManager.isLinked())
            pager.currentItem = 0
            waitFor { activity.findViewById<RecyclerView>(IdRes.L8)?.isShown == true }
            assertEquals(4, activity.findViewById<RecyclerView>(IdRes.L8).adapter!!.itemCount)
            // each folder lists its own templates
            assertEquals(listOf("Invoice"), folder(activity, "my"))
            assertEquals(listOf("Lease"), folder(activity, "shared"))
            assertEquals(listOf("Lease"), folder(activity, "favorite"))
            assertEquals(listOf("Invoice", "Lease"), folder(activity, "all"))

            pager.currentItem = 1
            waitFor { activity.findViewById<View>(IdRes.btn_disconnect).isShown }
            activity.findViewById<View>(IdRes.btn_disconnect).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { activity.findViewById<View>(IdRes.ds_account_connect_layout).isShown }
            assertFalse(DocuSignManager.isLinked())
            // the link's id is kept for a later relink
            assertEquals("auth-2", DocuSignManager.getAuthId())
        } finally {
            server.stop()
        }
    }

    /** Both connect buttons hand the sign-in a fresh random state, never the user's token. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signInStateIsNotTheUsersToken() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "dot@example.com", "pw", "Dot", "D").isSuccess)
            val token = runBlocking { DocuSignManager.getAccessToken() }
            assertTrue(token.isNotEmpty())
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(DSActivity::class.java, DSActivity.createIntent(app, null, "board-1"))
                .setup().get()
            val pager = activity.findViewById<ViewPager2>(IdRes.pH)
            pager.currentItem = 1
            waitFor { activity.findViewById<View>(IdRes.ds_connect_button)?.isShown == true }
            activity.findViewById<View>(IdRes.ds_connect_button).performClick()
            val fromAccount = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent.getStringExtra("auth_state")
            // the folders page offers its own connect button once the link is gone
            ViewModelProvider(activity).get(DSTemplateListViewModel::class.java).disconnectResult.value =
                Resource(true, Resource.Status.COMPLETED)
            pager.currentItem = 0
            waitFor { activity.findViewById<View>(IdRes.R8)?.isShown == true }
            activity.findViewById<View>(IdRes.R8).performClick()
            val fromFolders = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent.getStringExtra("auth_state")
            for (state in listOf(fromFolders, fromAccount)) {
                assertFalse(state.isNullOrEmpty())
                assertNotEquals(token, state)
            }
            assertNotEquals(fromFolders, fromAccount)
        } finally {
            server.stop()
        }
    }

    /** A template list built without arguments still opens the chosen template's preview. */
    @Test
    fun templateListWithoutArgumentsOpensThePreview() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw", "Eve", "E").isSuccess)
            val app = RuntimeEnvironment.getApplication()
            val host = Robolectric.buildActivity(DSTemplateListActivity::class.java,
                DSTemplateListActivity.newIntent(app, "all", null)).setup().get()
            val fm = host.supportFragmentManager
            val shown = fm.fragments.first { it is TemplateListFragment }
            fm.beginTransaction().replace(shown.id, TemplateListFragment.createFragment()).commitNow()
            ShadowLooper.idleMainLooper()
            val response = TemplateResponse().apply {
                body = TemplateResponse.Body().apply {
                    templates = arrayListOf(TemplateResponse.Document2().apply { id = "1"; name = "nda.pdf" })
                    page = TemplateResponse.Page().apply { items = listOf(DSRecipientList.Item("1", "Client")) }
                }
            }
            ViewModelProvider(host).get(DSTemplateListViewModel::class.java).document.value =
                Resource(response, Resource.Status.COMPLETED)
            val preview = waitFor { shadowOf(host).nextStartedActivity }
            assertEquals(MXStackActivity::class.java.name, preview.component!!.className)
        } finally {
            server.stop()
        }
    }

    /** After the envelope screen is recreated (a rotation), a page opened on it still turns close into back. */
    @Test
    fun envelopeToolbarFollowsPagesAfterRecreation() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "gus@example.com", "pw", "Gus", "G").isSuccess)
            val app = RuntimeEnvironment.getApplication()
            val intent = NewEnvelopeActivity.createTemplateIntent(app, "1", "", null,
                arrayListOf(DSRecipientList.Item("1", "Client")), "nda.pdf", null)
            val controller = Robolectric.buildActivity(NewEnvelopeActivity::class.java, intent).setup()
            controller.recreate()
            val envelope = controller.get()
            envelope.supportFragmentManager.beginTransaction().add(IdRes.fragment_container, Fragment())
                .addToBackStack(null).commit()
            ShadowLooper.idleMainLooper()
            val toolbar = envelope.findViewById<Toolbar>(IdRes.toolbar)
            assertEquals(envelope.getString(StringRes.back), toolbar.navigationContentDescription.toString())
        } finally {
            server.stop()
        }
    }

    /** The folder and account pages belong to the tabs screen and go when it goes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabPagesGoWithTheirTabsScreen() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "fay@example.com", "pw", "Fay", "F").isSuccess)
            val app = RuntimeEnvironment.getApplication()
            val activity = Robolectric.buildActivity(DSActivity::class.java, DSActivity.createIntent(app, null, "board-1"))
                .setup().get()
            waitFor { activity.findViewById<View>(IdRes.P8) }
            val fm = activity.supportFragmentManager
            fm.beginTransaction().remove(fm.fragments.single { it is TemplatesTabsFragment }).commitNow()
            ShadowLooper.idleMainLooper()
            assertTrue(fm.fragments.none { it is DSFoldersFragment || it is DSAccountFragment })
        } finally {
            server.stop()
        }
    }

    @Test
    fun actionStartAndAuthCheckThroughDocuSignService() = runBlocking {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw", "Cy", "C").isSuccess)
            val linked = CompletableDeferred<Boolean>()
            DocuSignService.authenticate(this, AuthResult(AuthProvider.DOCUSIGN, "auth-3"),
                { linked.complete(true) }, { _, _ -> linked.complete(false) })
            assertTrue(linked.await())
            val credentials = Credentials(JSONObject(DocuSignManager.getUserCredentials()))

            val started = CompletableDeferred<Boolean>()
            DocuSignService.emitStartEvent(this, credentials, "board-7", 12L,
                { started.complete(true) }, { _, _ -> started.complete(false) })
            // the board has no such action: the server's 404 is a failure, not a start
            assertFalse(started.await())
            assertEquals(12L, server.startEvents().single().getLong("transaction_sequence"))

            val valid = CompletableDeferred<Int>()
            DocuSignService.validateAuth(this, credentials, { valid.complete(0) }) { code, _ -> valid.complete(code) }
            assertEquals(0, valid.await())
            DocuSignManager.deleteClientTokens(DocuSignService.getServiceUrl(), "")
            val revoked = CompletableDeferred<Int>()
            DocuSignService.validateAuth(this, credentials, { revoked.complete(0) }) { code, _ -> revoked.complete(code) }
            // a revoked link asks for a new sign-in (2083), not a generic failure
            assertEquals(2083, revoked.await())
        } finally {
            server.stop()
        }
    }

    /** Reaching the end again while the next page of a search loads asks once, and no result is skipped. */
    @Test
    fun searchPageIsAskedOnceWhileItLoads() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val names = (1..25).map { "Lease %02d".format(it) }
            names.forEach { server.addTemplate(it, "lease.pdf", 1, "Tenant") }
            val list = linkedTemplateList("ida@example.com", "Ida", "auth-4")
            val rows = waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.childCount > 0 } }
            val search = waitFor { shadowOf(list).optionsMenu }.findItem(IdRes.menu_search)
            search.expandActionView()
            (search.actionView as SearchView).setQuery("lease", false)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            waitFor { rows.isShown && rows.adapter!!.itemCount == 20 }
            // the user drags at the list's end, then again on the loading row before the page comes
            for (last in listOf(19, 20)) {
                rows.scrollToPosition(last)
                rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                rows.layout(0, 0, 1080, 1920)
                val t = System.currentTimeMillis()
                for ((dt, action, y) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 900f),
                        Triple(500, MotionEvent.ACTION_MOVE, 600f), Triple(1000, MotionEvent.ACTION_UP, 600f))) {
                    rows.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, 500f, y, 0))
                }
            }
            waitFor { rows.adapter!!.itemCount >= 25 }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val shown = (rows.adapter as TemplateListFragment.TemplatesAdapter).differ.currentList.map { it.name }
            assertEquals(names, shown)
        } finally {
            server.stop()
        }
    }

    /** A template document the service will not send shows the error, not an empty preview. */
    @Test
    fun refusedTemplateDocumentShowsTheError() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            server.addTemplate("Lease", "lease.pdf", 1, "Tenant")
            val list = linkedTemplateList("jo@example.com", "Jo", "auth-5")
            waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.childCount > 0 } }
                .getChildAt(0).performClick()
            val previewIntent = waitFor { shadowOf(list).nextStartedActivity }
            // the link's tokens are revoked before the preview asks for the document
            runBlocking { DocuSignManager.deleteClientTokens(DocuSignService.getServiceUrl(), "") }
            Robolectric.buildActivity(MXStackActivity::class.java, previewIntent).setup()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing }
        } finally {
            server.stop()
        }
    }

    /** Signs a new user up, links the account with the given code and opens the template list. */
    private fun linkedTemplateList(email: String, name: String, code: String): Activity {
        assertTrue(ServiceTestAccounts.signUp(ServiceTestAccounts.freshService(), email, "pw", name, name.take(1)).isSuccess)
        runBlocking {
            val linked = CompletableDeferred<Boolean>()
            DocuSignService.authenticate(this, AuthResult(AuthProvider.DOCUSIGN, code),
                { linked.complete(true) }, { _, _ -> linked.complete(false) })
            assertTrue(linked.await())
        }
        return Robolectric.buildActivity(DSTemplateListActivity::class.java,
            DSTemplateListActivity.newIntent(RuntimeEnvironment.getApplication(), "all", null)).setup().get()
    }

    private fun folder(ds: Activity, tag: String): List<String> {
        val folders = waitFor { ds.findViewById<RecyclerView>(IdRes.L8)?.takeIf { it.childCount > 0 } }
        (0 until folders.childCount).map { folders.getChildAt(it) }.first { it.tag == tag }.performClick()
        val list = Robolectric.buildActivity(DSTemplateListActivity::class.java, shadowOf(ds).nextStartedActivity).setup().get()
        val rows = waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.childCount > 0 } }
        LaunchApp.screenshot(list, "j1-folder-$tag.png")
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(IdRes.template_name).text.toString() }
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
