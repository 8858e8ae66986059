package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.bumptech.glide.Glide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import annotation.AnnotationManager;
import annotation.BubbleTagData;
import annotation.TextTagData;
import app.config.StringRes;
import app.element.ElementInfo;
import app.meet.DocumentListLoader;
import app.meet.MeetingApi;
import app.meet.RequestConfig;
import app.meet.ResultCallback;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Element2;
import app.model.Item;
import app.model.Page;
import app.model.PageElement;
import app.model.SignatureElement;
import app.model.SigneeElements;
import app.model.SigningRequest;
import app.svgparse.ElementLoader;
import drawing.ToolType;
import flow.AnnotationFlow;
import listener.AnnotationListener;

/**
 * One page of the page pager (BinderPagerAdapter makes one per page): the page's image (its
 * rendered background, else its resource, else its thumbnail), with the page number under it, and
 * its annotations: elements (SVG tags) added to the page, saved as the page's elements through
 * the service, selected by a tap and then edited, copied, sent or deleted from the screen's menu.
 */
public class PageFragment extends Fragment implements PagePane, AnnotationFlow.Listener {
    static final String ARG_BINDER_ID = "page_binder_id";
    static final String ARG_ITEM_ID = "page_item_id";
    static final String ARG_IS_FILE = "page_is_file";
    static final String ARG_NUMBER = "page_number";

