/*
 * Keeps a binder's files, folders and signature documents in step with the server and runs file
 * operations for it. sendWithOptions (or setup, sendRequest, showAttachments) must be called
 * first, because nearly every request reads the bound binder's id. listItems, fetchChildren and
 * listPending each open one live RETRIEVE_LIST subscription; the first answer goes to the caller's
 * callback, and later pushes are parsed into created, updated and deleted batches for the
 * StateListener or ResultListener. Files and signatures are cached by id so that pushes reuse the
 * same objects. The other operations (copy, move, delete, rename, public links) are one-shot
 * requests whose outcome is reported to a ResultCallback.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.UserBinder;

import app.util.StringUtils;

import app.core.ClientFactory;

import app.listener.ConnectionListener;

import app.util.CollectionUtils;

import app.access.AccessLevel;
import gn.CopyRequest;

import org.greenrobot.eventbus.EventBus;

import app.api.ApiClient;

import qg.BinderEvent;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import model.BinderFolder;

public class BinderFileManager implements ChatService
{
	/**
	 * Tag passed to every Log call in this class, except the copy and geotagging messages, which
	 * use their own tag.
	 */
	private static final String LOG_TAG = "d0";
	/**
	 * Receives batched file, page and folder events from the subscription update handlers; set by
	 * sendWithOptions and cleared by close.
	 */
	private StateListener fileListener;
	/**
	 * Receives batched signature events from handleSignaturesUpdate; set by sendWithOptions and
	 * cleared by close.
	 */
	private ResultListener signatureListener;
	/**
	 * When set, and createGroup gets no prepared items, it makes createGroup resolve each file's
	 * custom info through this copier before anything is sent.
	 */
	private ConnectionListener fileCopier;
	private ApiClient apiClient;
	/**
	 * Whether folders of type 20 are passed on to callers and listeners; when false they are still
	 * recorded in transactionsFolder.
	 */
	private boolean showAttachments;
	/**
	 * Binder that all requests address; null until sendWithOptions runs.
	 */
	private Room binder;
	/**
	 * Cache of files seen in the current folder's listing. It is cleared by listItems when the
	 * folder changes, and update events can only touch files found here.
	 */
	private Map<String, BinderFile> filesById;  // FileId -> File
	/**
	 * Cache of signature documents; cleared by listPending before it resubscribes, so UPDATE and
	 * DELETE events can only match signatures that are in it.
	 */
	private Map<String, Document2> signaturesById;  // SignatureId -> "Signature"
	/**
	 * Id of the live folder subscription, or null when none; used by unsubscribeFolders to cancel
	 * it.
	 */
	private String folderRequestId;
	private String fileRequestId;
	private String signatureRequestId;
	/**
	 * Folder the file subscription lists. It also filters which newly added files are cached and
	 * supplies the parent id for DELETE_FOLDER.
	 */
	private Attachment currentFolder;
	/**
	 * Last folder of type 20 seen in a folder response or update; exposed through
	 * getTransactionsFolder.
	 */
	private Attachment transactionsFolder;

	public BinderFileManager() {
		// The binder is not set here; sendWithOptions must run before any request method, or
		// binder.getId() is called on null.
		apiClient = ClientFactory.get();
		filesById = new HashMap<>();
		signaturesById = new HashMap<>();
	}

	/**
	 * Picks the Room handed to the copier. From a content library binder a non-empty destination
	 * id wins, so files copied out are processed for the destination board; otherwise the bound
	 * binder is used.
	 */
	private Room resolveBinder(String id)
	{
		if (binder.isContentLibrary() && !TextUtils.isEmpty(id)) {
			Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
			return new Room(id);
		}
		return this.binder;
	}

	/**
	 * Handles the first answer of the file subscription. On success each id in "data" becomes a
	 * BinderFile tied to the bound binder, is cached in filesById (a repeated id replaces the
	 * earlier object) and is returned in order. A null response is only logged, so cb is never
	 * called in that case.
	 */
	private void handleFilesResponse2(ApiResponse resp, ResultCallback<List<BinderFile>> cb) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleFilesResponse(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			List<BinderFile> results = new ArrayList<>();
			String[] fileIds = resp.getStringArray("data");
			if (fileIds != null) {
				for (String fileId : fileIds) {
					BinderFile file = new BinderFile();
					file.setId(fileId);
					file.setBoardId(binder.getId());
					results.add(file);
					filesById.put(fileId, file);
				}
			}
			if (cb != null) {
				cb.onSuccess(results);
			}
			return;
		}
		if (cb != null) {
			cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
		}
	}

	/**
	 * Handles pushes on the file subscription. It collects file and page changes into separate
	 * lists, creating each list only when needed, then sends each non-empty list to fileListener.
	 * Ids missing from filesById are ignored for UPDATE, DELETE and all page operations.
	 */
	private void handleFilesUpdate2(ApiResponse resp) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleFilesUpdate(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			List<BinderFile> filesAdded = null;
			List<BinderFile> filesUpdated = null;
			List<BinderFile> filesRemoved = null;

			List<Page> pagesAdded = null;
			List<Page> pagesUpdated = null;
			List<Page> pagesRemoved = null;

			ResponseData data = resp.getData();
			if (data != null) {
				List<ResponseData> files = data.getList("files");
				if (files != null) {
					for (ResponseData fileData : files) {

						String fileId = fileData.getString("id");
						String op = fileData.getString("operation");

						if ("ADD".equals(op)) {
							// An ADD for a file already cached reuses that object, so listeners
							// see the same instance they got from the listing.
							BinderFile item = filesById.get(fileId);
							if (item == null) {
								item = new BinderFile();
								item.setId(fileId);
								item.setBoardId(binder.getId());

								// A new file is cached only if it lies in currentFolder, but it is
								// reported as added either way, so later updates for a file
								// outside the folder are dropped.
								if (item.isInFolder(currentFolder)) {
									filesById.put(fileId, item);
								}
							}

							if (filesAdded == null) {
								filesAdded = new ArrayList<>();
							}
							filesAdded.add(item);
						}
						else if ("UPDATE".equals(op)) {
							BinderFile item = filesById.get(fileId);
							if (item != null) {
								if (filesUpdated == null) {
									filesUpdated = new ArrayList<>();
								}
								filesUpdated.add(item);

								// Only FILE_UPLOAD events change state here: UPLOADING copies the
								// reported progress, DONE forces progress to 100, and ERROR and
								// CONVERT_INVALID_PASSWORD set only the status code; any other
								// status leaves the item untouched.
								ResponseData evtObj = fileData.getObject("event");
								if (evtObj != null) {
									String event = evtObj.getString("name");
									if ("FILE_UPLOAD".equals(event)) {
										String uploadStatus = evtObj.getString("upload_status");
										if ("UPLOADING".equals(uploadStatus)) {
											float progress = (float)evtObj.getDouble("progress");
											item.setUploadStatus(10);
											item.setUploadProgress(progress);
										}
										else if ("DONE".equals(uploadStatus)) {
											item.setUploadStatus(30);
											item.setUploadProgress(100.0f);
										}
										else if ("ERROR".equals(uploadStatus)) {
											item.setUploadStatus(40);
										}
										else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
											item.setUploadStatus(80);
										}
									}
								}
							}
						}
						else if ("DELETE".equals(op)) {
							// The deleted file stays in filesById; it is only reported to the
							// listener.
							BinderFile item = filesById.get(fileId);
							if (item != null) {
								if (filesRemoved == null) {
									filesRemoved = new ArrayList<>();
								}
								filesRemoved.add(item);
							}
						}
						else if ("PAGE_CREATE".equals(op)) {
							// Page events count only when their parent file is cached; the Page is
							// a fresh object carrying just the page id and the bound binder.
							BinderFile parent = filesById.get(fileId);
							if (parent != null) {
								if (pagesAdded == null) {
									pagesAdded = new ArrayList<>();
								}

								String pageId = fileData.getString("page_id");
								Page p = new Page();
								p.setId(pageId);
								p.setBoardId(binder.getId());
								pagesAdded.add(p);
							}
						}
						else if ("PAGE_UPDATE".equals(op)) {
							BinderFile parent = filesById.get(fileId);
							if (parent != null) {
								if (pagesUpdated == null) {
									pagesUpdated = new ArrayList<>();
								}

								String pageId = fileData.getString("page_id");
								Page p = new Page();
								p.setId(pageId);
								p.setBoardId(binder.getId());
								pagesUpdated.add(p);
							}
						}
						else if ("PAGE_DELETE".equals(op)) {
							BinderFile parent = filesById.get(fileId);
							if (parent != null) {
								if (pagesRemoved == null) {
									pagesRemoved = new ArrayList<>();
								}

								String pageId = fileData.getString("page_id");
								Page p = new Page();
								p.setId(pageId);
								p.setBoardId(binder.getId());
								pagesRemoved.add(p);
							}
						}
					}
				}
			}

			// The listener is called in a fixed order: file reorder, page reorder, then created,
			// updated and deleted files, then created, updated and deleted pages. Nothing is sent
			// when the response is not a success.
			if (fileListener != null) {
				if (data != null && data.hasKey("file_order_update")) {
					fileListener.onAttachmentChanged(null);
				}

				if (data != null && data.hasKey("page_order_update")) {
					fileListener.onLoadCompleted();
				}

				if (filesAdded != null && !filesAdded.isEmpty()) {
					fileListener.onFilesCreated(filesAdded);
				}

				if (filesUpdated != null && !filesUpdated.isEmpty()) {
					fileListener.onFilesUpdated(filesUpdated);
				}

				if (filesRemoved != null && !filesRemoved.isEmpty()) {
					fileListener.onFilesDeleted(filesRemoved);
				}

				if (pagesAdded != null && !pagesAdded.isEmpty()) {
					fileListener.onPagesCreated(pagesAdded);
				}

				if (pagesUpdated != null && !pagesUpdated.isEmpty()) {
					fileListener.onPagesUpdated(pagesUpdated);
				}

				if (pagesRemoved != null && !pagesRemoved.isEmpty()) {
					fileListener.onPagesDeleted(pagesRemoved);
				}
			}
		}
	}

	/**
	 * Handles the first answer of the folder subscription. Each id in "data" becomes an Attachment
	 * of the bound binder. A type 20 folder that is empty is dropped; a non-empty one is stored in
	 * transactionsFolder and returned only when showAttachments is true. For example, ids [A, T]
	 * where T is a non-empty type 20 folder give [A] with showAttachments false and [A, T] with
	 * true.
	 */
	private void handleFoldersResponse2(ApiResponse resp, ResultCallback<List<Attachment>> cb) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleFoldersResponse(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			List<Attachment> results = new ArrayList<>();
			String[] folderIds = resp.getStringArray("data");
			if (folderIds != null) {
				for (String folderId : folderIds) {
					Attachment folder = new Attachment();
					folder.setId(folderId);
					folder.setBoardId(binder.getId());

					// 20: transactions folder
					if (folder.getFolderType() == 20) {
						if (folder.isEmpty()) {
							Log.d(LOG_TAG, "handleFoldersResponse: attachments folder is empty");
							continue;
						}
						Log.d(LOG_TAG, "handleFoldersResponse: transactions folder is found");
						transactionsFolder = folder;

						if (!showAttachments) {
							continue;
						}
					}

					results.add(folder);
				}
			}
			if (cb != null) {
				cb.onSuccess(results);
			}
			return;
		}
		if (cb != null) {
			cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
		}
	}

	/**
	 * Handles pushes on the folder subscription. Unlike the file handler it keeps no cache: every
	 * entry becomes a new Attachment, and the three lists are always allocated. Entries with an
	 * unknown operation are dropped.
	 */
	private void handleFoldersUpdate2(ApiResponse resp) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleFoldersUpdate(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			List<Attachment> foldersAdded = new ArrayList<>();
			List<Attachment> foldersUpdated = new ArrayList<>();
			List<Attachment> foldersDeleted = new ArrayList<>();

			ResponseData data = resp.getData();
			if (data != null) {
				List<ResponseData> folders = data.getList("folders");
				if (folders != null) {
					for (ResponseData folderData : folders) {
						String folderId = folderData.getString("id");

						Attachment folder = new Attachment();
						folder.setId(folderId);
						folder.setBoardId(binder.getId());

						String op = folderData.getString("operation");

						// 20: transactions folder
	  					if (folder.getFolderType() == 20) {
							transactionsFolder = folder;
							if (!showAttachments) {
								continue;
							}
						}

						if ("ADD".equals(op)) {
							foldersAdded.add(folder);
						}
						else if ("UPDATE".equals(op)) {
							foldersUpdated.add(folder);
						}
						else if ("DELETE".equals(op)) {
							foldersDeleted.add(folder);
						}
					}
				}
			}

			// Added folders go to onLeft, updated ones to onUpdated and deleted ones to onJoined,
			// in that order and only when the list is non-empty.
			if (fileListener != null) {
				if (!foldersAdded.isEmpty()) {
					fileListener.onLeft(foldersAdded);
				}

				if (!foldersUpdated.isEmpty()) {
					fileListener.onUpdated(foldersUpdated);
				}

				if (!foldersDeleted.isEmpty()) {
					fileListener.onJoined(foldersDeleted);
				}
			}
		}
	}

	/**
	 * Shared by every public-link request. On success the view, picture and download URLs are
	 * passed on, each null when the response carries no data or no such key; on failure the error
	 * code and message are passed on.
	 */
	private void handlePublicUrlResponse(ApiResponse resp, Reporter reporter) {
		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			ResponseData data = resp.getData();
			String publicViewUrl = null, publicPictureUrl = null, publicDownloadUrl = null;
			if (data != null) {
				publicViewUrl = data.getString("url");
				publicPictureUrl = data.getString("picture_url");
				publicDownloadUrl = data.getString("download_url");
			}
			if (reporter != null) {
				reporter.reportEvent(publicViewUrl, publicPictureUrl, publicDownloadUrl);
			}
			return;
		}
		if (reporter != null) {
			reporter.reportError(resp.getErrorCode(), resp.getErrorMessage());
		}
	}

	/**
	 * Handles the first signature answer, whether from the subscription or from the one-shot
	 * listAccounts call. Each entry's id becomes a Document2 of the bound binder, which is both
	 * cached and returned; a null response is only logged and cb is not called.
	 */
	private void handleSignaturesResponse(ApiResponse resp, ResultCallback<List<Document2>> cb) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleSignatureFilesResponse(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			List<Document2> results = new ArrayList<>();
			ResponseData data = resp.getData();
			if (data != null) {
				List<ResponseData> sigList = data.getList("signatures");
				if (sigList != null) {
					for (ResponseData sigData : sigList) {
						String sigId = sigData.getString("id");

						Document2 item = new Document2();
						item.setId(sigId);
						item.setBoardId(binder.getId());
						results.add(item);

						signaturesById.put(sigId, item);
					}
				}
			}
			if (cb != null) {
				cb.onSuccess(results);
			}
			return;
		}
		if (cb != null) {
			cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
		}
	}

	/**
	 * Handles signature pushes the same way as file pushes: ADD reuses or creates and always
	 * caches, while UPDATE and DELETE act only on cached ids. Deleted items stay in the cache.
	 */
	private void handleSignaturesUpdate(ApiResponse resp) {
		if (resp == null) {
			Log.w(LOG_TAG, "handleSignatureFilesUpdate(), no response content!");
			return;
		}

		if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			List<Document2> sigAdded = null;
			List<Document2> sigUpdated = null;
			List<Document2> sigDeleted = null;

			ResponseData data = resp.getData();
			if (data != null) {
				List<ResponseData> sigList = data.getList("signatures");
				if (sigList != null) {
					for (ResponseData sigData : sigList) {
						String sigId = sigData.getString("id");
						String op = sigData.getString("operation");

						if ("ADD".equals(op)) {
							Document2 item = signaturesById.get(sigId);
							if (item == null) {
								item = new Document2();
								item.setId(sigId);
								item.setBoardId(binder.getId());
								signaturesById.put(sigId, item);
							}

							if (sigAdded == null) {
								sigAdded = new ArrayList<>();
							}
							sigAdded.add(item);
						}
						else if ("UPDATE".equals(op)) {
							Document2 item = signaturesById.get(sigId);
							if (item != null) {
								if (sigUpdated == null) {
									sigUpdated = new ArrayList<>();
								}
								sigUpdated.add(item);
							}
						}
						else if ("DELETE".equals(op)) {
							Document2 item = signaturesById.get(sigId);
							if (item != null) {
								if (sigDeleted == null) {
									sigDeleted = new ArrayList<>();
								}
								sigDeleted.add(item);
							}
						}
					}
				}
			}

			// Added signatures go to onFailure, updated ones to onSuccess and deleted ones to
			// onPartial; only non-empty lists are sent.
			if (signatureListener != null) {
				if (sigAdded != null && !sigAdded.isEmpty()) {
					signatureListener.onFailure(sigAdded);
				}

				if (sigUpdated != null && !sigUpdated.isEmpty()) {
					signatureListener.onSuccess(sigUpdated);
				}

				if (sigDeleted != null && !sigDeleted.isEmpty()) {
					signatureListener.onPartial(sigDeleted);
				}
			}
		}
	}

	/**
	 * Collects one prepared copy item per file. The item must be a CopyRequest; it gets the
	 * resolved custom info, is marked as a copy and is appended to f1, the list shared by all
	 * files of one createGroup call. When f1 reaches fileSize entries, createGroup runs again with
	 * f1 as the prepared items, which takes its direct request path. With three files, the third
	 * arrival makes the size 3 and triggers the one BOARD_COPY_FILE request.
	 */
	private void copyFile(AccessLevel files,
						  List f1,
						  int fileSize,
						  List files2,
						  String s1,
						  Attachment attachment,
						  List f2,
						  boolean b1,
						  boolean b2,
						  ResultCallback resultCallback,
						  String customInfo) {
		Log.i("Geotagging", "copyFiles: customInfo={}", customInfo);
		CopyRequest copyRequest = (CopyRequest) files;
		copyRequest.setCustomInfo(customInfo);
		copyRequest.setCopy(true);
		f1.add(files);
		if (f1.size() == fileSize) {
			Log.i("Geotagging", "copyFiles: size reached");
			createGroup(files2, s1, attachment, f2, b1, b2, f1, resultCallback);
		}
	}

	/**
	 * The three unsubscribe helpers cancel only when an id is held, then forget it, so calling
	 * them again or with no subscription does nothing.
	 */
	private void unsubscribeFiles() {
		if (!StringUtils.isEmpty(fileRequestId)) {
			apiClient.cancelSubscribe(fileRequestId);
			fileRequestId = null;
		}
	}

	private void unsubscribeFolders() {
		if (!StringUtils.isEmpty(folderRequestId)) {
			apiClient.cancelSubscribe(folderRequestId);
			folderRequestId = null;
		}
	}

	private void unsubscribeSignatures() {
		if (!StringUtils.isEmpty(signatureRequestId)) {
			apiClient.cancelSubscribe(signatureRequestId);
			signatureRequestId = null;
		}
	}

	/**
	 * Asks for public links to the given folders without a feed entry. A null list is logged and
	 * cb is never called; an empty list still sends the request, just without a "folders" key.
	 */
	public void requestFoldersPublicUrl(List<Attachment> folders, Reporter cb) {
		if (folders == null) {
			Log.w(LOG_TAG, "requestPublicViewUrl(), <folders> cannot be null!");
			return;
		}

		ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		req.putBoolean("supress_feed", Boolean.TRUE);

		if (!folders.isEmpty()) {
			List<String> folderIds = new ArrayList<>();
			for (Attachment f : folders) {
				folderIds.add(f.getId());
			}
			req.put("folders", folderIds);
		}

		Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				handlePublicUrlResponse(resp, cb);
			}
		});
	}

	/**
	 * Same as close; it only tears down subscriptions and listeners.
	 */
	public void release()
	{
		close();
	}

	@Override
	public void close()
	{
		unsubscribeFolders();
		unsubscribeFiles();
		unsubscribeSignatures();

		fileListener = null;
		signatureListener = null;
		transactionsFolder = null;
		fileCopier = null;
	}

	@Override
	public void removeItem(BinderFile file, ResultCallback<Void> cb) {
		ApiRequest req = new ApiRequest("CANCEL_UPLOAD_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());

		List<String> fileIds = new ArrayList<>();
		fileIds.add(file.getId());

		req.put("files", fileIds);

		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (cb != null) {
						cb.onSuccess(null);
					}
					return;
				}
				if (cb != null) {
					cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void removeItems(List<BinderFile> files, ResultCallback<Void> cb) {
		if (files == null || files.isEmpty()) {
			Log.w(LOG_TAG, "deleteFiles(), <files> cannot be empty");
			return;
		}

		ApiRequest req = new ApiRequest("DELETE_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (apiClient.isAdmin(binder.getId())) {
			req.setForce(true);
		}

		List<String> fileIds = new ArrayList<>();
		// Sizes are captured before sending because the success path needs them for the event, in
		// the same order as the ids.
		final List<Long> sizes = new ArrayList<>();

		for (BinderFile file : files) {
			fileIds.add(file.getId());
			sizes.add(file.getSize());
		}

		req.put("files", fileIds);

		Log.i(LOG_TAG, "deleteFiles(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (cb != null) {
						cb.onSuccess(null);
					}
					// send notification
					BinderEvent event = BinderEvent.create(binder.getId(), 508, sizes);
					EventBus.getDefault().post(event);
					return;
				}
				if (cb != null) {
					cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void listAccounts(ResultCallback<List<Document2>> listener)
	{
		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		req.put("property", "signatures");	// signature file list

		Log.i(LOG_TAG, "retrieveSignatureFiles(), req={}", req);
		apiClient.send(req, (resp, msg) -> handleSignatureFiles(listener, resp, msg));
	}

	@Override
	public void addMembers(List<Page> itemModelList, String name, Attachment folder, ResultCallback<Void> listener) {
		if (itemModelList == null || itemModelList.isEmpty()) {
			Log.w(LOG_TAG, "createFile(), <pages> cannot be empty!");
			return;
		}

		if (binder == null) {
			Log.w(LOG_TAG, "createFile(), no binder object!");
			return;
		}

		ApiRequest req = new ApiRequest("BOARD_CREATE_FILE_WITH_PAGES");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (!StringUtils.isEmpty(name)) {
			req.put("dest_file_name", name);
		}
		if (folder != null) {
			req.put("dest_folder", folder.getId());
		}

		List<String> pageIds = new ArrayList<>(5);
		for (Page p : itemModelList) {
			pageIds.add(p.getId());
		}
		req.put("pages", pageIds);

		Log.i(LOG_TAG, "createFile(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
					return;
				}
				Log.e(LOG_TAG, "createFile(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void updateSettings(List<BinderFile> models, UserBinder boardInfo, Attachment folder, List<String> fileNames, ResultCallback<Void> listener) {
		if (models == null || models.isEmpty()) {
			Log.w(LOG_TAG, "moveFiles(), <files> cannot be empty");
			return;
		}

		ApiRequest req = new ApiRequest("BOARD_MOVE_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());

		if (folder != null) {
			req.put("to_folder_id", folder.getId());
		}

		if (boardInfo != null) {
			req.put("to_board_id", boardInfo.getBoardId());
		} else {
			req.put("to_board_id", binder.getId());
		}

		List<String> fileIds = new ArrayList<>();
		for (BinderFile file : models) {
			fileIds.add(file.getId());
		}

		req.put("files", fileIds);
		if (!CollectionUtils.isEmpty(fileNames)) {
			req.put("file_names", fileNames);
		}

		Log.i(LOG_TAG, "moveFiles(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
					return;
				}
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void fetchChildren(Attachment folder, ResultCallback<List<Attachment>> listener) {
		unsubscribeFolders();

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		this.folderRequestId = UUID.randomUUID().toString();
		apiClient.registerSubscribeCallback(this.folderRequestId, new ApiClient.SubscribeCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				handleFoldersResponse2(resp, listener);
			}

			@Override
			public void onUpdate(ApiResponse resp, String msg) {
				handleFoldersUpdate2(resp);
			}
		});
		req.setRequestId(folderRequestId);
		if (folder != null) {
			req.setParentId(folder.getId());
		}
		req.setBinderId(binder.getId());
		req.setSubscribe(true);
		req.put("property", "folders");

		Log.i(LOG_TAG, "subscribeSubFolders(), req={}", req);
		apiClient.sendSubscribe(req);
	}

	@Override
	public void checkAccess(String name, Attachment folder, ResultCallback<Boolean> listener)
	{
		if (StringUtils.isEmpty(name)) {
			if (listener != null) {
				listener.onError3(404, "File Not Found");
			}
			return;
		}

		ApiRequest req = new ApiRequest("IS_FILE_EXIST");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (folder != null) {
			req.put("parent_folder_id", folder.getId());
		}
		req.put("name", name);

		Log.i(LOG_TAG, "checkFileExists(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					boolean isExist = false;
					ResponseData data = resp.getData();
					if (data != null) {
						isExist = data.getBoolean("is_exist");
					}
					if (listener != null) {
						listener.onSuccess(isExist);
					}
					return;
				}
				Log.e(LOG_TAG, "checkFileExists(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void subscribeAll(List<BinderFile> files, List<Page> pageIds, Reporter cb)
	{	// page/files list should not be all empty
		ApiRequest req = new ApiRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		req.putBoolean("supress_feed", Boolean.TRUE);

		if (files != null) {
			List<String> fileIds = new ArrayList<>();
			for (BinderFile f : files) {
				fileIds.add(f.getId());
			}
			req.put("files", fileIds);
		}

		if (pageIds != null) {
			List<String> pages = new ArrayList<>();
			for (Page p : pageIds) {
				pages.add(p.getId());
			}
			req.put("pages", pages);
		}

		Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				handlePublicUrlResponse(resp, cb);
			}
		});
	}

	@Override
	public void listPending(ResultCallback<List<Document2>> cb)
	{
		signaturesById.clear();

		unsubscribeSignatures();

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		this.signatureRequestId = UUID.randomUUID().toString();
		apiClient.registerSubscribeCallback(this.signatureRequestId, new ApiClient.SubscribeCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				handleSignaturesResponse(resp, cb);
			}

			@Override
			public void onUpdate(ApiResponse resp, String msg) {
				handleSignaturesUpdate(resp);
			}
		});
		req.setRequestId(signatureRequestId);
		req.setBinderId(binder.getId());
		req.setSubscribe(true);
		req.put("property", "signatures");

		Log.i(LOG_TAG, "subscribeSignatureFiles(), req={}", req);
		apiClient.sendSubscribe(req);
	}

	@Override
	public void setMuted(Attachment folder, boolean all, ResultCallback<Void> listener)
	{
		if (folder == null) {
			throw new IllegalArgumentException("<folder> must not be null!");
		}

		ApiRequest req = new ApiRequest("DELETE_FOLDER");
		req.setRequestId(UUID.randomUUID().toString());
		// The parent id comes from currentFolder, the folder being listed, not from the folder
		// being deleted.
		if (currentFolder != null) {
			req.setParentId(currentFolder.getId());
		}
		req.setBinderId(binder.getId());
		req.put("folder_id", folder.getId());
		req.put("recursively", all);

		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
					return;
				}
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void renameItem(BinderFile item, String newName, ResultCallback<Void> listener)
	{
		if (item == null) {
			Log.w(LOG_TAG, "renameFile(), < file> cannot be empty!");
			return;
		}

		if (StringUtils.isEmpty(newName)) {
			throw new IllegalArgumentException("<newName> must not be empty!");
		}

		ApiRequest req;
		boolean isSignature = item instanceof Document2;
		if (isSignature) {
			req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
		}
		else {
			req = new ApiRequest("FILE_PAGE");
		}

		req.setRequestId(UUID.randomUUID().toString());
		req.setParentId(item.getId());
		// The binder id is taken from the item rather than the bound binder, so items from another
		// binder are renamed where they live.
		req.setBinderId(item.getBinderId());

		if (isSignature) {
			req.put("name", newName);
		}
		else {
			req.put("new_name", newName);
		}

		Log.i(LOG_TAG, "renameFile(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}

					return;
				}
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void createGroup(List<BinderFile> models, String boardId, Attachment destFolder, List<String> fileNames, final boolean enableSuppressFeedNew, final boolean suppressFeed, List<AccessLevel> itemModels, final ResultCallback<List<BinderFile>> listener)
	{
		// cross-board copy (content library -> meet or meet -> meet)
		if (CollectionUtils.isEmpty(models)) {
			Log.w(LOG_TAG, "copyFiles(), <files> cannot be empty!");
			return;
		}
		if (TextUtils.isEmpty(boardId)) {
			Log.w(LOG_TAG, "copyFiles: destBinderId cannot be empty!");
			return;
		}

		// handle geotagging: custom info of each file is resolved first, the copy request is sent once all are done
		final int modelSize = models.size();
		// In this path nothing is sent here; every file hands its prepared request to the copier
		// together with a PendingAction that holds the shared itemModelList and the target count.
		// A file whose prepare throws is only printed, so the count it would add is never reached.
		if (fileCopier != null && itemModels == null) {
			List<CopyRequest> itemModelList = new ArrayList<>(modelSize);
			for (int i = 0; i < modelSize; i++) {
				CopyRequest copyRequest = new CopyRequest();
				copyRequest.setType(AccessLevel.ItemType.File);
				BinderFile f = models.get(i);
				copyRequest.setCustomInfo(f.getCustomInfo());
				try {
					CopyRequest preparedRequest = copyRequest.prepare();
					fileCopier.copy(resolveBinder(boardId), copyRequest, new PendingAction(this, preparedRequest,
							itemModelList, modelSize, models, boardId, destFolder, fileNames, enableSuppressFeedNew,
							suppressFeed,
							listener));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}

		List<String> fileIds = new ArrayList<>();

		// Null entries are skipped, so the ids can be fewer than the files passed in.
		for (BinderFile file : models) {
			if (file != null) {
				fileIds.add(file.getId());
			}
		}

		// A binder interactor is opened on the source binder before the request and disconnected
		// in the response callback, after success or error.
		final BinderInteractor boardInteractor = new BinderInteractorImpl();
		boardInteractor.fetchDetails(binder.getId(), null);
		ApiRequest req = new ApiRequest("BOARD_COPY_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (destFolder != null) {
			req.put("to_folder_id", destFolder.getId());
		}

		req.put("to_board_id", boardId);
		req.putBoolean("supress_feed", suppressFeed);
		req.putBoolean("enable_supress_feed_new", enableSuppressFeedNew);
		req.put("files", fileIds);
		if (!CollectionUtils.isEmpty(fileNames)) {
			req.put("file_names", fileNames);
		}

		// Annotations are always copied and comments never.
		req.put("copy_annotations", Boolean.TRUE);
		req.put("copy_comments", Boolean.FALSE);
		// Custom info is sent as an array in itemModels order, one entry per prepared item.
		if (itemModels != null && !itemModels.isEmpty()) {
			final int size = itemModels.size();
			String[] customInfoList = new String[size];
			for (int i = 0; i < size; i++) {
				AccessLevel m = itemModels.get(i);
				customInfoList[i] = m.getCustomInfo();
			}
			req.put("custom_info", customInfoList);
		}

		Log.i(LOG_TAG, "copyFiles(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					List<BinderFile> results = new ArrayList<>();
					ResponseData data = resp.getData();
					if (data != null) {
						List<ResponseData> files = data.getList("files");
						if (files != null) {
							for (ResponseData f : files) {
								String fileId = f.getString("id");
								BinderFile item = new BinderFile();
								item.setId(fileId);
								item.setBoardId(boardId);
								results.add(item);
							}
						}
					}

					if (listener != null) {
						listener.onSuccess(results);
					}
				}
				else {
					if (listener != null) {
						listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
					}
				}

				boardInteractor.disconnect();
			}
		});
	}

	@Override
	public void createEntry(String name, Attachment folder, ResultCallback<Attachment> cb)
	{
		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("The folder name must not be empty!");
		}

		ApiRequest req = new ApiRequest("CREATE_FOLDER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		req.put("name", name);
		if (folder != null) {
			req.setParentId(folder.getId());
		}

		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					Attachment item = null;
					ResponseData data = resp.getData();
					if (data != null) {
						String folderId = data.getString("folder_id");
						item = new Attachment();
						item.setId(folderId);
						item.setBoardId(binder.getId());
					}
					if (cb != null) {
						cb.onSuccess(item);
					}
					return;
				}
				if (cb != null) {
					cb.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void listItems(Attachment folder, ResultCallback<List<BinderFile>> listener)
	{
		// The cache survives only when the same folder object is passed again, or null again; any
		// other object clears it, even one that is equal.
		if (currentFolder != folder || (folder != null && !folder.equals(currentFolder))) {
			filesById.clear();
		}

		currentFolder = folder;

		// Cancelling before the new id is made leaves only one file subscription live, so late
		// pushes from the old folder are not handled as the new one.
		unsubscribeFiles();

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		this.fileRequestId = UUID.randomUUID().toString();
		apiClient.registerSubscribeCallback(this.fileRequestId, new ApiClient.SubscribeCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				handleFilesResponse2(resp, listener);
			}

			@Override
			public void onUpdate(ApiResponse resp, String msg) {
				handleFilesUpdate2(resp);
			}
		});
		req.setRequestId(fileRequestId);
		if (folder != null) {
			req.setParentId(folder.getId());
		}
		req.setBinderId(binder.getId());
		req.setSubscribe(true);
		req.put("property", "files");

		Log.i(LOG_TAG, "subscribeSubFiles(), req={}", req);
		apiClient.sendSubscribe(req);
	}

	@Override
	public void unsubscribe(Attachment folder, Reporter cb)
	{
		if (folder == null) {
			Log.w(LOG_TAG, "requestPublicViewUrl(), <folder> cannot be null!");
			return;
		}

		requestFoldersPublicUrl(Arrays.asList(folder), cb);
	}

	@Override
	public void importContacts(List<Attachment> folders,
			List<BinderFile> files,
			List<Page> pageIds,
			List<String> recipients,
			String message,
			ResultCallback<Void> listener)
	{
		ApiRequest req = new ApiRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());

		if (folders != null && !folders.isEmpty()) {
			List<String> folderIds = new ArrayList<>();
			for (Attachment folder : folders) {
				folderIds.add(folder.getId());
			}
			req.put("folders", folderIds);
		}

		if (files != null && !files.isEmpty()) {
			List<String> fileIds = new ArrayList<>();
			for (BinderFile file : files) {
				fileIds.add(file.getId());
			}
			req.put("files", fileIds);
		}

		if (pageIds != null && !pageIds.isEmpty()) {
			List<String> pages = new ArrayList<>();
			for (Page page : pageIds) {
				pages.add(page.getId());
			}
			req.put("pages", pages);
		}

		req.put("emails", recipients);

		if (StringUtils.isNotEmpty(message)) {
			req.put("message", message);
		}

		Log.i(LOG_TAG, "emailPublicViewUrl(), req={}", req);
		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
						return;
				}
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	/** Watches the room's files, attachments included. */
	public void showAttachments(Room binder, StateListener l, ResultListener s) {
		sendWithOptions(binder, true, l, s);
	}

	@Override
	public void sendWithOptions(Room binder, boolean showAttachments, StateListener l, ResultListener s)
	{
		Log.d(LOG_TAG, "init: showAttachments={}", showAttachments);
		// a filter Room that only names its board (setBoardId) is taken as that board
		this.binder = binder != null && TextUtils.isEmpty(binder.getId()) && !TextUtils.isEmpty(binder.getBinderId())
				? new Room(binder.getBinderId()) : binder;
		this.showAttachments = showAttachments;
		this.fileListener = l;
		this.signatureListener = s;
	}

	@Override
	public void setTitle(Attachment folder, String name, ResultCallback<Void> listener)
	{
		if (folder == null) {
			throw new IllegalArgumentException("Cannot rename the root folder");
		}

		if (StringUtils.isEmpty(name)) {
			throw new IllegalArgumentException("Cannot set name to be empty!");
		}

		ApiRequest req = new ApiRequest("UPDATE_FOLDER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		req.put("name", name);
		req.setParentId(folder.getId());

		apiClient.send(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse resp, String msg) {
				if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (listener != null) {
						listener.onSuccess(null);
					}
					return;
				}
				if (listener != null) {
					listener.onError3(resp.getErrorCode(), resp.getErrorMessage());
				}
			}
		});
	}

	/**
	 * Adapter that lets the listAccounts lambda reuse handleSignaturesResponse.
	 */
	private void handleSignatureFiles(ResultCallback listener, ApiResponse resp, String msg) {
		handleSignaturesResponse(resp, listener);
	}

	/**
	 * Static entry point to the private copyFile, so code holding a manager can deliver a prepared
	 * copy item.
	 */
	public static void copyFileWithInfo(BinderFileManager binderFileManager,
										AccessLevel files,
										List f1,
										int fileSize,
										List files2,
										String s1,
										Attachment attachment,
										List f2,
										boolean b1,
										boolean b2,
										ResultCallback resultCallback,
										String customInfo) {
		binderFileManager.copyFile(files, f1, fileSize, files2, s1, attachment, f2, b1, b2, resultCallback, customInfo);
	}

	/**
	 * Null until a folder response or update has seen a type 20 folder, and again after close.
	 */
	public Attachment getTransactionsFolder() {
		return transactionsFolder;
	}

	@Override
	public void register(ConnectionListener l) {
		fileCopier = l;
	}

	@Override
	public void subscribe(BinderFile file, Reporter cb) {
		subscribeAll(Arrays.asList(file), null, cb);
	}

	@Override
	public void sendRequest(Room room, ChatService.StateListener listener, ChatService.ResultListener callback) {
		sendWithOptions(room, true, listener, callback);
	}

	@Override
	public void loadItems(List<BinderFile> files, UserBinder boardInfo, Attachment destFolder, ResultCallback<List<BinderFile>> listener) {
		createGroup(files, boardInfo.getBoardId(), destFolder, null, true, false, null, listener);
	}

	/** Binds the manager to the binder whose files it handles. */
	public void setup(Room binder, StateListener listener, ResultListener resultListener) {
		sendWithOptions(binder, true, listener, resultListener);
	}

	/** The folder later requests (copies, listings) start from. */
	public void setSourceFolder(Attachment folder, ResultCallback<Void> callback) {
		// Unlike listItems this neither clears filesById nor resubscribes; it only changes the
		// folder used by later cache filtering, folder deletes and copies.
		currentFolder = folder;
		if (callback != null) callback.onSuccess(null);
	}

	/** Watches the folder (the binder's root for null): later listings and copies start there. */
	public void subscribe(BinderFolder folder, Reporter cb) {
		// Only records the folder as currentFolder; no request is sent and cb is not called.
		setSourceFolder(folder, null);
	}

	public void setListener(ConnectionListener copier) {
		register(copier);
	}

	/** Copies the files (or the given pages) into the folder of another binder. */
	public void copyFiles(List<BinderFile> files, String toBinderId, BinderFolder folder, List<String> pageIds,
						  boolean replace, boolean overwrite, List<AccessLevel> items, ResultCallback<List<BinderFile>> callback) {
		// The destination is rebuilt as an Attachment from the folder's object and item ids.
		// pageIds takes createGroup's file-name slot, so it is sent as file_names. replace and
		// overwrite take the enable_supress_feed_new and supress_feed slots, in that order.
		Attachment dest = folder == null ? null : new Attachment(folder.getObjectId(), folder.getItemId());
		createGroup(files, toBinderId, dest, pageIds, replace, overwrite, items, callback);
	}
}
