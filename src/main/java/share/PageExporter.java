/*
 * Holds one process-wide exporter that the sharing UI fills with a screen, an item and a file
 * source, then uses to export the item, save its page images or share a link for it. export and
 * saveImages return without doing anything until setActivity and setItem have given them non-null
 * values, while the dialog methods need only the activity. Both pick a task by the item's runtime
 * type and keep it in a field so release can cancel it; showMenu, prepareSave and showOptions only
 * decide which of them runs and with which downloadOnly value. The tasks report back through
 * refresh, which tracks the item's file while an export is unfinished.
 */
package share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.Attachment2;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Feed;
import app.model.Page;

import app.config.FeatureFlags2;
import app.config.StringRes;

import app.filelist.FileManager;

import app.util.ItemUtils;
import app.util.PageUtils;
import app.util.TransactionHelper;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;

import core.CoBrowseTabListener;

import dialog.AlertDialogBuilder;

import app.config.FeatureFlags;

import files.FileNameUtil;

import java.util.Arrays;
import java.util.List;

public class PageExporter<T> implements ExportListener {

    /**
     * Created lazily by getInstance; volatile so a thread that reads a non-null value also sees
     * the fully constructed object.
     */
    private static volatile PageExporter instance;

    /**
     * Screen used to build dialogs and passed to every task; release sets it to null, after which
     * every dialog method returns early.
     */
    private Activity activity;

    /**
     * Item being shared; its runtime type (Attachment2, Feed, Page, Document2, BinderFile or a
     * List) selects the branch taken in each method below.
     */
    private T item;

    /**
     * Each task field holds only the most recently started task of its kind, kept so release can
     * cancel it.
     */
    private SaveImagesTask saveTask;

    private AttachmentExportTask pdfTask;

    private PageImageExportTask exportTask;

    /**
     * Source of annotations and rendering data for pages; prepareSave dereferences it for a Feed
     * without a null check, so it must be set before that call.
     */
    private FileManager fileManager;

