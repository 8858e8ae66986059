/*
 * Links the co-browse screen to a CoBrowseProvider. It exposes the provider's content view, passes
 * tool and controller choices to the provider, and forwards provider events to the attached
 * CoBrowseView. The participant list is rebuilt from LiveMeetManager on every read: it is filtered
 * to joined participants and sorted. The controller is found by matching the provider's controller
 * id against that list. The provider listener is set in attachView and cleared in detachView and
 * release, while MeetEventBus registration lasts from start until release.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.util.UserNameUtil
import app.model.SessionParticipant as SessionRoster
import com.belrazo.meetsdk.ActionError
import com.belrazo.meetsdk.ApiCallback
import com.belrazo.meetsdk.CoBrowseProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Collections

class CoBrowsePresenterImpl(provider: CoBrowseProvider) : CoBrowsePresenter {

    private val provider: CoBrowseProvider
    private val rosterComparator: Comparator<SessionRoster>
    private val providerListener: CoBrowseProvider.EventListener
    private var view: CoBrowseView? = null

    private val contentView: View
    private val coBrowseSupported: Boolean

    // Myself first, then hosts, then presenters, then by full name.
    private fun compareRosters(lhs: SessionRoster, rhs: SessionRoster): Int {
        if (lhs.isMyself && !rhs.isMyself) {
            return -1
        } else if (!lhs.isMyself && rhs.isMyself) {
            return 1
        }

        if (lhs.isHost && !rhs.isHost) {
            return -1
        } else if (!lhs.isHost && rhs.isHost) {
            return 1
        }

        if (lhs.isPresenter && !rhs.isPresenter) {
            return -1
        } else if (!lhs.isPresenter && rhs.isPresenter) {
            return 1
        }

        val lhsName = UserNameUtil.getActorFullName(lhs)
        val rhsName = UserNameUtil.getActorFullName(rhs)
        // When all three flags tie, full names are compared with String.compareTo, which is
        // case-sensitive.
        return lhsName.compareTo(rhsName)
    }

    override fun attachView(view: CoBrowseView) {
        this.view = view
        provider.setEventListener(providerListener)
        // Shows the controller without a snackbar, then asks the provider for its tool so the view
        // can highlight the matching button.
        this.view?.showItem(currentItem, false)
        provider.getTool(object : ApiCallback<Int> {
            override fun onCompleted(result: Int) {
                this@CoBrowsePresenterImpl.view?.onPageSelected(result)
            }

            override fun onError(error: ActionError) {

            }
        })
    }

    override var currentItem: SessionRoster
        get() {
            // Linear search of the joined list for the provider's controller id; with no match, it
            // falls back to LiveMeetManager's presenter.
            val currentRosterId = provider.controller
            for (roster in items) {
                if (currentRosterId == roster.id) {
                    return roster
                }
            }
            return LiveMeetManager.getInst().presenter
        }
        set(value) {
            // Requests the change with no callback; the view updates when onControllerChanged
            // fires.
            provider.setController(value.id, null)
        }

    override val items: List<SessionRoster>
        get() {
            // Each call returns a new list of participants whose invite response is JOINED, sorted
            // myself, hosts, presenters, then name.
            val sessionRosters = LiveMeetManager.getInst().allParticipants
                .filter {
                    (it as SessionRoster).inviteResponse == SessionRoster.InviteResponse.JOINED
                }
                .map { it as SessionRoster }
                .toMutableList()
            Collections.sort(sessionRosters, rosterComparator)
            return sessionRosters
        }

    override fun release() {
        // release also leaves MeetEventBus, whereas detachView only drops the listener and the
        // view.
        provider.setEventListener(null)
        MeetEventBus.unregister(this@CoBrowsePresenterImpl);
    }

    override fun detachView() {
        provider.setEventListener(null)
        view = null
    }

    @Subscribe
    fun onSubscribeEvent(event: MeetEventBus.ParticipantMeetEvent) {
        when (event.code) {
            // For event code 1027 about the participant currently in control, control passes to
            // LiveMeetManager's presenter.
            1027 -> {
                val participant = event.participant
                val currentId = provider.controller
                if (participant?.id == currentId) {
                    currentItem = LiveMeetManager.getInst().presenter
                }
            }
        }
    }

    override fun setPosition(position: Int) {
        provider.setTool(position, null)
    }

    override fun getContentView() = contentView

    override val isReady: Boolean get() = coBrowseSupported

    override fun start(v: Void?) {
        MeetEventBus.register(this@CoBrowsePresenterImpl);

    }

    init {
        rosterComparator =
            Comparator { lhs, rhs -> compareRosters(lhs, rhs) }
        this.provider = provider
        contentView = provider.contentView
        // isReady is captured once here and does not follow later changes to isPresenter.
        coBrowseSupported = LiveMeetManager.getInst().isPresenter
        providerListener = object : CoBrowseProvider.EventListener {
            override fun onControllerChanged(rosterId: String) {
                // The rosterId argument is unused; the controller is looked up again through
                // currentItem, then posted as MeetEvent code 1 and shown with a message.
                val item = currentItem
                EventBus.getDefault().post(MeetEvent(1, item))
                view?.showItem(item, true)
            }

            override fun onStopped() {
                // Posts MeetEvent code 2 with no participant to the default EventBus.
                EventBus.getDefault().post(MeetEvent(2, null))
            }

            override fun onToolChanged(position: Int) {
                view?.onPageSelected(position)
            }

            override fun onOpenUrlRequested() {
                view?.onMeetClosed()
            }
        }
    }
}
