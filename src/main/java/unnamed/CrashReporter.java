/*
 * Stores crash and event reports as .report files and uploads them in batches. register saves the
 * upload base URL, loads CrashConfig and sorts the pending files into a state. With none it only
 * installs CrashHandler; otherwise it records the current names in shared preferences, installs
 * the handler and, when online and idle, posts up to MAX_REPORT_FILES reports as one JSON array,
 * deleting them after code 200. report builds one event's JSON for CrashReportWriter.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter {

    private static final int MAX_REPORT_FILES = 20;

    /**
     * volatile so that the clear done on the upload thread is seen by the thread that calls
     * register.
     */
    private static volatile boolean isSending;
    private static String baseUrl;

    /**
     * Set on the first register call that has a non-null context and left unchanged after that.
     */
    private static long startTime;

    public static void register(Context context, String baseUrl) {
        storeIdentifier(context, baseUrl);
        sendPendingReports(context);
    }


    private static void storeIdentifier(Context context, String baseUrl) {

        if (context != null) {

            if (startTime == 0)
                startTime = System.currentTimeMillis();

            CrashReporter.baseUrl = baseUrl;
            CrashConfig.loadFromContext(context);
        }
    }

    private static void sendPendingReports(Context context) {

        WeakReference<Context> contextRef = new WeakReference<>(context);

        // 0 means no report files, 1 that at least one file is unconfirmed or the confirmed list
        // could not be loaded, and 2 that every file is confirmed; 1 and 2 both lead to
        // sendIfConnected, which installs the handler as well.
        int state = checkReportState(contextRef);

        if (state == 1) {

            sendIfConnected(contextRef);

        } else if (state == 2) {

            sendIfConnected(contextRef);

        } else {
            installCrashHandler(contextRef);
        }
    }

    private static void installCrashHandler(WeakReference<Context> contextRef) {

        // With either config value empty, no handler is installed and crashes reach only the
        // existing handler.
        if (TextUtils.isEmpty(CrashConfig.APP_VERSION) || TextUtils.isEmpty(CrashConfig.APP_PACKAGE))
            return;

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Without this check each register call would wrap the chain again; it keeps a single
        // CrashHandler at the head.
        if (!(currentHandler instanceof CrashHandler)) {

            Thread.UncaughtExceptionHandler handler = new CrashHandler(contextRef, currentHandler);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

    }

    private static void sendIfConnected(WeakReference<Context> contextRef) {
        // The names recorded here are those on disk before this upload, so a later
        // checkReportState sees them as confirmed.
        confirmFilenames(contextRef);
        installCrashHandler(contextRef);

        Context context = contextRef.get();

        // Only a known offline state stops the send; a cleared context passes this check.
        if (context != null && !NetworkUtils.isConnectedToNetwork(context))
            return;

        if (!isSending) {
            isSending = true;
            sendReportFiles(contextRef);
        }
    }

    private static void sendReportFiles(WeakReference<Context> contextRef) {
        // The listed names are kept so that only these files are deleted after a successful
        // upload; files written later wait for the next batch.
        String[] filenamesCopy = listReportFiles();
        JsonArray json = new JsonArray();
        if (filenamesCopy != null && filenamesCopy.length > 0) {
            for (String filename : filenamesCopy) {
                // A file that cannot be read gives null and is left out of the array, yet its name
                // stays in filenamesCopy and is deleted on success.
                JsonElement report = readReport(contextRef, filename);
                if (report != null) {
                    json.add(report);
                }
            }
            ApiClient.ReportService reportService = ApiClient.createService(baseUrl, ApiClient.ReportService.class);
            // isSending is cleared when the upload ends, so a register meanwhile sends nothing twice.
            reportService.callReport(json).subscribeOn(Schedulers.newThread()).doFinally(() -> isSending = false).subscribe(response -> {
                if (response.code == 200) {
                    deleteSentFiles(contextRef, filenamesCopy);
                }
            }, LogUtils::printStackTrace);
        } else {
            isSending = false;
        }

    }

    private static void deleteSentFiles(WeakReference<Context> contextRef, String[] filenames) {

        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context != null) {
            for (String filename : filenames) {
                context.deleteFile(filename);
            }
        }
    }

    private static int checkReportState(WeakReference<Context> contextRef) {

        String[] filenamesCopy = listReportFiles();
        if (filenamesCopy != null && filenamesCopy.length > 0) {

            List<String> confirmedFilenames = null;

            try {
                // Any failure while reading preferences is treated like a missing list and gives
                // state 1.
                confirmedFilenames = loadConfirmedFilenames(contextRef);
            } catch (Exception ignored) {
            }

            if (confirmedFilenames != null) {
                for (String filename : filenamesCopy) {
                    // One missing name is enough for state 1: files a and b against a confirmed
                    // list holding only a give 1.
                    if (!confirmedFilenames.contains(filename)) {
                        return 1;
                    }
                }
                return 2;
            } else {
                return 1;
            }

        }

        return 0;
    }

    private static JsonElement readReport(WeakReference<Context> contextRef, String filename) {
        BufferedReader bufferedReader = null;
        JsonElement reportElement = null;
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        // Each line is parsed and only the last parsed element is kept; files from
        // CrashReportWriter hold one line, the whole object. A read or parse error gives null, as
        // does a cleared context.
        if (context != null) {
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(filename)));
                String jsonString;
                while ((jsonString = bufferedReader.readLine()) != null) {
                    reportElement = new JsonParser().parse(jsonString);
                }
            } catch (Exception exception) {
                return null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return reportElement;
    }

    /**
     * filters all .report files from the local files folder
     * and returns at most MAX_REPORT_FILES of them
     *
     * @return an array of .report file names
     */
    private static String[] listReportFiles() {

        if (CrashConfig.FILES_PATH != null) {

            String[] filenames = null;
            File dir = new File(CrashConfig.FILES_PATH + "/");
            // mkdir creates the folder when it is absent; only when it neither gets created nor
            // already exists is an empty list used.
            if (!dir.mkdir() && (!dir.exists())) {
                filenames = new String[0];
            } else {
                filenames = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".report");
                    }
                });
            }

            // With 19 files all are returned; with 20 or more, only the first 20 in File.list
            // order, which is unspecified, are returned and the rest wait for a later call.
            if (filenames.length < MAX_REPORT_FILES) {
                return filenames;
            } else {
                int curIndex = 0;
                ArrayList<String> list = new ArrayList<String>(MAX_REPORT_FILES);
                for (String filename : filenames) {
                    if (curIndex < MAX_REPORT_FILES) {
                        list.add(filename);
                    }
                    curIndex++;
                }
                return list.toArray(new String[]{});
            }
        }

        // checkReportState and sendReportFiles treat this null like no files.
        return null;
    }

    private static void confirmFilenames(WeakReference<Context> contextRef) {
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context != null) {
            try {
                String[] filenames = listReportFiles();
                SharedPreferences preferences = context.getSharedPreferences("HockeySDK", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // A null list from listReportFiles throws in joinFilenames and is caught below, so
                // nothing is stored.
                editor.putString("ConfirmedFilenames", joinFilenames(filenames));
                editor.apply();
            } catch (Exception ignored) {
            }
        }
    }

    private static String joinFilenames(String[] filenames) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < filenames.length; index++) {
            builder.append(filenames[index]);
            if (index < filenames.length - 1) {
                builder.append("|");
            }
        }
        return builder.toString();
    }

    private static List<String> loadConfirmedFilenames(WeakReference<Context> contextRef) {
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("HockeySDK", Context.MODE_PRIVATE);
            String filenames = preferences.getString("ConfirmedFilenames", "");
            // split takes a regex, so the pipe is escaped; an empty stored value splits into one
            // empty string, so every real file name counts as unconfirmed.
            return Arrays.asList(filenames.split("\\|"));
        }
        return null;
    }

    public static void report(String event, Object exception, JSONObject data) {
        String stacktrace = null;
        JSONObject jsonObject = null;
        // A Throwable becomes stack trace text; a JSONObject becomes the top-level object itself,
        // so the caller's object gains the event, version, from, ime and info keys; anything else,
        // null included, starts a fresh object.
        if (exception instanceof Throwable) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            LogUtils.printStackTrace((Throwable) exception, printWriter);
            stacktrace = stringWriter.toString();
        } else if (exception instanceof JSONObject) {
            jsonObject = (JSONObject) exception;
        }
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put("event", event);
            jsonObject.put("version", CrashConfig.APP_VERSION_NAME);
            jsonObject.put("from", CrashConfig.APP_PACKAGE);
            jsonObject.put("ime", CrashConfig.IME);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        String reportID = UUID.randomUUID().toString();
        CrashReportWriter reportWriter = new CrashReportWriter(reportID);
        try {
            // A copy, so that a payload already handed to the socket is left as it was.
            data = data == null ? new JSONObject() : new JSONObject(data.toString());
            // The stacktrace key is added only for a Throwable whose printed trace is non-empty.
            if (!TextUtils.isEmpty(stacktrace)) {
                data.put("stacktrace", stacktrace);
            }
            data.put("osBuild", CrashConfig.ANDROID_BUILD);
            data.put("osVersion", CrashConfig.ANDROID_VERSION);
            // The copied data, with OS build and version, is nested under info; a JSON error in
            // this block is logged and no file is written.
            jsonObject.put("info", data);
            reportWriter.setObject(jsonObject);
            reportWriter.writeCrashReport();
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
    }

}
