/*
 * Hosts an AddMembersFragment for picking contacts to invite, and turns the picked contacts into
 * an outcome chosen by an integer invite type carried in the launching Intent. Static builders
 * sort a starting selection into four parcel-wrapped lists (users, emails, phone contacts, teams)
 * plus boolean flags and the type, and onCreate copies every launch extra into the fragment's
 * arguments. When the fragment reports a selection through Contact.Listener, onContactsSelected
 * first applies a board user cap for some types, then either returns the contacts as an activity
 * result or hands off to handleResult. handleResult applies a session user cap and then returns
 * the contacts as a result, posts them on the default EventBus with code 137 or 207, or just
 * closes.
 */
package com.belrazo.mepsdk.invitation;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import invite.ContactSelectListener;
import invite.InvitePresenter;
import invite.InvitePresenterImpl;

import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.model.Item;
import app.model.Team;
import app.model.User;

import app.config.IdRes;
import app.config.LayoutRes;

import java.util.ArrayList;
import java.util.List;

import conversation.AddMembersFragment;
import conversation.Contact;

import app.contacts.ContactItem;

import base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

import event.BusEvent;

import parcel.ParcelUtils;

import utils.FragmentUtils;
import app.util.UserCapUtil;

public class InviteActivity extends BaseActivity implements View.OnClickListener, ContactSelectListener, Contact.Listener {
    private InvitePresenter presenter;
    private Contact addMembersView;
    private AddMembersFragment addMembersFragment = null;
    /**
     * Read from the "session_users_limitation_enabled" extra in onCreate, defaulting to true; when
     * false, invite types 7, 22 and 23 skip the session cap check, while type 5 checks it
     * regardless.
     */
    private boolean sessionUsersLimited = true;

    /**
     * Used only by handleResult for invite type 5; the whole selection list travels inside the
     * event together with the 137 code.
     */
    private void postContactsEvent137(List<ContactItem> selectedContacts) {
        EventBus busEvent = EventBus.getDefault();
        BusEvent event = new BusEvent(selectedContacts, 137);
        busEvent.post(event);
    }

    /**
     * A missing extras bundle and a missing key both yield 0, which onContactsSelected handles by
     * returning the contacts as a plain activity result.
     */
    private int getInviteType() {
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return 0;

        return extras.getInt("invite_type", 0);
    }

    /** Inviting to the meet of binderId (the meet editor). */
    public static Intent createIntent(Context context, List<ContactItem> selectedContacts, boolean hasSupportEmail, String binderId, int type) {
        // Private meeting is forced to false here, and the binder id is added on top of the extras
        // that the other builder writes.
        Intent intent = createIntent(context, selectedContacts, hasSupportEmail, false, type);
        intent.putExtra("binder_id", binderId);
        return intent;
    }

    public static Intent createIntent(Context context, List<ContactItem> selectedContacts, boolean hasSupportEmail, boolean hasPrivateMeeting, int type) {
        Intent intent = new Intent(context, InviteActivity.class);
        // Starting an activity from an application context requires a new task, so the flag is
        // added only in that case.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle();
        // A null or empty selection writes none of the four list keys; the two flags and the type
        // are written in every case.
        if (!(selectedContacts == null || selectedContacts.isEmpty())) {
            List<EntityVO> members = new ArrayList<>();
            List<GoogleContact> emails = new ArrayList<>();
            List<LocalContact> phoneNums = new ArrayList<>();
            List<UserTeamVO> teams = new ArrayList<>();
            // Each item is routed by the runtime type of getObject(), and items of any other type
            // are dropped. User objects are reduced to a UserObjectVO that holds only the item id
            // and object id.
            for (ContactItem contact : selectedContacts) {
                if (contact.getObject() instanceof User) {
                    Item item = (Item) contact.getObject();
                    UserObjectVO user = new UserObjectVO();
                    user.setItemId(item.getId());
                    user.setObjectId(item.getObjectId());
                    members.add(user);
                } else if (contact.getObject() instanceof GoogleContact) {
                    emails.add((GoogleContact) contact.getObject());
                } else if (contact.getObject() instanceof LocalContact) {
                    phoneNums.add((LocalContact) contact.getObject());
                } else if (contact.getObject() instanceof Team) {
                    Team team = (Team) contact.getObject();
                    UserTeamVO userTeamVO = new UserTeamVO();
                    userTeamVO.copyFrom(team);
                    teams.add(userTeamVO);
                }
            }
            // All four lists are wrapped even when a category stays empty, so the four keys appear
            // together whenever the selection was non-empty.
            bundle.putParcelable("extra_invited_members", ParcelUtils.wrap(members));
            bundle.putParcelable("extra_invited_emails", ParcelUtils.wrap(emails));
            bundle.putParcelable("extra_invited_phone_nums", ParcelUtils.wrap(phoneNums));
            bundle.putParcelable("extra_invited_teams", ParcelUtils.wrap(teams));
        }
        bundle.putBoolean("invite_support_email", hasSupportEmail);
        bundle.putBoolean("invite_enable_private_meeting", hasPrivateMeeting);
        intent.putExtras(bundle);
        intent.putExtra("invite_type", type);
        return intent;
    }

