package esign;

import android.view.View;

import androidx.core.util.Consumer;

/**
 * The host app's say before a signature is submitted: it is handed the view tapped, the value
 * about to be submitted and a callback, and submits (possibly with another value) by calling the
 * callback when it is ready.
 */
public interface WillSubmitESignListener<T> {
    void submit(View anchor, T value, Consumer<T> onSubmit);
}
