package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.mivitra.avedriver.R;

public class DialogUtils {

    private static ProgressDialog progressDialog;

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * A toast tells the outcome of what the progress dialog waited for, so that dialog closes.
     */
    public static void showToast(Context context, int messageId, boolean longToast) {
        closeMessage();
        Toast.makeText(context, messageId, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the waiting dialog; an earlier one closes first, so there is one at a time.
     */
    public static void showProgress(Context context) {
        closeMessage();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.show();
    }

    public static void closeMessage() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            progressDialog = null;
        }
    }

    /**
     * A dialog holding the given view: OK runs onConfirm, Cancel closes it.
     */
    public static void showMessageConfirm(Context context, View view, Runnable onConfirm) {
        AlertDialog.Builder builder = getBuilder(context);
        builder.setView(view);
        builder.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onConfirm.run());
        builder.show();
    }
}
