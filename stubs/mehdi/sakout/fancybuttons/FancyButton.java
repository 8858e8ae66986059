// Stand-in for the fancybuttons library's FancyButton (mehdi.sakout.fancybuttons), which no
// repository serves: a clickable button layout with a text label (android:text in a layout), as
// the call screens use it.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    private final TextView textView;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        addView(textView);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
