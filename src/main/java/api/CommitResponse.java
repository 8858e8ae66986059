package api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The integration app's answer to a committed action: a task to carry out on the client (forms to
 * fill, urls to open) and/or an error to show.
 */
public class CommitResponse {
    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        @SerializedName("task")
        private Task task;
        @SerializedName("error")
        private Error error;

        public Task getTask() {
            return task;
        }

        public Error getError() {
            return error;
        }
    }

    public static class Task {
        @SerializedName("forms")
        private List<Form> forms;
        @SerializedName("actions")
        private List<TaskAction> actions;

        public List<Form> getForms() {
            return forms;
        }

        public List<TaskAction> getActions() {
            return actions;
        }
    }

    public static class Form {
        @SerializedName("id")
        private String id;
    }

    /** One client step of a task, e.g. type "open_url" with the url in its data. */
    public static class TaskAction {
        @SerializedName("type")
        private String type;
        @SerializedName("data")
        private Data data;

        public String getType() {
            return type;
        }

        public Data getData() {
            return data;
        }
    }

    public static class Data {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Error {
        @SerializedName("title")
        private String title;
        @SerializedName("message")
        private String message;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
