/*
 * Holds a read-only key and value pair with value equality. equals and hashCode both use key and
 * value, and toString labels the key as id.
 */
package app.model

class DdrPair(id: String, value: String) {
    val key: String = id
    val value: String = value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DdrPair) return false

        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "DDR(id=$key, value=$value)"
    }
}
