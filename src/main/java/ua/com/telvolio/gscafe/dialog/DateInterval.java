/*
 * Wraps an Android Dialog with two date pickers for a from/to range and OK/Cancel buttons; show()
 * does nothing until a button gets a non-blank caption. setValue loads both pickers and keeps the
 * given Calendar objects, onDateChanged writes picker changes straight into them, and OK is
 * enabled only while from is not after to. OK hands those same two Calendars to the listener, then
 * dismisses the dialog.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import ua.com.telvolio.gscafe.R;

public class DateInterval implements View.OnClickListener, DatePicker.OnDateChangedListener {

    private Context context;
    private Dialog dialog;
    private DatePicker dpFrom;
    private DatePicker dpTo;
    private Button btnOk;
    private Button btnCancel;
    private View dialogHr;

    private OnOkClickListener onClickListenerOk;
    private View.OnClickListener onClickListenerCancel;

    /**
     * These are the caller's own Calendar objects, not copies, so picker changes modify them in
     * place and the caller sees the changes even after Cancel.
     */
    private Calendar valueFrom;
    private Calendar valueTo;

    private boolean canShow = false;

    public DateInterval(Context context, Calendar _from, Calendar _to){
        this(context, "", _from, _to);
    }

    public DateInterval(Context context, String caption, Calendar _from, Calendar _to){
        this.context = context;
        prepareDialog();
        setCancelable(false);
        setTitle(caption);
        setValue(_from, _to);
    }

    private void prepareDialog(){
        this.dialog = new Dialog(context);
        View view = View.inflate(context, R.layout.dialog_date_interval, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.dialog.addContentView(view, params);

        btnOk = view.findViewById(R.id.btnOk);
        btnCancel = view.findViewById(R.id.btnCancel);
        dpFrom = view.findViewById(R.id.dpFrom);
        dpTo = view.findViewById(R.id.dpTo);
        dialogHr = view.findViewById(R.id.dialogHr);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    public void setTitle(String title){
        dialog.setTitle(title);
    }

    public void setValue(Calendar _from, Calendar _to){
        // Calendar and DatePicker both count months from 0, so get(MONTH) passes straight through;
        // passing this registers onDateChanged for both pickers.
        dpFrom.init(_from.get(Calendar.YEAR), _from.get(Calendar.MONTH), _from.get(Calendar.DATE), this);
        dpTo.init(_to.get(Calendar.YEAR), _to.get(Calendar.MONTH), _to.get(Calendar.DATE), this);
        valueFrom = _from;
        valueTo = _to;
        // compareTo compares full instants, so time of day also counts: the same date with from at
        // 18:00 and to at 09:00 disables OK.
        btnOk.setEnabled(valueFrom.compareTo(valueTo) <= 0);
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
                if(onClickListenerOk != null) onClickListenerOk.onOkClick(view, valueFrom, valueTo);
                dismiss();
                break;
            case R.id.btnCancel:
                if(onClickListenerCancel != null) onClickListenerCancel.onClick(view);
                dismiss();
                break;
        }
    }

    public interface OnOkClickListener{
        void onOkClick(View view, Calendar from, Calendar to);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        switch (view.getId()){
            case R.id.dpFrom:
                // set(year, month, day) changes only the date fields, keeping each Calendar's time
                // of day.
                valueFrom.set(year, monthOfYear, dayOfMonth);
                break;
            case R.id.dpTo:
                valueTo.set(year, monthOfYear, dayOfMonth);
                break;
        }
        // For example, from 10 March and to 5 March compare above 0, so OK stays disabled until
        // the range is put in order.
        btnOk.setEnabled(valueFrom.compareTo(valueTo) <= 0);
    }
}
