/*
 * Hosts a stack of child fragments for status and out-of-office editing inside one container.
 * onViewCreated adds the first screen (the status list or the out-of-office screen, chosen by the
 * "fragment_index" argument) and re-binds listeners on any child fragments the child
 * FragmentManager already holds. Listener callbacks push an EditStatusFragment or
 * EditOooMessageFragment onto the back stack and carry over the embeddable flag; close callbacks
 * route to navigateBack, which pops one entry or finishes at the root. A back stack listener then
 * shows the topmost known child and hides the one beneath it, or finishes the host activity when
 * none remain.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.callback.CompletionHandler;
import res.AnimRes;
import app.config.IdRes;
import app.config.LayoutRes;

import theme.ThemeColors;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import base.BaseFragment;

/**
 * A helper manager fragment(activity) to pick and edit OOO messages.
 */
public class EditPresenceFragment extends BaseFragment {
    /**
     * Each tag is the child class's simple name. popFragmentOrFinish only considers fragments
     * carrying one of these four tags.
     */
    private static final String listFragmentTag   = StatusListFragment.class.getSimpleName();
    private static final String editPresenceTag   = OutOfOfficeFragment.class.getSimpleName();
    private static final String editOooTag        = EditOooMessageFragment.class.getSimpleName();
    private static final String pickerTag         = EditStatusFragment.class.getSimpleName();

    /**
     * When set, navigateBack reports completion through this callback instead of finishing the
     * host activity.
     */
    private CompletionHandler<Void> finishCallback;

    /**
     * Same flag check as the child editors. Its result is forwarded to every pushed child so they
     * theme themselves the same way.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Closing the message editor or the status picker steps back one screen.
     */
    private final EditOooMessageFragment.CloseListener editCloseListener =
    new EditOooMessageFragment.CloseListener() {
        @Override
        public void onClose() {
            navigateBack();
        }
    };

    private final EditStatusFragment.CloseListener pickerCloseListener =
    new EditStatusFragment.CloseListener() {
        @Override
        public void onClose() {
            navigateBack();
        }
    };

    /**
     * onDeleteMessage opens an EditOooMessageFragment for the given message, or for a blank one
     * when message is null, on top of the current screen.
     */
    private final OutOfOfficeFragment.Listener presenceListener = new OutOfOfficeFragment.Listener() {
        @Override
        public void onDeleteMessage(OooMessage message) {
            EditOooMessageFragment editor  = EditOooMessageFragment.newInstance();
            // A fresh Bundle is used for a null message so the embeddable flag can still be
            // attached.
            Bundle data = message != null ? message.toBundle() : new Bundle();
            if (isEmbeddable()) {
                data.putBoolean("embeddable_fragment", true);
            }
            editor.setArguments(data);
            editor.setCloseListener(editCloseListener);
            // add rather than replace keeps the screen underneath alive, so popping returns to it
            // intact. addToBackStack makes the editor poppable and triggers backStackListener.
            getChildFragmentManager()
            .beginTransaction()
            .setCustomAnimations(AnimRes.ENTER, AnimRes.EXIT, AnimRes.ENTER, AnimRes.EXIT)
            .add(IdRes.FRAGMENT_CONTAINER, editor, editOooTag)
            .addToBackStack(null)
            .commit();
        }

        @Override
        public void onAddBackup() {
            // Reuses the editor path with null, so the editor opens with no draft and shows the
            // new-message title.
            onDeleteMessage(null);
        }

        @Override
        public void onClose() {
            navigateBack();
        }
    };


