package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cover of a user, team or conversation: one picture (a file, a content uri or a
 * drawable resource), initials on a background, or up to four covers in a 2x2 mosaic. A
 * conversation cover (BinderCover) may carry a border and a badge; a user cover may carry a
 * status label drawn at its corner.
 */
public class MXCoverView extends AppCompatImageView {

    /** What one cover shows; built by CoverBuilder. */
    public static class Cover {
        final int resource;
        final File file;
        final Uri uri;
        final String text;
        final Drawable background;
        final Integer tintColor;

        Cover(CoverBuilder b) {
            this.resource = b.resource;
            this.file = b.file;
            this.uri = b.uri;
            this.text = b.text;
            this.background = b.background;
            this.tintColor = b.tintColor;
        }
    }

    public static class CoverBuilder {
        private int resource;
        private File file;
        private Uri uri;
        private String text;
        private Drawable background;
        private Integer tintColor;

        public CoverBuilder setResource(int resId) {
            this.resource = resId;
            return this;
        }

        public CoverBuilder setFile(File file) {
            this.file = file;
            return this;
        }

        public CoverBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public CoverBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public CoverBuilder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public CoverBuilder setTintColor(int color) {
            this.tintColor = color;
            return this;
        }

        public Cover build() {
            return new Cover(this);
        }
    }

    /** A conversation cover: its picture file or a default resource, with border and badge. */
    public static class BinderCover {
        final File file;
        final int defaultResource;
        int borderColor;
        int borderWidth;
        int badgeColor;
        int totalSteps;
        int currentStep;
        Drawable badgeBackground;
        int badgeResource;

        public BinderCover(@Nullable File file, int defaultResource) {
            this.file = file;
            this.defaultResource = defaultResource;
        }

        public void setBorder(int color, int width) {
            this.borderColor = color;
            this.borderWidth = width;
        }

        /** A "current/total" step badge on background, in color. */
        public void setBadge(int color, int totalSteps, int currentStep, Drawable background) {
            this.badgeColor = color;
            this.totalSteps = totalSteps;
            this.currentStep = currentStep;
            this.badgeBackground = background;
        }

        public void setBadgeResource(int resId) {
            this.badgeResource = resId;
        }
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Drawable> tiles = new ArrayList<>();
    private BinderCover binderCover;
    private Drawable statusLabel;
    private float cornerRadius;

    public MXCoverView(Context context) {
        this(context, null);
    }

    public MXCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /** The picture for cover: the file, else the uri, else the resource; null when none loads. */
    @Nullable
    Drawable pictureOf(Cover cover) {
        Bitmap bitmap = null;
        if (cover.file != null && cover.file.isFile()) {
            bitmap = BitmapFactory.decodeFile(cover.file.getAbsolutePath());
        }
        if (bitmap == null && cover.uri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(cover.uri)) {
                bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            }
        }
        Drawable d = null;
        if (bitmap != null) {
            d = new BitmapDrawable(getResources(), bitmap);
        } else if (cover.resource != 0) {
            d = ContextCompat.getDrawable(getContext(), cover.resource);
        }
        if (d != null && cover.tintColor != null) {
            d = d.mutate();
            d.setTint(cover.tintColor);
        }
        return d;
    }

    /** Initials drawn on the cover's background. */
    private Drawable initialsOf(Cover cover) {
        final Drawable background = cover.background;
        final String text = cover.text == null ? "" : cover.text;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (background != null) {
                    background.setBounds(b);
                    background.draw(canvas);
                } else {
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setColor(Color.GRAY);
                    canvas.drawOval(new RectF(b), p);
                }
                textPaint.setTextSize(b.height() * 0.4f);
                float y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(text, b.exactCenterX(), y, textPaint);
            }

