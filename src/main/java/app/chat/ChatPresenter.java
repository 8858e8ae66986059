/*
 * Connects a CommentView to a set of services that all share one Room built from a UserBinder's
 * board id: feedManager for text comments, fileManager for reports and item details,
 * commentManager for listing existing files, and uploader for sending files. Every file upload
 * first goes through fetchSubFiles, which lists the files already present and derives a unique
 * name before uploader is called. The pendingUploads counter tracks a batch so the progress
 * indicator is hidden once the batch finishes. Listener callbacks refresh the view with filtered
 * feeds and attachment counts. attachBinder must run before attachView or setMode, and the view
 * may be null at any time, so each use of it is checked.
 */
package app.chat;

import android.net.Uri;
import android.text.TextUtils;

import app.access.AccessCallback;
import app.access.PresenterContract;
import app.board.BoardTracker;
import command.Command;
import app.core.AppContext;
import app.flow.FlowHandler;
import app.flow2.FileResource;
import app.flow2.TextMessagePayload;
import app.media.MediaPicker;
import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.ContentService;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.WhiteboardRequest;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;
import app.access.AccessLevel;
import text.TextReplacements;
import app.util.BinderUtil;
import app.util.FileUriUtil;
import app.util.ItemUtils;
import app.util.UserCapUtil;

import com.belrazo.binder.ui.chat.CommandActionHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UploadProgressUtil;
import com.belrazo.util.Log;