    /**
     * Drives the status list: adding and editing a status both open an EditStatusFragment, with a
     * null status meaning a new one.
     */
    private final StatusListFragment.ActionListener pickerListener = new StatusListFragment.ActionListener() {
        @Override
        public void onAddStatus() {
            onEditStatus(null);
        }

        @Override
        public void onBack() {
            navigateBack();
        }

        @Override
        public void onEditStatus(PresenceStatus message) {
            EditStatusFragment picker = EditStatusFragment.newInstance();
            Bundle data = message != null ? message.toBundle() : new Bundle();
            if (isEmbeddable()) {
                data.putBoolean("embeddable_fragment", true);
            }
            // The close callback is set before the commit, so the picker can report closing as
            // soon as it runs.
            picker.setCallback(pickerCloseListener);
            picker.setArguments(data);
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(AnimRes.ENTER, AnimRes.EXIT, AnimRes.ENTER, AnimRes.EXIT)
                    .add(IdRes.FRAGMENT_CONTAINER, picker, pickerTag)
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * Every back stack change, whether a push or a pop, re-evaluates which child is shown.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> popFragmentOrFinish();

    /**
     * Returns false for the four known tags and true for anything else, including a null tag.
     */
    private static boolean isNotKnownTag(String tag) {

        if (listFragmentTag.equals(tag)) {
            return false;
        }

        if (pickerTag.equals(tag)) {
            return false;
        }

        if (editPresenceTag.equals(tag)) {
            return false;
        }

        if (editOooTag.equals(tag)) {
            return false;
        }

        return true;
    }

    /**
     * Treats the last known fragment in fm.getFragments() as the top. For example, [list, picker]
     * shows picker and hides list; after a pop, [list] shows list alone; an empty result finishes
     * the host activity.
     */
    private void popFragmentOrFinish() {
        final FragmentManager fm = getChildFragmentManager();
        // Filtering a copy leaves the manager's own list unchanged.
        final List<Fragment> fragments = new ArrayList<>(fm.getFragments());
        for (Iterator<Fragment> iter = fragments.iterator(); iter.hasNext();) {
            Fragment f = iter.next();
            if (isNotKnownTag(f.getTag())) {
                iter.remove();
            }
        }
        final int n = fragments.size();
        if (n == 0) {
            getHostActivity().finish();
            return;
        }

        Fragment curFragment = fragments.get(n - 1);
        if (n > 1) {
            Fragment nextFragment = fragments.get(n - 2);
            fm.beginTransaction()
                    .show(curFragment)
                    .hide(nextFragment)
                    .commit();
        } else {
            fm.beginTransaction()
                    .show(curFragment)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = requireContext();
        if (isEmbeddable()) {
            int themeRes = ThemeColors.getInstance().getThemeRes(requireContext());
            Log.d("EditPresenceActivity", "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            rootView = inflater.inflate(LayoutRes.EDIT_PRESENCE, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.EDIT_PRESENCE, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onViewCreated so it no longer fires for this fragment's
        // manager.
        getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // Defaults to 0, the status list, when there are no arguments or no index.
        int fragmentToDisplay = 0;
        if (args != null) {
            fragmentToDisplay = args.getInt("fragment_index", 0);
        }

        final FragmentManager fm = getChildFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        // A screen is added only when the container is empty. After recreation the manager has
        // already restored its children and nothing new is added.
        Fragment fragment = fm.findFragmentById(IdRes.FRAGMENT_CONTAINER);
        if (fragment == null) {
            String tag = null;
            // 0 shows the status list, 1 the out-of-office editor
            if (fragmentToDisplay == 0) {
                final StatusListFragment list = new StatusListFragment();
                list.setActionListener(pickerListener);
                fragment = list;
                tag = listFragmentTag;
            } else if (fragmentToDisplay == 1) {
                fragment = new OutOfOfficeFragment();
                ((OutOfOfficeFragment) fragment).setOnStatusListener(presenceListener);
                tag = editPresenceTag;
            }

            if (fragment != null) {
                // The first child receives this fragment's own arguments, including the embeddable
                // flag.
                fragment.setArguments(args);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(IdRes.FRAGMENT_CONTAINER, fragment, tag)
                        .addToBackStack(null)
                        .commit();
            }
        }

        // Listeners are plain fields and are not saved with the fragments, so every restored child
        // must be given them again here.
        for (Fragment item: fm.getFragments()) {
            if (item instanceof StatusListFragment) {
                ((StatusListFragment) item).setActionListener(pickerListener);
            } else if (item instanceof OutOfOfficeFragment) {
                ((OutOfOfficeFragment) item).setOnStatusListener(presenceListener);
            } else if (item instanceof EditOooMessageFragment) {
                ((EditOooMessageFragment) item).setCloseListener(editCloseListener);
            } else if (item instanceof EditStatusFragment) {
                ((EditStatusFragment) item).setCallback(pickerCloseListener);
            }
        }
    }

    /**
     * A count of at most 1 means only the root entry remains. In that case the fragment completes
     * or finishes instead of popping. Otherwise popBackStack runs asynchronously, and the
     * resulting change triggers backStackListener.
     */
    public void navigateBack() {
        final FragmentManager fm = getChildFragmentManager();
        Log.d("EditPresenceActivity", "getBackStackEntryCount: {}", fm.getBackStackEntryCount());
        if (fm.getBackStackEntryCount() <= 1) {
            if (finishCallback != null) {
                finishCallback.onComplete(null, null);
            } else {
                getHostActivity().finish();
            }
        } else {
            fm.popBackStack();
        }
    }
}
