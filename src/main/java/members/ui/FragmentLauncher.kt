/*
 * Declares one operation that receives a fragment to open, together with a string tag.
 */
package members.ui

import androidx.fragment.app.Fragment

interface FragmentLauncher {
    open fun open(fragment: Fragment, tag: String)
}
