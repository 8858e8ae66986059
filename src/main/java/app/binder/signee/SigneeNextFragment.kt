/*
 * Intermediate signer screen built on SigneeFragment2. UI setup starts signing the inherited
 * signature file right away, and the options item becomes a Next button. Tapping the header
 * cancels the next step and goes back.
 */
package app.binder.signee

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.belrazo.binder.ui.widget.MenuButton
import app.config.StringRes

class SigneeNextFragment : SigneeFragment2() {
    /**
     * Cancels first, so the pending next step is dropped before the back press leaves the screen.
     */
    override fun onHeaderClicked(view: View) {
        cancelNext()
        val act = hostActivity()
        act?.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu before the parent adds its items, so only those items and the Next
        // button remain.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
        if (optionsMenuItem != null) {
            val sign = MenuButton(requireContext())
            sign.text = getString(StringRes.Next)
            // Sends the tap through the parent's item handling, the same path as selecting the
            // menu item itself.
            sign.setOnClickListener { super.onOptionsItemSelected(optionsMenuItem!!) }
            optionsMenuItem!!.actionView = sign
        }
        updateOptionsMenu(true)
    }

    override fun setupUi() {
        signNow(signatureFile)
    }

    companion object {
        @JvmStatic
        fun newInstance(blob: Bundle?): SigneeNextFragment {
            val args = Bundle()
            if (blob != null) args.putAll(blob)
            val fragment = SigneeNextFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
