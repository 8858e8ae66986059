/*
 * Wraps an attachment resource whose fields live in the Resource property store and are read by
 * key through getString, getLong and getInt. The upload methods write a fresh random value into a
 * path property. They use the contentPath field to block a second write until the response
 * arrives. The linked user and file are built lazily as id-only objects and reused while the
 * stored id stays the same. getDisplayName and getFullName fall back from the linked file's name
 * to the attachment's own name.
 */
package app.model;

import app.callback.LoadCallback;
import app.protocol.ApiResponse;
import app.text.StringUtil;
import app.util.StringUtils;
import files.FileNameUtil;

import java.util.UUID;
import model.Resource;

public class Attachment2 extends Resource {
	/**
	 * Both upload methods share this field, so while an upload of either kind is pending, a call
	 * to the other one does nothing until the response clears it.
	 */
	private String contentPath;

	private User resource;
	private BinderFile file;

	/**
	 * contentPath acts as an in-flight marker. A call while an update is pending does nothing. It
	 * is cleared once the response arrives, failed or not, so a later call sends again.
	 */
	public void uploadContent(DownloadCallback callback) {
		if (StringUtils.isEmpty(contentPath)) {
			contentPath = UUID.randomUUID().toString();
			super.updateProperty("content_path", contentPath, new LoadCallback("content_path", callback) {
				@Override
				public void onResponse(ApiResponse response, String error) {
					super.onResponse(response, error);
					contentPath = null;
				}
			});
		}
	}

	public void uploadResourceWithAnnotation(DownloadCallback callback) {
		if (StringUtils.isEmpty(contentPath)) {
			contentPath = UUID.randomUUID().toString();
			super.updateProperty("resource_with_annotation_path", contentPath, new LoadCallback("resource_with_annotation_path", callback) {
				@Override
				public void onResponse(ApiResponse response, String error) {
					super.onResponse(response, error);
					contentPath = null;
				}
			});
		}
	}

	public String getContentPath() {
		// Reads the stored property, not the contentPath field, which holds a value only while an
		// upload is pending.
		return super.getString("content_path");
	}

	public long getContentLength() {
		return super.getLong("content_length");
	}

	public int getStatus() {
		return super.getInt("status");
	}

	public String getContentType() {
		return super.getString("content_type");
	}

	public String getUrl() {
		return super.getString("url");
	}

	public String getName() {
		return super.getString("name");
	}

	public String getDisplayName() {
		if (getResourceFile() != null) {
			return getResourceFile().getFileName();
		} else {
			return super.getString("name");
		}
	}

	public long getSequence() {
		return super.getLong("sequence");
	}

	public Attachment2 getAttachedMeetChatResource() {
		String id = super.getString("attached_meet_chat_resource");
		Attachment2 chat = null;
		// Returns null when the property is empty; otherwise it returns a new id-only object in
		// this binder on every call, not a cached one.
		if (!StringUtil.isEmpty(id)) {
			chat = new Attachment2();
			chat.setId(String.valueOf(id));
			chat.setBinderId(this.getBinderId());
		}
		return chat;
	}

	/**
	 * 优先显示原始文件名，如果没找到，显示Attachment名字
	 */
	public String getFullName() {
		String name = getDisplayName();
		// we have to add the file extension to the full name if the file name has no extension
		if (StringUtils.isEmpty(FileNameUtil.getExtension(name))) {
			String ext = FileNameUtil.getExtension(getName());
			if (StringUtils.isNotEmpty(ext)) {
				name = String.format("%s.%s", name, ext);
			}
		}
		return name;
	}

	public User getResource() {
		String resourceId = super.getString("resource");
		if (!StringUtils.isEmpty(resourceId)) {
			// The user is rebuilt only when the stored id differs from the cached user's, so
			// repeated calls return the same object; an empty id drops it.
			if (resource == null || !StringUtils.equals(resource.getId(), resourceId)) {
				resource = new User(binderId, resourceId);
			}
		} else {
			resource = null;
		}
		return resource;
	}

	public BinderFile getFile() {
		return getResourceFile();
	}

	public String getTitle() {
		return getDisplayName();
	}

	public BinderFile getResourceFile() {
		String fileId = super.getString("resource_file");
		if (!StringUtils.isEmpty(fileId)) {
			if (file == null || !StringUtils.equals(file.getId(), fileId)) {
				file = new BinderFile();
				file.setId(fileId);
				file.setBinderId(binderId);
			}
		} else {
			file = null;
		}
		return file;
	}

    /** Where the resource's content is kept. */
    public String getPath() {
        return getString("path");
    }

	public int getType() {
		return getInt("type");
	}
}
