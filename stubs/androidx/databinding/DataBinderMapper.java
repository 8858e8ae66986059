// Stand-in for androidx.databinding.DataBinderMapper (the data-binding runtime is not served; its
// Observable comes from the served databinding-common): the base of the generated mapper from
// layouts to binding classes. Without generated bindings, no layout maps to one.
package androidx.databinding;

public abstract class DataBinderMapper {

    /** The binding-class id of layoutId; 0 when the layout has no binding. */
    public int getLayoutId(String tag) {
        return 0;
    }
}
