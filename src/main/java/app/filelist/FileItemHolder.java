/*
 * Binds one row or tile of the binder file list to a FileItem and routes its taps to an
 * ItemActionListener. The constructor looks up optional child views by id and registers this
 * holder as their click listener. bind then sets the title, icons, thumbnails, checkbox and button
 * visibility from the item, the selection state held by the base class and the view mode. For
 * documents in signing, bind also fills a signee list and a two-button action panel. onClick
 * dispatches on the tapped view's id, using the item stored by the last bind, while setDimmed and
 * setClickable set flags that later binds and taps read.
 */
package app.filelist;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.Document2;
import app.model.SigningRequest;
import app.model.Room;
import app.model.Workflow;
import app.model.Page;
import app.model.Item;
import app.model.BinderFile;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.config.ColorRes;

import app.core.AppContext;
import core.SdkCore;

import com.belrazo.binder.ui.action.CommitStatus;
import app.util.ImageLoader;
import app.util.ItemUtils;
import app.util.PageUtils;
import app.util.UserNameUtil;
import app.util.BinderUtil;

import filepicker.ItemActionListener;
import filepicker.ViewMode;

import config.AnnotationConfig;

import icons.FileIconHelper;

import color.ColorUtils2;

/**
 * 文件列表 Holder Item
 */
public class FileItemHolder extends BaseItemHolder implements View.OnClickListener {
    private static final String TAG = FileItemHolder.class.getSimpleName();

    /**
     * Child views are looked up by id in the constructor, and any of them is null when the
     * inflated layout lacks that id, which is why most uses check for null first.
     */
    private final RelativeLayout container;
    private final ImageView hiddenView2;
    private final ImageView itemButton;
    private final ImageView badgeView;
    private final ImageView menuButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView modeButton;
    private final ImageView actionButton;
    private final ImageView hiddenView;
    private final ImageView badgeIcon;
    private final TextView pathView;
    private final CheckBox checkBox;
    /**
     * Exposed publicly, unlike the other views; bind hides the progress bar and tags it with the
     * bound item.
     */
    public final ImageView thumbnail;
    public final ImageView thumbnailAlt;
    public final ProgressBar progressBar;
    private ImageView previewView;
    private final TextView statusText;
    private final View actionPanel;
    private final LinearLayout membersContainer;
    private final Button positiveButton;
    private final Button secondaryButton;
    private View backgroundView;
    /**
     * When false, onClick returns at once, ignoring taps on the row and on every button alike.
     */
    private boolean clickable = true;
    private ItemActionListener listener;
    /**
     * viewMode and item are stored by bind and read later by loadThumbnail, setPath and onClick;
     * both are null before the first bind, and onClick does nothing while item is null.
     */
    private ViewMode viewMode;
    private FileItem item;
    /**
     * Fixed at construction: selectable governs checkbox visibility and click routing for file
     * items, while checkable, passed in as useTimeStamp, governs the checkbox for all other items.
     */
    private final boolean selectable;
    private RelativeLayout checkboxContainer;
    /**
     * When showDetails is false, bind always hides the action button; dimmed, set through
     * setDimmed, only takes effect at the next bind.
     */
    private boolean showDetails;
    private boolean dimmed;
    private final boolean checkable;

    /**
     * Chains to the five-argument constructor with selectable false, which in turn sets checkable
     * to true and passes useThumbnail on as showDetails.
     */
    public FileItemHolder(View itemView, ItemCallback callback, ItemActionListener listener, View.OnCreateContextMenuListener contextMenuListener, boolean useThumbnail) {
        this(itemView, callback, false, listener, useThumbnail);
    }

