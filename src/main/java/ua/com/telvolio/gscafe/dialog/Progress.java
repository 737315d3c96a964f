/*
 * Wraps an Android ProgressDialog with a title and message. Both constructors make it
 * non-cancellable, so neither the back key nor a touch outside closes it until dismiss() is
 * called.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class Progress {

    private Context context;
    private ProgressDialog progress;

    public Progress(Context _context) {
        context = _context;
        progress = new ProgressDialog(context);

        setCancelable(false);
        setTitle("");
        setMessage("");
    }

    public Progress(Context _context, String title, String message) {
        context = _context;
        progress = new ProgressDialog(context);

        setCancelable(false);
        setTitle(title);
        setMessage(message);
    }

    public void setTitle(String title) {
        progress.setTitle(title);
    }

    public void setMessage(String message) {
        progress.setMessage(message);
    }

    /**
     * Sets back-key and outside-touch cancelling together, so the two never differ through this
     * wrapper.
     */
    public void setCancelable(boolean isCanCancel) {
        progress.setCanceledOnTouchOutside(isCanCancel);
        progress.setCancelable(isCanCancel);
    }

    public void show() {
        progress.show();
    }

    public void dismiss() {
        progress.dismiss();
    }
}
