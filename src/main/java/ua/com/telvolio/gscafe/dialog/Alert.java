/*
 * Shows a message dialog with one OK button. Either constructor builds the view from the layout
 * and sets the title and message. setOkButton can replace the caption and attach a callback, which
 * runs before the dialog closes.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ua.com.telvolio.gscafe.R;

public class Alert implements View.OnClickListener {


    private Context context;
    private Dialog dialog;
    private Button btnOk;
    private TextView tvMessage;
    private View dialogHr;

    /**
     * Optional; set only through setOkButton with a non-blank caption.
     */
    private View.OnClickListener onClickListenerOk;

    private boolean canShow = true;

    public Alert(Context context) {
        this.context = context;
        prepareDialog();
        setTitle("");
        setMessage("");
    }

    public Alert(Context context, String title, String message) {
        this.context = context;
        prepareDialog();
        setTitle(title);
        setMessage(message);
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        View promptView = View.inflate(context, R.layout.dialog_alert, null);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.addContentView(promptView, params);

        btnOk = (Button) promptView.findViewById(R.id.btnOk);
        tvMessage = (TextView) promptView.findViewById(R.id.tvMessage);
        dialogHr = promptView.findViewById(R.id.dialogHr);

        btnOk.setOnClickListener(this);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * The message view is made visible on every call, even when the text is empty.
     */
    public void setMessage(String msg) {
        tvMessage.setText(msg);
        tvMessage.setVisibility(View.VISIBLE);
    }

    /**
     * One flag controls both the back key and touches outside the dialog.
     */
    public void setCancelable(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
        dialog.setCancelable(b);
    }

    public void show() {
        if (canShow) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOkButton(String caption, View.OnClickListener onClickListenerOk) {
        // A blank or whitespace-only caption ignores the whole call, including the callback, so
        // the previous caption and listener stay.
        if (caption.trim().length() > 0) {
            this.btnOk.setText(caption);
            this.onClickListenerOk = onClickListenerOk;
            this.canShow = true;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                // The callback runs first and the dialog closes afterwards in every case, so the
                // callback cannot keep the dialog open.
                if (this.onClickListenerOk != null) {
                    this.onClickListenerOk.onClick(v);
                }
                dismiss();
                break;
        }

    }
}
