/*
 * Wraps an Android Dialog holding one text field and OK/Cancel buttons, built from a layout in the
 * constructor so every setter works on existing views. Callers set the title and starting text,
 * then must give at least one button a non-blank caption through setOkButton or setCancelButton
 * before show() will display anything. A button click first calls the caller's listener, the OK
 * one with the field's current text, and then dismisses the dialog.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.com.telvolio.gscafe.R;

public class Comment implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private EditText etValue;
    private Button btnOk;
    private Button btnCancel;
    private View dialogHr;

    private OnOkClickListener onClickListenerOk;
    private View.OnClickListener onClickListenerCancel;

    /**
     * Stays false until a button gets a non-blank caption; show() checks it so a dialog with no
     * usable button never appears.
     */
    private boolean canShow = false;

    public Comment(Context context){
        this.context = context;
        prepareDialog();
        // Both constructors start non-cancelable, so back presses and outside touches do nothing
        // until setCancelable(true) is called.
        setCancelable(false);
        setTitle("");
        setValue("");
    }

    public Comment(Context context, String caption, String value){
        this.context = context;
        prepareDialog();
        setCancelable(false);
        setTitle(caption);
        setValue(value);
    }

    private void prepareDialog(){
        this.dialog = new Dialog(context);
        View view = View.inflate(context, R.layout.dialog_comment, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialog.addContentView(view, params);

        btnOk = view.findViewById(R.id.btnOk);
        btnCancel = view.findViewById(R.id.btnCancel);
        etValue = view.findViewById(R.id.etValue);
        dialogHr = view.findViewById(R.id.dialogHr);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    public void setTitle(String title){
        dialog.setTitle(title);
    }

    public void setValue(String value){
        etValue.setText(value);
    }

    public void setCancelable(boolean _cancelable){
        dialog.setCanceledOnTouchOutside(_cancelable);
        dialog.setCancelable(_cancelable);
    }

    public void show(){
        if(canShow) dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public void setOkButton(String caption, OnOkClickListener listener){
        // A blank caption such as "  " trims to length 0 and leaves the button text, listener and
        // canShow unchanged.
        if(caption.trim().length() > 0){
            btnOk.setText(caption);
            btnOk.setVisibility(View.VISIBLE);
            dialogHr.setVisibility(View.VISIBLE);
            onClickListenerOk = listener;
            canShow = true;
        }
    }

    public void setCancelButton(String caption, View.OnClickListener listener){
        if(caption.trim().length() > 0){
            btnCancel.setText(caption);
            btnCancel.setVisibility(View.VISIBLE);
            dialogHr.setVisibility(View.VISIBLE);
            onClickListenerCancel = listener;
            canShow = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnOk:
                // The text is read at click time, so edits made after setValue are included;
                // dismiss follows even when no listener was set.
                if(onClickListenerOk != null) onClickListenerOk.onOkClick(view, etValue.getText().toString());
                dismiss();
                break;
            case R.id.btnCancel:
                if(onClickListenerCancel != null) onClickListenerCancel.onClick(view);
                dismiss();
                break;
        }
    }

    public interface OnOkClickListener{
        void onOkClick(View view, String value);
    }
}
