package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

/**
 * The portal's logo: a picture file (kept by the sign-up or portal pages), aligned as asked; a
 * portal on online billing, or with its own logo turned off, shows none.
 */
public class MXCompoundedLogoView extends AppCompatImageView {
    public MXCompoundedLogoView(Context context) {
        super(context);
    }

    public MXCompoundedLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLogo(int gravity, boolean onlineBilling, boolean logoEnabled, String path) {
        setScaleType((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START ? ScaleType.FIT_START : ScaleType.FIT_CENTER);
        if (onlineBilling || !logoEnabled || path == null || !new File(path).isFile()) {
            setImageDrawable(null);
            setVisibility(View.GONE);
            return;
        }
        setImageBitmap(BitmapFactory.decodeFile(path));
        setVisibility(View.VISIBLE);
    }

    public void loadLogo(int gravity, boolean onlineBilling, boolean logoEnabled, String path) {
        setLogo(gravity, onlineBilling, logoEnabled, path);
    }

    public void updateLogo(int gravity, boolean onlineBilling, boolean logoEnabled, String path) {
        setLogo(gravity, onlineBilling, logoEnabled, path);
    }
}
