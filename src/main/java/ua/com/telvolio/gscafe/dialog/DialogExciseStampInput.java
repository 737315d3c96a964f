/*
 * Asks for an excise stamp code in a dialog with a fixed title and hands the trimmed text to the
 * listener given at construction. OK with empty input cancels; otherwise the dialog closes only
 * when the listener returns true, so the listener can reject a code and leave the dialog open for
 * correction.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.com.telvolio.gscafe.R;

public class DialogExciseStampInput implements View.OnClickListener {

    private Dialog mDialog;
    private Context mContext;
    private OnExciseStampInputListener mOnExciseStampInputListener;

    private EditText etExciseStamp;
    private Button btnCancel;
    private Button btnOk;

    public DialogExciseStampInput(Context context, OnExciseStampInputListener onExciseStampInputListener) {
        mContext = context;
        mOnExciseStampInputListener = onExciseStampInputListener;
        prepareDialog();
    }

    private void prepareDialog(){
        mDialog = new Dialog(mContext);
        mDialog.setTitle("Ввод акцизной марки");
        View view = View.inflate(mContext, R.layout.dialog_excise_stamp_input, null);
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.addContentView(view, lParams);

        etExciseStamp = view.findViewById(R.id.etExciseStamp);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
    }

    public void show(){
        mDialog.show();
    }

    public void dismiss(){
        mDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                // cancel() rather than dismiss(), so a cancel listener set on the dialog also
                // runs.
                mDialog.cancel();
                break;
            case R.id.btnOk:
                // Trimming makes input of only spaces count as empty, which cancels the dialog.
                String exciseStamp = etExciseStamp.getText().toString().trim();
                if (exciseStamp.length() > 0) {
                    if (mOnExciseStampInputListener.onExciseStampInput(exciseStamp)) {
                        mDialog.dismiss();
                    }
                } else {
                    mDialog.cancel();
                }
                break;
        }
    }
}