    /**
     * Rebuilds the signee list from scratch: one inflated row per signee with a due entry, showing
     * avatar, short name and a state line. Rows are removed first because holders are reused, so
     * without it rows from an earlier bind would pile up.
     */
    private void bindMembers(Document2 document, final boolean isSignaturePending) {
        membersContainer.removeAllViews();
        for (final SigningRequest signeeRequest : document.getSigneesWithDue()) {
            final View row = LayoutInflater.from(membersContainer.getContext()).inflate(LayoutRes.signee_row, membersContainer, false);
            final MXCoverView avatar = (MXCoverView) row.findViewById(IdRes.thumbnail);
            CoverViewHelper.loadItemCover(avatar, signeeRequest.getActor(), false);

            final TextView nameView = (TextView) row.findViewById(IdRes.title);
            final TextView actionView = (TextView) row.findViewById(IdRes.signeeAction);
            final TextView actionDetail1 = (TextView) row.findViewById(IdRes.signeeActionTime);
            final TextView actionDetail2 = (TextView) row.findViewById(IdRes.signeeMessage);

            nameView.setText(UserNameUtil.getShortName(signeeRequest.getActor()));
            // Both detail lines start hidden on every new row, and only the rejected and signed
            // states reveal them again.
            actionDetail1.setVisibility(View.GONE);
            actionDetail2.setVisibility(View.GONE);
            // A pending signature overrides each signee's own state, so every row shows the
            // pending text.
            if (isSignaturePending) {
                actionView.setText(StringRes.signStatePending);
            } else {
                // Maps the sign-state code to text: 0 none, 1 approved, 2 signing, 3 rejected, 4
                // signed, 5 pending; any other code leaves the action text as the layout inflated
                // it.
                switch (signeeRequest.getSignState()) {
                    case 0:
                        actionView.setText(StringRes.signStateNone);
                        break;
                    case 1:
                        actionView.setText(StringRes.signStateApproved);
                        break;
                    case 3:
                        actionView.setText(StringRes.signStateRejected);
                        actionDetail1.setVisibility(View.VISIBLE);
                        actionDetail2.setVisibility(View.VISIBLE);
                        // For a rejection, the first detail line joins the rejected label and the
                        // formatted update time, and the second shows the signee's message through
                        // the format string.
                        actionDetail1.setText(membersContainer.getContext().getString(StringRes.signStateRejected) + " " + AndroidUtils.formatChatTime(actionDetail1.getContext(), signeeRequest.getUpdatedTime()));
                        actionDetail2.setText(AppContext.formatString(StringRes.signMessageFormat, signeeRequest.getMessage()));
                        break;
                    case 4:
                        actionView.setText(StringRes.signStateSigned);
                        actionDetail1.setVisibility(View.VISIBLE);
                        actionDetail1.setText(membersContainer.getContext().getString(StringRes.signedAtPrefix) + " " + AndroidUtils.formatChatTime(actionDetail1.getContext(), signeeRequest.getUpdatedTime()));
                        break;
                    case 2:
                        // State 2 reads differently when the signing actor is the current user
                        // rather than someone else.
                        if (signeeRequest.getActor().isCurrentUser()) {
                            actionView.setText(StringRes.signStateSigningSelf);
                        } else {
                            actionView.setText(StringRes.signStateSigning);
                        }
                        break;
                    case 5:
                        actionView.setText(StringRes.signStatePending);
                        break;
                }
            }
            membersContainer.addView(row);
        }
    }

    /**
     * Builds a new rectangle for each call, filled with the resolved background colour and
     * outlined by a 2 dp stroke in the selection colour, so no drawable instance is shared between
     * views.
     */
    private static Drawable selectedBackground(View view) {
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(ColorUtils2.resolveColor(view, ColorRes.background));
        background.setStroke(ActivityNavigator.dpToPx(view.getContext(), 2.0f), ColorUtils2.resolveColor(view, ColorRes.selectionStroke));
        return background;
    }

