package tests.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.links.ViewMargins;

/** Margins set on a view take hold whatever layout params it had, keeping its width and height. */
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
}
