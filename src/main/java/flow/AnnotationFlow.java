package flow;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The annotation bar's state shared by the page screens: whether the highlighter is in hand and
 * whether the footer (the page strip) is open; each tap toggles one and tells the listeners.
 */
public final class AnnotationFlow {
    public interface Listener {
        void onAnnotationFlowChanged(AnnotationFlow flow);
    }

    private static final AnnotationFlow INSTANCE = new AnnotationFlow();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean highlighting;
    private boolean footerOpen;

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
        highlighting = !highlighting;
        notifyChanged();
    }

    public void onFooterTapped() {
        footerOpen = !footerOpen;
        notifyChanged();
    }

    private void notifyChanged() {
        for (Listener listener : listeners) {
            listener.onAnnotationFlowChanged(this);
        }
    }
}