    /**
     * Chooses what a non-file item shows in the given image view: a small type icon in list mode
     * unless dimmed, a large type icon when the item has no page, or the page image otherwise. The
     * preview button is hidden first and reappears only for a large GIF that waits for a tap.
     * Outside the first branch, thumb is used without a null check, so callers pass a non-null
     * view.
     */
    private void loadThumbnail(final ImageView thumb, boolean isMainThumbnail) {
        final Page page = item.getPage();
        if (previewView != null) {
            previewView.setVisibility(View.GONE);
        }

        final boolean isTileMode = this.viewMode == ViewMode.TILE;
        // Dimming forces the image path even in list mode; only an undimmed list item gets the
        // plain small icon.
        if (!isTileMode && !this.dimmed) {
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
            if (thumb != null) {
                final Item binderItem = item.getItem();
                if (binderItem instanceof BinderFile) {
                    thumb.setImageResource(FileIconHelper.getFileIcon((BinderFile) binderItem, false));
                } else {
                    thumb.setImageResource(ResourceIds.fileIconDefault);
                }
            }
        } else if (page == null) {
            // With no page to load, the image request tag is cleared and a large centred icon is
            // set, the file-specific one when the item is a BinderFile.
            thumb.setTag(IdRes.imageRequestTag, null);
            final Item binderItem = item.getItem();
            thumb.setScaleType(ImageView.ScaleType.CENTER);
            if (binderItem instanceof BinderFile) {
                thumb.setImageResource(FileIconHelper.getFileIcon((BinderFile) binderItem, true));
            } else {
                thumb.setImageResource(ResourceIds.fileIconDefaultLarge);
            }
        } else {
            // Page type 0 loads the page image fitted to the view and repaints the optional
            // background view; all other types go through the GIF and placeholder checks below.
            if (page.getPageType() == 0) {
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.loadPageImage(page, thumb);

                // make the background color
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(ColorUtils2.resolveColor(backgroundView, ColorRes.background));
                }
            } else {
                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (page.isGif()) {
                    // Large GIFs off Wi-Fi wait for a tap on the preview button before loading
                    if (!AndroidUtils.isWifiConnected() && !page.hasOriginalImageExist() && page.getOriginalResource() != null &&
                            page.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {
                        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes: a 3,000,000-byte GIF on
                        // mobile data with no local original gets the preview button and no load,
                        // while a 1,000,000-byte one loads at once. The page and target view are
                        // stored as tags so onClick can load the image later.
                        if (previewView != null) {
                            previewView.setVisibility(View.VISIBLE);
                            previewView.setTag(IdRes.tagPage, page);
                            previewView.setTag(IdRes.tagTargetView, thumb);
                        }
                    } else {
                        if (previewView != null) {
                            previewView.setVisibility(View.GONE);
                        }
                        PageUtils.showPageThumbnail(page, thumb);
                    }
                } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
                    // A type 60 page without a thumbnail gets the static placeholder instead of an
                    // image load, and its request tag is cleared.
                    thumb.setTag(IdRes.imageRequestTag, null);
                    thumb.setImageResource(ResourceIds.pagePlaceholder);
                } else {
                    ImageLoader.loadPageImage(page, thumb);
                }

                // make the background color
                if (backgroundView != null) {
                    backgroundView.setBackgroundColor(ColorUtils2.resolveColor(backgroundView, ColorRes.background));
                }
            }
        }
    }

    /**
     * Mirrors the base class's checked state into the checkbox when this layout has one.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (this.checkBox != null) {
            this.checkBox.setChecked(checked);
        }
    }

    /**
     * Refreshes every optional view for a reused holder from item, selection and viewMode. Each
     * view is set in both directions, shown or hidden, so nothing from an earlier item lingers.
     * config feeds the download time range for type 10 files, and signAction sets the enabled
     * state of the signing buttons. Document statuses handled at the end can override the action
     * button visibility chosen earlier.
     */
    public void bind(FileItem item, int position, boolean selected, AnnotationConfig config, final ViewMode viewMode,
                     CommitStatus signAction) {
        this.item = item;
        this.viewMode = viewMode;
        if (this.titleView != null) {
            // Types 10, 30 and 20 get fixed titles; every other type shows the item's own title.
            if (item.getItemType() == 10) {
                this.titleView.setText(StringRes.recordTitle);
            } else if (item.getItemType() == 30) {
                this.titleView.setText(StringRes.photoTitle);
            } else if (item.getItemType() == 20) {
                this.titleView.setText(StringRes.linkTitle);
            } else {
                this.titleView.setText(item.getTitle());
            }
        }

        if (this.subtitleView != null) {
            boolean showFileCount = false;
            // The file count shows only from two files up: a count of 3 sets the subtitle through
            // the count format at 60% opacity, while a count of 1, or an item with no page or
            // file, hides it.
            if (item.getPage() != null && item.getPage().getFile() != null) {
                int fileCount = item.getPage().getFile().getCount();
                if (fileCount >= 2) {
                    subtitleView.setText(AppContext.getContext().getString(StringRes.fileCountFormat, fileCount));
                    this.subtitleView.setAlpha(0.6f);
                    this.subtitleView.setVisibility(View.VISIBLE);
                    showFileCount = true;
                }
            }
            // The hide is explicit because a recycled holder may still show the count of an
            // earlier item.
            if (!showFileCount) {
                this.subtitleView.setVisibility(View.GONE);
            }
        }

        // Runs after viewMode is stored above, because setPath reads it to hide the timestamp in
        // tile mode.
        setPath(item);

        // Set the view mode button
        if (this.modeButton != null) {
            this.modeButton.setImageResource(this.viewMode == ViewMode.LIST ? ResourceIds.modeIconList : ResourceIds.modeIconTile);
        }

        // Set the holder's background color
        if (this.viewMode == ViewMode.LIST) {
            // Resource 0 removes the background in list mode; tile mode fills it with the resolved
            // background colour instead.
            if (this.container != null) {
                this.container.setBackgroundResource(0);
            }
        } else {
            if (this.container != null) {
                this.container.setBackgroundColor(ColorUtils2.resolveColor(this.container, ColorRes.background));
            }
        }
        if (this.container != null) {
            // In selection mode, rows not marked dimmed fade to 30% opacity while dimmed rows stay
            // fully opaque; outside selection mode every row is opaque.
            this.container.setAlpha(this.selection.isSelectionMode() && !this.dimmed ? 0.3f : 1f);
        }

        // CHECKBOX
        if (this.checkBox != null) {
            final boolean showCheckBox;
            // File items show the checkbox only when the holder is selectable and selection mode
            // is on. Other items also need checkable, plus either a checkable item or select-all.
            if (this.item.isFile()) {
                showCheckBox = this.selectable && this.selection.isSelectionMode();
                this.checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            } else {
                showCheckBox = this.selection.isSelectionMode() && this.checkable && (this.item.isCheckable() || this.selection.isSelectAll());
                this.checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
                if (this.checkboxContainer != null) {
                    // Selection is looked up by position with item id 0, and a selected row gets
                    // the stroked background from selectedBackground.
                    if (this.selection.isSelected(position, 0L)) {
                        this.checkboxContainer.setBackground(selectedBackground(this.checkboxContainer));
                    } else {
                        this.checkboxContainer.setBackgroundColor(ColorUtils2.resolveColor(this.checkboxContainer, ColorRes.background));
                    }
                }
            }
            this.checkBox.setChecked(this.selection.isSelected(position, 0L));
        }

        // ACTION
        if (this.actionButton != null) {
            // The action button is hidden in selection mode, for non-checkable, folder or locked
            // items, and whenever showDetails is false. File items additionally need selected to
            // be true.
            boolean hideActionButton = this.selection.isSelectionMode();
            if (!this.item.isCheckable() || this.item.isFolder() || this.item.isLocked()) {
                hideActionButton = true;
            }
            if (!this.showDetails) {
                hideActionButton = true;
            }
            if (this.item.isFile()) {
                if (this.item.getItemType() == 10) {
                    // Type 10 files also need the item to fall within the time range that starts
                    // at the earliest file time derived from config.
                    boolean isImageInDownloadTimeRange = ItemUtils.isWithinTimeRangeOf(item, BinderUtil.getEarliestFileTime(config));
                    this.actionButton.setVisibility(!selected || hideActionButton || !isImageInDownloadTimeRange ? View.GONE : View.VISIBLE);
                } else {
                    this.actionButton.setVisibility(!selected || hideActionButton ? View.GONE : View.VISIBLE);
                }
            } else {
                this.actionButton.setVisibility(hideActionButton ? View.GONE : View.VISIBLE);
            }
        }

        // MODE
        if (this.modeButton != null) {
            // The mode button is hidden in selection mode and for items that are not downloadable.
            this.modeButton.setVisibility(this.selection.isSelectionMode() || !this.item.isDownloadable() ? View.GONE : View.VISIBLE);
        }

        // BADGE
        if (this.badgeView != null) {
            this.badgeView.setVisibility(this.item.isCheckable() ? View.VISIBLE : View.GONE);
        }

        final boolean isListView = this.viewMode == ViewMode.LIST;
        if (this.item.isFile()) {
            if (this.thumbnail != null) {
                // Folders get the folder icon for the current mode and show badgeIcon only when
                // the item has a badge; other file items get an icon by type and never show it.
                if (this.item.isFolder()) {
                    if (this.viewMode == ViewMode.LIST) {
                        this.thumbnail.setImageResource(ResourceIds.folderIconList);
                    } else {
                        this.thumbnail.setImageResource(ResourceIds.folderIconTile);
                    }
                    this.badgeIcon.setVisibility(this.item.hasBadge() ? View.VISIBLE : View.GONE);
                } else {
                    switch (this.item.getItemType()) {
                        case 10:
                            this.thumbnail.setImageResource(isListView ? ResourceIds.recordIconList : ResourceIds.recordIconTile);
                            break;
                        case 20:
                            this.thumbnail.setImageResource(isListView ? ResourceIds.linkIconList : ResourceIds.linkIconTile);
                            break;
                        default:
                            this.thumbnail.setImageResource(isListView ? ResourceIds.genericIconList : ResourceIds.genericIconTile);
                            break;
                    }
                    this.badgeIcon.setVisibility(View.GONE);
                }
            }
        } else {
            if (this.thumbnail != null) {
                // Non-file items load page imagery into both thumbnail views through the same
                // logic.
                loadThumbnail(this.thumbnail, true);
            }
            if (this.thumbnailAlt != null) {
                loadThumbnail(this.thumbnailAlt, false);
            }
        }

        if (this.progressBar != null) {
            // The progress bar always starts hidden and carries the item it now belongs to as its
            // tag.
            this.progressBar.setVisibility(View.GONE);
            this.progressBar.setTag(item);
        }

        if (this.itemButton != null) {
            this.itemButton.setVisibility(View.GONE);
        }

        // Documents get extra status UI; the cast relies on isDocument() meaning the wrapped item
        // is a Document2.
        if (this.item.isDocument()) {
            final Document2 doc = (Document2) this.item.getItem();
            final int status = doc.getStatus();
            // Statuses 0 and 40 show the none text, and 30 shows rejected; both hide the members
            // and panel and force the action button visible. Any other status leaves these views
            // as set earlier.
            switch (status) {
                case 0:
                case 40:
                    if (this.membersContainer != null) {
                        this.membersContainer.setVisibility(View.GONE);
                    }
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(StringRes.signStateNone);
                    }
                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                    if (actionPanel != null) {
                        actionPanel.setVisibility(View.GONE);
                    }
                    break;
                case 30:
                    if (this.membersContainer != null) {
                        this.membersContainer.setVisibility(View.GONE);
                    }
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(StringRes.signStateRejected);
                    }
                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                    if (actionPanel != null) {
                        actionPanel.setVisibility(View.GONE);
                    }
                    break;
                case 20: {
                    final Room room = new Room(doc.getRoom());
                    Workflow workflow;
                    final boolean pending;
                    // pending holds only for a user-type room whose last workflow exists and is in
                    // state 30; it is passed to bindMembers and also blocks the action panel.
                    if (room.isUserType() && (workflow = room.getLastWorkflow()) != null && workflow.getState() == 30) {
                        pending = true;
                    } else {
                        pending = false;
                    }

                    if (membersContainer != null) {
                        membersContainer.setVisibility(View.VISIBLE);
                        bindMembers(doc, pending);
                    }
                    if (statusText != null) {
                        // INVISIBLE keeps the status text's space in the layout while the member
                        // list is shown.
                        statusText.setVisibility(View.INVISIBLE);
                    }
                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                    // The panel is updated only when there is a first pending signee; with no such
                    // signee, or no panel, it keeps its previous visibility.
                    final SigningRequest signee = doc.getFirstPendingSignee();
                    if (actionPanel != null && signee != null) {
                        if (signee.getActor().isCurrentUser() && !signee.isSubmitted() && !pending) {
                            final Room room2 = new Room();
                            room2.setRoom(this.item.getItem().getRoom());
                            // The panel needs a user-type room or a connected session; otherwise
                            // it is hidden.
                            boolean isOnlineOrOffline = room2.isUserType() || SdkCore.getInstance().getSession().isConnected();
                            if (!isOnlineOrOffline) {
                                actionPanel.setVisibility(View.GONE);
                                // This break leaves the whole status switch, skipping the button
                                // setup below.
                                break;
                            }
                            actionPanel.setVisibility(View.VISIBLE);
                            // An inactive room disables both buttons and a user-type room enables
                            // them. Otherwise signAction decides both buttons and the text colour,
                            // for example disabled buttons with disabled-colour text.
                            if (room2.isInactive()) {
                                secondaryButton.setEnabled(false);
                                positiveButton.setEnabled(false);
                                positiveButton.setTextColor(ColorUtils2.resolveColor(positiveButton, ColorRes.disabledText));
                            } else if (room2.isUserType()) {
                                secondaryButton.setEnabled(true);
                                positiveButton.setEnabled(true);
                                positiveButton.setTextColor(ColorUtils2.resolveColor(positiveButton, ColorRes.enabledText));
                            } else if (signAction != null) {
                                secondaryButton.setEnabled(signAction.isEnabled());
                                positiveButton.setEnabled(signAction.isEnabled());
                                positiveButton.setTextColor(ColorUtils2.resolveColor(positiveButton, signAction.isEnabled() ?
                                        ColorRes.enabledText : ColorRes.disabledText));
                            } else {
                                // With no signAction, as in the four-argument bind, only the text
                                // colour is set and both buttons keep whatever enabled state they
                                // had before.
                                positiveButton.setTextColor(ColorUtils2.resolveColor(positiveButton, ColorRes.enabledText));
                            }
                        } else {
                            actionPanel.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Routes taps by the tapped view's id: action, detail, mode and the two panel buttons go to
     * the matching listener callback. The preview button loads the deferred GIF thumbnail, and a
     * row tap either clicks or toggles selection.
     */
    @Override
    public void onClick(View view) {
        if (item == null || !clickable) {
            return;
        }

        final int id = view.getId();
        if (id == IdRes.actionButton) {
            if (listener != null) {
                listener.onDownloadClick(actionButton, super.getLayoutPosition(), super.getItemId());
            }
        } else if (id == IdRes.itemButton) {
            if (listener != null) {
                listener.onItemDetailClick(itemView, super.getLayoutPosition(), super.getItemId());
            }
        } else if (id == IdRes.previewButton) {
            // The preview button hides itself, then loads the page into the target view using the
            // two tags loadThumbnail stored on it.
            view.setVisibility(View.GONE);
            final Page page = (Page) view.getTag(IdRes.tagPage);
            final ImageView thumb = (ImageView) view.getTag(IdRes.tagTargetView);
            PageUtils.showPageThumbnail(page, thumb);
        } else if (id == IdRes.modeButton) {
            if (listener != null) {
                listener.onInfoClick(modeButton, super.getLayoutPosition(), super.getItemId());
            }
        } else if (id == IdRes.positiveButton) {
            if (listener != null) {
                listener.onPositiveClick(getLayoutPosition());
            }
        } else if (id == IdRes.secondaryButton) {
            if (listener != null) {
                listener.onSecondaryClick(getLayoutPosition());
            }
        } else if (item.isFile() && !selectable) {
            // A file item in a non-selectable holder always counts as a plain click.
            if (listener != null) {
                listener.onItemClick(itemView, super.getLayoutPosition(), super.getItemId());
            }
        } else {
            // When the selection accepts this holder and the item is checkable or select-all is
            // on, the checkbox and container background follow isSelected() after canSelect, and
            // that state is reported. Otherwise the tap is a plain click.
            if (this.selection.canSelect(this) && (item.isCheckable() || this.selection.isSelectAll())) {
                if (checkBox != null) {
                    checkBox.setChecked(super.isSelected());
                }
                if (checkboxContainer != null) {
                    if (super.isSelected()) {
                        checkboxContainer.setBackground(selectedBackground(checkboxContainer));
                    } else {
                        checkboxContainer.setBackgroundColor(ColorUtils2.resolveColor(checkboxContainer, ColorRes.background));
                    }
                }
                if (listener != null) {
                    listener.onItemCheckChanged(itemView, super.getLayoutPosition(), super.getItemId(), super.isSelected());
                }
            } else {
                if (listener != null) {
                    listener.onItemClick(itemView, super.getLayoutPosition(), super.getItemId());
                }
            }
        }
    }

    /**
     * Main constructor; the other two chain to it. itemView is wired as a click target so row taps
     * reach onClick. The optional buttons are wired too, only when present in the layout.
     */
    public FileItemHolder(View itemView, ItemCallback callback, boolean selectable, boolean useTimeStamp, ItemActionListener listener,
                          boolean showDetails) {
        super(itemView, callback);
        this.selectable = selectable;
        // The useTimeStamp argument is stored as checkable, the flag that gates checkboxes for
        // non-file items.
        this.checkable = useTimeStamp;
        this.listener = listener;
        this.showDetails = showDetails;

        itemView.setOnClickListener(this);

        this.checkboxContainer = (RelativeLayout) super.itemView.findViewById(IdRes.checkboxContainer);
        this.container = (RelativeLayout) super.itemView.findViewById(IdRes.container);

        this.titleView = (TextView) itemView.findViewById(IdRes.title);
        this.subtitleView = (TextView) itemView.findViewById(IdRes.subtitle);
        this.modeButton = (ImageView) itemView.findViewById(IdRes.modeButton);
        if (this.modeButton != null) {
            this.modeButton.setOnClickListener(this);
        }

        this.thumbnail = (ImageView) itemView.findViewById(IdRes.thumbnail);
        this.checkBox = (CheckBox) itemView.findViewById(IdRes.checkBox);

        this.thumbnailAlt = (ImageView) itemView.findViewById(IdRes.thumbnailAlt);
        this.actionButton = (ImageView) itemView.findViewById(IdRes.actionButton);
        if (this.actionButton != null) {
            this.actionButton.setOnClickListener(this);
        }
        this.pathView = (TextView) itemView.findViewById(IdRes.path);
        this.menuButton = (ImageView) itemView.findViewById(IdRes.menuButton);

        this.progressBar = (ProgressBar) itemView.findViewById(IdRes.progressBar);

        this.hiddenView = (ImageView) itemView.findViewById(IdRes.hiddenView);
        // Both hidden views are hidden once here, and bind never shows them.
        if (this.hiddenView != null) {
            this.hiddenView.setVisibility(View.GONE);
        }

        this.hiddenView2 = (ImageView) itemView.findViewById(IdRes.hiddenView2);
        if (this.hiddenView2 != null) {
            this.hiddenView2.setVisibility(View.GONE);
        }
        this.itemButton = (ImageView) itemView.findViewById(IdRes.itemButton);
        if (this.itemButton != null) {
            this.itemButton.setOnClickListener(this);
        }
        this.badgeView = (ImageView) itemView.findViewById(IdRes.badge);

        this.previewView = (ImageView) itemView.findViewById(IdRes.previewButton);
        if (this.previewView != null) {
            this.previewView.setOnClickListener(this);
        }

        this.statusText = (TextView) itemView.findViewById(IdRes.statusText);
        this.actionPanel = itemView.findViewById(IdRes.actionPanel);
        this.membersContainer = (LinearLayout) itemView.findViewById(IdRes.membersContainer);
        this.positiveButton = (Button) itemView.findViewById(IdRes.positiveButton);
        this.secondaryButton = (Button) itemView.findViewById(IdRes.secondaryButton);
        if (this.positiveButton != null) {
            this.positiveButton.setOnClickListener(this);
        }
        if (this.secondaryButton != null) {
            this.secondaryButton.setOnClickListener(this);
        }
        // badgeIcon also starts hidden; bind shows it only for folders that have a badge.
        this.badgeIcon = (ImageView) itemView.findViewById(IdRes.badgeIcon);
        if (this.badgeIcon != null) {
            this.badgeIcon.setVisibility(View.GONE);
        }
        this.backgroundView = itemView.findViewById(IdRes.backgroundView);
    }

    /**
     * Chains on with checkable set to true and useThumbnail passed as showDetails.
     */
    public FileItemHolder(View itemView, ItemCallback callback, boolean selectable, ItemActionListener listener, boolean useThumbnail) {
        this(itemView, callback, selectable, true, listener, useThumbnail);
    }

    /**
     * Binds with no config and no signAction, so the signing buttons then keep their enabled state
     * and only get the enabled text colour.
     */
    public void bind(FileItem item, int position, boolean selected, ViewMode viewMode) {
        this.bind(item, position, selected, null, viewMode, null);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Shows the item's timestamp through the timestamp format string. It reads the viewMode stored
     * by the last bind, so it is hidden in tile mode and shown before any bind. A null file or a
     * missing path view leaves everything unchanged.
     */
    public void setPath(final FileItem file) {
        if (this.pathView != null && file != null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(AppContext.formatString(StringRes.timestampFormat, AndroidUtils.formatDateTime(AppContext.getContext(), file.getTimestamp())));
            final String pathText = sb.toString();
            this.pathView.setText(pathText);
            this.pathView.setVisibility(TextUtils.isEmpty(pathText) || this.viewMode == ViewMode.TILE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Takes effect at the next bind, where it keeps the row opaque in selection mode and makes
     * list-mode items load page images instead of small icons.
     */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }
}
