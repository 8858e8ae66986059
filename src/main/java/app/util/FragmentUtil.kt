package app.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentUtil {
    @JvmStatic
    fun addFragment(fm: FragmentManager, fragment: Fragment?, tag: String?, containerId: Int) {
        if (fragment != null) fm.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss()
    }

    @JvmStatic
    fun findFragment(fm: FragmentManager, containerId: Int): Fragment? = fm.findFragmentById(containerId)
}
