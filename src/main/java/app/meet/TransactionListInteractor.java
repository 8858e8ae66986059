/*
 * Sends transaction requests for the room set through init or setBinder: adding file attachments,
 * copying to another room with step assignees, creating from ActionData, reopening, and deleting a
 * transaction or its references. Each public method builds an ApiRequest with a fresh UUID request
 * id that targets the room's object id, then passes a lambda to ApiClient.sendRequest. A handler
 * then maps the reply to onSuccess or onError. Several public methods only forward; for example,
 * createTransaction goes to createTransactionFromData and then to createTransactionWithTemplate
 * with asTemplate false.
 */
package app.meet;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.flow2.ActionData;
import app.model.Binder2;
import app.model.Item;
import app.model.BinderFile;
import app.model.Room;
import app.model.Transaction;
import app.model.User;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListInteractor implements TransactionOperations {

	private final ApiClient client;
	/**
	 * Only addAttachments and createTransactionWithTemplate check this for null. The other request
	 * builders need it set beforehand.
	 */
	private Room binder;

	public TransactionListInteractor() {
		client = ClientFactory.getClient();
	}

	/**
	 * Each returned reference id becomes a reference (Binder2) owned by the transaction's object.
	 * Success with no data or no ids gives an empty list.
	 */
	private static void onAttachmentsAdded(Transaction transaction, ResultCallback callback, ApiResponse response, String reqId) {

		if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			List<Binder2> items = new ArrayList<>();
			ResponseData data = response.getData();

			if (data != null) {
				List<String> attachmentIds = data.getStringList("transaction_references");
				if (attachmentIds != null) {
					for (String attachmentId : attachmentIds) {
						Binder2 item = new Binder2(transaction.getObjectId(), attachmentId);
						items.add(item);
					}
				}
			}

			if (callback != null) {
				callback.onSuccess(items);
			}
		} else {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		}
	}

	@Override
	public void fetchFeeds(Room room, Transaction transaction, BinderFile file, ResultCallback<List<Binder2>> callback) {
		Log.d("TransactionListInteractor", "addAttachmentTo: ");
		// Wraps the single file in a one-element list, so it goes through the same checks and
		// request as addAttachments.
		addAttachments(room, transaction, Arrays.asList(file), callback);
	}

	public void addAttachments(Room room, Transaction transaction, List<BinderFile> files, ResultCallback<List<Binder2>> callback) {

		Log.d("TransactionListInteractor", "addAttachmentTo: ");

		// Checks run in the order room, transaction, files. The first failure reports 406 for a
		// missing room or 400 for the others, and no request is sent.
		if (binder == null) {
			Log.w("TransactionListInteractor", "addAttachmentTo: invalid binder object");
			if (callback != null) {
				callback.onError(406, "invalid binder object");
			}
			return;
		}

		if (transaction == null) {
			Log.d("TransactionListInteractor", "addAttachmentTo: invalid transaction object");
			if (callback != null) {
				callback.onError(400, "invalid transaction object");
			}
			return;
		}

		if (files == null || files.isEmpty()) {
			Log.d("TransactionListInteractor", "addAttachmentTo: invalid file objects");
			if (callback != null) {
				callback.onError(400, "invalid file objects");
			}
			return;
		}

		ApiRequest request = new ApiRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());
        // Attachments go to the given room when there is one, otherwise to the bound room.
        request.addData("to_board_id", room != null ? room.getObjectId() : binder.getObjectId());
		// The transaction is named by its sequence here, while copy, reopen and delete use getId.
		request.addData("transaction_sequence", transaction.getSequence());

		List<String> fileIds = new ArrayList<>();
		for (BinderFile file : files) {
			fileIds.add(file.getId());
		}
		request.addData("files", fileIds);

		client.sendRequest(request, (response, reqId) -> onAttachmentsAdded(transaction, callback, response, reqId));
	}

	/**
	 * The copy is built under the destination room passed in, not the bound one. The data is read
	 * only when a callback exists, and missing data yields a null transaction.
	 */
	private static void onTransactionCopied(ResultCallback callback, Room binder, ApiResponse response, String reqId) {
		if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			if (callback != null) {

		        ResponseData data = response.getData();
		        Transaction transaction = null;
		        if (data != null) {
			        String transactionId = data.getString("transaction_id");
					transaction = Transaction.create(binder.getObjectId(), transactionId);
                }
				callback.onSuccess(transaction);
			}

		} else {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		}
	}

	@Override
	public void updateFeeds(Transaction transaction, Room destRoom, final List<User> members, boolean silent, ResultCallback<Transaction> callback) {
		Log.d("TransactionListInteractor", "copyTransactionTo: ");

		// A null transaction or destination fails with 400 before any request is built.
		if (transaction == null) {
			Log.w("TransactionListInteractor", "copyTransactionTo: invalid transaction object");
			if (callback != null) {
				callback.onError(400, "invalid transaction object");
			}
			return;
		}

		if (destRoom == null) {
			if (callback != null) {
				callback.onError(400, "invalid destination binder object");
			}
			return;
		}

		ApiRequest request = new ApiRequest("COPY_TRANSACTION");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());
		request.addData("transaction_id", transaction.getId());


		// assign the given members to the steps in order
		if (members != null && !members.isEmpty()) {
			List<Transaction.TransactionStep> steps = transaction.getSteps();
			if (!steps.isEmpty()) {
				JSONArray mappings = new JSONArray();
				try {
					int n = 0;
					for (Transaction.TransactionStep step : steps) {
						// Pairs step i with member i. Once the members run out, the remaining
						// steps are skipped, so 3 steps and 2 members yield mappings for the first
						// two steps only.
						if (n >= members.size()) {
							continue;
						}
						JSONObject mapping = new JSONObject();
						mapping.put("step_id", step.getId());
						mapping.put("assignee_user_id", members.get(n).getUserId());
						mappings.put(mapping);
						n ++;
					}
					request.addData("steps", mappings);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		request.addData("to_board_id", destRoom.getObjectId());
		// The extra param is added only for a silent copy; otherwise the copy sends no such param.
		if (silent) {
			request.addParam("supress_user_activity", true);
		}
		Log.d("TransactionListInteractor", "copyTransactionTo: req={}", request);

		client.sendRequest(request, (response, reqId) -> onTransactionCopied(callback, destRoom, response, reqId));
	}

	public void setBinder(Room binder) {
		this.binder = binder;
	}

	/**
	 * Unlike the copy handler, the new transaction is owned by the bound room, and the data is
	 * read even when there is no callback.
	 */
	private void onTransactionCreated(ResultCallback callback, ApiResponse response, String reqId) {
		if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			Transaction transaction = null;
			ResponseData data = response.getData();
			if (data != null) {
				String transactionId = data.getString("transaction_id");
				transaction = Transaction.create(binder.getObjectId(), transactionId);
			}

			if (callback != null) {
				callback.onSuccess(transaction);
			}

		} else {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		}
	}

	public void createTransactionWithTemplate(ActionData data, boolean asTemplate, ResultCallback<Transaction> callback) {

		Log.d("TransactionListInteractor", "createTransaction: actionData={}", data);

		// A missing room fails with 406 and nothing is sent.
		if (binder == null) {
			Log.w("TransactionListInteractor", "createTransaction: invalid binder object");
			if (callback != null) {
				callback.onError(406, "invalid binder object");
			}
			return;
		}

		ApiRequest request = new ApiRequest("CREATE_TRANSACTION");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());

		// is_template is sent only when true; otherwise the field is left out.
		if (asTemplate) {
			request.addData("is_template", true);
		}

		// transaction type
		request.addData("type", data.type);
		if (!TextUtils.isEmpty(data.subType)) {
			request.addData("sub_type", data.subType);
		}

		// title and subTitle are trimmed, so neither may be null. When subTitle is empty and a
		// description exists, the description is sent instead: subTitle "" with description " Pay
		// rent " sends "Pay rent".
		request.addData("title", data.title.trim());
		request.addData("sub_title", (data.subTitle.isEmpty() && data.description != null ? data.description : data.subTitle).trim());
		// A due date is sent only when positive, while the expiration date is always sent as
		// given.
		if (data.dueDate > 0) {
			request.addData("due_date", data.dueDate);
		}
		request.addData("expiration_date", data.expirationDate);
		request.addData("status", 10);

		request.addData("steps", data.getSteps());

		if (!TextUtils.isEmpty(data.customData)) {
			request.addData("custom_data", data.customData);
		}

		if (!TextUtils.isEmpty(data.card)) {
			request.addData("card", data.card);
		}

		// Step groups are optional; without them the request is sent anyway, after a log line.
		JSONArray stepGroups = data.getStepGroups();
		if (stepGroups != null) {
			request.addData("step_groups", stepGroups);
		} else {
			Log.d("TransactionListInteractor", "createTransaction: no step groups");
		}
		
		Log.d("TransactionListInteractor", "createTransaction: req={}", request);
		client.sendRequest(request, (response, reqId) -> onTransactionCreated(callback, response, reqId));
	}

	public void createTransactionFromData(ActionData data, ResultCallback<Transaction> callback) {
		createTransactionWithTemplate(data, false, callback);
	}

	/**
	 * A null callback returns before the status is checked. Success passes null.
	 */
	private static void onAttachmentDeleted(ResultCallback callback, ApiResponse response, String reqId) {
		Log.d("TransactionListInteractor", "delete attachment, resp={}", response);
		if (callback == null) {
			return;
		} else if (response.isSuccess()) {
			callback.onSuccess(null);
		} else {
			callback.onError(response.getErrorCode(), response.getErrorMessage());
		}
	}

	/**
	 * Reference ids come from each item's getId. The transaction goes in as the request's item id,
	 * not in the data.
	 */
	public void deleteAttachments(Transaction transaction, List<? extends Item> items, ResultCallback<Void> callback) {

		List<String> attachmentIds = new ArrayList<>(items.size());
		for (Item item : items) {
			attachmentIds.add(item.getId());
		}

		ApiRequest request = new ApiRequest("DELETE_TRANSACTION_REFERENCE");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());
		request.setItemId(transaction.getId());
		request.addData("references", attachmentIds);
		Log.d("TransactionListInteractor", "delete attachment, req={}", request);

		client.sendRequest(request, (response, requestId) -> onAttachmentDeleted(callback, response, requestId));
	}

	private static void onTransactionDeleted(ResultCallback callback, ApiResponse response, String reqId) {
		Log.d("TransactionListInteractor", "delete transaction, resp={}", response);
		if (callback == null) {
			return;
		} else if (response.isSuccess()) {
			callback.onSuccess(null);
		} else {
			callback.onError(response.getErrorCode(), response.getErrorMessage());
		}
	}

	public void init(Room binder) {
		setBinder(binder);
	}

	/** Opens the finished transaction again in the binder. */
	public void open(Transaction transaction, ResultCallback<Void> callback) {
		ApiRequest request = new ApiRequest("REOPEN_TRANSACTION");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());
		request.addData("transaction_id", transaction.getId());
		Log.d("TransactionListInteractor", "reopen transaction, req={}", request);
		client.sendRequest(request, (response, requestId) -> {
			if (callback == null) return;
			// A failure here is reported through onError3, not onError.
			if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) callback.onSuccess(null);
			else callback.onError3(response.getErrorCode(), response.getErrorMessage());
		});
	}

	public void deleteTransaction(Transaction transaction, ResultCallback<Void> callback) {

		ApiRequest request = new ApiRequest("DELETE_TRANSACTION");
		request.setRequestId(UUID.randomUUID().toString());
		request.setTargetId(binder.getObjectId());
		request.addData("transaction_id", transaction.getId());
		Log.d("TransactionListInteractor", "delete transaction, req={}", request);

		client.sendRequest(request, (response, requestId) -> onTransactionDeleted(callback, response, requestId));
	}

	public void copyTransactionToBinder(Transaction transaction, Room binder, boolean silent, ResultCallback<Transaction> callback) {
		// Passes null members, so the copy request carries no steps mapping.
		updateFeeds(transaction, binder, null, silent, callback);
	}

	/** A new transaction from the data, created in the room set through setBinder. */
	public void createTransaction(ActionData data, ResultCallback<Transaction> callback) {
		createTransactionFromData(data, callback);
	}

	/** A transaction that a flow step will run, made as a template when asTemplate. */
	public void createFlowStepTransaction(ActionData data, boolean asTemplate, ResultCallback<Transaction> callback) {
		// asTemplate true adds the is_template flag to the create request.
		createTransactionWithTemplate(data, asTemplate, callback);
	}

	/** A copy of a content-library template in the destination room, assignments kept. */
	public void copyFromTemplate(Transaction template, Room destRoom, boolean silent, ResultCallback<Transaction> callback) {
		copyTransactionToBinder(template, destRoom, silent, callback);
	}
}
