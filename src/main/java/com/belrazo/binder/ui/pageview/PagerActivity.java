/*
 * Opens a viewer for a binder's file or page and passes launch options into it. The static
 * builders each make an Intent for the activity class BinderNavigator returns for 7. Each one
 * packs the binder id, the opened item as a parcelled value object and a set of mode flags as
 * extras. onCreate hands those extras to a PageViewFragment2 as its arguments. handleIntent then
 * reads the one-shot flags on each resume and each new intent (whiteboard, annotation, signing,
 * web doc editing, refresh), and removes each flag once it acts on it. A broadcast receiver lives
 * from onCreate to onDestroy and closes the screen when asked.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;

import app.flow2.FileMenuOptions;

import base.BaseActivity;

import util.FragmentHelper;
import app.text.StringUtil;

import parcel.ParcelUtils;

import broadcast.BroadcastManager;

public class PagerActivity extends BaseActivity {
    private static final String TAG = "PagerActivity";
    /**
     * Set in onCreate, either as a new fragment or as the one the fragment manager recovered after
     * recreation. Every other method casts it to PageViewFragment2, the class onCreate creates.
     */
    private PageViewFragment contentFragment;
    /**
     * Calls finish when the close-page action arrives and ignores any other action. It is
     * registered in onCreate and unregistered in onDestroy, so it exists only for the life of this
     * activity instance.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_page_from_content_library".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY");
                finish();
            }
        }
    };

    /**
     * Default launch with feed sequence -1, no destination binder, not limited to one file, no
     * folder and no extra bundle.
     */
    public static Intent getDefaultIntent(Context context, Room binder, Item item) {
        return getContentLibraryIntentForBinder(context, binder, item, -1, null);
    }

    /**
     * Passes false for just-show-this-file, and null for both the folder and the extras bundle.
     */
    public static Intent getContentLibraryIntentForBinder(Context context, Room binder, Item item, long file_feed_pageNo, String dstBinderId) {
        return getContentLibraryIntent(context, binder, item, file_feed_pageNo, dstBinderId, false, null, null);
    }

    public static Intent getContentLibraryIntent(Context context, Room binder, Item item, long file_feed_pageNo, String dstBinderId,
                                                 boolean isJustShowThisFile, BinderFolderVO binderFolderVo, Bundle extras) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        // Every builder in this class targets the class BinderNavigator returns for 7, so they all
        // open the same screen and differ only in their extras.
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        // Stored even when it is -1. handleIntent reads this key with a default of -1, so -1 and
        // an absent key give the fragment the same page id.
        intent.putExtra("file_page_feed_sequence", file_feed_pageNo);
        // A null or empty destination id is not stored at all, rather than stored as an empty
        // value.
        if (!StringUtil.isEmpty(dstBinderId)) {
            intent.putExtra("extra_args_content_library_dst_binder_id", dstBinderId);
        }
        if (binderFolderVo != null) {
            // Stored under "BinderFolderVO", while the folder and clip builders put their folder
            // under "folder".
            intent.putExtra("BinderFolderVO", ParcelUtils.toParcelable(binderFolderVo));
        }
        intent.putExtra("extra_just_show_this_file", isJustShowThisFile);
        if (item != null) {
            // BinderFile is checked before Page. Either value object carries only the object id
            // and item id, which handleIntent later uses to rebuild a minimal model.
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        // Starting an activity from an Application context, which has no task of its own, needs
        // FLAG_ACTIVITY_NEW_TASK. A caller that is an Activity keeps the new screen in its own
        // task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Added last, so any caller key matching one set above, such as "binderId", replaces the
        // earlier value.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Always sets "createTempWhiteBoard". handleIntent consumes it by asking the fragment to
     * create a temporary whiteboard, even when no item is given.
     */
    public static Intent getWhiteBoardIntent(Context context, Room binder, Item item) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        intent.putExtra("createTempWhiteBoard", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The Attachment is copied into a BinderFolderVO under "folder". "autoEnableComment" is always
     * true here. handleIntent does not read it; it reaches the fragment with the other extras
     * through the arguments onCreate passes.
     */
    public static Intent getFolderEntityIntent(Context context, Room binder, Attachment binderFolder, Item item, Bundle extras) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (binderFolder != null) {
            BinderFolderVO folder = new BinderFolderVO();
            folder.copyFrom(binderFolder);
            intent.putExtra("folder", ParcelUtils.toParcelable(folder));
        }
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        intent.putExtra("autoEnableComment", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * The binder id comes from the UserBinder's getBoardId rather than an object id, and no entity
     * is attached. The "binder-clip" flag and an optional folder are the only other extras.
     */
    public static Intent getBinderClipIntent(final Context context, final UserBinder binder, final Attachment binderFolder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);

        if (binderFolder != null) {
            BinderFolderVO folder = new BinderFolderVO();
            folder.copyFrom(binderFolder);
            intent.putExtra("folder", ParcelUtils.toParcelable(folder));
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Same shape as the whiteboard builder, but it sets "startRecording". handleIntent does not
     * act on that flag; the fragment receives it among its arguments.
     */
    public static Intent getRecordingIntent(Context context, Room binder, Item item) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        intent.putExtra("startRecording", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * "autoEnableAnno" is always true, so handleIntent switches the fragment to the annotation
     * tray once. When the call comes from the annotation SDK, the intent also drops the launch
     * animation and records that caller.
     */
    public static Intent getAnnotationIntent(Context context, Room binder, Item item, boolean fromAnnotationSDK) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", fromAnnotationSDK);
        if (fromAnnotationSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    /**
     * Each value selects exactly one extra in getSignIntent, and each extra has its own branch in
     * handleIntent. PREPARING leads to signNow, SIGN to startSignFlow or startSignFromPage, and
     * VIEW to viewSignFile.
     */
    public enum SignMode {
        PREPARING,
        SIGN,
        VIEW
    }

    /**
     * Uses -1 as the feed sequence, the same value handleIntent falls back to when the key is
     * missing.
     */
    public static Intent getSignStartIntent(Context context, Room binder, Item item, SignMode mode, boolean fromAnnotationSDK, boolean enable_auto_show_comment, Bundle extras) {
        return getSignIntent(context, binder, item, mode, fromAnnotationSDK, enable_auto_show_comment, extras, -1);
    }

    /**
     * The item goes under "entity_file" or "entity_page" instead of "entity"; these are the keys
     * the signing branches of handleIntent read. A null mode sets no signing flag, so the screen
     * opens without any signing action. Here "autoEnableComment" takes the caller's value instead
     * of a fixed true.
     */
    public static Intent getSignIntent(Context context, Room binder, Item item, SignMode mode, boolean fromAnnotationSDK, boolean enable_auto_show_comment,
                                       Bundle extras, long file_feed_pageNo) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity_file", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity_page", ParcelUtils.toParcelable(entityVo));
            }
        }

        // Example: SignMode.SIGN with a BinderFile gives "my_turn_to_sign" together with
        // "entity_file". handleIntent turns that file value object into a signature file and
        // starts the sign flow.
        if (mode == SignMode.PREPARING) {
            intent.putExtra("continue_prep_sign", true);
        } else if (mode == SignMode.SIGN) {
            intent.putExtra("my_turn_to_sign", true);
        } else if (mode == SignMode.VIEW) {
            intent.putExtra("view_sign_file", true);
        }

        intent.putExtra("caller_annotation_sdk", fromAnnotationSDK);
        if (fromAnnotationSDK) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Written on every path, so a later setPageId in handleIntent receives the caller's number
        // or -1.
        intent.putExtra("file_page_feed_sequence", file_feed_pageNo);
        intent.putExtra("autoEnableComment", enable_auto_show_comment);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
    /**
     * Always sets "autoEditWebDoc". handleIntent then turns "entity" into a page, taking the first
     * page for a file, and hands it to updatePage. With no entity, no update happens.
     */
    public static Intent getAutoEditWebDocIntent(Context context, Room binder, Item item, boolean autoEidtWebDoc) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (item != null) {
            if (item instanceof BinderFile) {
                EntityVO entityVo = new BinderFileVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            } else if (item instanceof Page) {
                EntityVO entityVo = new BinderPageVO();
                entityVo.setObjectId(item.getObjectId());
                entityVo.setItemId(item.getId());
                intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
            }
        }
        intent.putExtra("autoEditWebDoc", true);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getTransactionIntent(Context context, Room binder,
                                              Transaction mandatoryReadAttachment, Item opendAttachment,
                                              FileMenuOptions mandatoryReadFileObject,
                                              boolean isJustShowThisFile, boolean isViewOnly, boolean isTc, boolean isTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (mandatoryReadAttachment == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }

        if (opendAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());

        // An opened item that is neither a file nor a page still yields an intent, just without an
        // "entity" extra.
        if (opendAttachment instanceof BinderFile) {
            EntityVO entityVo = new BinderFileVO();
            entityVo.setObjectId(opendAttachment.getObjectId());
            entityVo.setItemId(opendAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        } else if (opendAttachment instanceof Page) {
            EntityVO entityVo = new BinderPageVO();
            entityVo.setObjectId(opendAttachment.getObjectId());
            entityVo.setItemId(opendAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        }
        BinderTransactionVO mandatoryReadAttachmentVO = new BinderTransactionVO();
        mandatoryReadAttachmentVO.copyFrom(mandatoryReadAttachment);
        intent.putExtra("transaction", ParcelUtils.toParcelable(mandatoryReadAttachmentVO));
        intent.putExtra("extra_just_show_this_file", isJustShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTc);
        intent.putExtra("extra_is_from_transaction_overview", isTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        // The menu options are stored as given, with no value-object conversion, and only when not
        // null.
        if (mandatoryReadFileObject != null) {
            intent.putExtra("MandatoryReadAttachmentVO.KEY", mandatoryReadFileObject);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getTodoIntent(Context context, Room binder,
                                       Task todo, Item opendAttachment,
                                       boolean isJustShowThisFile, boolean isViewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (todo == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        }

        if (opendAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());

        if (opendAttachment instanceof BinderFile) {
            EntityVO entityVo = new BinderFileVO();
            entityVo.setObjectId(opendAttachment.getObjectId());
            entityVo.setItemId(opendAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        } else if (opendAttachment instanceof Page) {
            EntityVO entityVo = new BinderPageVO();
            entityVo.setObjectId(opendAttachment.getObjectId());
            entityVo.setItemId(opendAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        }
        BinderTodoVO todoVo = new BinderTodoVO();
        todoVo.copyFrom(todo);
        intent.putExtra("todo", ParcelUtils.toParcelable(todoVo));
        intent.putExtra("extra_just_show_this_file", isJustShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTransactionTc);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Same null checks and view flags as the transaction builder. The Document2 is copied into a
     * BinderFileVO and stored under "signatureFile".
     */
    public static Intent getSignatureFileIntent(Context context, Room binder, Document2 signatureFile, Item openedAttachment, boolean isJustShowThisFile, boolean isViewOnly, boolean isTc, boolean isTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (signatureFile == null) {
            Log.w(TAG, "getStartIntent: no signatureFile object!");
            return null;
        }

        if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());

        if (openedAttachment instanceof BinderFile) {
            EntityVO entityVo = new BinderFileVO();
            entityVo.setObjectId(openedAttachment.getObjectId());
            entityVo.setItemId(openedAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        } else if (openedAttachment instanceof Page) {
            EntityVO entityVo = new BinderPageVO();
            entityVo.setObjectId(openedAttachment.getObjectId());
            entityVo.setItemId(openedAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        }

        BinderFileVO initConfig = new BinderFileVO();
        initConfig.copyFrom(signatureFile);
        intent.putExtra("signatureFile", ParcelUtils.toParcelable(initConfig));
        intent.putExtra("extra_just_show_this_file", isJustShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTc);
        intent.putExtra("extra_is_from_transaction_overview", isTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The smallest of the checked builders. It sets only the just-show, view-only and
     * position-comment flags, with no flow object and no more-button or transaction-overview
     * flags.
     */
    public static Intent getViewOnlyIntent(Context context, Room binder, Item openedAttachment, boolean isJustShowThisFile, boolean isViewOnly, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }

        if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());

        if (openedAttachment instanceof BinderFile) {
            EntityVO entityVo = new BinderFileVO();
            entityVo.setObjectId(openedAttachment.getObjectId());
            entityVo.setItemId(openedAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        } else if (openedAttachment instanceof Page) {
            EntityVO entityVo = new BinderPageVO();
            entityVo.setObjectId(openedAttachment.getObjectId());
            entityVo.setItemId(openedAttachment.getId());
            intent.putExtra("entity", ParcelUtils.toParcelable(entityVo));
        }

        intent.putExtra("extra_just_show_this_file", isJustShowThisFile);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        // With no fragment, back is ignored entirely. Otherwise popups are dismissed first. An
        // open annotation tray then turns back into the share dialog, and fullscreen mode swallows
        // the press. The activity leaves only when the fragment has no signature manager.
        if (contentFragment != null) {
            ((PageViewFragment2) contentFragment).dismissPopups();
            if (((PageViewFragment2) contentFragment).isAnnotationTrayShown()) {
                ((PageViewFragment2) contentFragment).showShareDialog();
                return;
            }

            if (contentFragment.isFullscreen()) {
                return;
            }

            if (!((PageViewFragment2) contentFragment).hasSignatureManager()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_pager);

        // Registered before the fragment exists, so a close broadcast sent during startup still
        // finishes the screen.
        IntentFilter cloaseActionFilter = new IntentFilter("action_close_page_from_content_library");
        BroadcastManager.getInstance(this).registerReceiver(closeReceiver, cloaseActionFilter);
        // On first creation, a new fragment gets the launch extras as its arguments and is added
        // under the tag "PageView". After recreation, the fragment manager has already restored
        // the fragment, so it is looked up in fragment_container instead of adding a second one.
        if (savedInstanceState == null) {
            contentFragment = (PageViewFragment) Fragment.instantiate(this, PageViewFragment2.class.getName());
            Intent intent = super.getIntent();
            Bundle args = intent != null ? intent.getExtras() : null;
            FragmentHelper.addFragment(super.getSupportFragmentManager(), contentFragment, args, "PageView");
        } else {
            contentFragment = (PageViewFragment) FragmentHelper.findFragment(super.getSupportFragmentManager(), IdRes.fragment_container);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver cannot outlive this instance.
        BroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent in handleIntent, and in the onResume that
        // follows, sees the new extras instead of the launch ones.
        super.setIntent(intent);
        // An intent carrying "flow" or "content_library" is relaunched as a fresh activity, and
        // this one finishes. Any other intent is handled in place. onResume runs after
        // onNewIntent, so handleIntent runs a second time, but flags removed in the first pass do
        // not act again.
        if (intent != null && (intent.hasExtra("flow") || intent.hasExtra("content_library"))) {
            startActivity(intent);
            finish();
        } else {
            handleIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate. One-shot flags are removed
        // as they are used, while the page id is applied again each time because that extra stays.
        handleIntent();

    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    // Applies the one-shot actions carried by the current intent to the page view.
    private void handleIntent() {
        // Reached only from onResume and onNewIntent, which both come after onCreate has set
        // contentFragment.
        Intent intent = super.getIntent();
        if (intent != null) {
            ((PageViewFragment2) contentFragment).setPageId(intent.getLongExtra("file_page_feed_sequence", -1l));
            // The value object's ids rebuild a minimal Page. For a file, a BinderFile is built
            // from the ids and its first page is taken. The extra is removed only after a true
            // value is handled.
            if (intent.hasExtra("@pageview_refresh@")) {
                boolean autoRefresh2 = intent.getBooleanExtra("@pageview_refresh@", false);
                if (autoRefresh2) {
                    Object entityVo = ParcelUtils.fromParcelable(intent.getParcelableExtra("entity"));
                    Page binderPage = null;
                    if (entityVo instanceof BinderPageVO) {
                        binderPage = new Page();
                        binderPage.setItemId(((BinderPageVO) entityVo).getItemId());
                        binderPage.setObjectId(((BinderPageVO) entityVo).getObjectId());
                    } else if (entityVo instanceof BinderFileVO) {
                        BinderFile binderFile = new BinderFile();
                        binderFile.setItemId(((BinderFileVO) entityVo).getItemId());
                        binderFile.setObjectId(((BinderFileVO) entityVo).getObjectId());
                        binderPage = binderFile.getFirstPage();
                    }
                    // When "entity" is missing or holds another type, binderPage stays null and
                    // nothing is shown, though the refresh flag is still removed below.
                    if (binderPage != null) {
                        ((PageViewFragment2) contentFragment).setPageId(intent.getLongExtra("file_page_feed_sequence", -1l));
                        ((PageViewFragment2) contentFragment).showAnnotation(binderPage);
                    }
                    intent.removeExtra("@pageview_refresh@");
                }
            }
            if (intent.hasExtra("createTempWhiteBoard")) {
                // Removed before the fragment check, so the flag is used up even when there is no
                // fragment to create the whiteboard.
                intent.removeExtra("createTempWhiteBoard");
                if (contentFragment != null) {
                    ((PageViewFragment2) contentFragment).createTempWhiteBoard();
                }
            }
            if (intent.hasExtra("autoEnableAnno")) {
                // Read before removal so the value survives. A false value is consumed without
                // switching the tray.
                boolean autoEnable = intent.getBooleanExtra("autoEnableAnno", false);
                intent.removeExtra("autoEnableAnno");
                if (autoEnable) {
                    if (contentFragment != null) {
                        ((PageViewFragment2) contentFragment).switchToAnnotationTray2(true);
                    }
                }
            }
            if (intent.hasExtra("my_turn_to_sign")) {
                boolean my_turn_to_sign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");

                // A file entity takes priority over a page entity. The file value object becomes a
                // signature file for startSignFlow, while a page value object becomes a page for
                // startSignFromPage.
                if (my_turn_to_sign && contentFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO entityVo = (BinderFileVO) ParcelUtils.fromParcelable(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment2) contentFragment).startSignFlow(entityVo.toSignatureFile());
                    } else if (intent.hasExtra("entity_page")) {
                        BinderPageVO entityVo = (BinderPageVO) ParcelUtils.fromParcelable(intent.getParcelableExtra("entity_page"));
                        ((PageViewFragment2) contentFragment).startSignFromPage(entityVo.toBinderPage());
                    }

                }
                intent.removeExtra("my_turn_to_sign");
            }

            if (intent.hasExtra("continue_prep_sign")) {
                boolean continue_prep_sign = intent.getBooleanExtra("continue_prep_sign", false);

                // Only a file entity triggers signNow; an "entity_page" alone leaves this flag
                // with no effect apart from its removal.
                if (continue_prep_sign && contentFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO entityVo = (BinderFileVO) ParcelUtils.fromParcelable(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment2) contentFragment).signNow(entityVo.toSignatureFile());
                    }
                }

                intent.removeExtra("continue_prep_sign");
            }

            if (intent.hasExtra("view_sign_file")) {
                boolean view_sign_file = intent.getBooleanExtra("view_sign_file", false);

                // Like the preparing branch, this acts only on "entity_file", passing the
                // converted signature file to viewSignFile.
                if (view_sign_file && contentFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO entityVo = (BinderFileVO) ParcelUtils.fromParcelable(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment2) contentFragment).viewSignFile(entityVo.toSignatureFile());
                    }
                }

                intent.removeExtra("view_sign_file");
            }
            if (intent.hasExtra("autoEditWebDoc")) {
                // Removed before the entity is read, so the edit request is consumed even when no
                // page can be found.
                intent.removeExtra("autoEditWebDoc");
                Page binderPage = null;
                if (intent.hasExtra("entity")) {
                    // "entity" holds a page value object, or a file's, whose first page is taken.
                    Object entityVo = ParcelUtils.fromParcelable(intent.getParcelableExtra("entity"));
                    binderPage = entityVo instanceof BinderFileVO
                            ? ((BinderFileVO) entityVo).toBinderFile().getFirstPage()
                            : ((BinderPageVO) entityVo).toBinderPage();
                }
                // Stays null when the intent has no "entity", in which case the fragment's page is
                // left unchanged.
                if (binderPage != null) {
                    ((PageViewFragment2) contentFragment).updatePage(binderPage);
                }
            }
        }
    }
}
