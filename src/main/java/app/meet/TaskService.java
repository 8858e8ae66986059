/*
 * Declares listing of tasks and two ways to change one, status only or status with summary and
 * detail, each reporting through a ResultCallback.
 */
package app.meet;

import app.model.CallLog;

import java.util.List;

public interface TaskService {

    void listTasks(ResultCallback<List<CallLog>> callback);

    void setTaskStatus(CallLog task, int taskStatus, ResultCallback<Void> callback);

    void updateTask(CallLog task, int taskStatus, String taskSummary, String taskDetail, ResultCallback<Void> callback);
}
