package tests.integrations

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.integration.server.IdentityVerificationServer
import app.meet.ServiceTestAccounts
import com.belrazo.binder.ui.action.ActionDetailsActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.internal.landing.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.talmelor.summitven.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tests.start.LaunchApp
import tests.home.TimelineTabTest
import verification.IdentityVerificationService

/**
 * Jumio from the app's start: a chat's files tab makes a Jumio identity verification for a
 * member; from the Actions tab its Verify button asks the local verification service for the
 * ID-check page of that step and opens it.
 */
@RunWith(RobolectricTestRunner::class)
class JumioFromFilesTabTest {

    @Test
    fun filesTabMakesAVerificationWhoseVerifyOpensTheIdCheck() {
        val server = IdentityVerificationServer.start()
        try {
            IdentityVerificationService.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw-e", "Eve", "E").isSuccess)
            assertTrue(ServiceTestAccounts.signIn(client, "eve@example.com", "pw-e").isSuccess)
            val board = TimelineTabTest.createChat(client, "KYC")

            val main = LaunchApp.launch() as MainActivity
            TimelineTabTest.row(main, "KYC").performClick()
            val chat = Robolectric.buildActivity(OpenChat.ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val tabs = chat.findViewById<TabLayout>(IdRes.tab_layout)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.id == 1 }.select()
            ShadowLooper.idleMainLooper()
            chat.findViewById<View>(IdRes.files_add).performClick()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            val labels = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
            val jumio = labels.indexOfFirst { it.contains("Jumio") }
            assertTrue(labels.toString(), jumio >= 0)
            menu.listView.performItemClick(null, jumio, 0)
            ShadowLooper.idleMainLooper()

            val newAction = Robolectric.buildActivity(NewActionActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            newAction.findViewById<View>(R.id.action_editor_assignee).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            newAction.findViewById<View>(R.id.action_editor_commit).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(newAction.isFinishing)

            main.findViewById<BottomNavigationView>(R.id.main_bottom_nav).selectedItemId = R.id.tab_actions
            ShadowLooper.idleMainLooper()
            val list = main.supportFragmentManager.findFragmentByTag("tab_" + R.id.tab_actions)!!.requireView()
                .findViewById<RecyclerView>(R.id.recyclerview_actions)
            tests.profile.StatusFromMyDetailsTest.layout(list)
            val row = (0 until list.childCount).map { list.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.title)?.text?.toString() == newAction.getString(R.string.Jumio_Identity_Verification) }
            row.performClick()
            ShadowLooper.idleMainLooper()
            val details = Robolectric.buildActivity(ActionDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            ShadowLooper.idleMainLooper()
            val buttons = details.findViewById<LinearLayout>(R.id.layout_actions)
            val verify = (0 until buttons.childCount).mapNotNull { buttons.getChildAt(it).findViewById<Button>(R.id.btn_action) }.first { it.isEnabled }
            assertEquals("Verify", verify.text.toString())
            tests.profile.StatusFromMyDetailsTest.layout(details.window.decorView)
            assertTrue(verify.width > 0)
            verify.performClick()
            val consent = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            assertEquals("Continue", consent.text.toString())
            consent.performClick()
            val page = waitFor { shadowOf(details).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
            val session = server.sessions().single()
            assertEquals(session.getString("url"), page.dataString)
            assertEquals(board, session.getString("board_id"))
        } finally {
            IdentityVerificationService.baseUrl = null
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