    private void postContactsEvent207(List<ContactItem> selectedContacts) {
        BusEvent event = new BusEvent(selectedContacts, 207);
        EventBus busEvent = EventBus.getDefault();
        busEvent.post(event);
    }

    /**
     * Receives only the types that onContactsSelected does not answer itself. The session check
     * gets count - 1, so a selection count of 5 is checked as 4; when the check reports the limit
     * exceeded, the method returns before finish() and the picker stays open.
     */
    public void handleResult(int inviteType, List<ContactItem> selectedContacts, int count) {
        switch (inviteType)
        {
            case 5:
            {
                if (UserCapUtil.checkSessionUsersExceeded(true, count - 1))
                    return;

                postContactsEvent137(selectedContacts);
                finish();
                break;
            }

            // Type 21 has no cap check and posts the selection with code 207.
            case 21:
            {
                postContactsEvent207(selectedContacts);
                finish();
                break;
            }

            case 7:
            case 22:
            case 23:
            {
                if (sessionUsersLimited && UserCapUtil.checkSessionUsersExceeded(true, count - 1))
                    return;

                Intent data = new Intent();
                // The list is passed through a raw cast, so at runtime it must be an ArrayList for
                // the extra to be written.
                data.putParcelableArrayListExtra("contacts", (ArrayList) selectedContacts);
                setResult(RESULT_OK, data);
                finish();
                break;
            }

            // Any other type closes without calling setResult, so the caller receives
            // RESULT_CANCELED and no contacts.
            default:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public void onContactsSelected(List<ContactItem> selectedContacts, List<Object> selectedObjects, int count, Bundle extras) {
        int inviteType = getInviteType();
        if ((inviteType == 1) || (inviteType == 26) || (inviteType == 27)) {
            long maxUsers = UserCapUtil.getBoardUsersMax();
            if ((count > maxUsers) && (maxUsers != 0)) {
                showUpgradeDialog(count, maxUsers);
                return;
            }
        }

        // These seven types return the contacts, plus any extras the fragment supplied, as the
        // result; type 0 is the default from the builders without an explicit type.
        if (inviteType == 0 || inviteType == 1 || inviteType == 26 ||
                inviteType == 27 || inviteType == 28 || inviteType == 29 ||
                inviteType == 24) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("contacts", (ArrayList) selectedContacts);
            if (extras != null)
                data.putExtras(extras);
            setResult(RESULT_OK, data);
            finish();
            return;
        }

        handleResult(inviteType, selectedContacts, count);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_invite);

        Intent intent = getIntent();
        // getExtras() is dereferenced without a null check, so a launch Intent needs extras; every
        // builder here writes at least the flags bundle.
        sessionUsersLimited = intent.getExtras().getBoolean("session_users_limitation_enabled", true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        int containerId = IdRes.invite_container;
        // After recreation the fragment manager restores the fragment into the container, so a new
        // one is built only when the container is empty, which keeps a second copy from being
        // added.
        addMembersFragment = (AddMembersFragment) FragmentUtils.findFragment(fragmentManager, containerId);
        if (addMembersFragment == null) {
            addMembersFragment = new AddMembersFragment();
            Bundle bundle = new Bundle();
            Bundle oldBundle = intent.getExtras();
            if (oldBundle != null) {
                // Copying every launch extra hands the fragment the preselected lists, both flags,
                // the invite type and any binder id.
                bundle.putAll(oldBundle);
            }

            FragmentUtils.addFragment(getSupportFragmentManager(),
                    addMembersFragment,
                    bundle,
                    "AddMembersFragment",
                    containerId);
        }
        // The listener is set on every onCreate, including for a restored fragment, so selections
        // always report to the current activity instance.
        addMembersView = addMembersFragment;
        addMembersView.setListener(this);

        presenter = new InvitePresenterImpl();
        presenter.init(null);
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showUpgradeDialog(long count, long maxUsers) {
        // The long count is narrowed to int for the alert; the trailing 0 is passed through
        // unchanged.
        UserCapUtil.showBoardUsersLimitAlert(this, (int)count, maxUsers, 0);
    }

    /**
     * These helpers chain down to createIntent: newIntent passes no contacts, and
     * newIntentWithOptions fixes the invite type at 0.
     */
    public static Intent newIntent(Context context) {
        return newIntentWithContacts(context, null);
    }

    public static Intent newIntentWithContacts(Context context, List<ContactItem> contacts) {
        return newIntentWithOptions(context, contacts, false, false);
    }

    /**
     * Besides the binder-id overload, this is the only builder that lets the caller pick the
     * invite type.
     */
    public static Intent newIntentWithType(Context context, List<ContactItem> contacts, int inviteType) {
        return createIntent(context, contacts, false, false, inviteType);
    }

    public static Intent newIntentWithOptions(Context context, List<ContactItem> contacts, boolean hasSupportEmail, boolean hasPrivateMeeting) {
        return createIntent(context, contacts, hasSupportEmail, hasPrivateMeeting, 0);
    }
}
