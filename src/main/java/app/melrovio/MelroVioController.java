/*
 * Declares a MeetComponent with listener hooks and file and page operations. Apart from the four
 * listener methods, each of the eleven operations takes a MeetCallback as its last parameter and
 * reports completion through it. checkPermission's callback carries a Boolean, and the others
 * carry Void.
 */
package app.melrovio;

import android.graphics.RectF;
import android.net.Uri;

import drawing.ToolType;

import app.model.Annotation;
import app.model.BinderFile;
import app.model.EmptyAnnotation;
import app.model.Page;

import app.paging.PageChangeListener;

import app.selection.SelectionListener;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetComponent;

import java.util.List;
import java.util.Map;

public interface MelroVioController extends MeetComponent {
    void setPageChangeListener(PageChangeListener listener);

    public interface CompletionCallback {
        public void onComplete();
    }

    /**
     * Every callback except onViewReady receives the MeetComponent the event concerns as its first
     * argument.
     */
    public interface PageEventListener {
        void onViewReady();

        void onAttached(MeetComponent view);

        void onDetached(MeetComponent view);

        void onObjectSelected(MeetComponent view, Object object);

        /**
         * ToolType here is drawing.ToolType from the imports, not the AnnotationTool.ToolType
         * enum.
         */
        void onAnnotationDrawn(MeetComponent view, RectF rect1, ToolType tool, boolean audible);

        void onObjectDeselected(MeetComponent view, Object object);

        void onScrolled(MeetComponent view, boolean isProgramScroll, RectF rect1);

        void onPageChanged(MeetComponent view);
    }

    /**
     * Selection listeners are added and removed as a pair with removeSelectionListener, whereas
     * the page change and view listeners only have setters.
     */
    void setSelectionListener(SelectionListener listener);

    void createPage(String fileName, String filePath, long sizeInBytes,
                    long pageNumber, String fileId, Map<String, String> opts,
                    MeetCallback<Void> completionCallback);
    void addPages(EmptyAnnotation emptyPage, Annotation annotation, MeetCallback<Void> completionCallback);

    void renameFile(String newName, String fileId, MeetCallback<Void> completionCallback);

    void checkPermission(MeetCallback<Boolean> completionCallback);

    void uploadFile(Uri uri, String fileName, MeetCallback<Void> completionCallback);

    void removeSelectionListener(SelectionListener listener);

    void addFiles(String path, List<BinderFile> fileList, MeetCallback<Void> completionCallback);

    void movePage(Page page, MeetCallback<Void> completionCallback);

    void reloadPages(MeetCallback<Void> completionCallback);

    void setViewListener(PageEventListener listener);

    /**
     * Takes two positions plus a file id, unlike movePage, which takes a Page object.
     */
    void insertPage(long oldPosition, long newPosition, String fileId, MeetCallback<Void> completionCallback);

    void renamePage(String newName, String fileId, MeetCallback<Void> completionCallback);

    void refreshPages(MeetCallback<Void> completionCallback);
}
