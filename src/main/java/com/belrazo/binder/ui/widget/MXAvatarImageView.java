package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.widget.MXCoverView;

import java.io.File;

import app.config.ResourceIds;

/**
 * A person's round avatar: their picture when the file is there, else their initials on the
 * placeholder, else the default avatar.
 */
public class MXAvatarImageView extends MXCoverView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public MXAvatarImageView(Context context) {
        super(context);
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the picture at path, or initials when there is none. */
    public void setAvatar(@Nullable String path, @Nullable String initials) {
        CoverBuilder builder = new CoverBuilder();
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            builder.setFile(new File(path));
        } else if (!TextUtils.isEmpty(initials)) {
            builder.setText(initials).setBackground(getContext().getDrawable(ResourceIds.avatar_background));
        } else {
            builder.setResource(ResourceIds.defaultAvatar);
        }
        setCover(builder.build());
    }

    /** A ring of width px and color around the avatar; 0 removes it. */
    public void setBorder(int width, int color) {
        borderWidth = width;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth > 0) {
            float r = (Math.min(getWidth(), getHeight()) - borderWidth) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, borderPaint);
        }
    }

    /** Shows the picture at path, or the default avatar when there is none. */
    public void setAvatarPicture(@Nullable String path) {
        setAvatar(path, null);
    }
}
