package app.links

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.contacts.ContactItem
import app.meet.GroupApi
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Item
import app.model.Participant
import app.model.User
import com.belrazo.binder.ui.vo.BinderMemberVO
import parcel.ParcelUtils

/**
 * The people of a meet being scheduled or started: the current user plus the invitees, shared by
 * the screens of one activity. Counts include the current user.
 */
class JalviMexViewModel(
    application: Application,
    private val sessionManager: SessionManager,
    private val profileInteractor: GroupApi
) : AndroidViewModel(application) {

    private val members = ArrayList<Item>()
    private val initial = ArrayList<Item>()
    val membersLiveData = MutableLiveData<List<Item>>()

    fun setItems(items: List<Item>?, callback: ResultCallback<Void>?) {
        members.clear()
        initial.clear()
        items?.forEach { add(it) }
        initial.addAll(members)
        refresh(callback)
    }

    fun init(items: List<User>?, callback: ResultCallback<Void>?) {
        val list = ArrayList<Item>()
        sessionManager.currentUser?.let { list.add(it) }
        items?.let { list.addAll(it) }
        setItems(list, callback)
    }

    fun setMembers(items: List<Item>?, callback: ResultCallback<Void>?) = setItems(items, callback)

    fun updateAttendees(items: List<Participant>, callback: ResultCallback<Void>?) =
        setItems(items.filterIsInstance<Item>(), callback)

    fun attendeeCount(): Int = getMemberCount()

    fun fetchAllUsers(callback: ResultCallback<Map<String, Any>>) = loadMemberCount(callback)

    fun addMember(item: ContactItem<*>) {
        item.item?.let { add(it) }
    }

    /** Takes the picker's contact lists (raw ContactItem lists on the Java side). */
    fun addMembers(items: List<*>) = items.filterIsInstance<ContactItem<*>>().forEach { addMember(it) }

    fun addInvitees(items: List<*>) = addMembers(items)

    fun addContacts(items: List<*>) = addMembers(items)

    fun removeInvitee(item: ContactItem<*>) {
        members.removeAll { same(it, item.item) }
    }

    fun removeContact(item: ContactItem<*>) = removeInvitee(item)

    /** The members, wrapped to travel to the contact picker. */
    fun getMembers(): List<Parcelable> = members.map { ParcelUtils.wrap(BinderMemberVO.from(it)) }

    fun getMemberCount(): Int = members.size

    /** The members the screen started with, wrapped to travel to the contact picker. */
    fun getInitialMembers(): List<Parcelable> = initial.map { ParcelUtils.wrap(BinderMemberVO.from(it)) }

    /** The distinct session users (by user id or email) of the meet. */
    fun loadMemberCount(callback: ResultCallback<Map<String, Any>>) {
        val users = LinkedHashMap<String, Any>()
        for (m in members) {
            users[keyOf(m)] = m
        }
        callback.onSuccess(users)
    }

    fun fetchPresence(callback: ResultCallback<Map<String, Any>>) = loadMemberCount(callback)

    fun refresh(callback: ResultCallback<Void>?) {
        membersLiveData.value = ArrayList(members)
        callback?.onSuccess(null)
    }

    private fun add(item: Item) {
        if (members.none { same(it, item) }) members.add(item)
    }

    private fun keyOf(item: Item): String {
        val user = item as? User
        return listOf(user?.userId, user?.email, item.id).firstOrNull { !it.isNullOrEmpty() } ?: ""
    }

    private fun same(a: Item, b: Item?): Boolean = b != null && (a === b || keyOf(a) == keyOf(b))
}
