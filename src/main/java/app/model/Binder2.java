/*
 * Represents a binder whose scalar fields are read by key from the Item property store.
 * listReferenceFiles asks the client for the reference_files list and turns each FILE or PAGE
 * entry into an id-only BinderFile or Page in the same binder. It fills one list kept on the
 * object. The creator and sequence are cached on first read.
 */
package app.model;

import android.text.TextUtils;

import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Binder2 extends Item {
	private List<Item> referenceFiles;

	private BinderMember creator;

	private long sequence = -1;

	public Binder2() {
	}

	public Binder2(String binderId, String id) {
		super(binderId, id);
	}

	public final int getType() {
		return getInt("type");
	}

	public final long getCreatedTime() {
		return getLong("created_time");
	}

	public final BinderMember getCreator() {
		// Cached from the first non-empty id, after which later creator changes are not seen; an
		// empty id is read again on each call.
		if (creator == null) {
			String creatorId = super.getString("creator");
			if (!TextUtils.isEmpty(creatorId)) {
				creator = new BinderMember(binderId, creatorId);
			}
		}
		return creator;
	}

	public final long getUpdatedTime() {
		return getLong("updated_time");
	}

	public boolean isDeleted() {
		return super.getBoolean("is_deleted");
	}

	public List<Item> getItems() {
		return listReferenceFiles();
	}

	public List<Item> listReferenceFiles() {
		if (referenceFiles == null) {
			referenceFiles = new ArrayList<>();
		}
		// The same list object is reused and emptied on each call, so a list returned earlier is
		// emptied too.
		referenceFiles.clear();

		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(UUID.randomUUID().toString());
		request.setBinderId(binderId);
		request.setId(id);
		request.setItemId(id);
		request.addParameter("property", "reference_files");

		client.sendRequest(request, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response, String error) {
				if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					ResponseData node = response.getData();
					if (node != null) {
						List<ResponseData> referenceFilesData = node.getList("reference_files");
						if (referenceFilesData != null) {
							for (ResponseData data : referenceFilesData) {
								String refId = data.getString("id");
								String type = data.getString("type");
								// Entries of any other type are skipped, and nothing is added
								// unless the status is SUCCESS and the data and list are present.
								if ("FILE".equals(type)) {
									Item file = new BinderFile();
									file.setId(refId);
									file.setBinderId(binderId);

									referenceFiles.add(file);
								} else if ("PAGE".equals(type)) {
									Item page = new Page();
									page.setId(refId);
									page.setBinderId(binderId);

									referenceFiles.add(page);
								}
							}
						}
					}
				}
			}
		});

		return referenceFiles;
	}

	public boolean isOriginalFileDeleted() {
		return super.getBoolean("is_original_file_deleted");
	}

	public final long getSequence() {
		// A stored negative value keeps this below zero, so the property is read again on each
		// call.
		if (sequence < 0) {
			sequence = getLong("sequence");
		}
		return sequence;
	}
}
