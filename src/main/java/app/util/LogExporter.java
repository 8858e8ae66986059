/*
 * Gathers diagnostic logs into one zip and hands it either to a callback or to an email chooser.
 * Both public entry points run the same background steps on an AsyncTask: dump logcat to log.txt
 * in the app files directory, ask the ApiClient for further log file paths, add log.txt, and zip
 * everything through buildLogZip into the log directory. The zip path then comes back on the main
 * thread, where an empty result shows an error toast. Each call starts a new task, and every call
 * writes to the same zip name.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.core.AppContext;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.text.StringUtil;
import app.util.StringUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LogExporter {

    private static final String LOG_TAG = "y0";

    public static void zipLogsAsync(final Context context,
                                    final Callback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                final File androidLogFile = new File(context.getFilesDir(), "log.txt");
                try {
                    // A failed dump is only printed; log.txt is still added to the list and the
                    // zip is still built.
                    LogcatDumper.dumpLogcat(androidLogFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<File> filesToAttach = collectLogFiles();
                filesToAttach.add(androidLogFile);
                final File zipFile = buildLogZip(new File(AppContext.getLogDir()),
                        filesToAttach.toArray(new File[0]));
                // Returning null here makes onPostExecute show the error toast instead of calling
                // back.
                if (!zipFile.exists() || !zipFile.canRead()) {
                    return null;
                }

                return zipFile.getAbsolutePath();
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(LOG_TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(logPath);
                // The callback also needs the zip to still exist; otherwise nothing is reported at
                // all.
                if (file.exists() && callback != null) {
                    callback.onLogReady(logPath, file.getName());
                }
            }
        };

        task.execute();
    }

    /**
     * Returns the list as soon as sendRequest returns. Paths that the response callback adds reach
     * the zip only if it ran before that point, since the task reads the list right away.
     */
    private static ArrayList<File> collectLogFiles() {
        final ArrayList<File> filesToAttach = new ArrayList<>();
        final ApiClient apiClient = ClientFactory.getApiClient();
        ApiRequest request = new ApiRequest("GET_LOG");
        request.addParam("aaa", "bbb");
        request.setRequestId(UUID.randomUUID().toString());
        apiClient.sendRequest(request, (response, s) -> {
            addLogFilesFromResponse(filesToAttach, response, s);
        });
        return filesToAttach;
    }

    private static void addLogFilesFromResponse(ArrayList<File> filesToAttach,
                                                ApiResponse response, String s) {
        // A non-success status, missing data or a missing files list adds nothing. Otherwise each
        // string becomes a File without any check that it exists.
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        List<String> files = data.getStringList("files");
        if (files == null) {
            return;
        }

        for (String file : files) {
            filesToAttach.add(new File(file));
        }
    }

    public static void emailLogs(Context context, String title, String content, String dst) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                final File androidLogFile = new File(context.getFilesDir(), "log.txt");
                try {
                    LogcatDumper.dumpLogcat(androidLogFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<File> filesToAttach = collectLogFiles();
                filesToAttach.add(androidLogFile);
                final File zipFile = buildLogZip(new File(AppContext.getLogDir()),
                        filesToAttach.toArray(new File[0]));
                if (!zipFile.exists() || !zipFile.canRead()) {
                    return null;
                }

                return zipFile.getAbsolutePath();
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(LOG_TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                if (!StringUtil.isEmpty(dst)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{dst});
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, content);

                File file = new File(logPath);
                // If the zip is gone by the time this runs, no chooser opens and no toast is
                // shown.
                if (file.exists()) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM,
                            FileUriUtil.getFileUri(AppContext.getContext(), file));
                    context.startActivity(Intent.createChooser(emailIntent, "Email Logs.."));
                }
            }
        };

        task.execute();

    }

    /**
     * The zip always lands at ExampleProductionLogs.zip in rootDir. With null or empty extraFiles
     * nothing is written, and whatever file already sits there, possibly from an earlier run, is
     * returned, so callers check exists and canRead.
     */
    public static File buildLogZip(File rootDir, File[] extraFiles) {
        File target = new File(rootDir, "ExampleProductionLogs.zip");

        if (extraFiles != null && extraFiles.length > 0) {
            ZipUtil.zipFiles(extraFiles, target);
        }

        return target;
    }

    /**
     * Receives the absolute zip path and its file name, on the main thread, since onPostExecute
     * calls it.
     */
    public interface Callback {
        void onLogReady(String filePath, String fileName);
    }
}
