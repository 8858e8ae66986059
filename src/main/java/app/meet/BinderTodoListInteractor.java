package app.meet;

import android.text.TextUtils;

import app.util.StringUtils;

import com.belrazo.util.Log;

import app.model.MeetingSettings;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.factory.TodoFactory;
import app.core.ClientFactory;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderTodoListInteractor implements TodoListInteractor {

    private Room binder;
	/**
	 * Id of the live subscription, also sent as its request id. It is null when there is no
	 * subscription.
	 */
	private String binderId;
	private TodoListListener listener;
	/**
	 * Cache keyed by to-do id. An item is created once and reused, so callers and listeners see
	 * the same instance in every later reply.
	 */
	private Map<String, TodoListItem> todos = new HashMap<>();
	private ApiClient client;

    public BinderTodoListInteractor() {
		client = ClientFactory.getClient();
    }

	private void onTodoCreated(ApiResponse response, ResultCallback<Task> callback) {
		ResponseData data = response.getData();
		Task task = null;
		if (data != null) {
			String todoId = data.getString("todo_id");
			task = new Task();
			task.setId(todoId);
			task.setObjectId(binder.getObjectId());
		}
		if (callback != null) {
			callback.onSuccess(task);
		}
	}

	private void onTodosRetrieved(ApiResponse response, ResultCallback<List<TodoListItem>> callback) {
		if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			List<TodoListItem> result = new ArrayList<>();
			String[] array = response.getStringArray("data");
			if (array != null) {
				TodoListItem item;
				for (String id : array) {

					item = todos.get(id);
					if (item == null) {
						item = TodoFactory.create(client.getProperty(binder.getObjectId(), id, "todo_type"));
						item.setId(id);
						item.setObjectId(binder.getObjectId());
						todos.put(id, item);
					}
					result.add(item);
				}
			}

			if (callback != null) {
				callback.onSuccess(result);
			}
		} else {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		}
	}

	/**
	 * Applies a batch of changes to the cache. ADD creates an item if it is absent. UPDATE reports
	 * only items already cached. DELETE removes and reports only ids that were cached. Other
	 * operations and failed replies are dropped without any notice.
	 */
	private void onTodosUpdated(ApiResponse response) {
		if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

			List<TodoListItem> addedItems = null;
			List<TodoListItem> updatedItems = null;
			List<TodoListItem> removedItems = null;

			ResponseData data = response.getData();
			if (data != null) {
				List<ResponseData> changes = data.getDataList("todos");
				if (changes != null) {
					String id;
                    String type;
					for (ResponseData change : changes) {
						id = change.getString("id");
                        // The type is looked up for every change, though only the ADD branch uses
                        // it.
                        type = client.getProperty(binder.getObjectId(), id, "todo_type");
						String operation = change.getString("operation");

						TodoListItem item;
						if ("ADD".equals(operation)) {

							item = todos.get(id);
							if (item == null) {
                                item = TodoFactory.create(type);
								item.setId(id);
								item.setObjectId(binder.getObjectId());
								todos.put(id, item);
							}

							if (addedItems == null) {
								addedItems = new ArrayList<>();
							}
							addedItems.add(item);

						} else if ("UPDATE".equals(operation)) {

							item = todos.get(id);
							if (item != null) {
								if (updatedItems == null) {
									updatedItems = new ArrayList<>();
								}
								updatedItems.add(item);
							}

						} else if ("DELETE".equals(operation)) {

							item = todos.remove(id);
							if (item != null) {
								if (removedItems == null) {
									removedItems = new ArrayList<>();
								}
								removedItems.add(item);
							}
						}
					}
				}
			}

			// The listener gets at most one call per kind, in the order add, update, delete, and
			// no call for an empty kind.
			if (listener != null) {
				if (addedItems != null && !addedItems.isEmpty()) {
					listener.onAdd(addedItems);
				}

				if (updatedItems != null && !updatedItems.isEmpty()) {
					listener.onUpdate(updatedItems);
				}

				if (removedItems != null && !removedItems.isEmpty()) {
					listener.onDelete(removedItems);
				}
			}
		}
	}

	/**
	 * Acts only when a subscription id exists, so calling it again or before subscribe does
	 * nothing.
	 */
	private void unsubscribe() {
		if (!StringUtils.isEmpty(binderId)) {
			client.unregisterSubscriber(binderId);
			binderId = null;
		}
	}

	@Override
	public void release() {

		unsubscribe();
		listener = null;
	}

	@Override
	public void subscribe(ResultCallback<List<TodoListItem>> callback) {

		// Drops any earlier subscription first, so each instance keeps at most one registered
		// subscriber.
		unsubscribe();

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		binderId = UUID.randomUUID().toString();

		// The subscriber is registered under binderId before the request carrying that same id is
		// sent.
		client.registerSubscriber(binderId, new ApiClient.SubscribeCallback() {
			@Override
			public void onInitialResponse(ApiResponse response, String reqId) {
				onTodosRetrieved(response, callback);
			}

			@Override
			public void onUpdate(ApiResponse response, String info) {
				onTodosUpdated(response);
			}
		});

		req.setRequestId(binderId);
        req.setTargetId(binder.getObjectId());
		req.setSubscribe(true);
		req.addData("property", "todos");
		Log.i("BinderTodoListInteractor", "subscribe(), req={}", req);
		client.sendSubscriptionRequest(req);
	}

	@Override
    public void init(Room content, TodoListListener listener) {
		// A MeetingSettings room only logs a warning; init still goes ahead.
		if (content instanceof MeetingSettings) {
			Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
		}
        this.binder = content;
		this.listener = listener;
    }

	@Override
	public void retrieveAll(final ResultCallback<List<TodoListItem>> callback) {

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(binder.getObjectId());
		req.addData("property", "todos");
		Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", req);
		client.sendRequest(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response, String s) {
				onTodosRetrieved(response, callback);
			}
		});
	}

	/**
	 * create a todo
	 */
	@Override
	public void createTodoWithOptions(String title, String description, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, boolean syncResult, ResultCallback<Task> callback) {

		// A null or empty title throws before any request is built.
		if (TextUtils.isEmpty(title)) {
			throw new IllegalArgumentException("<title> must not be empty");
		}

		ApiRequest req = new ApiRequest("CREATE_TODO");
		req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(binder.getObjectId());
		req.addData("name", title);
		if (!TextUtils.isEmpty(description)) {
			req.addData("note", description);
		}
		if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
			req.addData("mentioned_user_ids", mentionedUserIds);
		}
		// -1 for either editor type leaves that field out of the request.
		if (editableEditorType != -1) {
			req.addData("editable_editor_type", editableEditorType);
		}
		if (completableEditorType != -1) {
			req.addData("completable_editor_type", completableEditorType);
		}

		Log.i("BinderTodoListInteractor", "createTodo(), req={}", req);
		ApiResponse ret = client.sendRequest(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response, String reqId) {
				// In async mode success is delivered here. In sync mode this branch does nothing
				// on success, while errors reach the callback in both modes.
				if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
					if (!syncResult) {
						onTodoCreated(response, callback);
					}
				} else {
					if (callback != null) {
						callback.onError(response.getErrorCode(), response.getErrorMessage());
					}
				}
			}
		});

		// with syncResult the todo is taken from the returned response instead of the callback
		if (ret.isCompleted() && syncResult && ret.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
			onTodoCreated(ret, callback);
		}
	}

	public void retrieveOpenedTodos(final ResultCallback<List<TodoListItem>> callback) {

		ApiRequest req = new ApiRequest("RETRIEVE_LIST");
		req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(binder.getObjectId());
		req.addData("property", "todos");
		// Same list request as retrieveAll, narrowed by the is_open filter.
		req.addFilter("is_open");
        Log.i("BinderTodoListInteractor", "retrieveOpenedTodoList(), req={}", req);
		client.sendRequest(req, new ApiClient.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response, String s) {
				onTodosRetrieved(response, callback);
			}
		});
    }

	@Override
	@Deprecated
	public void createTodo(String name, String description, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, ResultCallback<Task> callback) {
		// This older entry point always asks for the synchronous result path.
		createTodoWithOptions(name, description, mentionedUserIds, editableEditorType, completableEditorType, true, callback);
	}
}