    public static PageFragment newInstance(Item item, int position) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BINDER_ID, item.getBinderId());
        args.putString(ARG_ITEM_ID, item.getId());
        args.putBoolean(ARG_IS_FILE, item instanceof BinderFile);
        args.putInt(ARG_NUMBER, position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    /** The page shown (the file itself for a file without pages). */
    public Item getPage() {
        Bundle args = requireArguments();
        Item item = args.getBoolean(ARG_IS_FILE) ? new BinderFile() : new Page();
        item.setBinderId(args.getString(ARG_BINDER_ID));
        item.setItemId(args.getString(ARG_ITEM_ID));
        return item;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new AnnotationOverlay(inflater.getContext());
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Item item = getPage();
        Page page = item instanceof Page ? (Page) item : ((BinderFile) item).getFirstPage();
        String path = imagePath(page);
        if (path != null) {
            Glide.with(this).load(path).into(image);
        }
        // a media file's page plays it when tapped (the screen's onPageNamesChanged opens the player)
        BinderFile file = item instanceof BinderFile ? (BinderFile) item : page != null ? page.getFile() : null;
        if (file != null && file.getBinderId() == null) {
            file.setBinderId(item.getBinderId());
        }
        if (file != null && MEDIA.contains(String.valueOf(file.getExtension()).toLowerCase(Locale.ROOT))) {
            image.setContentDescription(getString(StringRes.play_media));
            image.setOnClickListener(v -> {
                if (pageListener != null) {
                    pageListener.onPageNamesChanged(file.getPath(), file.getName());
                }
            });
        }
        return root;
    }

    @Nullable
    static String imagePath(@Nullable Page page) {
        if (page == null) {
            return null;
        }
        for (String path : new String[]{page.getBackgroundPath(), page.getResourcePath(), page.getThumbnailPath()}) {
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        return null;
    }

    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "mov", "3gp", "webm", "mkv", "mp3", "m4a", "aac", "wav", "ogg"));

    private static final int ELEMENT_DRAWING = 0;
    private static final int ELEMENT_IMAGE = 10;
    private static final int ELEMENT_SIGNATURE = 20;
    private static final int ELEMENT_BUBBLE = 30;
    private static final int ELEMENT_TEXT = 40;
    private static final float TEXT_SIZE = 48f;

    private final List<ElementInfo> elements = new ArrayList<>();
    /** The marks undo took back, the latest last (redo puts them back). */
    private final List<ElementInfo> undone = new ArrayList<>();
    private int selected = -1;
    private AnnotationListener pageListener;
    private MeetingApi elementApi;
    private AnnotationOverlay overlay;
    private final StringBuilder stroke = new StringBuilder();
    private final RectF strokeBounds = new RectF();
    private static final EnumSet<ToolType> PENS = EnumSet.of(ToolType.Handwriting, ToolType.Highlight,
            ToolType.Points, ToolType.Line, ToolType.Arrow, ToolType.ArrowLine, ToolType.Rect, ToolType.RoundRect, ToolType.Ellipse);

    public void setPageListener(AnnotationListener listener) {
        pageListener = listener;
    }

    private ToolType tool = ToolType.None;
    private boolean positionCommentEnabled;
    private boolean signMode;
    private boolean interactive = true;
    private int saving;
    private final List<ResultCallback<Void>> savedWaiters = new ArrayList<>();

    @Override
    public String getPageId() {
        return getPage().getId();
    }

    /** The page's image is not shown while its file's password is wrong. */
    @Override
    public void onInvalidPassword(BinderFile file) {
        View view = getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ImageView) {
            ((ImageView) ((ViewGroup) view).getChildAt(0)).setImageDrawable(null);
        }
    }

    @Override
    public void hideOverlays() {
        dismissBubble();
    }

    /** Annotating starts with the pen in hand. */
    @Override
    public void enterAnnotationMode() {
        setTool(ToolType.Handwriting);
    }

    @Override
    public void setSignMode(boolean signMode) {
        this.signMode = signMode;
    }

    public boolean isSigning() {
        return signMode;
    }

    @Override
    public void scrollToTop() {
        if (getView() != null) {
            getView().scrollTo(0, 0);
        }
    }

    @Override
    public void clearSelection() {
        dismissBubble();
    }

    @Override
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public boolean isUploading() {
        return saving > 0;
    }

    @Override
    public void finishSelection(ResultCallback<Void> done) {
        dismissBubble();
        if (saving == 0) {
            if (done != null) done.onSuccess(null);
        } else if (done != null) {
            savedWaiters.add(done);
        }
    }

    /** The item shown (the page, or the file without pages). */
    public Item getCurrentItem() {
        return getPage();
    }

    public void setTool(ToolType tool) {
        this.tool = tool == null ? ToolType.None : tool;
        if (pageListener != null) {
            pageListener.setShapeDrawTool(this.tool);
        }
    }

    public ToolType getCurrentTool() {
        return tool;
    }

    public void resetTool() {
        setTool(ToolType.None);
    }

    /** Leaves annotating: no tool in hand and nothing selected. */
    public void exitAnnotation() {
        resetTool();
        dismissBubble();
    }

    /** A tool is in hand, or some element is not saved yet. */
    public boolean isEditing() {
        return tool != ToolType.None || hasUnsavedChanges();
    }

    /** Some element was not saved on the service (still on its way, or refused). */
    public boolean hasUnsavedChanges() {
        for (ElementInfo el : elements) {
            if (el.getAttribute("id") == null) {
                return true;
            }
        }
        return false;
    }

    /** Saves the elements not saved yet; done hears once every one is answered (the first refusal, if any). */
    public void saveChanges(ResultCallback<Void> done) {
        List<ElementInfo> unsaved = new ArrayList<>();
        for (ElementInfo el : elements) {
            if (el.getAttribute("id") == null) {
                unsaved.add(el);
            }
        }
        if (unsaved.isEmpty()) {
            if (done != null) done.onSuccess(null);
            return;
        }
        int[] left = {unsaved.size()};
        String[] failure = {null};
        for (ElementInfo el : unsaved) {
            create(el, (ok, message) -> {
                if (!ok && failure[0] == null) failure[0] = message;
                if (--left[0] == 0 && done != null) {
                    if (failure[0] == null) done.onSuccess(null);
                    else done.onError3(500, failure[0]);
                }
            });
        }
    }

    /** Drops the elements not saved and puts the tool down. */
    public void cancelEdit() {
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (elements.get(i).getAttribute("id") == null) {
                elements.remove(i);
            }
        }
        selected = -1;
        resetTool();
        redraw();
    }

    public void finishEditing() {
        resetTool();
        dismissBubble();
    }

    /** Leaving this page for the next one: editing ends here. */
    public void onNextPage() {
        finishEditing();
    }

    /**
     * The tools were put away (Done) or the laser pointer put down: the marks not saved leave the
     * page, and with the selection when withSelection; what was saved stays, on the page and on the
     * service (deleting it here wiped a page's saved annotations at each Done).
     */
    public void clearAnnotations(boolean withSelection) {
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (elements.get(i).getAttribute("id") == null) {
                elements.remove(i);
            }
        }
        if (withSelection) {
            selected = -1;
        }
        undone.clear();
        changed();
    }

    /** Selects the element with that id and shows its menu. */
    public void showPageById(String elementId) {
        for (int i = 0; i < elements.size(); i++) {
            if (elementId != null && elementId.equals(elements.get(i).getAttribute("id"))) {
                selected = i;
                if (pageListener != null) {
                    ElementInfo el = elements.get(i);
                    pageListener.showSelectContextMenu(boundsOf(el), toolOf(el), false, 0, false, false);
                }
                return;
            }
        }
    }

    public boolean isDirty() {
        return hasUnsavedChanges();
    }

    /** Saves what is not saved yet and ends editing (before another page is shown). */
    public void commitCurrentPage() {
        saveChanges(null);
        finishEditing();
    }

    /** The tool picked on the toolbar. */
    public void selectPage(ToolType tool) {
        setTool(tool);
    }

    /** Follows the toolbar's vertical scroll. */
    public void updateScrollOffset(int y) {
        if (getView() != null) {
            getView().scrollTo(getView().getScrollX(), y);
        }
    }

    /** Forgets the selection and the tool in hand. */
    public void clearPageState() {
        selected = -1;
        tool = ToolType.None;
    }

    /** Shows the page's image again (after the page changed). */
    public void refreshPageView() {
        View view = getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ImageView) {
            Item item = getPage();
            String path = imagePath(item instanceof Page ? (Page) item : ((BinderFile) item).getFirstPage());
            if (path != null) {
                Glide.with(this).load(path).into((ImageView) ((ViewGroup) view).getChildAt(0));
            }
        }
    }

    public void refreshView() {
        refreshPageView();
    }

    /** While paging is off, swipes stay with this page. */
    public void setPagingEnabled(boolean enabled) {
        View view = getView();
        if (view != null && view.getParent() instanceof BinderPager) {
            ((BinderPager) view.getParent()).setPopupShowing(!enabled);
        }
    }

    /** With position comments on, a tap on a free spot of the page asks for a comment there. */
    public void setPositionCommentEnabled(boolean enabled) {
        positionCommentEnabled = enabled;
    }

    /** The page's annotations, oldest first. */
    public List<ElementInfo> getElements() {
        return Collections.unmodifiableList(elements);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnTouchListener((v, e) -> {
            if (interactive && PENS.contains(tool)) {
                draw(e);
            } else if (interactive && tool == ToolType.Text && e.getAction() == MotionEvent.ACTION_UP) {
                addText(e.getX(), e.getY());
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                onTapped(e);
            }
            return true;
        });
        loadSaved();
        AnnotationFlow.getInstance().addListener(this);
        if (pageListener != null) {
            pageListener.onPagePrepared();
        }
    }

    @Override
    public void onDestroyView() {
        AnnotationFlow.getInstance().removeListener(this);
        if (pageListener != null) {
            pageListener.onPageDetached();
        }
        super.onDestroyView();
    }

    /** The page's saved elements (their SVG tags on the service) are shown with it. */
    private void loadSaved() {
        api().listElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> saved) {
                for (Element2 e : saved) {
                    List<ElementInfo> tags = ElementLoader.load(e.getSvgTag()).getElements();
                    if (tags.isEmpty() || indexOf(e.getId()) >= 0) continue;
                    Map<String, String> a = new LinkedHashMap<>(tags.get(0).getAttributes());
                    a.put("id", e.getId());
                    elements.add(new ElementInfo(tags.get(0).getName(), a));
                }
                redraw();
            }
        });
    }

    private int indexOf(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (id != null && id.equals(elements.get(i).getAttribute("id"))) return i;
        }
        return -1;
    }

    /** With a pen or shape in hand, a stroke on the page becomes a line through its points, unsaved until Save. */
    private void draw(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            stroke.setLength(0);
            strokeBounds.set(e.getX(), e.getY(), e.getX(), e.getY());
        }
        stroke.append(stroke.length() == 0 ? "" : " ").append(e.getX()).append(',').append(e.getY());
        strokeBounds.union(e.getX(), e.getY());
        if (e.getAction() == MotionEvent.ACTION_UP) {
            AnnotationManager m = AnnotationManager.getInstance();
            elements.add(new ElementInfo("polyline", attrs("data-type", "drawing", "points", stroke.toString(),
                    "stroke", String.format("#%08x", m.getActiveColor() != 0 ? m.getActiveColor() : m.color), "fill", "none",
                    "x", strokeBounds.left, "y", strokeBounds.top, "width", strokeBounds.width(), "height", strokeBounds.height())));
            undone.clear();
            changed();
        }
    }

    /** With the text tool in hand, a tap asks for the words; they go on the page there and are saved with it. */
    private void addText(float x, float y) {
        EditText words = new EditText(requireContext());
        new AlertDialog.Builder(requireContext()).setView(words)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (words.length() == 0) return;
                    AnnotationManager m = AnnotationManager.getInstance();
                    String text = words.getText().toString();
                    addElement(ELEMENT_TEXT, "text", attrs("data-type", "text", "data-text", text,
                            "fill", String.format("#%08x", m.getActiveColor() != 0 ? m.getActiveColor() : m.color), "font-size", TEXT_SIZE,
                            "x", x, "y", y, "width", overlay.text.measureText(text), "height", TEXT_SIZE));
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Undo takes back the latest mark not saved yet on the page being annotated. */
    @Override
    public void onUndo() {
        for (int i = elements.size() - 1; tool != ToolType.None && i >= 0; i--) {
            if (elements.get(i).getAttribute("id") == null) {
                undone.add(elements.remove(i));
                selected = -1;
                changed();
                return;
            }
        }
    }

    /** Redo puts back the mark undo took back last. */
    @Override
    public void onRedo() {
        if (tool != ToolType.None && !undone.isEmpty()) {
            elements.add(undone.remove(undone.size() - 1));
            changed();
        }
    }

    /** Draws the page again; the bar's undo and redo follow what there is to take back or put back. */
    private void changed() {
        redraw();
        if (pageListener != null) {
            pageListener.setUndoEnabled(hasUnsavedChanges());
            pageListener.setRedoEnabled(!undone.isEmpty());
        }
    }

    private void redraw() {
        if (overlay != null) overlay.invalidate();
    }

    /** Draws the page's elements: a drawing as its line, a text as its words, any other element as its outline. */
    private class AnnotationOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        AnnotationOverlay(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            text.setTextSize(TEXT_SIZE);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            for (ElementInfo el : elements) {
                if ("text".equals(el.getAttribute("data-type"))) {
                    text.setColor(Color.parseColor(el.getAttribute("fill")));
                    canvas.drawText(String.valueOf(el.getAttribute("data-text")), num(el, "x"), num(el, "y") + num(el, "height"), text);
                    continue;
                }
                String points = "drawing".equals(el.getAttribute("data-type")) ? el.getAttribute("points") : null;
                paint.setColor(points != null ? Color.parseColor(el.getAttribute("stroke")) : 0xff1e88e5);
                if (points == null) {
                    canvas.drawRect(boundsOf(el), paint);
                    continue;
                }
                Path path = new Path();
                for (String p : points.trim().split("\\s+")) {
                    String[] xy = p.split(",");
                    float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                    if (path.isEmpty()) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                canvas.drawPath(path, paint);
            }
        }
    }

    /** A tap selects the topmost element under it (its menu shows) or clears the selection. */
    private void onTapped(MotionEvent e) {
        if (!interactive) {
            return;
        }
        selected = -1;
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (boundsOf(elements.get(i)).contains(e.getX(), e.getY())) {
                selected = i;
                break;
            }
        }
        if (pageListener == null) {
            return;
        }
        if (selected < 0) {
            pageListener.hideSelectContextMenu2();
            pageListener.onPageTouched(e);
            if (positionCommentEnabled && pageListener instanceof AnnotationLayer.AnnotationLayerListener) {
                ((AnnotationLayer.AnnotationLayerListener) pageListener)
                        .showCommentInput(e.getX(), e.getY());
            }
        } else {
            ElementInfo el = elements.get(selected);
            pageListener.showSelectContextMenu(boundsOf(el), toolOf(el), false, 0, false, false);
        }
    }

    public void addImageAnnotation(String path) {
        addElement(ELEMENT_IMAGE, "image", attrs("href", path, "x", 0f, "y", 0f, "width", 200f, "height", 200f));
    }

    public void addSignature(String path) {
        addElement(ELEMENT_SIGNATURE, "image", attrs("href", path, "data-type", "signature",
                "x", 0f, "y", 0f, "width", 240f, "height", 80f));
    }

    public void saveBubbleTag(BubbleTagData tag) {
        if (tag == null) {
            return;
        }
        addElement(ELEMENT_BUBBLE, "g", attrs("data-type", "bubble", "data-text", tag.text, "data-audio", tag.audioPath,
                "data-duration", tag.durationMs, "x", tag.x, "y", tag.y, "width", 48f, "height", 48f));
    }

    /** A sign field of the given type (60 signature, 70 initials, 80 date, 90 text, 100 check box ...). */
    public void addField(int type, float x, float y, float width, float height) {
        Map<String, String> a = attrs("data-type", "field", "data-field-type", type, "x", x, "y", y, "width", width, "height", height);
        SigningRequest signee = AnnotationManager.getInstance().getSignee();
        if (signee == null || signee.getSignFile() == null) {
            addElement(type, "rect", a);
            return;
        }
        // placing fields for a request: the field is the signee's, on its sign document
        ElementInfo el = new ElementInfo("rect", a);
        elements.add(el);
        redraw();
        PageElement field = new PageElement();
        field.setPageId(getPageId());
        field.setSvgTag(toSvg(el));
        field.setType(type);
        field.setClientUuid(UUID.randomUUID().toString());
        Document2 doc = signee.getSignFile();
        new DocumentListLoader().loadElements(doc, Collections.singletonList(field), null, null, new ResultCallback<List<PageElement>>() {
            @Override
            public void onSuccess(List<PageElement> placed) {
                SigneeElements mine = new SigneeElements();
                mine.setSigneeId(signee.getId());
                mine.setUserId(signee.getActor() == null ? null : signee.getActor().getUserId());
                mine.setOrderNumber(signee.getOrderNumber());
                List<String> ids = new ArrayList<>();
                for (SignatureElement e : signee.getElements()) ids.add(e.getId());
                for (PageElement e : placed) ids.add(e.getElementId());
                int index = elements.indexOf(el);
                if (index >= 0 && !placed.isEmpty()) {
                    Map<String, String> saved = new LinkedHashMap<>(el.getAttributes());
                    saved.put("id", placed.get(0).getElementId());
                    elements.set(index, new ElementInfo(el.getName(), saved));
                }
                mine.setElements(ids);
                new DocumentListLoader().load(doc, null, Collections.singletonList(mine), null, null);
            }
        });
    }

    /** Text elements open the text style popup, bubbles their tag; other elements have nothing to edit. */
    public void editSelected() {
        ElementInfo el = selectedElement();
        if (el == null || pageListener == null) {
            return;
        }
        RectF r = boundsOf(el);
        if (toolOf(el) == ToolType.Text) {
            TextTagData t = new TextTagData();
            t.text = el.getAttribute("data-text");
            t.fontName = el.getAttribute("font-family");
            t.bold = "bold".equals(el.getAttribute("font-weight"));
            t.italic = "italic".equals(el.getAttribute("font-style"));
            pageListener.showTextStyleSelectView2(t, r.centerX(), r.top);
        } else if (toolOf(el) == ToolType.AudioBubble) {
            BubbleTagData b = new BubbleTagData();
            b.x = r.left;
            b.y = r.top;
            b.text = el.getAttribute("data-text");
            b.audioPath = el.getAttribute("data-audio");
            pageListener.onBubbleTagSelected(b);
        }
    }

    /** Applies the text style to the selected text element and saves it. */
    public void updateTextTag(TextTagData t) {
        ElementInfo el = selectedElement();
        if (el == null || t == null) {
            return;
        }
        Map<String, String> a = new LinkedHashMap<>(el.getAttributes());
        a.put("data-type", "text");
        if (t.text != null) a.put("data-text", t.text);
        a.put("fill", String.format("#%08x", t.fontColor));
        a.put("stroke", String.format("#%08x", t.strokeColor));
        a.put("font-size", String.valueOf(t.fontSize));
        if (t.fontName != null) a.put("font-family", t.fontName);
        a.put("font-weight", t.bold ? "bold" : "normal");
        a.put("font-style", t.italic ? "italic" : "normal");
        ElementInfo updated = new ElementInfo("text", a);
        elements.set(selected, updated);
        save(updated);
    }

    public void deleteSelected() {
        ElementInfo el = selectedElement();
        if (el == null) {
            return;
        }
        elements.remove(selected);
        selected = -1;
        redraw();
        String id = el.getAttribute("id");
        if (id != null) {
            Element2 e = new Element2();
            e.setObjectId(getPage().getBinderId());
            e.setItemId(id);
            api().deleteElements(Collections.singletonList(e), null);
        }
        if (pageListener != null) {
            pageListener.hideSelectContextMenu2();
        }
    }

    /** Done: the selection is let go. */
    public void onPrimaryAction() {
        dismissBubble();
    }

    /** Copy: the selected element again, moved down and right by 10. */
    public void onSecondaryAction() {
        ElementInfo el = selectedElement();
        if (el == null) {
            return;
        }
        Map<String, String> a = new LinkedHashMap<>(el.getAttributes());
        a.remove("id");
        a.put("x", String.valueOf(num(el, "x") + 10));
        a.put("y", String.valueOf(num(el, "y") + 10));
        String points = el.getAttribute("points");
        if (points != null) {
            StringBuilder moved = new StringBuilder();
            for (String p : points.trim().split("\\s+")) {
                String[] xy = p.split(",");
                moved.append(moved.length() == 0 ? "" : " ").append(Float.parseFloat(xy[0]) + 10)
                        .append(',').append(Float.parseFloat(xy[1]) + 10);
            }
            a.put("points", moved.toString());
        }
        addElement(typeOf(el), el.getName(), a);
    }

    /** Sends the selected element to the page's element store (again, for one already saved) and lets it go. */
    public void sendSelected() {
        ElementInfo el = selectedElement();
        if (el != null) {
            save(el);
        }
        dismissBubble();
    }

    public void dismissBubble() {
        selected = -1;
        if (pageListener != null) {
            pageListener.hideSelectContextMenu2();
        }
    }

    public void getLocationOnScreen(int[] location) {
        if (getView() != null) {
            getView().getLocationOnScreen(location);
        } else {
            location[0] = 0;
            location[1] = 0;
        }
    }

    @Nullable
    private ElementInfo selectedElement() {
        return selected >= 0 && selected < elements.size() ? elements.get(selected) : null;
    }

    private MeetingApi api() {
        if (elementApi == null) {
            Item item = getPage();
            Page page = new Page();
            page.setObjectId(item.getBinderId());
            page.setItemId(item.getId());
            elementApi = new RequestConfig();
            elementApi.init(page, null);
        }
        return elementApi;
    }

    private void addElement(int type, String name, Map<String, String> attributes) {
        ElementInfo el = new ElementInfo(name, attributes);
        elements.add(el);
        selected = elements.size() - 1;
        redraw();
        save(el);
    }

    /** A new element is created on the page; a saved one (with an id) is updated. */
    private void save(ElementInfo el) {
        String svg = toSvg(el);
        String id = el.getAttribute("id");
        if (id != null) {
            Element2 e = new Element2();
            e.setObjectId(getPage().getBinderId());
            e.setItemId(id);
            api().saveElement(e, svg, null, null, null);
            return;
        }
        create(el, null);
    }

    /** Told whether an element was saved. */
    private interface Saved {
        void onSaved(boolean ok, String message);
    }

    /** Creates el on the page; once saved it carries its id. A refused one stays, unsaved. */
    private void create(ElementInfo el, @Nullable Saved saved) {
        saving++;
        api().createElement(getPage().getBinderId(), typeOf(el), Collections.singletonList(toSvg(el)), null,
                new ResultCallback<Element2>() {
                    @Override
                    public void onSuccess(Element2 created) {
                        int index = elements.indexOf(el);
                        if (index >= 0 && created != null) {
                            Map<String, String> a = new LinkedHashMap<>(el.getAttributes());
                            a.put("id", created.getId());
                            elements.set(index, new ElementInfo(el.getName(), a));
                            changed();
                        }
                        if (saved != null) saved.onSaved(true, null);
                        onSaveAnswered();
                    }

                    @Override
                    public void onError3(int code, String message) {
                        if (saved != null) saved.onSaved(false, message);
                        onSaveAnswered();
                    }
                }, false);
    }

    private void onSaveAnswered() {
        saving--;
        if (saving == 0 && !savedWaiters.isEmpty()) {
            List<ResultCallback<Void>> waiters = new ArrayList<>(savedWaiters);
            savedWaiters.clear();
            for (ResultCallback<Void> w : waiters) {
                w.onSuccess(null);
            }
        }
    }

    static String toSvg(ElementInfo el) {
        StringBuilder b = new StringBuilder("<").append(el.getName());
        for (Map.Entry<String, String> a : el.getAttributes().entrySet()) {
            b.append(' ').append(a.getKey()).append("=\"").append(TextUtils.htmlEncode(a.getValue())).append('"');
        }
        return b.append("/>").toString();
    }

    private static Map<String, String> attrs(Object... keyValues) {
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                a.put(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
            }
        }
        return a;
    }

    private static float num(ElementInfo el, String key) {
        try {
            return Float.parseFloat(el.getAttribute(key));
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    static RectF boundsOf(ElementInfo el) {
        float x = num(el, "x");
        float y = num(el, "y");
        return new RectF(x, y, x + num(el, "width"), y + num(el, "height"));
    }

    private static int typeOf(ElementInfo el) {
        String type = el.getAttribute("data-type");
        if ("field".equals(type)) return (int) num(el, "data-field-type");
        if ("signature".equals(type)) return ELEMENT_SIGNATURE;
        if ("bubble".equals(type)) return ELEMENT_BUBBLE;
        if ("text".equals(type)) return ELEMENT_TEXT;
        if ("drawing".equals(type)) return ELEMENT_DRAWING;
        return ELEMENT_IMAGE;
    }

    static ToolType toolOf(ElementInfo el) {
        switch (typeOf(el)) {
            case ELEMENT_SIGNATURE:
                return ToolType.Signature;
            case ELEMENT_BUBBLE:
                return ToolType.AudioBubble;
            case ELEMENT_TEXT:
                return ToolType.Text;
            case ELEMENT_IMAGE:
                return ToolType.Image;
            case ELEMENT_DRAWING:
                return ToolType.Handwriting;
            default:
                return ToolType.Sign;
        }
    }

    /** The fragment showing the page's content inside this page (an image page ...), or null. */
    @Nullable
    public Fragment getContentFragment() {
        if (!isAdded()) return null;
        List<Fragment> children = getChildFragmentManager().getFragments();
        return children.isEmpty() ? null : children.get(0);
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return getContentFragment();
    }

    /** Tells the user the page's image is of a kind that can't be shown. */
    public void showUnsupportedImageAlert() {
        if (getContext() != null) {
            MXAlertDialog.showMessage(getContext(),
                    getString(com.belrazo.binder.ui.R.string.My_Snapshots_Unsupported_Image_Format), null);
        }
    }

    private Toast titleToast;

    /** Shows the page's number and name briefly (show), or takes it away. */
    public void showPageTitleToast(boolean show) {
        if (titleToast != null) {
            titleToast.cancel();
            titleToast = null;
        }
        if (show && getContext() != null) {
            Item item = getCurrentItem();
            String name = item instanceof BinderFile ? ((BinderFile) item).getName() : null;
            String text = requireArguments().getInt(ARG_NUMBER) + (TextUtils.isEmpty(name) ? "" : " - " + name);
            titleToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            titleToast.show();
        }
    }

    /** Signing begins on this page once its pending saves are done (the callback hears when). */
    public void ensureSignSession(ResultCallback<Void> done) {
        setSignMode(true);
        finishSelection(done);
    }

    /** The item signed on this page, signing begun. */
    public Item ensureSignSessionItem() {
        setSignMode(true);
        return getCurrentItem();
    }

    /** The page gets ready for fields to be signed: no tool in hand, nothing selected. */
    public void prepareForSign() {
        setSignMode(true);
        resetTool();
        clearSelection();
    }

    /** The signee picked in the signee bar changed: the fields are drawn again for that signee. */
    public void updateSigneeSelection() {
        refreshSigner();
    }

    /** The id of the field selected on the page, or null when none is (or it is not saved yet). */
    @Nullable
    public String getSelectedElementId() {
        ElementInfo el = selectedElement();
        return el == null ? null : el.getAttribute("id");
    }

    /** The fields selected on the page, each named by page and element id; null when none is. */
    @Nullable
    public List<PageElement> getSelectedElements() {
        String id = getSelectedElementId();
        if (id == null) return null;
        PageElement e = new PageElement();
        e.setPageId(getPageId());
        e.setElementId(id);
        return Collections.singletonList(e);
    }

    /** The page's fields changed on the service (a signee reassigned): the page is drawn again. */
    public void showNoNetwork() {
        clearSelection();
        refreshView();
    }

    /** Field values were filled in; changed means the page is to be drawn again. */
    public void onDataChanged(boolean changed) {
        if (changed) refreshView();
    }

    /** The signer changed: the page's fields are drawn again for the new one. */
    public void refreshSigner() {
        refreshView();
    }

    /** The page's file was put in a folder: what the page shows is refreshed. */
    public void onFolderSelected(BinderFile folder) {
        dismissBubble();
        refreshView();
    }

    /** Picks the tool by its place among ToolType's values (out of range puts the tool down). */
    public void selectTool(int tool) {
        ToolType[] tools = ToolType.values();
        setTool(tool >= 0 && tool < tools.length ? tools[tool] : ToolType.None);
    }
}
