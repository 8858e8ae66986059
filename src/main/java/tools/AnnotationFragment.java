package tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import config.AnnotationConfig;

/**
 * A blank page to draw on with a finger (the "go to" whiteboard of the page screen); drawing is
 * allowed only when the annotation flags given ("extra_annotation_config") include editing, or
 * when none are given.
 */
public class AnnotationFragment extends Fragment {

    static class DrawView extends View {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean editable;

        DrawView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            paint.setColor(Color.BLACK);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!editable) return false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DrawView view = new DrawView(inflater.getContext());
        Bundle args = getArguments();
        view.editable = args == null || !args.containsKey("extra_annotation_config")
                || (args.getInt("extra_annotation_config") & AnnotationConfig.FLAG_EDIT) != 0;
        return view;
    }
}