    /**
     * @return an instance of PageExporter
     */
    public static PageExporter getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PageExporter.class) {
                if (instance == null) {
                    instance = new PageExporter();
                }
            }
        }
        return instance;
    }

    /**
     * A private constructor
     */
    private PageExporter() {
    }

    /**
     * set activity in order to communicate with UI
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Forgets what another screen set: its screen, item and file source; running tasks stop. */
    public void reset() {
        release();
        item = null;
        fileManager = null;
    }

    /** The screen's presenter is the file source of the menu. */
    public void setPresenter(FileManager presenter) {
        setFileManager(presenter);
    }

    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public void setItem(T item) {
        this.item = item;
    }

    /** Exports the item set (saving it, not only downloading). */
    public void export() {
        export(false);
    }

    /**
     * downloadOnly is passed unchanged to whichever task starts; an item of none of the listed
     * types starts nothing.
     */
    private void export(boolean downloadOnly) {
        if (activity == null || item == null) {
            return;
        }
        // A plain attachment is exported without a setFileName call, unlike the Document2 paths
        // below.
        if (item instanceof Attachment2) {
            pdfTask = new AttachmentExportTask(activity, (Attachment2) item, downloadOnly, this);
            pdfTask.execute();
            return;
        }

        // A feed exports only its first page as an image; with no first page nothing starts.
        if (item instanceof Feed) {
            Page page = ((Feed) item).getFirstPage();
            if (page != null) {
                exportTask = new PageImageExportTask(activity, fileManager, page, this);
                exportTask.execute(downloadOnly);
            }
            return;
        }

        if (item instanceof Page) {
            exportTask = new PageImageExportTask(activity, fileManager, (Page) item, this);
            exportTask.execute(downloadOnly);
            return;
        }

        // Document2 must be tested before BinderFile: refresh assigns a Document2 to a BinderFile
        // variable, so a Document2 is also a BinderFile and would otherwise take that branch.
        if (item instanceof Document2) {
            // With a primary image the user picks in an AnnotationLayer between getConvertedPdf
            // and getConvertedPdfWithCoc; each choice is exported under the document's base
            // display name plus .pdf, and a null PDF for that choice starts nothing.
            if (ItemUtils.hasPrimaryImage((Document2) item)) {
                AnnotationLayer dialog = new AnnotationLayer(activity);
                dialog.setPdfChoiceListener(new AnnotationLayer.PdfChoiceListener() {
                    @Override
                    public void onConvertedPdf() {
                        Attachment2 pdf = ((Document2) item).getConvertedPdf();
                        if (pdf != null) {
                            // PageExporter.this is required because this inside the anonymous
                            // listener refers to the listener, not the ExportListener.
                            pdfTask = new AttachmentExportTask(activity, pdf, downloadOnly, PageExporter.this);
                            pdfTask.setFileName(FileNameUtil.getBaseName(((Document2) item).getDisplayFileName()) + ".pdf");
                            pdfTask.execute();
                        }
                    }

                    @Override
                    public void onConvertedPdfWithCoc() {
                        Attachment2 pdf = ((Document2) item).getConvertedPdfWithCoc();
                        if (pdf != null) {
                            pdfTask = new AttachmentExportTask(activity, pdf, downloadOnly, PageExporter.this);
                            pdfTask.setFileName(FileNameUtil.getBaseName(((Document2) item).getDisplayFileName()) + ".pdf");
                            pdfTask.execute();
                        }
                    }
                });
                dialog.showChoices();
            } else {
                // Prefers the converted PDF and falls back to the original resource; with neither,
                // nothing is exported.
                Attachment2 attachment = ((Document2) item).getConvertedPdf();
                if (attachment == null) {
                    attachment = ((Document2) item).getOriginalResource();
                }

                if (attachment != null) {
                    pdfTask = new AttachmentExportTask(activity, attachment, downloadOnly, this);
                    String attName = attachment.getName();
                    // A declined document with a converted PDF is named from its base display name
                    // plus .pdf instead of the attachment's own name.
                    if (((Document2) item).isDeclined() && ((Document2) item).getConvertedPdf() != null) {
                        attName = FileNameUtil.getBaseName(((Document2) item).getDisplayFileName()) + ".pdf";
                    }
                    pdfTask.setFileName(attName);
                    pdfTask.execute();
                }
            }

            return;
        }

        if (item instanceof BinderFile) {
            // Exports the original resource when there is one, otherwise renders the first page as
            // an image.
            Attachment2 attachment = ((BinderFile) item).getOriginalResource();
            if (attachment != null) {
                pdfTask = new AttachmentExportTask(activity, attachment, downloadOnly, this);
                pdfTask.execute();
            } else {
                Page page = ((BinderFile) item).getFirstPage();
                exportTask = new PageImageExportTask(activity, fileManager, page, this);
                exportTask.execute(downloadOnly);
            }
            return;
        }
    }

    /**
     * Saves page images through SaveImagesTask: a feed's fetched pages, a binder file's pages (a
     * Document2 included, being a BinderFile) or a single page wrapped in a one-element list;
     * other item types do nothing.
     */
    private void saveImages(boolean downloadOnly) {
        if (activity == null || item == null) {
            return;
        }
        if (item instanceof Feed) {
            List<Page> list = ((Feed) item).fetchPages();
            saveTask = new SaveImagesTask(activity, fileManager, list);
            saveTask.execute(downloadOnly);
            return;
        }

        if (item instanceof BinderFile) {
            List<Page> list = ((BinderFile) item).getPages();
            saveTask = new SaveImagesTask(activity, fileManager, list);
            saveTask.execute(downloadOnly);
            return;
        }

        if (item instanceof Page) {
            List<Page> list = Arrays.asList((Page) item);
            saveTask = new SaveImagesTask(activity, fileManager, list);
            saveTask.execute(downloadOnly);
            return;
        }
    }

    /**
     * A null or empty url does nothing; with SHARE_LINK_DIRECTLY enabled the url goes straight to
     * TextSharer.shareText and the choice dialog is skipped.
     */
    private void shareLink(String url, int resId) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.SHARE_LINK_DIRECTLY)) {
            TextSharer.shareText(url);
            return;
        }
        showShareDialog(url, resId);
    }

    /**
     * Asks whether to use the original (103, downloadOnly true) or the copy with annotations (104,
     * downloadOnly false), then runs the action named by type: 105 saves images, 106 exports.
     * Example: type 106 and a tap on 104 calls export(false). Any other type makes both choices do
     * nothing.
     */
    private void showOptions(int type) {
        if (activity == null) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        // The keys 103 and 104 are the ids the click handler expects adapter.getItemId to return;
        // the values are the label string resources.
        final SparseIntArray sparseIntArray = new SparseIntArray();
        sparseIntArray.put(103, StringRes.copy_original);
        sparseIntArray.put(104, StringRes.copy_with_annotations);
        final ArrayAdapter adapter = AndroidUtils.createOptionsAdapter(activity, sparseIntArray);
        builder.setOptionsAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int itemId = (int) adapter.getItemId(which);
                if (itemId == 103) {
                    if (type == 105) {
                        saveImages(true);
                    } else if (type == 106) {
                        export(true);
                    }
                } else if (itemId == 104) {
                    if (type == 105) {
                        saveImages(false);
                    } else if (type == 106) {
                        export(false);
                    }
                }
            }
        });
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.showDialog();
    }

    /**
     * Clears the activity and cancels each running task with interruption, dropping the
     * references; export and saveImages then return early until setActivity is called again.
     */
    public void release() {
        activity = null;
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }

        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }

        if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
        }
    }

    /**
     * Decides whether saving images needs a choice first: when the item has annotations (for a
     * Feed, on its first page) or, for a BinderFile, attachments as judged by ItemUtils, the
     * original-or-annotated dialog (105) is shown; otherwise saveImages(false) runs at once. Other
     * item types do nothing.
     */
    public void prepareSave() {
        if (item instanceof Feed) {
            Page page = ((Feed) item).getFirstPage();
            // A null first page counts as having no annotations.
            boolean hasAnnot = page != null && fileManager.getAnnotations(page).size() >0;
            if (hasAnnot) {
                showOptions(105);
            } else {
                saveImages(false);
            }
            return;
        }

        if (item instanceof BinderFile) {
            if (ItemUtils.hasAttachments(fileManager, (BinderFile) item)) {
                showOptions(105);
            } else {
                saveImages(false);
            }
            return;
        }

        if (item instanceof Page) {
            if (PageUtils.hasPageAnnotations(fileManager, (Page) item)) {
                showOptions(105);
            } else {
                saveImages(false);
            }
            return;
        }
    }

    /**
     * Offers copy (107), email (108, present only while EMAIL_PUBLIC_LINK is enabled) and share
     * (109) for the url; resId travels only with the email request.
     */
    public void showShareDialog(final String url, final int resId) {
        if (activity == null) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitleRes(StringRes.share_link_title);

        final SparseIntArray sparseIntArray = new SparseIntArray();
        sparseIntArray.put(107, StringRes.copy_link);
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.EMAIL_PUBLIC_LINK)) {
            sparseIntArray.put(108, StringRes.email_link);
        }
        sparseIntArray.put(109, StringRes.share_link);

        final ArrayAdapter adapter = AndroidUtils.createOptionsAdapter(activity, sparseIntArray);
        builder.setOptionsAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int itemId = (int) adapter.getItemId(which);
                switch (itemId) {
                    case 107: {
                        TextSharer.copyToClipboard(url);
                        break;
                    }
                    case 108: {
                        // The email request is an in-process local broadcast of
                        // CoBrowseTabListener.ACTION_INVITE, seen only by receivers registered
                        // with LocalBroadcastManager, carrying invite_type 9 plus the link type
                        // and url as extras.
                        Intent intent1 = new Intent(CoBrowseTabListener.ACTION_INVITE);
                        intent1.putExtra("invite_type", 9);
                        intent1.putExtra("email_public_link_type", resId);
                        intent1.putExtra("email_public_link_url", url);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent1);
                        break;
                    }
                    case 109:
                        TextSharer.shareText(url);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.showDialog();
    }

    /**
     * Builds the share menu for the current item. For a non-List item the export entry (102) is
     * added only when export is true; picking it either asks original-or-annotated first through
     * showOptions(106) when downloadOnly is true, or calls export(false) directly. In both
     * branches the dialog is shown only when at least one entry was added.
     */
    public void showMenu(boolean export, final boolean downloadOnly, final String url, final int resId) {
        if (activity == null) {
            return;
        }

        if (item instanceof java.util.List) {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitleRes(StringRes.share_options);
            final SparseIntArray sparseIntArray = new SparseIntArray();
            final ArrayAdapter adapter = AndroidUtils.createOptionsAdapter(activity, sparseIntArray);
            builder.setOptionsAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int itemId = (int) adapter.getItemId(which);
                    if (itemId == 101) {
                        shareLink(url, resId);
                    }
                }
            });
            builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (sparseIntArray.size() > 0) {
                builder.showDialog();
            }
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitleRes(StringRes.share_options);
            final SparseIntArray sparseIntArray = new SparseIntArray();
            if (export) {
                sparseIntArray.put(102, StringRes.export);
            }
            final ArrayAdapter adapter = AndroidUtils.createOptionsAdapter(activity, sparseIntArray);
            builder.setOptionsAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int itemId = (int) adapter.getItemId(which);
                    if (itemId == 101) {
                        shareLink(url, resId);
                    } else if (itemId == 102) {
                        if (downloadOnly) {
                            showOptions(106);
                        } else {
                            export(false);
                        }
                    }
                }
            });
            builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (sparseIntArray.size() > 0) {
                builder.showDialog();
            }
        }
    }

    /**
     * Callback from the export tasks: maps the item to its owning file (a Feed through its first
     * page, a Page through getFile, a Document2 or BinderFile as itself, an Attachment2 to none)
     * and, only while the export is not finished, passes it to TransactionHelper.trackFile. Does
     * nothing when no item is set.
     */
    @Override
    public void refresh(boolean finished) {

        if (item == null) {
            return;
        }

        BinderFile file = null;
        if (item instanceof Attachment2) {
            // do nothing
        } else if (item instanceof Feed) {
            Page page = ((Feed) item).getFirstPage();
            if (page != null) {
                file = page.getFile();
            }
        } else if (item instanceof Page) {
            file = ((Page) item).getFile();
        } else if (item instanceof Document2) {
            file = (Document2) item;
        } else if (item instanceof BinderFile) {
            file = (BinderFile) item;
        }

        if (!finished) {
            TransactionHelper.trackFile(file);
        }
    }
}
