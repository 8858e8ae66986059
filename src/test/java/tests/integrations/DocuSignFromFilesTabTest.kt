package tests.integrations

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.api.ApiClient
import app.config.IdRes
import app.docusign.DocuSignManager
import app.integration.client.AccessTokenProvider
import app.integration.server.DocuSignServer
import app.meet.ServiceTestAccounts
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.internal.landing.MainActivity
import com.google.android.material.tabs.TabLayout
import com.talmelor.service.docusign.DSActivity
import com.talmelor.service.docusign.DSTemplateListActivity
import com.talmelor.service.docusign.NewEnvelopeActivity
import app.util.DateFormatUtils
import com.belrazo.mepsdk.browser.BrowserActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tests.start.LaunchApp
import tests.home.TimelineTabTest

/**
 * From the app's start: a chat's files tab offers DocuSign; connecting links the account, the
 * "all" folder lists the templates, a search filters them, and the picked one becomes an envelope
 * whose signer is a chat member and whose typed title is the chat's new action, started for the chat:
 * the envelope is sent to that signer, who opens the action and reaches its signing view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocuSignFromFilesTabTest {

    @Test
    fun filesTabConnectsDocuSignSearchesTemplatesAndMakesAnEnvelope() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            DocuSignManager.cacheDir = RuntimeEnvironment.getApplication().cacheDir
            server.addTemplate("Mutual NDA", "nda.pdf", 2, "Client")
            server.addTemplate("Invoice", "invoice.pdf", 1, "Payer")
            val client: ApiClient = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw-d", "Dee", "D").isSuccess)
            val olek = ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").data.getString("user_id")
            assertTrue(ServiceTestAccounts.signIn(client, "dee@example.com", "pw-d").isSuccess)
            val board = tests.actions.ConversationScreens.groupChat(client, "Deal", olek)

            val main = LaunchApp.launch() as MainActivity
            TimelineTabTest.row(main, "Deal").performClick()
            val chat = Robolectric.buildActivity(OpenChat.ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val tabs = chat.findViewById<TabLayout>(IdRes.tab_layout)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.id == 1 }.select()
            ShadowLooper.idleMainLooper()
            chat.findViewById<View>(IdRes.files_add).performClick()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            val labels = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
            val docuSign = labels.indexOfFirst { it.contains("DocuSign") }
            assertTrue(labels.toString(), docuSign >= 0)
            menu.listView.performItemClick(null, docuSign, 0)
            ShadowLooper.idleMainLooper()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // the provider's sign-in page (its stand-in) grants the link
            val signIn = waitFor { shadowOf(chat).nextStartedActivityForResult }
            val oauth = Robolectric.buildActivity(OAuthActivity::class.java, signIn.intent).setup().get()
            shadowOf(chat).receiveResult(signIn.intent, shadowOf(oauth).resultCode, shadowOf(oauth).resultIntent)
            val dsIntent = waitFor { shadowOf(chat).nextStartedActivity?.takeIf { it.component!!.className == DSActivity::class.java.name } }

            val ds = Robolectric.buildActivity(DSActivity::class.java, dsIntent).setup().get()
            ds.findViewById<ViewPager2>(IdRes.pH).currentItem = 0
            val folders = waitFor { ds.findViewById<RecyclerView>(IdRes.L8)?.takeIf { it.isShown && it.childCount > 0 } }
            (0 until folders.childCount).map { folders.getChildAt(it) }.first { it.tag == "all" }.performClick()
            val listIntent = waitFor { shadowOf(ds).nextStartedActivity?.takeIf { it.component!!.className == DSTemplateListActivity::class.java.name } }
            LaunchApp.titleThenBack(ds, "DocuSign")
            val list = Robolectric.buildActivity(DSTemplateListActivity::class.java, listIntent).setup().get()
            waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.childCount >= 2 } }
            val search = waitFor { shadowOf(list).optionsMenu }.findItem(IdRes.menu_search)
            search.expandActionView()
            (search.actionView as SearchView).setQuery("nda", false)
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            val rows = waitFor { list.findViewById<RecyclerView>(IdRes.rv_templates)?.takeIf { it.isShown && it.childCount == 1 } }
            assertEquals("Mutual NDA", rows.getChildAt(0).findViewById<TextView>(IdRes.template_name).text.toString())
            rows.getChildAt(0).performClick()
            val previewIntent = waitFor { shadowOf(list).nextStartedActivity?.takeIf { it.component!!.className == MXStackActivity::class.java.name } }
            val preview = Robolectric.buildActivity(MXStackActivity::class.java, previewIntent).setup().get()
            ShadowLooper.idleMainLooper()
            // the template's document shows its pages
            waitFor { preview.findViewById<ViewGroup>(IdRes.pdf_view)?.let { (it.getChildAt(0) as ViewGroup).childCount == 2 } }
            LaunchApp.screenshot(preview, "j1-preview.png")
            waitFor { shadowOf(preview).optionsMenu }.findItem(IdRes.action_send).actionView!!.findViewById<View>(IdRes.btn_action).performClick()
            val envelopeIntent = waitFor { shadowOf(preview).nextStartedActivity?.takeIf { it.component!!.className == NewEnvelopeActivity::class.java.name } }
            assertEquals(NewEnvelopeActivity::class.java.name, envelopeIntent.component!!.className)
            val envelope = Robolectric.buildActivity(NewEnvelopeActivity::class.java, envelopeIntent).setup().get()
            val signers = waitFor { envelope.findViewById<RecyclerView>(IdRes.select_signers_recyclerview)?.takeIf { it.childCount > 0 } }
            assertEquals("Client", signers.getChildAt(0).findViewById<TextView>(IdRes.select_signer_title).text.toString())
            // the page lists the template's roles only (not the e-sign screen's signer page)
            assertFalse(envelope.findViewById<View>(IdRes.add_button).isShown)
            LaunchApp.screenshot(envelope, "j1-signers.png")

            // the signer's row opens the chat's members; Olek is picked and shown on the row
            signers.getChildAt(0).findViewById<View>(IdRes.subtitle_layout).performClick()
            val choose = waitFor { shadowOf(envelope).nextStartedActivityForResult?.takeIf { it.intent.component!!.className == ReassignMemberActivity::class.java.name } }
            val chooser = Robolectric.buildActivity(ReassignMemberActivity::class.java, choose.intent).setup().get()
            val members = waitFor { chooser.findViewById<RecyclerView>(IdRes.recyclerView)?.takeIf { it.childCount > 1 } }
            (0 until members.childCount).map { members.getChildAt(it) }
                .single { it.findViewById<TextView>(IdRes.tv_title).text.toString() == "Olek O" }.performClick()
            shadowOf(envelope).receiveResult(choose.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
            tests.profile.StatusFromMyDetailsTest.layout(signers)
            assertEquals("Olek O", signers.getChildAt(0).findViewById<TextView>(IdRes.select_signer_subtitle).text.toString())

            // Next, the title, Next to the review, Send
            waitFor { shadowOf(envelope).optionsMenu }.findItem(IdRes.menu_esign_next).actionView!!.findViewById<View>(IdRes.btn_menu).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("New Envelope", envelope.findViewById<TextView>(IdRes.toolbar_title).text.toString())
            envelope.findViewById<EditText>(IdRes.input_title).setText("Crane permit for Olek")
            waitFor { shadowOf(envelope).optionsMenu }.findItem(IdRes.action_next).actionView!!.findViewById<View>(IdRes.btn_menu).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(envelope.findViewById<View>(IdRes.tv_assignee_name).isShown)
            LaunchApp.screenshot(envelope, "j1-envelope.png")
            waitFor { shadowOf(envelope).optionsMenu }.findItem(IdRes.menu_send).actionView!!.findViewById<View>(IdRes.btn_menu).performClick()
            val started = waitFor { server.startEvents().singleOrNull() }
            val tx = client.getStringListProperty(board, "", "transactions").single()
            assertEquals("Crane permit for Olek", client.getStringProperty(board, tx, "title"))
            assertEquals(board, started.getString("board_id"))
            assertEquals(client.getStringProperty(board, tx, "sequence"), started.getLong("transaction_sequence").toString())
            val link = JSONObject(client.getStringProperty(board, tx, "custom_data")).getJSONObject("docusign")
            val envelopeId = link.getString("envelope_id")

            // the chat tells of it
            tabs.getTabAt(0)!!.select()
            val row = waitFor {
                chat.findViewById<RecyclerView>(IdRes.chat2_list)?.let { l ->
                    tests.profile.StatusFromMyDetailsTest.layout(l)
                    (0 until l.childCount).map { l.getChildAt(it) }
                        .firstOrNull { it.findViewById<TextView>(IdRes.body_text)?.text.toString().contains("Crane permit for Olek") }
                }
            }
            assertEquals("You assigned the DocuSign \"Crane permit for Olek\" to Olek", row.findViewById<TextView>(IdRes.body_text).text.toString())
            // at the feed's time
            val feed = client.getStringListProperty(board, "", "feeds").last()
            assertEquals(DateFormatUtils.formatTodayTime(client.getLongProperty(board, feed, "created_time")),
                row.findViewById<TextView>(IdRes.time_text).text.toString())
            chat.findViewById<View>(IdRes.chat2_list).requestLayout()
            ShadowLooper.idleMainLooper()
            LaunchApp.screenshot(chat, "j1-chat.png")
            // one line for the envelope
            val lines = ArrayList<View>().also { chat.findViewById<View>(IdRes.chat2_list).findViewsWithText(it, "Crane permit for Olek", View.FIND_VIEWS_WITH_TEXT) }
            assertEquals(1, lines.size)

            // Olek, who never linked DocuSign, opens the action from his Actions tab; Sign opens the envelope's signing view
            assertTrue(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-o").isSuccess)
            val details = tests.actions.ActionScreens.openFromActionsTab("Crane permit for Olek").screen
            // his tap on the envelope's document opens it in a viewer
            (tests.actions.ConversationScreens.find(details.window.decorView, "nda.pdf")!!.parent as View).performClick()
            val opened = waitFor { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.action == android.content.Intent.ACTION_VIEW } }
            assertEquals("content", opened.data!!.scheme)
            assertTrue(opened.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertTrue(String(RuntimeEnvironment.getApplication().contentResolver.openInputStream(opened.data!!)!!.readBytes()).startsWith("%PDF"))
            val buttons = details.findViewById<LinearLayout>(IdRes.layout_actions)
            val sign = (0 until buttons.childCount).mapNotNull { buttons.getChildAt(it).findViewById<Button>(IdRes.btn_action) }.single()
            assertEquals("Sign", sign.text.toString())
            LaunchApp.screenshot(details, "j1-details.png")
            sign.performClick()
            val view = waitFor { shadowOf(details).nextStartedActivity?.takeIf { it.component!!.className == BrowserActivity::class.java.name } }
            val browser = Robolectric.buildActivity(BrowserActivity::class.java, view).setup().get()
            val web = browser.findViewById<WebView>(IdRes.webView)
            val url = shadowOf(web).lastLoadedUrl
            assertTrue(url, url.startsWith(server.baseUrl() + "views/recipient/") && !url.contains(envelopeId))
            // what the web view loads (it runs no forms here): the page with its title, its form posts the typed name
            val page = String(URL(url).openStream().readBytes())
            assertTrue(page, page.contains("<form method=\"post\">") && page.contains("nda.pdf (2 pages)"))
            shadowOf(web).webChromeClient!!.onReceivedTitle(web, Regex("<title>(.*)</title>").find(page)!!.groupValues[1])
            val bar = browser.findViewById<Toolbar>(IdRes.toolbar)
            assertEquals("Crane permit for Olek", bar.title.toString())
            tests.actions.ConversationScreens.layout(browser)
            LaunchApp.screenshot(browser, "j1-signing.png")
            val post = URL(url).openConnection() as HttpURLConnection
            post.instanceFollowRedirects = false
            post.doOutput = true
            post.outputStream.use { it.write("signature=Olek+O".toByteArray()) }
            // signed, the page goes on to the request's return address
            assertEquals(303, post.responseCode)
            assertEquals("about:blank", post.getHeaderField("Location"))
            val signer = server.envelope(envelopeId).getJSONArray("signers").getJSONObject(0)
            assertEquals("completed", signer.getString("status"))
            assertEquals("Olek O", signer.getString("signature"))
            assertEquals("completed", server.envelope(envelopeId).getString("status"))
            // back closes the page; the action reads signed
            ArrayList<View>().also { bar.findViewsWithText(it, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
            assertTrue(browser.isFinishing)
            ShadowLooper.idleMainLooper()
            tests.actions.ConversationScreens.layout(details)
            LaunchApp.screenshot(details, "j1-signed.png")
            assertNotNull(tests.actions.ConversationScreens.find(details.window.decorView, "Completed"))
            assertNull(tests.actions.ConversationScreens.find(details.window.decorView, "Sign"))
        } finally {
            server.stop()
        }
    }

    private fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            val v = value()
            if (v != null && v != false) return v
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
