/*
 * Represents a workflow role as a User: its display name is the label, and its user id is a
 * placeholder built from the role name. The role counts as filled when roleStringValue is
 * non-empty. As a Parcelable it writes roleName, roleLabel, roleStringValue and roleType in that
 * order, and WorkflowRoleCreator reads them back the same way.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class WorkflowRole : User, Parcelable {
    val roleName: String
    val roleLabel: String
    private val roleStringValue: String?
    /** "Internal" for a role the workspace owner's side fills, else the client's. */
    var roleType: String? = null

    constructor(roleName: String, roleLabel: String, roleStringValue: String?) : super() {
        this.roleName = roleName
        this.roleLabel = roleLabel
        this.roleStringValue = roleStringValue
    }

    override fun getDisplayName(): String {
        return roleLabel
    }

    /**
     * Wraps the name in a literal dollar-brace placeholder; for example, roleName Buyer gives
     * ${Buyer}. This is the same form that WorkflowStep.assignees treats as a variable name.
     */
    override fun getUserId(): String = "\${$roleName}"

    fun getRoleStringValue(): String? {
        return roleStringValue
    }

    fun isStringValueEmpty() = roleStringValue.isNullOrEmpty()

    /** A role is active once someone fills it. */
    override fun isActive() = !isStringValueEmpty()

    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(roleName)
        out.writeString(roleLabel)
        out.writeString(roleStringValue)
        out.writeString(roleType)
    }

    class WorkflowRoleCreator : Parcelable.Creator<WorkflowRole> {
        override fun createFromParcel(parcel: Parcel): WorkflowRole {
            // roleName and roleLabel must be non-null in the parcel, or the !! throws. roleType is
            // read last, after the object is constructed.
            return WorkflowRole(parcel.readString()!!, parcel.readString()!!, parcel.readString())
                .apply { roleType = parcel.readString() }
        }

        override fun newArray(size: Int): Array<WorkflowRole?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkflowRole> = WorkflowRoleCreator()
    }

    val label: String get() = roleLabel

    val roleId: String
        get() = userId

    /** The role as an assignee placeholder user. */
    fun toUser(): User = User().apply {
        // Only the placeholder id and the label (as first name) are put here.
        put("user_id", userId)
        put("first_name", roleLabel)
    }
}