            @Override
            public void setAlpha(int alpha) {
                textPaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                textPaint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    private Drawable drawableOf(Cover cover) {
        Drawable picture = pictureOf(cover);
        if (picture != null) {
            return picture;
        }
        if (!TextUtils.isEmpty(cover.text) || cover.background != null) {
            return initialsOf(cover);
        }
        return null;
    }

    private void showTiles(List<Drawable> list) {
        tiles = list;
        setImageDrawable(list.size() == 1 ? list.get(0) : null);
        invalidate();
    }

    /**
     * Shows cover with the status label statusLabelResId (0: none) at its corner. placeholderSize
     * and preferCache tune loading; the picture is decoded at once either way.
     */
    public void setCover(Cover cover, int statusLabelResId, int placeholderSize, boolean preferCache) {
        binderCover = null;
        statusLabel = statusLabelResId != 0 ? ContextCompat.getDrawable(getContext(), statusLabelResId) : null;
        List<Drawable> list = new ArrayList<>(1);
        Drawable d = cover == null ? null : drawableOf(cover);
        if (d != null) {
            list.add(d);
        }
        showTiles(list);
    }

    public void setCover(Cover cover) {
        setCover(cover, 0, 0, false);
    }

    /** Shows cover with rounded corners of radius px, tinted. */
    public void setCoverWithStyle(Cover cover, float radius, int tint) {
        cornerRadius = radius;
        CoverBuilder b = new CoverBuilder().setResource(cover.resource).setFile(cover.file).setUri(cover.uri)
                .setText(cover.text).setBackground(cover.background).setTintColor(tint);
        setCover(b.build(), 0, 0, false);
    }

    /** Shows up to four covers as a mosaic; slotIndex is the request the covers answer. */
    public void setCovers(List<Cover> covers, int slotIndex) {
        binderCover = null;
        statusLabel = null;
        List<Drawable> list = new ArrayList<>(4);
        if (covers != null) {
            for (Cover c : covers) {
                if (list.size() == 4) {
                    break;
                }
                Drawable d = drawableOf(c);
                if (d != null) {
                    list.add(d);
                }
            }
        }
        showTiles(list);
    }

    public void setBinderCover(BinderCover cover) {
        binderCover = cover;
        statusLabel = cover != null && cover.badgeResource != 0
                ? ContextCompat.getDrawable(getContext(), cover.badgeResource) : null;
        List<Drawable> list = new ArrayList<>(1);
        if (cover != null) {
            Drawable d = pictureOf(new CoverBuilder().setFile(cover.file).setResource(cover.defaultResource).build());
            if (d != null) {
                list.add(d);
            }
        }
        showTiles(list);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int saveCount = canvas.save();
        if (cornerRadius > 0) {
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        if (tiles.size() > 1) {
            int half = Math.min(w, h) / 2;
            for (int i = 0; i < tiles.size(); i++) {
                int col = i % 2;
                int row = i / 2;
                int top = tiles.size() == 2 ? half / 2 : row * half;
                tiles.get(i).setBounds(col * half, top, col * half + half, top + half);
                tiles.get(i).draw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
        canvas.restoreToCount(saveCount);
        if (binderCover != null && binderCover.borderWidth > 0) {
            borderPaint.setColor(binderCover.borderColor);
            borderPaint.setStrokeWidth(binderCover.borderWidth);
            float inset = binderCover.borderWidth / 2f;
            canvas.drawRoundRect(new RectF(inset, inset, w - inset, h - inset), cornerRadius, cornerRadius, borderPaint);
        }
        if (binderCover != null && binderCover.totalSteps > 0 && binderCover.badgeBackground != null) {
            int bw = w / 2;
            int bh = h / 4;
            binderCover.badgeBackground.setBounds(w - bw, h - bh, w, h);
            binderCover.badgeBackground.draw(canvas);
            Paint p = new Paint(textPaint);
            p.setColor(binderCover.badgeColor == Color.WHITE ? Color.BLACK : Color.WHITE);
            p.setTextSize(bh * 0.7f);
            canvas.drawText(binderCover.currentStep + "/" + binderCover.totalSteps, w - bw / 2f,
                    h - bh / 2f - (p.descent() + p.ascent()) / 2f, p);
        }
        if (statusLabel != null) {
            int s = Math.min(w, h) / 3;
            statusLabel.setBounds(w - s, h - s, w, h);
            statusLabel.draw(canvas);
        }
    }
}
