/*
 * A reusable dialog with up to three buttons: yes, no and cancel. Each button appears only once it
 * is given a non-blank title. A click runs that button's listener, if there is one, and then
 * dismisses. The dialog cannot be cancelled by default, and show does nothing until at least one
 * button has been configured.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ua.com.telvolio.gscafe.R;

public class YesNo implements View.OnClickListener {

    private Button btnYes;
    private Button btnNo;
    private Button btnCancel;
    private TextView tvMessage;
    private View dialogHr;

    private Context context;
    private Dialog dialog;

    /**
     * Set true by any setXButton call with a non-blank title. It keeps a dialog with no usable
     * buttons from being shown.
     */
    private boolean canShow = false;

    private View.OnClickListener onClickListenerYes;
    private View.OnClickListener onClickListenerNo;
    private View.OnClickListener onClickListenerCancel;

    public YesNo(Context context) {
        this.context = context;
        prepareDialog();
        // Both constructors turn off back-press and outside-touch cancelling, so the dialog closes
        // only through its buttons or dismiss.
        setCancelable(false);
        setTitle("");
        setMessage("");
    }

    public YesNo(Context context, String title, String message) {
        this.context = context;
        prepareDialog();
        setCancelable(false);
        setTitle(title);
        setMessage(message);
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        View yesno = View.inflate(context, R.layout.dialog_yes_no, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        dialog.addContentView(yesno, layoutParams);
        btnYes = (Button) yesno.findViewById(R.id.btnYes);
        btnNo = (Button) yesno.findViewById(R.id.btnNo);
        btnCancel = (Button) yesno.findViewById(R.id.btnCancel);
        tvMessage = (TextView) yesno.findViewById(R.id.tvMessage);
        dialogHr = yesno.findViewById(R.id.dialogHr);

        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
        // An empty message leaves the view's visibility unchanged, and a later empty message does
        // not hide one already shown.
        if(!message.isEmpty()) {
            tvMessage.setVisibility(View.VISIBLE);
        }
    }

    public void setCancelable(boolean canCancel) {
        dialog.setCanceledOnTouchOutside(canCancel);
        dialog.setCancelable(canCancel);
    }

    public void show() {
        if(canShow) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setYesButton(String title, View.OnClickListener onClickListener) {
        // A blank or whitespace-only title is ignored completely: visibility, listener and canShow
        // all keep their previous values.
        if(title.trim().length() > 0) {
            btnYes.setText(title);
            btnYes.setVisibility(View.VISIBLE);
            // The divider is shown as soon as any one of the three buttons is configured.
            dialogHr.setVisibility(View.VISIBLE);
            this.onClickListenerYes = onClickListener;
            canShow = true;
        }
    }

    public void setNoButton(String title, View.OnClickListener onClickListener) {
        if(title.trim().length() > 0) {
            btnNo.setText(title);
            btnNo.setVisibility(View.VISIBLE);
            dialogHr.setVisibility(View.VISIBLE);
            this.onClickListenerNo = onClickListener;
            canShow = true;
        }
    }

    public void setCancelButton(String title, View.OnClickListener onClickListener) {
        if(title.trim().length() > 0) {
            btnCancel.setText(title);
            btnCancel.setVisibility(View.VISIBLE);
            dialogHr.setVisibility(View.VISIBLE);
            this.onClickListenerCancel = onClickListener;
            canShow = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes: {
                if(onClickListenerYes != null) {
                    // The listener runs before dismiss, so it still sees the dialog as open. The
                    // dialog closes even when no listener was given.
                    onClickListenerYes.onClick(v);
                }
                dismiss();
            } break;
            case R.id.btnNo : {
                if(onClickListenerNo != null) {
                    onClickListenerNo.onClick(v);
                }
                dismiss();
            } break;
            case R.id.btnCancel : {
                if(onClickListenerCancel != null) {
                    onClickListenerCancel.onClick(v);
                }
                dismiss();
            } break;
        }
    }

}
