/*
 * Static checks and naming helpers for binder files, pages and signature documents. Send
 * permission uses the current user from SessionManager, the capability state from ServiceProvider
 * and the lite-user flag. canSendTo requires both isAvailable, which covers ownership and the
 * whiteboard editor rule, and checkPermissionsFor on a one-element list, which gates by page type
 * and excluded extension. Name helpers choose a raw name by item type and then format it.
 * makeUniqueName adds _1, _2 and so on before the extension until the name is free. startSend
 * hands a file to the shared PageExporter menu.
 */
package app.util;

import android.text.TextUtils;

import app.model.Attachment;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import model.Resource;
import app.model.Room;
import app.model.SignatureFile;
import app.model.SigningRequest;

import app.config.ResourceIds;

import app.meet.SessionManager;

import files.FileNameUtil;

import helper.BinderFileHelper;
import app.util.CollectionUtils;

import app.core.CapabilityState;
import service.ServiceProvider;

import app.config.FeatureFlags;

import app.filelist.FileItem;
import app.filelist.FileManager;

import share.PageExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemUtils {

	public static boolean canSendTo(BinderFile file) {
		if (file == null) {
			return false;
		}

		// Both checks must pass; isAvailable looks at ownership and role, canSendSingle at
		// capabilities for the file's page type.
		return isAvailable(file) && canSendSingle(file);
	}

	public static boolean canModify(SignatureFile document2) {
        // Allowed when the creator is the current user, the current user owns a Room built from
        // the file's object id, or the user is an admin; in every case the document must not be
        // finished. document2 must be non-null.
        return (hasAcceptedMembership(document2) || isJoined(document2) || BinderActionUtil.isCurrentUserAdmin()) && document2.isNotFinished();
    }

	public static boolean hasPrimaryPreview(SignatureFile document2) {
		// True only for a declined document that also has a converted PDF carrying the CoC.
		return document2.isDeclined() && document2.getConvertedPdfWithCoc() != null;
	}

	public static boolean hasAnyPreview(SignatureFile document2) {
		// A declined document needs its converted PDF; any other document needs its original
		// resource.
		return document2.isDeclined() ? document2.getConvertedPdf() != null : document2.getOriginalResource() != null;
	}

	public static boolean hasPrimaryImage(SignatureFile document2) {
		return document2.isDeclined() && document2.getConvertedPdfWithCoc() != null;
	}

	/** The same rule for a signing document as PageExporter holds it. */
	public static boolean hasPrimaryImage(Document2 document2) {
		return document2.isDeclined() && document2.getConvertedPdfWithCoc() != null;
	}

	public static boolean hasImagePreview(SignatureFile document2) {
		return document2.isDeclined() ? document2.getConvertedPdf() != null : document2.getOriginalResource() != null;
	}

	public static boolean isActionable(SignatureFile document2, boolean isAdmin) {
		boolean result;

		// Statuses 0, 30 and 40 are always actionable. Status 20 is actionable only for an admin,
		// and only when someone other than the current user is the first pending signee; for
		// example, status 20 with the current user next to sign gives false. Any other status
		// gives false.
		switch (document2.getStatus()) {
		case 0:
		case 30:
		case 40:
			result = true;
			break;
		case 20:
			SigningRequest request = document2.getFirstPendingSignee();
			result = request != null && !request.getActor().isMyself() && isAdmin;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * A null list gives false and an empty list gives true. The first file that fails ends the
	 * check with false. A null capability state lets every capability-gated type through.
	 */
	private static boolean checkPermissionsFor(List<BinderFile> fileItems) {
		if (fileItems != null) {
			CapabilityState cs = ServiceProvider.getInstance().getCapabilityState();
			boolean isLiteUser = FeatureFlags.isLiteUser();
			for (BinderFile obj : fileItems) {
				// An excluded-extension file fails only when capabilities exist, forbid excluded
				// files and the user is not lite; otherwise it is skipped without the page checks.
				if (isExcludedItem(obj)) {
					if ((cs != null && !cs.canSendExcludedFiles()) && !isLiteUser) {
						return false;
					}
					continue;
				}

				Page p = obj.getPage();

				if (p != null) {
					int pageType = p.getPageType();
					// Page types 0, 90, 20 and 70 each need their own capability, and type 60
					// always passes.
					if (pageType == 0) {
						if (cs != null && !cs.canSendNotes()) {
							return false;
						}
					} else if (pageType == 90) {
						if (cs != null && !cs.canSendAudio()) {
							return false;
						}
					} else if (pageType == 20) {
						if (cs != null && !cs.canSendWhiteboard()) {
							return false;
						}
					} else if (pageType == 70) {
						if (cs != null && !cs.canSendVideo()) {
							return false;
						}
					} else if (pageType != 60 && !isLiteUser) {
						// any other page type is only allowed for lite users
						return false;
					}
				} else if (!isLiteUser){
					// no page
					return false;
				}
			}
			return true;
		}
		return false;
	}

    private static boolean isAvailable(BinderFile file) {
        if (file == null) {
            return false;
        }
		// Ownership here means the file's creator is the current user.
		boolean mine = hasAcceptedMembership(file);
		Page latest = file.getPage();
		// A whiteboard page (type 20) made by a user who is not a standard user is available only
		// with editor type 0. For example, the same file with editor type 1 gives false.
		if (latest != null && latest.getPageType() == 20 && !SessionManager.getInstance().getCurrentUser().isStandardUser() && mine) {
			return latest.getEditorType() == 0;
		}
		// Otherwise a file is available to its creator or to any standard user, such as a standard
		// user viewing someone else's file.
		return mine || SessionManager.getInstance().getCurrentUser().isStandardUser();
	}

	private static boolean canSendSingle(BinderFile file) {
		if (file == null) {
			return false;
		}
		// Reuses the list check so single and bulk sends follow the same capability rules.
		return checkPermissionsFor(Arrays.asList(new BinderFile[] { file }));
	}

	public static String getDisplayText(Item document) {
		String fileName = getRawName(document);
		// An empty or null raw name gives "" without calling the formatter.
		return !TextUtils.isEmpty(fileName) ? FileNameUtil.format(fileName) : "";
	}

	/** The name an entity is shown under (files and pages by their display text). */
	public static String getName(BinderEntity entity) {
		return entity instanceof Item ? getDisplayText((Item) entity) : "";
	}

	public static String getRawName(Item document) {
		// The first matching type branch wins; a null item or an unmatched type gives "".
		if (document == null) {
			return "";
		}

		if (document instanceof Page) {
			return PageUtils.getDisplayTitle((Page) document);
		} else if (document instanceof Attachment) {
			return ((Attachment) document).getName();
		} else if (document instanceof SignatureFile) {
			return ((SignatureFile) document).getDisplayFileName();
		} else if (document instanceof BinderFile) {
			BinderFile file = (BinderFile) document;
			String name = file.getFileName();
			// A binder file's own file name wins; its page title is used only when the name is
			// empty.
			if (!TextUtils.isEmpty(name)) {
				return name;
			}

			Page page = file.getPage();
			if (page != null) {
				return PageUtils.getDisplayTitle(page);
			}
		}
		return "";
	}

	public static String getTitle(BinderFile file) {
		// Fallback chain: the helper's display name, then the signature file name for signature
		// files, then the page's type label.
		String name = BinderFileHelper.getDisplayName(file);
		if (TextUtils.isEmpty(name) && file != null) {
			if (file instanceof SignatureFile) {
				name = BinderFileHelper.getSignatureFileName((SignatureFile) file);
			}
			if (TextUtils.isEmpty(name)) {
				name = PageUtils.getTypeLabel(file.getPage());
			}
		}
		return name;
	}

	public static int getFileTypeIcon(String fileExt) {
		int resID;
		// Matching ignores case, so "MP3" gives the audio icon; a null or unknown extension falls
		// through to the default icon.
		if ("wav".equalsIgnoreCase(fileExt) || "mp3".equalsIgnoreCase(fileExt)
				|| "wma".equalsIgnoreCase(fileExt) || "ra".equalsIgnoreCase(fileExt)
				|| "midi".equalsIgnoreCase(fileExt) || "ogg".equalsIgnoreCase(fileExt)
				|| "ape".equalsIgnoreCase(fileExt) || "flac".equalsIgnoreCase(fileExt)) {
			resID = ResourceIds.file_type_audio;
		} else if ("rar".equalsIgnoreCase(fileExt) || "zip".equalsIgnoreCase(fileExt)
				|| "7z".equalsIgnoreCase(fileExt) || "gz".equalsIgnoreCase(fileExt)) {
			resID = ResourceIds.file_type_archive;
		} else {
			resID = ResourceIds.file_type_default;
		}
		return resID;
	}

	/**
	 * confirm the file name is unique according to the exist name list.
	 */
	public static String makeUniqueName(String fileName, List<String> namesAtDesc) {
		// An empty list returns fileName unchanged, even when it is null, before the empty-name
		// check.
		if (CollectionUtils.isEmpty(namesAtDesc)) {
			return fileName;
		}
		if (TextUtils.isEmpty(fileName)) {
			return "";
		}
		String nameBase;
		String ext = "";
		boolean hasExt = false;
		// The split uses the last dot, so "a.tar.gz" has base "a.tar" and extension "gz".
		int extPos = fileName.lastIndexOf(".");
		if (extPos >= 0) {
			hasExt = true;
			nameBase = fileName.substring(0, extPos);
			// The extension is taken only when at least one character follows the dot. "notes."
			// keeps an empty extension, and its candidates become "notes_1." and so on.
			if (fileName.length() >= (extPos + 2)) {
				ext = fileName.substring(extPos + 1);
			}
		} else {
			nameBase = fileName;
		}
		boolean nameDuplicated = false;
		List<String> similarNames = new ArrayList<>();
		for (String name : namesAtDesc) {
			// Only an exact match forces renaming. Names that start with the base are kept as the
			// set that candidates must avoid.
			if (fileName.equals(name)) {
				nameDuplicated = true;
			} else if (name.startsWith(nameBase)) {
				similarNames.add(name);
			}
		}
		// calculates the unique name
		if (nameDuplicated) {
			// Example: "report.pdf" among ["report.pdf", "report_1.pdf"] tries "report_1.pdf",
			// finds it taken, and returns "report_2.pdf". The loop ends because similarNames is
			// finite.
			int nameAppendIndx = 1;
			while (true) {
				String newName;
				if (hasExt) {
					newName = nameBase + "_" + nameAppendIndx + "." + ext;
				} else {
					// Without a dot the counter goes after the whole name, so "notes" becomes
					// "notes_1".
					newName = fileName + "_" + nameAppendIndx;
				}
				if (!similarNames.contains(newName)) {
					return newName;
				}
				nameAppendIndx++;
			}
		}
		return fileName;
	}

	public static String makeUniqueNameFrom(String fileName, List<BinderFile> collectionAtDesc) {
		if (CollectionUtils.isEmpty(collectionAtDesc)) {
			return fileName;
		}
		List<String> namesAtDesc = new ArrayList<>(collectionAtDesc.size());
		for (BinderFile file : collectionAtDesc) {
			// Each file contributes its getFileName, in collection order.
			namesAtDesc.add(file.getFileName());
		}
		return makeUniqueName(fileName, namesAtDesc);
	}

	public static List<String> makeUniqueNames(List<BinderFile> collectionAtDesc, List<String> namesAtDesc) {
		List<String> result = new ArrayList<>(collectionAtDesc.size());
		for	(BinderFile file : collectionAtDesc) {
			// Each name is checked against the same namesAtDesc; earlier results are not added to
			// it, so two files sharing a name get the same result.
			result.add(makeUniqueName(file.getFileName(), namesAtDesc));
		}
		return result;
	}

	public static String getDisplayNameOf(BinderFile file) {
		String displayName = BinderFileHelper.getDisplayName(file);
		if (TextUtils.isEmpty(displayName)) {
			if (file != null) {
				// An empty display name falls back to the page's type name.
				displayName = PageUtils.getTypeName(file.getPage());
			}
		}
		return displayName;
	}

	public static void startSend(FileManager mFileManager, BinderFile file, String oid) {
		// Signature files open the menu with the attachments flag false. Other files pass whether
		// any of their pages has attachments, and each kind passes its own final argument.
		if (file instanceof SignatureFile) {
			PageExporter.getInstance().setItem((SignatureFile) file);
			PageExporter.getInstance().showMenu(true, false, oid, 2);
		} else {
			PageExporter.getInstance().setItem(file);
			PageExporter.getInstance().showMenu(true, hasAttachments(mFileManager, file), oid, 3);
		}
	}

	public static boolean hasAttachments(FileManager fileManager, BinderFile file) {
	    if (fileManager != null && file != null) {
            List<Page> pages = file.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    // Returns true at the first page with at least one attachment; null inputs or
                    // a file with no page list give false.
                    if (fileManager.getAttachments(page).size() > 0) {
                        return true;
                    }
                }
            }
        }
		return false;
	}

	private static boolean isJoined(BinderFile file) {
		// A new Room is built with only the file's object id, and its owner is checked against the
		// current user.
		Room room = new Room();
		room.setObjectId(file.getObjectId());
		BinderMember owner = room.getOwner();
		return (owner != null && owner.isMyself());
	}

	public static boolean isWithinTimeRange(BinderFile file, long millis) {
		boolean result;
		if (file != null) {
			long diff = SessionManager.getInstance().getCurrentUser().getCurrentTime() - file.getCreatedTime();
			// A limit of -1 means no limit. Otherwise the absolute difference is used, so times on
			// either side count. For example, now 10000, created 7000 and limit 5000 give a
			// difference of 3000, which is in range.
			result = (millis == -1 || Math.abs(diff) <= millis);
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isWithinTimeRangeOf(FileItem fileItem, long millis) {
		boolean result;
		if (fileItem != null) {
			long diff = SessionManager.getInstance().getCurrentUser().getCurrentTime() - fileItem.getCreatedTime();
			result = (millis == -1 || Math.abs(diff) <= millis);
		} else {
			result = false;
		}
		return result;
	}

	private static boolean hasAcceptedMembership(BinderFile file) {
		// A null creator counts as not the current user's.
		BinderMember mine = file.getCreator();
		return (mine != null && mine.isMyself());
	}

	public static boolean hasPrimaryPreview(Document2 document2) {
		// Same rule as the SignatureFile overload, but a null document gives false.
		return document2 != null && document2.isDeclined() && document2.getConvertedPdfWithCoc() != null;
	}

	public static boolean hasAnyPreview(Document2 document2) {
		return document2 != null && (document2.isDeclined() ? document2.getConvertedPdf() != null : document2.getOriginalResource() != null);
	}

	public static boolean hasImagePreview(Document2 document2) {
		return hasAnyPreview(document2);
	}

	/** Others may be invited to sign a file added within the chat's history. */
	public static boolean canInvite(BinderFile file, long firstSignTime) {
		return file != null && !file.isDeleted() && file.getCreatedTime() >= firstSignTime;
	}

	/** A file with pages (a document, not a bare attachment) can be signed. */
	public static boolean isSignSupported(BinderFile file) {
		return file != null && file.getPageCount() > 0 && !file.isPreviewOnly();
	}

	/** A file with pages, not preview only, can be exported as a PDF of its pages. */
	public static boolean canConvertToPdf(FileManager fileManager, BinderFile file) {
		return fileManager != null && file != null && file.getPageCount() > 0 && !file.isPreviewOnly();
	}

	/** A file can be edited when it is not a sign document, not locked to its version and not preview only. */
	public static boolean isFileEditable(FileManager fileManager, BinderFile file) {
		return fileManager != null && file != null && !(file instanceof Document2)
				&& !file.isVersionLocked() && !file.isPreviewOnly();
	}

	public static boolean isExcludedItem(BinderFile file) {
		// Decided by the original resource's name; a file without one is never excluded. file must
		// be non-null.
		return isExcludedTarget(file.getOriginalResource());
	}

	public static boolean isExcludedTarget(Resource resource) {
		if (resource != null) {
			return isExcludedName(resource.getName());
		}
		return false;
	}

	private static boolean isExcludedName(String name) {
		if (name != null) {
			// An empty name yields no extension and so is not excluded. The extension is
			// lowercased before the lookup.
			String extension = TextUtils.isEmpty(name) ? null : FileTypeUtil.getExtension(name).toLowerCase();
			if (extension != null) {
				return FileTypeUtil.isExcludedExtension(extension);
			}
		}
		return false;
	}

    /** The name the user gave (first of names), else the item's own. */
    public static String resolveFileName(String name, List<String> names) {
        // An empty first entry also falls back, so ["", "x"] returns name.
        return names != null && !names.isEmpty() && !TextUtils.isEmpty(names.get(0)) ? names.get(0) : name;
    }

    /** Each file's name as the user gave it in names (same order), else its own. */
    public static List<String> resolveFileNames(List<BinderFile> files, List<String> names) {
        // The output has one entry per file. A missing, null or empty given name uses the file's
        // getName; for example, files [a, b] with names ["x"] give ["x", b.getName()].
        List<String> out = new ArrayList<>();
        for (int i = 0; files != null && i < files.size(); i++) {
            String given = names != null && i < names.size() ? names.get(i) : null;
            out.add(TextUtils.isEmpty(given) ? files.get(i).getName() : given);
        }
        return out;
    }
}
