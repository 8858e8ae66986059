/*
 * Holds one signee's user id, signee id, element list and order number as mutable, nullable
 * fields, with value equality over all four.
 */
package app.model

class SigneeElements(private var userId: String? = null, private var signeeId: String? = null, private var elements: List<String?>? = null, private var orderNumber: String? = null) {
    fun getElements(): List<String?>? {
        return elements;
    }

    fun getOrderNumber(): String? {
        return orderNumber;
    }

    fun getSigneeId(): String? {
        return signeeId;
    }

    fun getUserId(): String? {
        return userId;
    }

    fun setElements(elements: List<String?>?) {
        this.elements = elements;
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SigneeElements) return false

        if (userId != other.userId) return false
        if (signeeId != other.signeeId) return false
        // Compares the lists by content, so equal lists held in different instances still match.
        if (elements != other.elements) return false
        if (orderNumber != other.orderNumber) return false

        return true
    }

    fun setOrderNumber(orderNumber: String?) {
        this.orderNumber = orderNumber;
    }

    fun setSigneeId(signeeId: String?) {
        this.signeeId = signeeId;
    }

    fun setUserId(userId: String?) {
        this.userId = userId;
    }

    override fun hashCode(): Int {
        // In Kotlin, hashCode on a nullable receiver gives 0 for null, so a null userId or
        // signeeId is handled like the null-safe terms below. equals and hashCode stay consistent
        // because both use the same four fields.
        var result = userId.hashCode()
        result = 31 * result + signeeId.hashCode()
        result = 31 * result + (elements?.hashCode() ?: 0)
        result = 31 * result + (orderNumber?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SigneeElements(user_id=$userId, signee_id=$signeeId, elements=$elements, orderNumber=$orderNumber)"
    }
}
