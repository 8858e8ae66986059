package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.links.ViewMargins;
import app.util.ImageRecycler;

/**
 * Margins set on a view take hold whatever layout params it had, keeping its width and height;
 * image views registered under a key lose their images when that key's images are recycled.
 */
@RunWith(RobolectricTestRunner.class)
public class MarginRulesTest {

    @Test
    public void aViewWithPlainLayoutParamsGetsTheMargins() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(120, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewMargins.setMargins(view, 1, 2, 3, 4);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals(List.of(1, 2, 3, 4),
                List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        assertEquals(120, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
    }

    @Test
    public void recyclingAKeysImagesClearsItsImageViews() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        image.setImageDrawable(new ColorDrawable(0xff00ff00));
        Object key = new Object();
        ImageRecycler.registerView(key, image);

        ImageRecycler.recycleImages(key);

        assertNull(image.getDrawable());
    }
}
