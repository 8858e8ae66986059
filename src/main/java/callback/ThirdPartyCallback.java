package callback;

import android.view.View;

/**
 * An action the embedding app registers to take over from the built-in one (e.g. adding or removing
 * chat members). It receives the view the action started from (may be null) and the action's data.
 */
public interface ThirdPartyCallback<T> {
    void dispatch(View anchor, T data);
}
