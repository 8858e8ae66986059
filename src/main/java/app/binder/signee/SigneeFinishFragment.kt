/*
 * Final signer screen built on SigneeFragment2. UI setup finishes the signature for the inherited
 * signature file, and the options item is shown as a Finish button.
 */
package app.binder.signee

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import com.belrazo.binder.ui.widget.MenuButton
import app.model.Element2
import app.config.StringRes

class SigneeFinishFragment : SigneeFragment2() {
    override fun setupUi() {
        finishSignature(signatureFile)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (optionsMenuItem != null) {
            val sign = MenuButton(requireContext())
            sign.text = getString(StringRes.Finish)
            // Sends the tap through the parent's item handling, the same path as selecting the
            // menu item itself.
            sign.setOnClickListener { super.onOptionsItemSelected(optionsMenuItem!!) }
            optionsMenuItem!!.actionView = sign
        }
        updateOptionsMenu(true)
    }

    /**
     * Signer list updates have no effect on this screen.
     */
    override fun onSignersUpdated(signers: List<Element2>) {
    }

    companion object {
        fun newInstance(blob: Bundle?): SigneeFinishFragment {
            val args = Bundle()
            // A null blob gives a fragment with empty arguments.
            if (blob != null) args.putAll(blob)
            val fragment = SigneeFinishFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