import livechat.ChatFeedImpl;
import livechat.ClientDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatPresenter implements CommentPresenter, RelationService.RelationListener, RemoteApi.SyncListener, PresenterContract {
	public static final String TAG = "v";
	private ChatService commentManager;
	private RemoteApi fileManager;
	private RelationService feedManager;
	private ContentService uploader;
	private CommentView view;
	private Room session;
	private UserBinder binder;
	/**
	 * Counts the uploads of the current batch still outstanding. Every ending path in
	 * uploadResource decrements it: an empty name, an upload success, an upload failure or a
	 * listing failure. The progress indicator is hidden once it drops to zero or below. It is
	 * assigned rather than added to, so a new batch overwrites the count of an unfinished one.
	 */
	private int pendingUploads = 0;

	@Override
	public void setMode(int mode) {
		if (fileManager != null) {
			fileManager.reportError(mode, BinderUtil.getAppVersion(binder), session.getDescription(),
					new ResultCallback<Void>() {
						@Override
						public void onSuccess(Void data) {
							if (mode == 40 && view != null) {
								view.showRestrictedHint();
							}
						}

						@Override
						public void onError3(int errorCode, String message) {
						}
					});
		}
	}

	@Override
	public void sendUris(Attachment attachment, List<Uri> uriList) {
		// Non-null URIs are resolved to FileResource objects. An unnamed resource gets a random
		// UUID name so that fetchSubFiles has a base name to make unique.
		List<FileResource> files = new ArrayList<>(uriList.size());
		List<String> fileNames = new ArrayList<>();
		for (Uri uri : uriList) {
			if (uri != null) {
				FileResource resource = FileUriUtil.getFileFromUri(AppContext.getContext(), uri);
				if (TextUtils.isEmpty(resource.getName()))
					resource.setName(UUID.randomUUID().toString());
				files.add(resource);
				// Collects file types rather than names, because only the types are checked
				// against the user's allowed list.
				fileNames.add(resource.getFileType());
			}
		}

		// A single disallowed type rejects the whole batch with message code 2050 before anything
		// is uploaded.
		if (!UserCapUtil.areFileTypesAllowed(fileNames)) {
			if (view != null)
				view.showMessage(2050, null);
			return;
		}

		if (UserCapUtil.hasFileTooLarge(files))
			return;

		if (UploadProgressUtil.shouldShowProgress(files)) {
			if (view != null)
				view.showProgress();
		}
		// Set before any upload starts, because callbacks decrement it. For example, three URIs
		// with one null give two files, so the count is 2 and progress hides after the second
		// upload ends.
		pendingUploads = files.size();
		for (FileResource f : files) {
			uploadResource(attachment, f, null);
		}
	}

	@Override
	public void sendFilePaths(final Attachment attachment, List<String> pathlist) {
		List<FileResource> files = new ArrayList<>(pathlist.size());
		for (String p : pathlist) {
			if (!TextUtils.isEmpty(p)) {
				FileResource resource = FileResource.fromPath(p);
				if (resource != null && TextUtils.isEmpty(resource.getName()))
					resource.setName(UUID.randomUUID().toString());
				if (resource != null)
					files.add(resource);
			}
		}
		if (UserCapUtil.hasFileTooLarge(files))
			return;

		if (UploadProgressUtil.shouldShowProgress(files)) {
			if (view != null)
				view.showProgress();
		}

		pendingUploads = files.size();
		for (FileResource f : files) {
			uploadResource(attachment, f, null);
		}
	}

	@Override
	public void sendAudio(MediaPicker.VideoInfo info, final Attachment attachment) {
		// Without a URI or a path the media is rejected here.
		if (info == null || (info.uri == null && TextUtils.isEmpty(info.path))) {
			Log.e(TAG, "createVideo(), info is null");
			return;
		}

		if (!UserCapUtil.isFileTypeAllowed(info.getFileType())) {
			if (view != null)
				view.showMessage(2050, null);
			return;
		}
		// A true result means the size is over the limit, so the media is dropped after a warning
		// in the log.
		if (UserCapUtil.checkBodySizeLimit(info.getSize())) {
			Log.w(TAG, "createVideoFile: exceed max file size!");
			return;
		}

		if (UploadProgressUtil.shouldShowProgressForSizes(new long[] { info.getSize(), })) {
			if (view != null)
				view.showProgress();
		}

		// Final copy for the anonymous callback, which picks between the URI and the path once a
		// unique name is known.
		final MediaPicker.VideoInfo fInfo = info;
		fetchSubFiles(attachment, info.getFileName(), new ResultCallback<String>() {

			@Override
			public void onSuccess(String fileName) {
				// An empty name means no file manager exists, and nothing is uploaded.
				if (TextUtils.isEmpty(fileName))
					return;

				if (uploader == null)
					return;

				ResultCallback<BinderFile> callback = new ResultCallback<BinderFile>() {

					@Override
					public void onSuccess(BinderFile data) {
						if (view != null)
							view.hideProgress();
					}

					@Override
					public void onError3(int errorCode, String message) {
						Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
						if (view != null) {
							view.hideProgress();
							view.showMessage(errorCode, message);
						}
					}
				};

				// A URI takes precedence over a path. The first check guarantees that at least one
				// of them is present.
				if (fInfo.uri != null)
					uploader.uploadFromUri(null, attachment, fInfo.uri, fileName, false, null,
							callback);
				else if (!TextUtils.isEmpty(fInfo.path))
					uploader.uploadFromPath(null, attachment, fInfo.path, fileName, false, null, callback);
			}

			@Override
			public void onError3(int errorCode, String message) {
				Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
				if (view != null) {
					view.hideProgress();
					view.showMessage(errorCode, message);
				}
			}
		});
	}

	@Override
	public void forwardMessages(List<MediaPicker.ImageInfo> list, final Attachment attachment) {
		if (list == null) {
			Log.e(TAG, "Oops! createImageWithGroup(), model is null");
			return;
		}

		if (list.size() > 0) {
			for (final MediaPicker.ImageInfo model : list) {
				forwardMessage(model, attachment);
			}
		}
	}

	@Override
	public void forwardMessage(final MediaPicker.ImageInfo model, final Attachment attachment) {

		if (!UserCapUtil.isFileTypeAllowed(model.fileType)) {
			if (view != null)
				view.showMessage(2050, null);
			return;
		}

		if (UserCapUtil.isFilePathTooLarge(model.path))
			return;

		fetchSubFiles(attachment, fileNameOf(model.path, null), new ResultCallback<String>() {

			@Override
			public void onSuccess(String fileName) {
				if (TextUtils.isEmpty(fileName))
					return;

				if (uploader == null)
					return;

				// GIF images keep their MIME type; otherwise the MIME type is passed only if
				// keepMimeType was already set, else null.
				if (!TextUtils.isEmpty(model.mimeType) && AndroidUtils.isGifMime(model.mimeType))
					model.keepMimeType = true;
				uploader.uploadImage(null, attachment, model.path, fileName, model.width, model.height,
						model.orientation, model.keepMimeType ? model.mimeType : null, false, null,
						new ResultCallback<BinderFile>() {

					@Override
					public void onError3(int errorCode, String message) {
						Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
						if (view != null)
							view.showMessage(errorCode, message);
					}

					@Override
					public void onSuccess(BinderFile data) {
					}
				});
			}

			@Override
			public void onError3(int errorCode, String message) {
				Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
				if (view != null)
					view.showMessage(errorCode, message);
			}
		});
	}

	/**
	 * A failed listing reaches the caller's onError3; a missing manager comes back as
	 * onSuccess(null), so callers must treat an empty name as a failure case.
	 */
	private void fetchSubFiles(final Attachment attachment, final String name,
			final ResultCallback<String> callback) {
		if (commentManager == null) {
			callback.onSuccess(null);
			return;
		}

		commentManager.listItems(attachment, new ResultCallback<List<BinderFile>>() {

			@Override
			public void onError3(int errorCode, String message) {
				Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
				callback.onError3(errorCode, message);
			}

			@Override
			public void onSuccess(List<BinderFile> data) {
				// The unique name is derived from the requested name and the files already listed
				// for the attachment, so repeated uploads of the same name do not collide.
				callback.onSuccess(ItemUtils.makeUniqueNameFrom(name, data));
			}
		});
	}

	/**
	 * A non-empty name wins; otherwise the text after the last File.separator is used. For
	 * example, "/sdcard/DCIM/a.jpg" gives "a.jpg", "a.jpg" with no separator is returned whole,
	 * and an empty path gives "". In this class it is always called with a null name.
	 */
	private static String fileNameOf(String path, String name) {
		if (!TextUtils.isEmpty(name))
			return name;
		if (!TextUtils.isEmpty(path)) {
			int pos = path.lastIndexOf(File.separator);
			return (pos >= 0) ? path.substring(pos + 1) : path;
		}
		return "";
	}

	/**
	 * Wraps the payload content in a ChatFeedImpl and the command in a CommandActionHandler, then
	 * hands both to the flow handler captured at attachBinder time.
	 */
	private static void bindFileAction(FlowHandler flowHandler, TextMessagePayload payload, Command command) {
		flowHandler.handle(null, new ChatFeedImpl(payload.getContent()), new CommandActionHandler(command));
	}

	@Override
	public void sendComment(String content) {
		if (feedManager != null) {
			String replacedContent = content;
			// Each replacement is applied with replaceAll, so keys act as regular expressions and
			// values as replacement strings, where $ and backslash are special. When patterns
			// overlap, the map's iteration order decides the result.
			Iterator it = TextReplacements.getReplacements().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				replacedContent = replacedContent.replaceAll(pairs.getKey().toString(),
						pairs.getValue().toString());
			}

			// The original text is only sent along when replacements changed it.
			String body = (!replacedContent.equals(content)) ? content : null;
			feedManager.createContact(replacedContent, body, null, null,
					new ResultCallback<Feed>() {

						@Override
						public void onSuccess(Feed data) {
						}

						@Override
						public void onError3(int errorCode, String message) {
							Log.e(TAG, "sendTextMessage errorCode = {}, message = {}",
									errorCode, message);
						}
					});
		}
	}

	private void uploadResource(final Attachment attachment, final FileResource resource,
			final ResultCallback<BinderFile> callback) {
		// The listing callback may arrive after other uploads of the batch have ended; each of its
		// branches decrements pendingUploads exactly once.
		fetchSubFiles(attachment, resource.getName(), new ResultCallback<String>() {

			@Override
			public void onSuccess(String fileName) {
				if (TextUtils.isEmpty(fileName)) {
					pendingUploads--;
					if (pendingUploads <= 0 && view != null)
						view.hideProgress();
					return;
				}

				ResultCallback<BinderFile> callbackWrapper = new ResultCallback<BinderFile>() {
					@Override
					public void onSuccess(BinderFile data) {
						Log.d(TAG, "uploadResourceFile onCompleted");
						pendingUploads--;
						if (pendingUploads <= 0 && view != null)
							view.hideProgress();

						if (callback != null)
							callback.onSuccess(data);
					}

					@Override
					public void onError3(int errorCode, String message) {
						Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
						pendingUploads--;
						if (pendingUploads <= 0 && view != null)
							view.hideProgress();
						if (view != null)
							view.showMessage(errorCode, message);

						if (callback != null)
							callback.onError3(errorCode, message);
					}
				};

				// Prefers the URI over the path, the same order used for audio.
				if (resource.getUri() != null)
					uploader.uploadFromUri(null, attachment, resource.getUri(), fileName,
							false, null, callbackWrapper);
				else if (!TextUtils.isEmpty(resource.getPath()))
					uploader.uploadFromPath(null, attachment, resource.getPath(), fileName,
							false, null, callbackWrapper);
			}

			@Override
			public void onError3(int errorCode, String message) {
				Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
				pendingUploads--;
				if (pendingUploads <= 0 && view != null)
					view.hideProgress();
				if (view != null)
					view.showMessage(errorCode, message);
			}
		});
	}

	@Override
	public void editComment(Feed cursor, String content) {
		if (feedManager != null) {
			String replacedContent = content;
			Iterator it = TextReplacements.getReplacements().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				replacedContent = replacedContent.replaceAll(pairs.getKey().toString(),
						pairs.getValue().toString());
			}

			String body = (!replacedContent.equals(content)) ? content : "";

			feedManager.createGroup(cursor, replacedContent, body, null, false, null, null, null,
					new ResultCallback<Void>() {
						@Override
						public void onSuccess(Void data) {
						}

						@Override
						public void onError3(int errorCode, String message) {
							Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}",
									errorCode, message);
						}
					});
		}
	}

	@Override
	public void deleteComment(Feed feed) {
		// A null feed is ignored; otherwise setBlocked is called with false and errors are only
		// logged.
		if (feed == null)
			return;
		if (feedManager != null) {
			feedManager.setBlocked(feed, false, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void data) {
				}

				@Override
				public void onError3(int errorCode, String message) {
					Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
				}
			});
		}
	}

	@Override
	public void checkPermission(AccessLevel level, AccessCallback callback) {
		if (!AndroidUtils.isContentSizeAccepted(level)) {
			if (callback != null)
				callback.onResult(false);
			if (view != null)
				view.showSizeNotAccepted();
			return;
		} else if (!AndroidUtils.isContentTypeAccepted(level)) {
			if (callback != null)
				callback.onResult(false);
			if (view != null)
				view.showTypeNotAccepted();
			return;
		}
		if (callback != null)
			callback.onResult(true);
	}

	@Override
	public void attachView(CommentView view) {
		this.view = view;
		// fileManager is dereferenced without a null check, so attachBinder must already have run
		// and dispose must not have run.
		fileManager.addListener(this);
		fileManager.fetchItemDetails(binder, null);
	}

	@Override
	public void attachBinder(UserBinder binder) {
		this.binder = binder;
		feedManager = new RelationServiceImpl();
		// One Room, keyed by the binder's board id, is shared by every service created below so
		// that they all act on the same board.
		session = new Room();
		session.setBoardId(this.binder.getBoardId());
		feedManager.attach(session, this);
		feedManager.setUserContext(ClientDelegate.getUserContext());

		final FlowHandler flowHandler = ClientDelegate.getFlowHandler();
		if (flowHandler != null) {
			// The lambda captures the flow handler present at attach time; a handler that becomes
			// available later is not picked up.
			feedManager.setFileActionHandler((payload, command) -> bindFileAction(flowHandler, payload, command));
		} else
			feedManager.setFileActionHandler(null);
		fileManager = new BinderInteractor();

		commentManager = new BinderFileManager();
		commentManager.attach(session, null, null);

		uploader = new WhiteboardRequest();
		uploader.setCallback(this);
		uploader.bindRoom(session);
		uploader.setUserContext(null, ClientDelegate.getUserContext());
	}

	@Override
	public void unbindView() {
		view = null;
	}

	@Override
	public void dispose() {
		if (fileManager != null) {
			fileManager.cleanup();
			fileManager = null;
		}

		if (feedManager != null) {
			feedManager.reset();
			feedManager = null;
		}

		if (uploader != null) {
			uploader.release();
			uploader = null;
		}

		if (commentManager != null) {
			commentManager.close();
			commentManager = null;
		}
	}

	@Override
	public void onContactsUpdated(List<Feed> contacts) {
		if (view != null)
			view.updateComments(contacts);
		loadFiles();
	}

	@Override
	public void onContactsAdded(List<Feed> contacts) {
		// Listeners are detached before new feeds are filtered, and filterFeeds removes unwanted
		// types from the caller's list in place.
		detachListeners();
		contacts = filterFeeds(contacts);
		if (view != null)
			view.insertComments(contacts);
		loadFiles();
	}

	@Override
	public void onContactsRemoved(List<Feed> contacts) {
		// Removed feeds are passed to the view unfiltered.
		detachListeners();
		if (view != null)
			view.removeComments(contacts);
	}

	@Override
	public void onCount(int count) {

	}

	@Override
	public void onStateChanged(boolean loading) {
		if (feedManager != null) {
			feedManager.reload(null);
			loadFeeds();
			loadFiles();
		}
	}

	@Override
	public void onMembersLoaded(List<BinderMember> members) {
	}

	@Override
	public void onMembersAdded2(List<BinderMember> members) {
	}

	@Override
	public void onMembersRemoved2(List<BinderMember> members) {
	}

	@Override
	public void onReset() {
		if (view != null)
			view.updateTotalCount((int) session.getTotalCount());
	}

	@Override
	public void onBinderUpdated() {
		if (view != null)
			view.refreshComments(null);
	}

	private void loadFeeds() {
		if (feedManager != null) {
			// The returned Collection is cast to List below, so a different Collection type would
			// throw ClassCastException.
			feedManager.queryFeeds(0L, 1000, null, new ResultCallback<Collection<Feed>>() {
				@Override
				public void onSuccess(Collection<Feed> feeds) {
					if (feeds == null)
						return;

					List<Feed> latestFeeds = filterFeeds((List<Feed>) feeds);
					if (view != null)
						view.addComments(latestFeeds);

				}

				@Override
				public void onError3(int errorCode, String message) {
					Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, message);
				}
			});
		}
	}

	// Keeps only the feed types that are shown in the comment list.
	private List<Feed> filterFeeds(List<Feed> feeds) {
		// Uses iterator.remove, so the list must be mutable. The same list object is returned with
		// only types 200, 102, 250 and 104 left.
		for (Iterator<Feed> iter = feeds.iterator(); iter.hasNext();) {
			Feed feed = iter.next();
			if (feed.getType() != 200 && feed.getType() != 102
					&& feed.getType() != 250 && feed.getType() != 104) {
				iter.remove();
			}
		}
		return feeds;
	}

	private void loadFiles() {
		// A null count tells the view that no file data is available, whether because the manager
		// is missing or because the listing failed.
		if (commentManager == null) {
			if (view != null)
				view.setAttachmentCount(null);
			return;
		}

		// A null attachment lists files without an attachment filter, unlike the per-attachment
		// listing in fetchSubFiles.
		commentManager.listItems(null, new ResultCallback<List<BinderFile>>() {

			@Override
			public void onSuccess(List<BinderFile> files) {
				if (view != null)
					view.setAttachmentCount(files);
			}

			@Override
			public void onError3(int errorCode, String message) {
				if (view != null)
					view.setAttachmentCount(null);
			}
		});
	}

	private void detachListeners() {
		// Clears the binder's observer and releases its board id from BoardTracker. It is called
		// on connect and whenever feeds are added or removed.
		if (binder != null)
			binder.setObserver(null);
		if (binder != null)
			BoardTracker.getInstance().release(binder.getBoardId());
	}

	@Override
	public void onError2(int errorCode, String message) {
		//do nothing.
	}

	@Override
	public void onConnected() {
		detachListeners();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onSync() {
	}

	@Override
	public void onStatus(int arg0, String arg1) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onWarningCode(int warnCode, String message) {
		//Nothing to do.
	}

	@Override
	public void onMemberJoined(BinderMember member, long joinedTime) {
	}

	@Override
	public void onMemberUpdated(RemoteApi.Member member) {
	}
}
