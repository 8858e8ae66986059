/*
 * Renders one signature field as a FrameLayout holding a sign icon, a field-type icon and a name.
 * bind stores the fill and tint colors, then setEnabled styles the view from them. Enabled gets a
 * rounded background filled with signColor and a visible sign icon tinted with borderColor.
 * Disabled gets a fixed background and a hidden sign icon. Until bind runs, both colors are 0,
 * which is transparent.
 */
package app.binder.signee;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.DimenRes;
import app.config.ColorValueRes;
import app.config.ResourceIds;

import app.core.AppContext;

public class SignFieldView extends FrameLayout {

    private LayoutInflater inflater;
    private ImageView signIcon;
    private ImageView typeIcon;
    private TextView nameView;
    private View rootView;
    private int signColor;
    private int borderColor;

    public SignFieldView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // rootView is the SignFieldView itself.
        rootView = inflater.inflate(LayoutRes.sign_field_view, this);
        signIcon = rootView.findViewById(IdRes.sign_icon);
        typeIcon = rootView.findViewById(IdRes.field_type_icon);
        nameView = rootView.findViewById(IdRes.field_name);
    }

    public void bind(String name, int iconId, int color, int borderColor, boolean enabled) {

        // The null checks let the view tolerate a layout that lacks one of these children.
        if (nameView != null) {
            nameView.setText(name);
        }
        if (typeIcon != null) {
            typeIcon.setImageResource(iconId);
        }

        // Colors are stored before setEnabled because it reads them.
        this.signColor = color;
        this.borderColor = borderColor;
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            if (rootView != null) {
                GradientDrawable myGrad = new GradientDrawable();
                myGrad.setColor(signColor);
                // The corner radius reuses the border_size dimension, and the 1-pixel stroke
                // matches the fill so no separate border shows.
                myGrad.setCornerRadius(AppContext.getDimensionPx(DimenRes.border_size));
                myGrad.setStroke(1, signColor);
                rootView.setBackgroundDrawable(myGrad);
            }
            if (signIcon != null) {
                signIcon.setVisibility(View.VISIBLE);
                signIcon.setColorFilter(borderColor);
            }
            if (typeIcon != null) {
                typeIcon.setColorFilter(AppContext.getColorValue(ColorValueRes.field_enabled_content));
            }
            if (nameView != null) {
                nameView.setTextColor(AppContext.getColorValue(ColorValueRes.field_enabled_content));
            }
        } else {
            if (rootView != null) {
                rootView.setBackgroundResource(ResourceIds.field_disabled_background);
            }
            if (signIcon != null) {
                // INVISIBLE rather than GONE keeps the icon's space, so the name does not shift.
                signIcon.setVisibility(View.INVISIBLE);
            }
            if (typeIcon != null) {
                typeIcon.setColorFilter(AppContext.getColorValue(ColorValueRes.field_disabled_content));
            }
            if (nameView != null) {
                nameView.setTextColor(AppContext.getColorValue(ColorValueRes.field_disabled_content));
            }
        }
    }

    public int getSignColor() {
        return signColor;
    }

    public String getSignFieldName() {
        // Reads the name back from the label set by bind.
        return nameView.getText().toString();
    }
}
