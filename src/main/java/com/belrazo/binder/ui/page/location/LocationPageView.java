package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

/** A shared place (or any page without a web link) in a meet: its name and address. */
public class LocationPageView extends TextView {
    public LocationPageView(Context context) {
        super(context);
    }

    public void setPlace(String name, String address) {
        setText(address == null || address.isEmpty() ? (name == null ? "" : name) : name + "\n" + address);
    }

    public Bitmap captureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
