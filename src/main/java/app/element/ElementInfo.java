package app.element;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.annotation.ElementCallback;
import app.meet.ResultCallback;

/**
 * One element of a signature field's SVG tag: its name and attributes.
 */
public class ElementInfo {
    private final String name;
    private final Map<String, String> attributes;

    public ElementInfo(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /** The signer (signee) the field is placed for (data-signee), or null. */
    public String getItemId() {
        return attributes.get("data-signee");
    }

    /** The sign field type the element stands for (data-field-type: 60 signature, 70 initials ...); 0 for a drawing. */
    public int getType() {
        try {
            return Integer.parseInt(attributes.get("data-field-type"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Marked deleted (data-deleted="true"). */
    public boolean isDeleted() {
        return "true".equalsIgnoreCase(attributes.get("data-deleted"));
    }

    /** Hidden (visibility="hidden" or display="none"). */
    public boolean isInvisible() {
        return "hidden".equalsIgnoreCase(attributes.get("visibility"))
                || "none".equalsIgnoreCase(attributes.get("display"));
    }

    private ElementCallback callback;
    private String targetId;
    private String localPath;

    public void setCallback(ElementCallback callback) {
        this.callback = callback;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /** Fetches the resource an image element names (href) through the callback; others are ready at once. */
    public void load(ResultCallback<Void> done) {
        String href = attributes.get("href") != null ? attributes.get("href") : attributes.get("xlink:href");
        if (href == null || callback == null || !callback.shouldFetch(href)) {
            done.onSuccess(null);
            return;
        }
        callback.onResourceRequested(targetId, href, new ResultCallback<String>() {
            @Override
            public void onSuccess(String path) {
                localPath = path;
                done.onSuccess(null);
            }

            @Override
            public void onError(int code, String message) {
                done.onError(code, message);
            }
        });
    }

    /** Draws the element (line, rect, circle or ellipse, polyline, text, a loaded image) unless hidden. */
    public void draw(Canvas canvas) {
        if (canvas == null || isDeleted() || isInvisible()) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String fill = attributes.get("fill");
        boolean filled = fill != null && !"none".equals(fill);
        paint.setColor(color(filled ? fill : attributes.get("stroke")));
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(num("stroke-width", 1));
        switch (String.valueOf(name)) {
            case "line":
                canvas.drawLine(num("x1", 0), num("y1", 0), num("x2", 0), num("y2", 0), paint);
                break;
            case "rect":
                canvas.drawRect(num("x", 0), num("y", 0), num("x", 0) + num("width", 0), num("y", 0) + num("height", 0), paint);
                break;
            case "circle":
                canvas.drawCircle(num("cx", 0), num("cy", 0), num("r", 0), paint);
                break;
            case "ellipse":
                canvas.drawOval(new RectF(num("cx", 0) - num("rx", 0), num("cy", 0) - num("ry", 0),
                        num("cx", 0) + num("rx", 0), num("cy", 0) + num("ry", 0)), paint);
                break;
            case "polyline":
                String[] p = String.valueOf(attributes.get("points")).trim().split("[\\s,]+");
                for (int i = 0; i + 3 < p.length; i += 2) {
                    canvas.drawLine(Float.parseFloat(p[i]), Float.parseFloat(p[i + 1]), Float.parseFloat(p[i + 2]), Float.parseFloat(p[i + 3]), paint);
                }
                break;
            case "text":
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(num("font-size", 14));
                if (attributes.get("text") != null) canvas.drawText(attributes.get("text"), num("x", 0), num("y", 0), paint);
                break;
            case "image":
                Bitmap image = localPath == null ? null : BitmapFactory.decodeFile(localPath);
                if (image != null) {
                    canvas.drawBitmap(image, null, new RectF(num("x", 0), num("y", 0), num("x", 0) + num("width", image.getWidth()),
                            num("y", 0) + num("height", image.getHeight())), null);
                }
                break;
            default:
                break;
        }
    }

    private float num(String key, float fallback) {
        try {
            return Float.parseFloat(attributes.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int color(String value) {
        try {
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }
}
