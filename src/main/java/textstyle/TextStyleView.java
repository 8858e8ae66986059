package textstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import annotation.TextTagData;

/**
 * The style bar shown over a selected text annotation: font and outline colour swatches, size
 * up/down, bold, italic, the font face, and close. Each change goes to the listener, which
 * updates the annotation.
 */
public class TextStyleView extends LinearLayout {

    public interface Listener {
        void onFontColorChanged(int color);

        void onStrokeColorChanged(int color);

        void onFontSizeIncreased();

        void onFontSizeDecreased();

        void onFontNameChanged(String typefaceName);

        void onBoldChanged(boolean isBold);

        void onItalicChanged(boolean isItalic);

        void onDismissRequested();
    }

    static final int[] COLORS = {0xff202020, 0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffb8c00, 0xffffffff};
    static final String[] FONTS = {"sans-serif", "serif", "monospace"};

    private Listener listener;
    private TextTagData data;
    private ToggleButton boldButton;
    private ToggleButton italicButton;
    private Button fontButton;
    private int fontIndex;

    public TextStyleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Builds the rows of controls; call once before showing. */
    public void prepare() {
        removeAllViews();
        LinearLayout fontColors = row();
        LinearLayout strokeColors = row();
        for (final int color : COLORS) {
            fontColors.addView(swatch(color, v -> {
                if (listener != null) listener.onFontColorChanged(color);
            }));
            strokeColors.addView(swatch(color, v -> {
                if (listener != null) listener.onStrokeColorChanged(color);
            }));
        }
        LinearLayout tools = row();
        tools.addView(button("A-", v -> {
            if (listener != null) listener.onFontSizeDecreased();
        }));
        tools.addView(button("A+", v -> {
            if (listener != null) listener.onFontSizeIncreased();
        }));
        boldButton = toggle("B", Typeface.BOLD);
        boldButton.setOnCheckedChangeListener((b, checked) -> {
            if (listener != null) listener.onBoldChanged(checked);
        });
        tools.addView(boldButton);
        italicButton = toggle("I", Typeface.ITALIC);
        italicButton.setOnCheckedChangeListener((b, checked) -> {
            if (listener != null) listener.onItalicChanged(checked);
        });
        tools.addView(italicButton);
        fontButton = button(FONTS[0], v -> {
            fontIndex = (fontIndex + 1) % FONTS.length;
            fontButton.setText(FONTS[fontIndex]);
            if (listener != null) listener.onFontNameChanged(FONTS[fontIndex]);
        });
        tools.addView(fontButton);
        tools.addView(button("\u2715", v -> {
            if (listener != null) listener.onDismissRequested();
        }));
        addView(fontColors);
        addView(strokeColors);
        addView(tools);
    }

    /** Shows the current style of the text being edited. */
    public void setTextTagData(TextTagData data) {
        this.data = data;
        if (data == null || boldButton == null) {
            return;
        }
        boldButton.setChecked(data.bold);
        italicButton.setChecked(data.italic);
        for (int i = 0; i < FONTS.length; i++) {
            if (FONTS[i].equals(data.fontName)) {
                fontIndex = i;
                fontButton.setText(FONTS[i]);
            }
        }
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private View swatch(int color, OnClickListener click) {
        View v = new View(getContext());
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size);
        lp.setMargins(size / 6, size / 6, size / 6, size / 6);
        v.setLayoutParams(lp);
        v.setBackgroundColor(color);
        v.setOnClickListener(click);
        return v;
    }

    private Button button(String text, OnClickListener click) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        return b;
    }

    private ToggleButton toggle(String text, int style) {
        ToggleButton t = new ToggleButton(getContext());
        t.setText(text);
        t.setTextOn(text);
        t.setTextOff(text);
        t.setTypeface(Typeface.DEFAULT, style);
        return t;
    }
}
