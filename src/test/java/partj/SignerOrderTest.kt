package partj

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.docusign.NewEnvelopeViewModel
import app.docusign.SignerAdapter
import model.DSRecipientList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J1 signers: assigned signers are numbered in signing order; an unassigned one gets no number. */
@RunWith(RobolectricTestRunner::class)
class SignerOrderTest {
    private fun orderNumbers(list: RecyclerView): List<String> {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(IdRes.select_signer_order_number).text.toString()
        }
    }

    @Test
    fun unassignedSignerIsSkippedUntilTurnedOn() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = NewEnvelopeViewModel()
        viewModel.signers += DSRecipientList.Item(recipientId = "1", name = "Ann", userId = "u1")
        viewModel.signers += DSRecipientList.Item(recipientId = "2", name = "Bob", userId = "u2", isUnassigned = true)
        viewModel.signers += DSRecipientList.Item(recipientId = "3", name = "Cid", userId = "u3")
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = SignerAdapter(viewModel)
        activity.setContentView(FrameLayout(activity).apply { addView(list, ViewGroup.LayoutParams(1080, 1920)) })

        assertEquals(listOf("1", "•", "2"), orderNumbers(list))

        // The user turns Bob on: he takes his place in the order and Cid moves to 3.
        val bobSwitch = list.getChildAt(1).findViewById<SwitchCompat>(IdRes.select_signer_switch)
        bobSwitch.isPressed = true
        bobSwitch.isChecked = true
        assertEquals(listOf("1", "2", "3"), orderNumbers(list))
    }
}
