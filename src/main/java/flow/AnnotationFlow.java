package flow;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The annotation bar's undo and redo, shared by the page screens: the screen hands on each tap
 * (undo as the highlight tap, redo as the footer tap) and the listeners, the pages, act on it.
 */
public final class AnnotationFlow {
    public interface Listener {
        void onUndo();

        void onRedo();
    }

    private static final AnnotationFlow INSTANCE = new AnnotationFlow();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static AnnotationFlow getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onHighlightTapped() {
        for (Listener listener : listeners) {
            listener.onUndo();
        }
    }

    public void onFooterTapped() {
        for (Listener listener : listeners) {
            listener.onRedo();
        }
    }
}
