/*
 * Reads a binder's name and its order number, which falls back to Float.MAX_VALUE when unset.
 */
package app.model;

public class OrderedBinder extends BinderEntity {

    public String getName() {
        return super.getString("name");
    }

    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }
}
