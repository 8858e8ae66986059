/*
 * Models one signee of a signing document as an Item, reading most fields from the property store
 * and keeping a few local values: page count, flags, note and owner. listElements fetches the
 * signee's element ids from the client into SignatureElement objects, and getSignedCount counts
 * them once. getSignState places the signee on its current document by submission, document status
 * and signing order. getActor resolves the actor id to a member of the binder's room when one
 * matches.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.StringUtils;
import app.api.ApiClient;
import app.text.StringUtil;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * Signing request
 */
public class SigningRequest extends Item {
	private int pageCount;
	private int signedCount;

	/**
	 * -1 means not yet counted; getSignedCount fills this once and never recounts, and
	 * setSignedCount writes the separate signedCount field.
	 */
	private int signedTotal = -1;

	private boolean submittedFlag;
	private boolean anonymous;

	private String note;
	private User owner;

	private User actor;
	private BinderMember delegateActor;

	public String getMessage() {
		return getString("msg");
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getSignedCount() {
		if (signedTotal < 0) {
			signedTotal = 0;
			List<SignatureElement> elements = listElements();
			// An element counts when it is read-only, or else when isAccessible holds for it.
			for (SignatureElement element : elements) {
				if (element.isReadonly()) {
					signedTotal++;
				} else if (element.isAccessible()) {
					signedTotal++;
				}
			}
		}
		return signedTotal;
	}

	public void setSignedCount(int signedCount) {
		this.signedCount = signedCount;
	}

	/** The signer's elements, as listElements reads them. */
	public List<SignatureElement> getElements() {
		return listElements();
	}

	public int getElementsCount() {
		return super.getInt("elements_count");
	}

	/** This signee, as the side its elements are looked up on. */
	public SigningRequest getSigner() {
		return this;
	}

	/** The sign document the signee is on. */
	public Document2 getSignFile() {
		return getCurrentSignature();
	}

	public String getOrderNumber() {
		return super.getString("order_number");
	}

	public boolean isSubmittedFlag() {
		return submittedFlag;
	}

	public void setSubmittedFlag(boolean submittedFlag) {
		this.submittedFlag = submittedFlag;
	}

	public boolean isSubmitted() {
		return super.getBoolean("is_submitted");
	}

	public boolean isCompleted() {
		return isSubmitted();
	}

	public boolean isFinished() {
		return isSubmitted();
	}

	/** The signee's state on the document (see getSignState). */
	public int getState() {
		return getSignState();
	}

	public boolean isAnonymous() {
		return super.getBoolean("is_anonymous");
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public int getSubmittedElementsCount() {
		return super.getInt("submitted_elements_count");
	}

	public Document2 getCurrentSignature() {
		String documentId = getString("current_signature");
		if (!StringUtil.isEmpty(documentId)) {
			// A new id-only document is made on each call, so callers get distinct objects for the
			// same id.
			Document2 document = new Document2();
			document.setId(documentId);
			document.setBinderId(binderId);
			return document;
		}
		return null;
	}

	public List<SignatureElement> listElements() {
		// A fresh list on each call, filled by the response callback with id-only elements in this
		// binder; a status other than SUCCESS leaves it empty.
		final List<SignatureElement> elements = new ArrayList<>();

		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(UUID.randomUUID().toString());
		request.setId(id);
		request.setItemId(id);
		request.setBinderId(binderId);

		request.addParameter("property", "elements");

		client.sendRequest(request, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response, String error) {
				if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					ResponseData node = response.getData();
					List<ResponseData> elemDatas = node.getList("elements");
					if (elemDatas != null) {
						for (ResponseData data : elemDatas) {
							String elementId = data.getString("id");
							SignatureElement element = new SignatureElement();
							element.setId(elementId);
							element.setBinderId(binderId);

							elements.add(element);
						}
					}
				}
			}
		});

		return elements;
	}

	public int getSignState() {
		Document2 document = getCurrentSignature();
		// Returns 0 when there is no current document, or when this signee is not among its
		// signees with due as compared by equals.
		if (document == null) {
			return 0;
		}
		List<SigningRequest> signees = document.getSigneesWithDue();
		if (!signees.contains(this)) {
			return 0;
		} else {
			if (isSubmitted()) {
				// A submitted signee gives 3 with no submitted elements and 4 otherwise.
				if (getSubmittedElementsCount() == 0) {
					return 3;
				} else {
					return 4;
				}
			} else {
				// Otherwise document status 10 gives 1 and status 40 gives 5. Any other status
				// gives 2, unless signing is by order, in which case only the first pending signee
				// gets 2 and the rest get 1.
				if (document.getStatus() == 10) {
					return 1;
				} else if (document.getStatus() == 40) {
					return 5;
				} else {
					if (!document.isSignByOrder()) {
						return 2;
					} else {
						SigningRequest request = document.getFirstPendingSignee();
						if (request.equals(this)) {
							return 2;
						} else {
							return 1;
						}
					}
				}
			}
		}
	}

	/**
	 * 尝试从签名人员列表中find出签名人
	 */
	private BinderMember findSigner(String userId) {
		if (StringUtil.isEmpty(userId)) {
			return null;
		}

		BinderMember signer;
		Room room = new Room();
		room.setBinderId(binderId);

		// Active users are searched before filtered deleted ones, so a match among active users
		// wins; no match in either list gives null.
		for (BinderMember user : room.getAllUsers()) {
			if (user.getUserId().equals(userId)) {
				signer = user;
				return signer;
			}
		}

		for (BinderMember user : room.getFilteredDeletedUsers()) {
			if (user.getUserId().equals(userId)) {
				signer = user;
				return signer;
			}
		}
		return null;
	}

	/**
	 * 签名人，优先返回该Binder中同一用户的成员
	 */
	public User getActor() {
		String actorId = super.getString("actor");
		if (!StringUtils.isEmpty(actorId)) {
			// The delegate is looked up only when the actor is rebuilt for a new id; an empty
			// actor id keeps the previous actor and delegate.
			if (actor == null || !StringUtils.equals(actor.getId(), actorId)) {
				actor = new User(binderId, actorId);

				delegateActor = findSigner(actor.getUserId());
			}
		}

		// A room member matching the actor's user id takes precedence over the plain actor.
		if (delegateActor != null) {
			return delegateActor;
		} else {
			return actor;
		}
	}

	/** The signee: the user who signs. */
	public User getUser() {
		return getActor();
	}

	public void setOwnerId(String userId) {
		// The User takes the binder id as it stands at this call, so the binder id must be set
		// first.
		setOwner(new User(binderId, userId));
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	/** The user picked to sign in this signee's place before the request is sent. */
	public User getTempActor() {
		// Returns the same owner field that setOwner and setOwnerId set.
		return owner;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getUpdatedTime() {
		return super.getLong("updated_time");
	}

	public long getSequence() {
		return getLong("sequence");
	}

	/** The colours the signer's fields are drawn in, and the name shown on them. */
	public void setFillColor(int color) {
		put("fill_color", color);
	}

	public void setStrokeColor(int color) {
		put("stroke_color", color);
	}

	public int getStrokeColor() {
		return getInt("stroke_color");
	}

	public void setDisplayName(String name) {
		put("display_name", name);
	}

	public String getDisplayName() {
		return getString("display_name");
	}

	/** The signer's place in the signing order as the document was sent. */
	public int getOriginalOrder() {
		// Reads order_number, the same key as getOrderNumber, while setOrder writes a separate
		// order key.
		return getInt("order_number");
	}

	public void setOrder(int order) {
		put("order", order);
	}

	/** The signer as a user of the conversation. */
	public User getMember() {
		return getActor();
	}
}
