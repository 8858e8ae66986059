/*
 * Reads a key, a string value and a long "int_value" from the item's stored properties.
 */
package app.model;

public class KeyValue extends Item {

    public long getIntValue() {
        return getLongProperty("int_value");
    }

    public String getKey() {
        return getStringProperty("key");
    }

    public String getValue() {
        return getStringProperty("value");
    }
}
