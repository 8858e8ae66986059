/*
 * Hosts a SelectContactFragment child and forwards search text, contact filter and search-enabled
 * calls to it. During onInitContent it registers itself as that child's view, so contact taps come
 * back through onContactItemClick and are passed to the Listener. A footer holding a
 * create-project button is shown or hidden from two inputs: whether the footer is allowed, and
 * setFooterVisible.
 */
package contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import base.BaseFragment;
import app.config.IdRes;
import app.config.LayoutRes;
import app.contacts.ContactItem;
import app.selectcontact.SelectContactFragment;
import app.selectcontact.SelectContactPresenter;

import com.belrazo.util.Log;

public class AttendeeFragment extends BaseFragment implements SelectContactPresenter.View, View.OnClickListener, Attendee {
    public static final String TAG = AttendeeFragment.class.getName();

    private Attendee.Listener mListener;
    private LinearLayout mFooter;
    private AppCompatTextView mCreateProjectBtn;
    private Fragment mSelectContactFragment;
    private boolean mAllowFooter = true;

    private SelectContactPresenter mPresenter;

    @Override
    public void setFooterVisible(boolean visible) {
        if (mFooter != null) {
            // The argument works in reverse: the footer is VISIBLE only when visible is false and
            // the footer is allowed. For example, visible false and allowed true shows it, while
            // visible true hides it.
            mFooter.setVisibility((visible || !mAllowFooter) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setSearchText(String query) {
        // Does nothing until onInitContent has found or created the child fragment.
        if (mSelectContactFragment != null) {
            ((SelectContactFragment) mSelectContactFragment).setSearchText(query);
        }
    }

    @Override
    public void setContactFilter(int filterType, boolean externalClientsOnly) {
        if (mSelectContactFragment != null) {
            ((SelectContactFragment) mSelectContactFragment).setContactFilter(filterType, externalClientsOnly);
        }
    }

    @Override
    public void setFooterAllowed(boolean allowed) {
        // Stored so that later setFooterVisible calls keep the footer hidden when it is not
        // allowed.
        mAllowFooter = allowed;
        if (mFooter != null) {
            mFooter.setVisibility(allowed ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onContactItemClick(ContactItem contactItem) {
        // The action view is collapsed even when the contact turns out to be null.
        if (mListener != null) {
            mListener.collapseActionView();
        }

        if (contactItem == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        if (mListener != null) {
            mListener.onContactSelected(contactItem);
        }
    }

    @Override
    protected void onInitContent(Bundle savedInstanceState) {
        super.setLayoutResource(LayoutRes.fragment_self_attendee);

        // Reuses a child restored by the fragment manager, so recreation does not add a second
        // copy.
        mSelectContactFragment = getChildFragmentManager().findFragmentById(IdRes.fl_select_contact_container);
        if (mSelectContactFragment == null) {
            mSelectContactFragment = SelectContactFragment.newInstance(0, 3, true);
            FragmentTransaction ftr = getChildFragmentManager().beginTransaction();
            ftr.add(IdRes.fl_select_contact_container, mSelectContactFragment);
            ftr.commit();
        }
        // The cast requires the child fragment to implement SelectContactPresenter.
        mPresenter = (SelectContactPresenter) mSelectContactFragment;
        mPresenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_create_project) {
            if (mListener != null) {
                mListener.onCreateProjectClick(v);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFooter = view.findViewById(IdRes.footer);
        mCreateProjectBtn = view.findViewById(IdRes.btn_create_project);
        // The layout must contain this button, or findViewById returns null and setOnClickListener
        // throws.
        mCreateProjectBtn.setOnClickListener(this);
    }

    @Override
    public void setSearchEnabled(boolean enabled) {
        if (mSelectContactFragment != null) {
            ((SelectContactFragment) mSelectContactFragment).setSearchEnabled(enabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * May be null; every use is guarded, so events are simply dropped until a listener is set.
     */
    public void setListener(Attendee.Listener listener) {
        this.mListener = listener;
    }
}
