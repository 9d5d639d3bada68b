/*
 * Writes one report object as a single JSON text to a file named after the report id under the
 * configured files path, adding a GMT "time" field first. setObject must be called before
 * writeCrashReport; the object is kept by reference and gains the "time" key.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportWriter {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
    private final String reportId;
    private JSONObject crashObject;

    public void setObject(JSONObject jsonObject) {
        crashObject = jsonObject;
    }

    public CrashReportWriter(String id) {
        reportId = id;
    }

    public void writeCrashReport() {
        BufferedWriter writer = null;
        // A reused id overwrites the earlier file, since FileWriter is opened without append.
        String path = CrashConfig.FILES_PATH + "/" + reportId + ".report";
        try {
            writer = new BufferedWriter(new FileWriter(path));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // A failure to add the time is only logged, and the file is still written.
                crashObject.put("time", dateFormat.format(new Date()));
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
            }
            writer.write(crashObject.toString());
            writer.flush();
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
