package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.page.PagePane;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pager.PagerArgs;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.TxnFolderVO;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;

import res.R;

import app.binder.signee.SignFieldView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import annotation.AnnotationManager;
import annotation.BubbleTagData;
import annotation.TextTagData;
import drawing.ToolType;

import app.core.AppContext;

import bubble.BubbleTextView;

import color.ColorUtils2;

import datepicker.TodoDatePicker;

import app.config.FeatureFlags;

import listener.AnnotationListener;
import listener.DateSelectCallback;

import parcel.ParcelUtils;

import permission.PermissionHelper;
import permission.PermissionRequest;

import popup.AnchoredPopup;

import settings.BinderSettings;
import app.element.ElementInfo;

import textstyle.TextStyleView;

import app.util.BinderUtil;
import app.util.ItemUtils;

import base.BaseFragment;

/**
 * A simple implementation of {@link BaseFragment} which supports for displaying doc/doc-collection
 * in viewpager.
 */
public abstract class PageViewFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, BinderPager.CorePagerListener, View.OnClickListener, PagerView.Listener,
        AnnotationListener, DialogFragmentBase.DateSelectionListener, View.OnDragListener {
    private static final String TAG = PageViewFragment.class.getSimpleName();

    /**
     * Shared by every instance of this class; showPageTitleToast posts its delayed title toasts
     * here.
     */
    private static Handler handler = new Handler();
    /**
     * Static, so the anonymous date listener built in selectDate reads whatever callback the
     * latest selectDate call stored; a second call replaces the first before it answers.
     */
    private static DateSelectCallback dateSelectCallback;

    /**
     * Set in onCreateView; many methods check it for null because it does not exist before the
     * view is created.
     */
    protected BinderPager pager;
    /**
     * The item the fragment opened on, rebuilt in onCreate as a new Page or BinderFile that
     * carries only the item id and object id from the parcel.
     */
    protected Item entity;
    /**
     * Set to true only by updateModeFlags, for a file whose transaction has a non-zero status in a
     * binder that is not temporary.
     */
    protected boolean pageLoaded = false;

    // vertical offset subtracted from drop positions on the pager
    protected int dragOffsetY;

    /**
     * Result of updateModeFlags: true for a transaction of type 30, or for a workflow transaction
     * in a user-type binder whose last workflow status is 20 or 30.
     */
    protected boolean signatureMode = false;

    /**
     * Comes from a binder folder or transaction folder argument, else the opened file's own
     * folder, else a fallback BinderFolderVO argument; viewState stores it as the current file.
     */
    private Attachment folder;
    /**
     * Holds only the object id from the binderId argument; isBinderReadOnly and updateModeFlags
     * read it.
     */
    protected Room binder;

    /**
     * Created in onCreateView; null-checked callers skip until then, while getPrimaryFragment2 and
     * the callers that use it expect it to exist.
     */
    protected BinderPagerAdapter pagerAdapter;
    /**
     * Built only when arguments are present; the comparators and hasViewState read it, and the
     * pager carries it as its tag.
     */
    protected PagerArgs viewState;
    /**
     * Forwards adapter changes to onDataChanged; registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private DataSetObserver adapterObserver;

    // props
    private boolean fullscreen;

    // single page toast
    private BinderFile lastSelectedPage;
    /**
     * Reused across title toasts, so a new title replaces the text of the earlier toast instead of
     * stacking another.
     */
    private Toast toast;

    /**
     * Replaced on every showTextStyleSelectView2 call; hideTextStyleSelectView2 and onDestroy
     * dismiss it.
     */
    private PopupWindow textStylePopup;
    /**
     * Built on the first showBubblePlayIndicator2 call and then reused for every later show or
     * hide.
     */
    private PopupWindow bubblePlayPopup;

    /**
     * Its anchor is set only when it is created, so hideSelectContextMenu2 nulls it and the next
     * show anchors to the new selection.
     */
    private AnchoredPopup contextMenuPopup;
    private AnchoredPopup bubbleTextPopup;
    /**
     * Inflated once and kept; the menu item fields below point into it and are shown or hidden
     * again on each showSelectContextMenu call.
     */
    private View contextMenuView;
    private AppCompatTextView menuDelete;
    private View deleteDivider;
    private AppCompatTextView menuEdit;
    private View editDivider;
    private AppCompatTextView menuRotate;
    private AppCompatTextView menuCopy;
    /**
     * Content of bubblePlayPopup; its drawable is cast to an AnimationDrawable so the animation
     * can be started and stopped.
     */
    private ImageView playIndicatorView;
    private AppCompatTextView menuSend;

    /**
     * Window position of the text style popup, first computed in showTextStyleSelectView2 and then
     * moved by its drag listener.
     */
    private int popupX;
    private int popupY;

    /*
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /*
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected(), position={}", position);

        // The toast is decided before lastSelectedPage is updated, because showPageTitleToast
        // compares the new page with the previous selection.
        showPageTitleToast(position);
        if (pagerAdapter != null) {
            // Stores the file behind the page, so a Page and its own file count as the same
            // selection in the next comparison.
            lastSelectedPage = asFile(pagerAdapter.getItem(position));
        }
    }

    /**
     * Refreshes the pages of the pager.
     */
    @Override
    public void refreshPages() {
        refreshPager();
    }

    /** The page area was laid out again (a size or rotation change): the pager measures again. */
    public void onLayoutChanged() {
        if (pager != null) {
            pager.requestLayout();
        }
    }

    private void refreshPager() {
        if (pager != null) {
            // Delegates to the pager's own refresh; nothing happens before onCreateView sets the
            // pager.
            pager.refresh();
        }
    }

    /*
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {}

    /*
     * @see com.belrazo.binder.ui.pager.BinderPager.CorePagerListener#onSingleTapConfirmed(android.view.MotionEvent)
     */
    @Override
    public void onSingleTapConfirmed(MotionEvent event) {

    }

    /**
     * Get current pager position, or -1 without a pager.
     */
    protected int getCurrentPosition() {
        if (pager != null) {
            return pager.getCurrentItem();
        }
        return -1;
    }

    public Item getCurrentPage() {
        // Returns null before onCreateView creates the adapter; otherwise it asks the adapter for
        // the item at the pager's current position.
        int currentPos = getCurrentPosition();
        if (pagerAdapter != null) {
            return pagerAdapter.getItem(currentPos);
        }
        return null;
    }

    protected void setCurrentPosition(int position) {
        if (pager != null) {
            // Passing false turns off smooth scrolling, so the pager moves straight to the target
            // position.
            pager.setCurrentItem(position, false);
        }
    }

    /**
     * Remove single page.
     *
     * @return always -1
     */
    protected int removePage(Item page) {
        if (pagerAdapter != null) {
            // Does nothing before the adapter exists; the return value does not depend on whether
            // the page was present.
            pagerAdapter.removeItem(page);
        }
        return -1;
    }

    /**
     * Subclasses supply the layout inflated in onCreateView; it must contain a BinderPager with
     * the id binder_pager.
     */
    protected abstract int getLayoutResId();

    /*
     * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");
        // All view state comes from the arguments; without them viewState, entity, folder and
        // binder stay null and only the adapter observer is created.
        if (getArguments() != null) {
            viewState = new PagerArgs();

            BinderFile file = null;
            Object vo = null;
            // A saved entity takes precedence over the argument one, so after recreation the
            // fragment reopens on the item that onSaveInstanceState recorded rather than the one
            // first opened.
            if (savedInstanceState != null) {
                vo = ParcelUtils.unwrap(savedInstanceState.getParcelable("entity"));
            }
            if (vo == null) {
                vo = ParcelUtils.unwrap(getArguments().getParcelable("entity"));
            }
            // For a Page, file becomes whatever getFile returns on the fresh object; file stays
            // null when the parcel is neither a page nor a file.
            if (vo instanceof BinderPageVO) {
                entity = new Page();
                BinderPageVO bp1 = (BinderPageVO) vo;
                entity.setItemId(bp1.getItemId());
                entity.setObjectId(bp1.getObjectId());
                file = ((Page) entity).getFile();
            } else if (vo instanceof BinderFileVO) {
                entity = new BinderFile();
                BinderFileVO bp1 = (BinderFileVO) vo;
                entity.setItemId(bp1.getItemId());
                entity.setObjectId(bp1.getObjectId());
                file = (BinderFile) entity;
            }

            // The folder argument is used first. The assignment inside the last condition sets
            // folder from the file, so the BinderFolderVO argument is read only when the file has
            // no folder.
            vo = ParcelUtils.unwrap(getArguments().getParcelable("folder"));
            if (vo instanceof BinderFolderVO) {
                folder = ((BinderFolderVO)vo).toBinderFolder();
            } else if (vo instanceof TxnFolderVO) {
                folder = ((TxnFolderVO)vo).toTxnFolder();
            } else if (file != null && (folder = file.getFolder()) == null) {
                vo = ParcelUtils.unwrap(getArguments().getParcelable("BinderFolderVO"));
                if (vo != null) {
                    folder = ((BinderFolderVO)vo).toBinderFolder();
                }
            }

            Transaction transaction = null;
            vo = ParcelUtils.unwrap(getArguments().getParcelable("transaction"));
            if (vo != null) {
                transaction = ((BinderTransactionVO)vo).toBinderTransaction();
            }
            boolean justShowThisFile = getArguments().getBoolean("extra_just_show_this_file", false);
            Log.i(TAG, "onCreate: transaction={} justShowThisFile={}", transaction, justShowThisFile);

            Task todo = null;
            vo = ParcelUtils.unwrap(getArguments().getParcelable("todo"));
            if (vo != null) {
                todo = ((BinderTodoVO)vo).toBinderTodo();
            }
            Log.i(TAG, "onCreate: todo={}", todo);

            Document2 signatureFile = null;
            vo = ParcelUtils.unwrap(getArguments().getParcelable("signatureFile"));
            if (vo != null) {
                signatureFile = ((BinderFileVO)vo).toSignatureFile();
            }
            Log.i(TAG, "onCreate: signatureFile={}", signatureFile);

            binder = new Room();
            binder.setObjectId(getArguments().getString("binderId"));

            // The sort type defaults to -1, which onPagesLoaded treats as no sorting; the ordering
            // defaults to 0, which the comparators treat as ascending.
            viewState.setPageIndex(getArguments().getInt("sortType", -1));
            viewState.setIndex(getArguments().getInt("sortOrdering", 0));
            viewState.setCurrentPage(entity);
            viewState.setCurrentFile(folder);
            viewState.setFolder(binder);
            viewState.setAttachments(todo);
            viewState.setDocumentSource(signatureFile);
            viewState.setQuery(transaction);
            viewState.setFilterEnabled(justShowThisFile);

            // Runs after binder is created just above, because updateModeFlags reads it.
            updateModeFlags(file);
        }

        // observer data set changes
        adapterObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }
        };
    }

    /*
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(getLayoutResId(), container, false);
        // The drag, core pager and page container listeners all point back at this fragment.
        pager = (BinderPager) view.findViewById(R.id.binder_pager);
        pager.setOnDragListener(PageViewFragment.this);
        pager.setOnCorePagerListener(this);
        pager.setOnPageContainerListener(this);
        if (pager == null) {
            throw new IllegalStateException("No pager component found!");
        }
        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(0);
        // The pager carries viewState as its tag; the tag is null when the fragment had no
        // arguments.
        pager.setTag(viewState);

        // A child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new BinderPagerAdapter(super.getChildFragmentManager());
        pagerAdapter.setListener(this);

        // Associate listeners for each page.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fr : getChildFragmentManager().getFragments()) {
                if (fr instanceof PageFragment) {
                    ((PageFragment) fr).setPageListener(this);
                }
            }
        }

        pagerAdapter.registerDataSetObserver(adapterObserver);
        pager.setAdapter(pagerAdapter);

        return view;
    }

    /*
     * @see androidx.fragment.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Each onCreateView builds a new adapter and registers the observer on it, so the old
        // adapter is released from the observer here.
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    /*
     * @see androidx.fragment.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration to the pager; this expects the view to exist.
        pager.dispatchConfigurationChanged(newConfig);
    }

    /*
     * @see androidx.fragment.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Child views and the page change listener are removed from the pager, then each popup
        // still showing is dismissed and its reference dropped; popups already hidden keep their
        // references.
        if (pager != null) {
            pager.removeAllViews();
            pager.removeOnPageChangeListener(this);
        }
        if (contextMenuPopup != null && contextMenuPopup.isShowing()) {
            contextMenuPopup.dismiss();
            contextMenuPopup = null;
        }
        if (textStylePopup != null && textStylePopup.isShowing()) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
        if (bubbleTextPopup != null && bubbleTextPopup.isShowing()) {
            bubbleTextPopup.dismiss();
            bubbleTextPopup = null;
        }
        if (bubblePlayPopup != null && bubblePlayPopup.isShowing()) {
            bubblePlayPopup.dismiss();
            bubblePlayPopup = null;
        }
    }

    /*
     * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    /*
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Saves the item at the pager's current position as the entity parcel that onCreate reads
        // first; nothing is saved if the view or adapter is missing or the item is neither a Page
        // nor a BinderFile.
        super.onSaveInstanceState(outstate);
        if (pager != null) {
            int position = pager.getCurrentItem();
            if (pagerAdapter != null) {
                Item page = pagerAdapter.getItem(position);
                if (page instanceof Page) {
                    BinderPageVO vo = new BinderPageVO();
                    vo.copyFrom((Page)page);
                    outstate.putParcelable("entity", ParcelUtils.wrap(vo));
                } else if (page instanceof BinderFile) {
                    BinderFileVO vo = new BinderFileVO();
                    vo.copyFrom((BinderFile)page);
                    outstate.putParcelable("entity", ParcelUtils.wrap(vo));
                }
            }
        }
    }

    /**
     * Sorts pages according to the sort type of the view state.
     */
    public Comparator<Item> pageComparator = new Comparator<Item>() {
        @Override
        public int compare(Item arg1, Item arg2) {
            // Sort type 0 compares names and 2 compares display titles; every other value compares
            // update times. Both name and title comparisons fall back to dates.
            int index = viewState.getPageIndex();
            if (index == 0) {
                return compareByNameThenDate(arg1, arg2);
            }
            else if (index == 2) {
                return compareByTitleThenDate(arg1, arg2);
            }

            // in default we sort by date ...
            return compareByDate(arg1, arg2);
        }
    };

    @Override
    public void onPagesLoaded(List<Item> pages) {
        // sort collection
        if (viewState != null && viewState.getPageIndex() != -1) {
            // Sorts the given list in place; with no viewState or a sort type of -1, the loader's
            // order is kept.
            Collections.sort(pages, pageComparator);
        }
    }

    @Override
    public void showErrorDialog() {
        // The confirm callback is empty, so the button only closes the alert.
        MXAlertDialog.showAlertWithButton(getHostActivity(), getString(R.string.TXN_NOTIFICATION_Sign_title), getString(R.string.TODO_THIS_ITEM_CAN_NOT_BE_SIGNED_RESIGN), R.string.E_SIGN_DOCUMENT,
                new MXAlertDialog.Callback() {
                    @Override
                    public void onConfirm() {
                    }
                });
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each menu id maps to an action on the page fragment now showing; getPrimaryFragment2 is
        // not null-checked here, so a page must be primary.
        if (v.getId() == R.id.menu_edit) {
            getPrimaryFragment2().editSelected();
        } else if (v.getId() == R.id.menu_delete) {
            getPrimaryFragment2().deleteSelected();
        }
        else if (v.getId() == R.id.menu_rotate) {
            getPrimaryFragment2().deleteSelected();
        } else if (v.getId() == R.id.menu_primary) {
            getPrimaryFragment2().onPrimaryAction();
        } else if (v.getId() == R.id.menu_secondary) {
            getPrimaryFragment2().onSecondaryAction();
        }
        else if (v.getId() == R.id.menu_send) {
            getPrimaryFragment2().sendSelected();
        }
    }

    /*
     * @see androidx.fragment.app.Fragment#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 201 is the request that openImagePicker starts, so this branch handles the picked
        // image.
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                // With the mime-type flag on, the picker accepts any type, so the resolved type is
                // checked here; an unsupported type shows an alert and stops, while a null uri
                // skips the check.
                if (FeatureFlags.getInstance().isEnabled(R.bool.image_mime_types_enabled)) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String type = getContext().getContentResolver().getType(uri);
                        if (!isImageTypeSupported(type)) {
                            Log.e(TAG, "The image file is not supported.");
                            return;
                        }
                    }
                }
                // The picked image is saved to a local path, and the page fragment turns that path
                // into an image annotation; a null path is only logged.
                String path = AndroidUtils.savePickedImage(getContext(), data);
                if (path != null) {
                    if (getPrimaryFragment2() != null) {
                        getPrimaryFragment2().addImageAnnotation(path);
                    } else {
                        Log.i(TAG, "getPrimaryFragment() is null.");
                    }
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 202 || requestCode == 204) {
            // Codes 202 and 204 both return a signature image path in KEY_SIGN_FILE_PATH, which is
            // passed to the page as it is.
            if (resultCode == Activity.RESULT_OK) {
                String signaturePath = data.getStringExtra("KEY_SIGN_FILE_PATH");
                getPrimaryFragment2().addSignature(signaturePath);
            }
        } else if (requestCode == 203) {
            // Code 203 returns a BubbleTagData parcel that the page saves.
            if (resultCode == Activity.RESULT_OK) {
                BubbleTagData tagData1 = data.getParcelableExtra("BubbleTagData");
                getPrimaryFragment2().saveBubbleTag(tagData1);
            }
        }
    }

    protected boolean isBinderReadOnly() {
        return BinderUtil.isReadOnly(binder);
    }

    protected void setFullscreen(boolean fullscreen) {
        // The flag is stored first, then the orientation is locked while fullscreen and unlocked
        // when it ends.
        this.fullscreen = fullscreen;
        if (this.fullscreen) {
            AndroidUtils.lockOrientation(true, getHostActivity());
        } else {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
    }

    public Item getEntity() {
        return entity;
    }

    protected boolean isFullscreen() {
        return this.fullscreen;
    }

    /** The page on screen as the screen drives it, or null before the pager shows one. */
    public PagePane getPrimaryPageFragment() {
        return getPrimaryFragment2();
    }

    /** The page on screen, or null before the pager shows one. */
    public PageFragment getPrimaryFragment() {
        return getPrimaryFragment2();
    }

    /**
     * Casts the adapter's primary fragment, so the adapter from onCreateView must exist; the
     * result is null while no page is primary.
     */
    public PageFragment getPrimaryFragment2() {
        return (PageFragment)pagerAdapter.getPrimaryFragment();
    }

    /**
     * Hook for subclasses, reached through the adapter observer on each data set change; it is
     * empty here.
     */
    protected void onDataChanged() {
    }

    @Override
    public void selectDate(DateSelectCallback callback, String value) {
        // Stored in the static field that the date listener reads when a date is picked.
        dateSelectCallback = callback;
        Log.d(TAG, "selectDate");
        TodoDatePicker datePickerDialog = new TodoDatePicker();
        final Calendar calendar = Calendar.getInstance();

        // The same locale-based format parses the incoming value and formats the result, so the
        // callback gets text in the same format it sent.
        final SimpleDateFormat dateFormat = createDateFormat();
        // An empty or unparseable value leaves the calendar on today, which becomes the picker's
        // starting date.
        if (!TextUtils.isEmpty(value)) {
            try {
                Date date = dateFormat.parse(value);

                if (date != null) {
                    calendar.setTimeInMillis(date.getTime());
                }
            } catch (ParseException e) {
                Log.w(TAG, "selectDate: unknown date format -> {}", value);
                e.printStackTrace();
            }
        }

        datePickerDialog.setTitle(null);
        datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {
            public void Ab(DatePickerDialog view, Calendar dateTime) {

            }

            @Override
            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                calendar.set(year, month, day);

                // A fresh calendar keeps the current time of day and takes only the picked year,
                // month and day; the month is zero-based, as Calendar expects.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, day);

                dateSelectCallback.onDateSelected(dateFormat.format(cal.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Dates before the start of 1970 cannot be picked.
        Calendar MIN_DATE = Calendar.getInstance();
        MIN_DATE.set(1970, Calendar.JANUARY, 1);

        // The dark theme follows the system setting only from Q onward; older releases keep the
        // picker's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AndroidUtils.isDarkThemeEnabled(getContext()));
        }
        datePickerDialog.setMinDate(MIN_DATE);
        // The accent comes from the theme's accent_color attribute, with 0 as the fallback.
        datePickerDialog.setAccentColor(ColorUtils2.getColor(getContext(), R.attr.accent_color, 0));
        AndroidUtils.showDatePicker(this, datePickerDialog, "selectDate");
    }

    /**
     * Format the date label.
     *
     * @return always null
     */
    @Override
    public String formatDateLabel(Date date) {
        // currently we have no date label here ...
        return null;
    }

    private static SimpleDateFormat createDateFormat() {

        // 1. first we just try with yyyy.mm.dd ...

        String format = "yyyy.MM.dd";
        // getBestDateTimePattern rearranges the year, month and day fields for the default locale,
        // so the order and separators follow the user's region.
        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);

        // 2. Now if we find a format according to 'locale' we use it
        if (!TextUtils.isEmpty(format)) {
            // The one-argument SimpleDateFormat constructor also uses the default locale for its
            // symbols.
            return new SimpleDateFormat(format);
        }

        // 3. the fallback is dd/MM/yyyy ...
        format = "dd/MM/yyyy";

        // Reached only if the locale lookup returns an empty pattern.
        return new SimpleDateFormat(format);
    }

    @Override
    public void onPageTouched(MotionEvent e) {
    }

    private void updateModeFlags(BinderFile file) {
        // Without a file there is no transaction to inspect, so both flags keep their defaults.
        if (file == null)
            return;
        Transaction txn = file.getTransaction();
        // A transaction status of 0 leaves the flags unchanged; a temporary binder also returns
        // before pageLoaded is set.
        if (txn != null && txn.getStatus() != 0) {
            if (binder != null && binder.isTemp()) {
                return;
            }
            pageLoaded = true;
            boolean sign = false;
            // Type 30 turns signature mode on by itself; otherwise it needs a workflow, a
            // user-type binder and a last workflow status of 20 or 30.
            if (txn.getType() == 30) {
                sign = true;
            } else if (txn.getWorkflow() != null && binder != null && binder.isUserType()) {
                sign = (binder.getLastWorkflow().getStatus() == 20) || (binder.getLastWorkflow().getStatus() == 30);
            }
            signatureMode = sign;
        }
    }

    @Override
    public void onPagePrepared() {
    }

    @Override
    public void onPageDetached() {
    }

    @Override
    public void showSelectContextMenu(RectF rectF, ToolType toolType, boolean isMultipleSelect, int rotatedXY, boolean isReadOnly, boolean sendEnable) {
        // The menu shows only when the selection lies strictly inside the pager; touching or
        // crossing an edge returns with no menu. For example, with a pager 1080 wide, a rect whose
        // right is 1080 is rejected.
        if(rectF.left <= 0 || rectF.right >= pager.getWidth() || rectF.bottom >= pager.getHeight()|| rectF.top <= 0){
            return;
        }
        // Sign selections in annotation mode 2 get no menu.
        if(toolType == ToolType.Sign && AnnotationManager.getInstance().getMode() == 2){
            return;
        }
        // The menu view is inflated and wired once; later calls only change which items are
        // visible.
        if (contextMenuView == null) {
            contextMenuView = LayoutInflater.from(getHostActivity()).inflate(R.layout.annotation_select_menu,
                    null);
            contextMenuView.findViewById(R.id.menu_primary).setOnClickListener(this);
            contextMenuView.findViewById(R.id.menu_secondary).setOnClickListener(this);
            editDivider = contextMenuView.findViewById(R.id.divider_edit);
            deleteDivider = contextMenuView.findViewById(R.id.divider_delete);
            menuEdit = (AppCompatTextView) contextMenuView.findViewById(R.id.menu_edit);
            menuDelete = (AppCompatTextView) contextMenuView.findViewById(R.id.menu_delete);
            menuEdit.setOnClickListener(this);
            menuDelete.setOnClickListener(this);

            menuRotate=(AppCompatTextView) contextMenuView.findViewById(R.id.menu_rotate);
            menuRotate.setOnClickListener(this);

            menuCopy=(AppCompatTextView) contextMenuView.findViewById(R.id.menu_copy);
            menuCopy.setOnClickListener(this);

            menuSend = (AppCompatTextView) contextMenuView.findViewById(R.id.menu_send);
            menuSend.setOnClickListener(this);
        }
        // A menu already on screen is left as it is, even if the selection or tool changed, until
        // hideSelectContextMenu2 dismisses it.
        if(contextMenuPopup != null && contextMenuPopup.isShowing()){
            return;
        }
        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rectF, toolType, isMultipleSelect);
        if (toolType == ToolType.Signature || toolType == ToolType.Text || toolType == ToolType.AudioBubble) {
            // Signature, text and audio bubble selections offer edit, delete and the secondary
            // action, with rotate, copy and send hidden.
            menuEdit.setVisibility(View.VISIBLE);
            editDivider.setVisibility(View.VISIBLE);
            menuDelete.setVisibility(View.VISIBLE);
            deleteDivider.setVisibility(View.VISIBLE);
            menuRotate.setVisibility(View.GONE);
            menuCopy.setVisibility(View.GONE);
            menuSend.setVisibility(View.GONE);
            contextMenuView.findViewById(R.id.menu_secondary).setVisibility(View.VISIBLE);

        } else if(toolType == ToolType.Sign) {
            // Sign selections hide edit and the secondary action; the rest depends on the
            // annotation manager's mode.
            menuEdit.setVisibility(View.GONE);
            editDivider.setVisibility(View.GONE);
            contextMenuView.findViewById(R.id.menu_secondary).setVisibility(View.GONE);

            if(AnnotationManager.getInstance().getMode() == 1) {
                // In mode 1 the primary item reads Done. Rotate shows only for a rotation value of
                // 90 on a selection that is neither read-only nor sendable, and copy follows
                // isQuickActionEnabled.
                contextMenuView.findViewById(R.id.menu_primary).setVisibility(View.VISIBLE);
                ((AppCompatTextView) contextMenuView.findViewById(R.id.menu_primary)).setText(R.string.Done);
                contextMenuView.findViewById(R.id.menu_tertiary).setVisibility(View.GONE);

                menuRotate.setVisibility((rotatedXY == 90) && !isReadOnly && !sendEnable ? View.VISIBLE: View.GONE);
                menuCopy.setVisibility(isQuickActionEnabled() ? View.VISIBLE : View.GONE);

                menuDelete.setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);
            } else if (AnnotationManager.getInstance().getMode() == 4){
                // In mode 4 the send item shows only when sending is enabled and the rotation
                // value is 90 or 100; only 90 replaces its click handler with onMenuSendClicked,
                // while 100 keeps the onClick route.
                contextMenuView.findViewById(R.id.menu_primary).setVisibility(View.VISIBLE);
                ((AppCompatTextView) contextMenuView.findViewById(R.id.menu_primary)).setText(R.string.Done);
                contextMenuView.findViewById(R.id.menu_tertiary).setVisibility(View.GONE);

                menuDelete.setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);

                if(sendEnable) {
                    if (rotatedXY == 90) {
                        menuSend.setVisibility(View.VISIBLE);
                        menuSend.setOnClickListener(this::onMenuSendClicked);
                        updateMenuSendText();
                    } else if (rotatedXY == 100) {
                        menuSend.setVisibility(View.VISIBLE);
                        updateMenuSendText();
                    }
                } else {
                    menuSend.setVisibility(View.GONE);
                }

                ((AppCompatTextView) contextMenuView.findViewById(R.id.menu_primary)).setText(R.string.Done);

            }else if(AnnotationManager.getInstance().getMode() == 2) {
                contextMenuView.findViewById(R.id.menu_primary).setVisibility(View.GONE);
                contextMenuView.findViewById(R.id.menu_tertiary).setVisibility(View.GONE);
                deleteDivider.setVisibility(View.GONE);
                menuDelete.setVisibility(View.GONE);

                updateMenuSendText();
            }
        } else {
            // Other tools offer edit only for a single selection, plus the secondary action.
            menuEdit.setVisibility(isMultipleSelect? View.GONE : View.VISIBLE);
            editDivider.setVisibility(isMultipleSelect? View.GONE : View.VISIBLE);
            menuDelete.setVisibility(View.GONE);
            deleteDivider.setVisibility(View.GONE);
            menuRotate.setVisibility(View.GONE);
            menuCopy.setVisibility(View.GONE);
            menuSend.setVisibility(View.GONE);
            contextMenuView.findViewById(R.id.menu_secondary).setVisibility(View.VISIBLE);
        }
        if (contextMenuPopup == null) {
            // The anchor rect is set only here, at creation, after toWindowRect moves it into
            // window coordinates.
            contextMenuPopup= new AnchoredPopup(contextMenuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .setGravity(4)
                    .setAnchorRect(toWindowRect(rectF))
                    .setBackgroundColor(Color.BLACK);
        }

        // Shown over the activity's decor view, so it floats above the pager rather than inside
        // it.
        contextMenuPopup.show(getHostActivity().getWindow().getDecorView());
    }

    private void onMenuSendClicked(View view) {
        getPrimaryFragment2().sendSelected();
    }

    private void updateMenuSendText() {
        // A target of type 100 is cast to BinderSettings. An editable target reads Move and
        // Reposition when the page has elements and Position when it has none; a target that
        // cannot be edited reads Add Another or Send For Signature in the same way. Any other
        // target, or none, reads Post to Chat.
        if (AnnotationManager.getInstance().getTarget() != null && AnnotationManager.getInstance().getTarget().getType() == 100) {
            BinderSettings binderSettings = (BinderSettings) AnnotationManager.getInstance().getTarget();
            List<ElementInfo> infos = getPrimaryFragment2().getElements();
            // A null or empty element list counts as no elements.
            boolean hasElement = infos != null && infos.size() > 0;
            if (binderSettings.isEditable()) {
                menuSend.setText(hasElement ? R.string.Move_and_Reposition : R.string.Position);
            } else {
                menuSend.setText(hasElement ? R.string.Add_Another : R.string.Send_For_Signature);
            }
        } else {
            menuSend.setText(R.string.Post_to_Chat);
        }
    }

    public boolean isQuickActionEnabled() {
        // Subclasses can return false to hide the copy item that mode 1 of a Sign selection shows.
        return true;
    }

    @Override
    public void hideSelectContextMenu2() {
        if (contextMenuPopup != null && contextMenuPopup.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            contextMenuPopup.dismiss();
            // Dropping the reference makes the next show build a new popup anchored to the new
            // selection.
            contextMenuPopup = null;
        }
    }

    @Override
    public void showTextStyleSelectView2(TextTagData t, float centerX, float bottomY) {
        Log.d(TAG, "showTextStyleSelectView() called with: textTagData = [" + t + "], x = [" + centerX + "], y = [" + bottomY + "]");
        // A new style view and a new popup are built on every call.
        TextStyleView textStyleView = new TextStyleView(getHostActivity());
        textStyleView.prepare();
        // Dragging the view moves the popup. On down, the offset between the popup position and
        // the finger is kept, and each move places the popup at the finger plus that offset. For
        // example, popup x 100 and finger 160 give offset -60, so a move to 200 puts the popup at
        // 140.
        textStyleView.setOnTouchListener(new View.OnTouchListener() {

            private float offsetX;
            private float offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        offsetX = popupX - event.getRawX();
                        offsetY = popupY - event.getRawY();

                        break;

                    case MotionEvent.ACTION_MOVE:
                        popupX = (int) (event.getRawX() + offsetX);
                        popupY = (int) (event.getRawY() + offsetY);
                        if (textStylePopup != null) {
                            textStylePopup.update(popupX, popupY, -2, -2);
                        }
                        break;
                }

                // Returning true claims the down event, which keeps the later move events coming
                // to this listener.
                return true;
            }
        });
        textStyleView.setTextTagData(t);
        // Measured before it is shown, so its size is known for centring the popup.
        textStyleView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Each style change edits the shared TextTagData and sends the same object back to the
        // page to redraw.
        textStyleView.setListener(new TextStyleView.Listener() {
            @Override
            public void onFontColorChanged(int color) {
                t.fontColor = color;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onStrokeColorChanged(int color) {
                t.strokeColor = color;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onFontSizeIncreased() {
                // Each tap changes the font size by one step.
                t.fontSize += 1;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onFontNameChanged(String typefaceName) {
                t.fontName = typefaceName;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onFontSizeDecreased() {
                t.fontSize -= 1;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onBoldChanged(boolean isBold) {
                t.bold = isBold;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onItalicChanged(boolean isItalic) {
                t.italic = isItalic;
                getPrimaryFragment2().updateTextTag(t);
            }

            @Override
            public void onDismissRequested() {
                getPrimaryFragment2().dismissBubble();
            }
        });

        // Centres the view on centerX and puts its bottom edge at bottomY; for a view 300 wide and
        // 80 high with centerX 500 and bottomY 400, the popup starts at 350, 320.
        popupX = (int) centerX - textStyleView.getMeasuredWidth() / 2;
        popupY = (int) bottomY - textStyleView.getMeasuredHeight();

        textStylePopup = new PopupWindow(textStyleView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Touches outside the popup are not delivered to it; hideTextStyleSelectView2 closes it.
        textStylePopup.setOutsideTouchable(false);
        textStylePopup.showAtLocation(getHostActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, popupX, popupY);
    }

    @Override
    public void hideTextStyleSelectView2() {
        Log.d(TAG, "hideTextStyleSelectView() called with: ");
        if (textStylePopup != null) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
    }

    @Override
    public void showBubblePlayIndicator2(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        // Skipped while the fragment is not attached, since resources and context are needed
        // below.
        if (isAdded()) {
            int indicatorWidth = (int) getResources().getDimension(R.dimen.bubble_indicator_size);
            int indicatorHeight = indicatorWidth;
            // The indicator is square, with its side read from bubble_indicator_size; the view and
            // popup are made once and reused.
            if (bubblePlayPopup == null) {
                playIndicatorView = new ImageView(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
                playIndicatorView.setLayoutParams(params);
                playIndicatorView.getLayoutParams().height = indicatorHeight;
                playIndicatorView.getLayoutParams().width = indicatorWidth;
                playIndicatorView.setImageResource(R.drawable.bubble_audio_indicator);
                playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                bubblePlayPopup = new PopupWindow(playIndicatorView, -2, -2);
            }
            // The view's drawable must be an AnimationDrawable for the cast to succeed.
            final AnimationDrawable pageDrawable = (AnimationDrawable) playIndicatorView.getDrawable();

            if (isShow) {
                // Centres the indicator on the item: with a 48 pixel indicator and an item centred
                // at 200, 600 in window space, the popup is placed at 176, 576.
                int xOffset = indicatorWidth / 2;
                int yOffset = indicatorHeight / 2;
                // toWindowRect shifts only the vertical position into window coordinates.
                rectF = toWindowRect(rectF);
                float itemCenterX = rectF.centerX();
                float itemCenterY = rectF.centerY();
                bubblePlayPopup
                        .showAtLocation(
                                getHostActivity().getWindow().getDecorView(),
                                Gravity.TOP | Gravity.LEFT,
                                (int) itemCenterX - xOffset, (int) itemCenterY - yOffset);
                pageDrawable.start();
            } else {
                // Hiding stops the animation before dismissing; a hide that comes first still
                // creates the popup but never shows it.
                pageDrawable.stop();
                bubblePlayPopup.dismiss();
            }
        }

    }

    @Override
    public void showBubbleText2(String text, float textCenterX, float textCenterY, Integer fontColor, float fontSize, Integer strokeColor, float strokeWidth, Typeface typeface) {
        Log.d(TAG, "showBubbleText() called with: text = [" + text + "], x = [" + textCenterX + "], y = [" + textCenterY +
                "], fontColor = [" + fontColor + "], fontSize = [" + fontSize + "], strokeColor = [" + strokeColor +
                "], strokeWidth = [" + strokeWidth + "], typeface = [" + typeface + "]");
        // Wraps the styled text in a vertical layout and anchors the popup to the single point at
        // the text's centre.
        LinearLayout bubbleTextContentView = new LinearLayout(getHostActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bubbleTextContentView.setOrientation(LinearLayout.VERTICAL);

        TextView bubbleText = new BubbleTextView(getHostActivity(), fontColor, fontSize, strokeColor, strokeWidth, typeface);
        bubbleText.setText(text);
        bubbleTextContentView.addView(bubbleText, lp);
        bubbleTextPopup = new AnchoredPopup(bubbleTextContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setGravity(4)
                .setAnchorRect(new RectF(textCenterX, textCenterY, textCenterX, textCenterY))
                .setAnimation(R.style.BubbleTextPopupAnimation)
                .setTouchEnabled(true);

        bubbleTextPopup.show(getHostActivity().getWindow().getDecorView());
        // The pager is told a popup is up while it shows, and the dismiss listener clears the flag
        // again.
        pager.setPopupShowing(true);
        bubbleTextPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pager.setPopupShowing(false);
            }
        });
    }

    /**
     * Copies the rect and adds the page's vertical screen offset to top and bottom, leaving left
     * and right unchanged. For example, a page at screen y 150 turns top 20 and bottom 80 into 170
     * and 230.
     */
    public RectF toWindowRect(RectF r) {
        RectF rf = new RectF(r);
        int[] location = new int[2];
        getPrimaryFragment2().getLocationOnScreen(location);
        rf.top = rf.top + location[1];
        rf.bottom = rf.bottom + location[1];
        return rf;
    }

    @Override
    public void onPageRemoved(String page) {
    }

    @Override
    public void onPageNamesChanged(String oldName, String newName) {
    }

    @Override
    public void onPageProgress(String path, long current, long total) {

    }

    @Override
    public void onPageIndexChanged(int pageIndex) {
        // Treated like a swipe, so the title toast and the lastSelectedPage update run for the new
        // index.
        onPageSelected(pageIndex);
    }

    @Override
    public boolean hasViewState() {
        return viewState != null && viewState.getAttachments() != null;
    }

    @Override
    public void onLoadMore() {

    }

    private void showPageTitleToast(int position) {
        if (pagerAdapter == null) {
            return;
        }

        // Neighbours are looked up at position minus one and plus one; asFile turns anything that
        // is not a page or a file into null.
        final Item previousPage = asFile(pagerAdapter.getItem(position - 1));
        final Item nextPage = asFile(pagerAdapter.getItem(position + 1));
        final BinderFile page = asFile(pagerAdapter.getItem(position));
        // A title shows only when the file differs from the last selection and a neighbour belongs
        // to the same file, that is, when the pager enters a new file with more than one page
        // here.
        if ( page != null && !page.equals(lastSelectedPage)) {
            if ((previousPage != null && previousPage.equals(page)) ||
                    (nextPage != null && nextPage.equals(page))) {
                final String title = page.getTitle();
                // Files without a title get no toast.
                if (TextUtils.isEmpty(title)) {
                    return;
                }
                // The toast waits one second, and annotation mode 4 is checked when the task runs,
                // not when it is posted.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if(AnnotationManager.getInstance().getMode() == 4){
                            return;
                        }
                        if (toast == null) {
                            // Built with the application context, so it does not hold the
                            // activity; later runs only change its text.
                            toast = Toast.makeText(AppContext.getApplicationContext(), title, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                        } else {
                            toast.setText(title);
                        }
                        toast.show();
                    }
                };
                handler.postDelayed(task, 1000);
            }
        } else if (lastSelectedPage != null && lastSelectedPage.equals(page)) {
            // the last selected page is selected again, so drop its toast
            if (toast != null) toast.cancel();
        }
    }

    /**
     * Pages resolve to their file and files to themselves; anything else, including null, gives
     * null.
     */
    protected BinderFile asFile(Item page) {
        if (page instanceof Page) {
            return ((Page)page).getFile();
        } else if (page instanceof BinderFile) {
            return (BinderFile)page;
        }
        return null;
    }

    /**
     * Returns UNKNOWN for a page without a file and for any other type.
     */
    public String getPageTitle(Item page) {
        if (page instanceof Page) {
            BinderFile f = ((Page)page).getFile();
            if (f != null) {
                return ItemUtils.getDisplayNameOf(f);
            }
        } else if (page instanceof BinderFile) {
            return ItemUtils.getDisplayNameOf((BinderFile)page);
        }
        return "UNKNOWN";
    }

    private int compareByDate(Item s1, Item s2) {
        // Items that are neither pages nor files, and pages without a file, count as time 0 and so
        // sort as the oldest.
        long l1 = 0;
        long l2 = 0;
        if (s1 instanceof Page) {
            BinderFile f = ((Page)s1).getFile();
            l1 = f != null ? f.getUpdatedTime() : 0;
        } else if (s1 instanceof BinderFile) {
            l1 = ((BinderFile)s1).getUpdatedTime();
        }

        if (s2 instanceof Page) {
            BinderFile f = ((Page)s2).getFile();
            l2 = f != null ? f.getUpdatedTime() : 0;
        } else if (s2 instanceof BinderFile) {
            l2 = ((BinderFile)s2).getUpdatedTime();
        }

        // Ordering 0 puts older items first; any other ordering, or no viewState, puts newer items
        // first. For example, times 100 and 200 give -1 with ordering 0 and 1 otherwise.
        if (l1 < l2) {
            return viewState == null || viewState.getIndex() != 0 ? 1 : -1;
        } else if (l1 > l2) {
            return viewState == null || viewState.getIndex() != 0 ? -1 : 1;
        } else {
            return 0;
        }
    }

    private int compareByNameThenDate(Item s1, Item s2) {
        int state = 0;
        String n1 = ItemUtils.getRawName(s1);
        String n2 = ItemUtils.getRawName(s2);
        // Names are compared ignoring case only when both are non-empty; if either is empty, or
        // they match ignoring case, the order falls to compareByDate. With ordering 0, apple comes
        // before Banana; otherwise the sign is flipped.
        if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
            int index = n1.compareToIgnoreCase(n2);
            if (index != 0) {
                return viewState == null || viewState.getIndex() != 0 ? -index : index;
            }
        }
        // if names are the same or the names are empty, we sort with date
        state = compareByDate(s1, s2);
        return state;
    }

    /**
     * Same rule as compareByNameThenDate but on display titles from getPageTitle, so an UNKNOWN
     * title is compared like any other name.
     */
    private int compareByTitleThenDate(Item s1, Item s2) {
        int state = 0;
        String n1 = getPageTitle(s1);
        String n2 = getPageTitle(s2);
        if (!TextUtils.isEmpty(n1) && !TextUtils.isEmpty(n2)) {
            int index = n1.compareToIgnoreCase(n2);
            if (index != 0) {
                return viewState == null || viewState.getIndex() != 0 ? -index : index;
            }
        }
        // if names are the same or the names are empty, we sort with date
        state = compareByDate(s1, s2);
        return state;
    }

    @Override
    public void openImagePicker() {
        FragmentActivity a = getHostActivity();
        // Without a host activity no permission can be requested, so the call does nothing.
        if (a == null) {
            return;
        }
        // The picker starts only after request 20150 is granted; nothing here runs on denial.
        PermissionHelper.request(a, 20150, new PermissionRequest.Callback(){
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        boolean useMimeTypes = FeatureFlags.getInstance().isEnabled(R.bool.image_mime_types_enabled);
                        // With the flag off, any image type can be picked; with it on, the picker
                        // opens for all types narrowed by EXTRA_MIME_TYPES to the supported list,
                        // and onActivityResult checks the result again.
                        if (!useMimeTypes) {
                            intent.setType("image/*");
                        } else {
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, getImageMimeTypes());
                        }
                        // Started from this fragment, so the result comes back to onActivityResult
                        // with code 201.
                        startActivityForResult(intent, 201);
                    }
                }
        );
    }

    /**
     * Check if the mimeType is a supported image type. If not, show an alert.
     * @param mimeType The mimeType of the image.
     * @return True if the mimeType is supported, otherwise false.
     */
    private boolean isImageTypeSupported(String mimeType) {
        // A null or non-image type fails before the list is read; otherwise the type must match
        // one entry exactly, so image/JPG does not match image/jpeg.
        if (mimeType == null || !mimeType.startsWith("image/")) {
            showUnsupportedImageAlert();
            return false;
        }

        String[] list = getImageMimeTypes();
        boolean isSupported = false;
        for (String s : list) {
            if (TextUtils.equals(s, mimeType)) {
                isSupported = true;
                break;
            }
        }

        if (!isSupported) {
            showUnsupportedImageAlert();
        }

        return isSupported;
    }

    /**
     * Get the supported image mimeTypes.
     * @return A string array for supported image mimeTypes.
     */
    private String[] getImageMimeTypes() {
        // The same resource array narrows the picker and checks its result.
        return getResources().getStringArray(R.array.supported_image_mime_types);
    }

    /**
     * Show an error message to let user know the image file is not supported.
     */
    private void showUnsupportedImageAlert() {
        MXAlertDialog.showMessage(getContext(),
                getString(R.string.My_Snapshots_Unsupported_Image_Format),
                null);
    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    @Override
    public void setRedoEnabled(boolean enabled) {

    }

    @Override
    public void onPageStyleChanged(Integer color, float thickness) {

    }


    @Override
    public void setShapeDrawTool(ToolType toolType) {

    }

    @Override
    public void onBubbleTagSelected(BubbleTagData tagData) {
    }

    @Override
    public void onBubbleTagUpdated(BubbleTagData tagData) {

    }

    @Override
    public void close() {

    }

    @Override
    public void onSignatureSaved(String path) {

    }

    @Override
    public String getSignaturePath() {
        // No signature or initials path is kept here, so both getters return null.
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    /**
     * Hook called with the field type after a drop and with 0 when any drag ends; empty here.
     */
    public void onDragTypeSelected(int dragType) {}

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            // DRAG_STARTED and DRAG_LOCATION break to the final return true; answering true to the
            // start is what lets this view receive the later events of the drag.
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                Log.d(TAG, "----ACTION_DROP----x=" + event.getX() + " ,y=" + event.getY());
                break;
            case DragEvent.ACTION_DROP: {
                Log.d(TAG, "----ACTION_DROP----");

                ClipDescription clipDescription = event.getClipDescription();

                // Only drags from a SignFieldView create fields; other drops are still consumed by
                // returning true.
                if (!(event.getLocalState() instanceof SignFieldView)) {
                    return true;
                }
                // Without a clip description there is no label, so no field is added.
                if (null != clipDescription) {
                    int y;
                    // A drop on the pager uses its own y minus dragOffsetY. A drop on another view
                    // is measured from that view's bottom, mapped onto the pager's height and
                    // moved down by the bottom menu height. For example, a drop at y 250 in a view
                    // 300 high is 50 from its bottom; with a pager 1000 high that gives 950, and a
                    // 120 menu makes 1070, which the range check rejects.
                    if (v instanceof BinderPager) {
                        y = (int) event.getY() - dragOffsetY;
                    } else {
                        int heightFromBottom = v.getHeight() - (int) event.getY();
                        int p = pager.getHeight() - heightFromBottom;
                        y = AppContext.getDimension(R.dimen.bottom_menu_height) + p;
                    }
                    // Fields are added only when y falls within the pager, from 0 to its height
                    // inclusive.
                    if (y >= 0 && y <= pager.getHeight()) {
                        // Field sizes are multiples of annotation_field_unit, scaled by the
                        // annotation manager's current scale through a matrix.
                        int u = AppContext.getDimension(R.dimen.annotation_field_unit);

                        float scale = AnnotationManager.getInstance().getScale();
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);

                        String label = clipDescription.getLabel().toString();

                        if (TextUtils.equals(label, "signature")) {
                            // A signature field is 5 by 1 units, and x is centred on the drop
                            // point by subtracting half the scaled width. With a unit of 20 and
                            // scale 1.5, the field is 150 by 30 and starts 75 left of the drop.
                            float[] pts = new float[]{5 * u, 1 * u};
                            matrix.mapPoints(pts);
                            getPrimaryFragment2().addField(60, event.getX() - pts[0] / 2, y, pts[0], pts[1]);
                            onDragTypeSelected(60);
                        } else if (TextUtils.equals(label, "ab")) {
                            // An ab field is 4 by 1 units and is passed to addField as type 70.
                            float[] pts = new float[]{4 * u, 1 * u};
                            matrix.mapPoints(pts);
                            getPrimaryFragment2().addField(70, event.getX() - pts[0] / 2, y, pts[0], pts[1]);
                            onDragTypeSelected(70);
                        } else if (TextUtils.equals(label, "date")) {
                            // A date field has the same size as a signature field, 5 by 1 units.
                            float[] pts = new float[]{5 * u, 1 * u};
                            matrix.mapPoints(pts);
                            getPrimaryFragment2().addField(80, event.getX() - pts[0] / 2, y, pts[0], pts[1]);
                            onDragTypeSelected(80);
                        } else if (TextUtils.equals(label, "checkbox")) {
                            // A checkbox field is square, sized by annotation_edit_text_size, and
                            // placed 2 right of centre.
                            float checkBoxWidth = getResources().getDimension(R.dimen.annotation_edit_text_size);
                            float[] pts = new float[]{checkBoxWidth, checkBoxWidth};
                            matrix.mapPoints(pts);
                            getPrimaryFragment2().addField(100, event.getX() - pts[0] / 2 + 2, y, pts[0], pts[1]);
                            onDragTypeSelected(100);
                        } else if (TextUtils.equals(label, "text")) {
                            // A text field is 4 units wide and a fixed 14 high before scaling,
                            // also placed 2 right of centre.
                            float[] pts = new float[]{4 * u, 14};
                            matrix.mapPoints(pts);
                            getPrimaryFragment2().addField(90, event.getX() - pts[0] / 2 + 2, y, pts[0], pts[1]);
                            onDragTypeSelected(90);
                        }
                    }
                }
                // The drop is consumed whether or not a field was added.
                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d(TAG, "----ACTION_DRAG_ENDED----");
                // Resets the selected drag type to 0 when any drag ends, dropped or not.
                onDragTypeSelected(0);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "----ACTION_DRAG_ENTERED----");
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "----ACTION_DRAG_EXITED----");
                return true;
            default:
                return false;
        }

        return true;
    }
}
