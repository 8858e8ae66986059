package actionsheet;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A two-choice sheet shown from the bottom of the screen over an activity: a positive and a
 * negative action, each closing the sheet and telling the listener which was picked. Dismissing
 * the sheet otherwise picks nothing.
 */
public class ActionSheet {
    public interface ActionListener {
        void onNegative();

        void onPositive();
    }

    private final Activity activity;
    private ActionListener listener;
    private CharSequence positiveText;
    private CharSequence negativeText;

    public ActionSheet(Activity activity) {
        this.activity = activity;
        this.positiveText = activity.getText(android.R.string.ok);
        this.negativeText = activity.getText(android.R.string.cancel);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public BottomSheetDialog show() {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        Button positive = new Button(activity);
        positive.setText(positiveText);
        positive.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onPositive();
        });
        Button negative = new Button(activity);
        negative.setText(negativeText);
        negative.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onNegative();
        });
        layout.addView(positive);
        layout.addView(negative);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }
}
