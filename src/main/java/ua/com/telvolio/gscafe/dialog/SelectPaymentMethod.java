/*
 * Shows a dialog listing payment methods loaded from the database and reports the user's choice
 * through OnPaymentMethodSelect, together with the zakaz checkbox state and the zakaz date text.
 * The constructor builds the whole view in prepareDialog. Callers may then call showZakazBlock,
 * setZakazAlreadyPayed and setSelectedId, and must do so before show(), because show() reads that
 * state to decide whether to skip the dialog. Picking a list row reports that method, while the
 * btnFact button reports a null method; both first check that a checked zakaz box has a date.
 * Cancelling, by button or by the dialog itself, goes to the optional OnPaymentMethodSelectCancel.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.PaymentMethod;

public class SelectPaymentMethod implements View.OnClickListener, AdapterView.OnItemClickListener {


    private OnPaymentMethodSelect onPaymentMethodSelect = null;
    private PaymentMethodAdapter paymentMethodAdapter;
    private Context context;
    private Dialog dialog;
    private PaymentMethod[] paymentMethods;
    private DB db;
    /**
     * Id of the row to draw checked. getView reads it on each bind, so a value set after
     * construction affects rows bound afterwards.
     */
    private long selectedId = 0;
    private LinearLayout llZakazInfo;
    private CheckBox cbZakaz;
    private TextView tvZakazDate;
    private Button btnFact;
    private OnPaymentMethodSelectCancel onPaymentMethodSelectCancel = null;
    /**
     * Stays true until showZakazBlock runs. While it is true and exactly one method exists, show()
     * reports that method without opening the dialog.
     */
    private boolean noZakaz = true;
    private Calendar zakazCalendar;
    private ListView lvPaymentMethods;
    /**
     * Zakaz date as text. parseDate reads it with the yyyy-MM-dd pattern, and a blank value blocks
     * any choice while the zakaz box is checked.
     */
    private String zakazDate = "";
    private boolean zakazAlreadyPayed = false;

    public SelectPaymentMethod(Context context, String title) {
        this.context = context;
        prepareDialog();
        setTitle(title);
    }

    public SelectPaymentMethod(Context context, String title, OnPaymentMethodSelect onPaymentMethodSelect) {
        this.context = context;
        this.onPaymentMethodSelect = onPaymentMethodSelect;
        prepareDialog();
        setTitle(title);
    }

    public SelectPaymentMethod(Context context, OnPaymentMethodSelect onPaymentMethodSelect) {
        this.context = context;
        this.onPaymentMethodSelect = onPaymentMethodSelect;
        prepareDialog();
        setTitle("");
    }

    public void setOnPaymentMethodSelectListener(OnPaymentMethodSelect onPaymentMethodSelect) {
        this.onPaymentMethodSelect = onPaymentMethodSelect;
    }

    public void setOnPaymentMethodSelectCancelListener(OnPaymentMethodSelectCancel onPaymentMethodSelectCancel) {
        this.onPaymentMethodSelectCancel = onPaymentMethodSelectCancel;
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        db = ActivityMain.getDB();
        paymentMethods = PaymentMethod.getPaymentMethods(context, db);
        // A null result is replaced by an empty array, so the adapter and the length check in
        // show() never meet null.
        if (paymentMethods == null) paymentMethods = new PaymentMethod[0];
        // The field is read when the cancel happens, so a cancel listener set after construction
        // is still used. The dismiss() calls after a choice do not reach this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onPaymentMethodSelectCancel != null) {
                    onPaymentMethodSelectCancel.onPaymentMethodSelectCancel(dialog);
                }
            }
        });
        View v = View.inflate(context, R.layout.dialog_select_payment_method, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(v, lp);

        lvPaymentMethods = (ListView) v.findViewById(R.id.lvPaymentMethods);
        llZakazInfo = (LinearLayout) v.findViewById(R.id.llZakazInfo);
        tvZakazDate = (TextView) v.findViewById(R.id.tvZakazDate);
        cbZakaz = (CheckBox) v.findViewById(R.id.cbZakaz);
        btnFact = (Button) v.findViewById(R.id.btnFact);
        btnFact.setOnClickListener(this);

        // The zakaz block stays hidden unless showZakazBlock makes it visible.
        llZakazInfo.setVisibility(View.GONE);

        // Ties date entry and the confirm-without-method button to the checkbox: unchecking
        // disables the date label and removes btnFact from the layout.
        cbZakaz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tvZakazDate.setEnabled(isChecked);
                btnFact.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // Writes the picked day into zakazCalendar, which the click handler below has already
        // created, then refreshes both the stored text and the label.
        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                zakazCalendar.set(Calendar.YEAR, year);
                zakazCalendar.set(Calendar.MONTH, monthOfYear);
                zakazCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        tvZakazDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the stored date, or on today when that text does not parse.
                // A new Calendar is made on each click, so an earlier pick does not linger.
                Date date = parseDate();
                zakazCalendar = Calendar.getInstance();
                if (date != null) {
                    zakazCalendar.setTime(date);
                }
                DatePickerDialog d = new DatePickerDialog(context, onDateSetListener,
                        zakazCalendar.get(Calendar.YEAR),
                        zakazCalendar.get(Calendar.MONTH),
                        zakazCalendar.get(Calendar.DAY_OF_MONTH));
                // Days before now cannot be picked, so only today or later is allowed.
                d.getDatePicker().setMinDate(System.currentTimeMillis());
                d.show();
            }
        });

        paymentMethodAdapter = new PaymentMethodAdapter();
        lvPaymentMethods.setAdapter(paymentMethodAdapter);
        // Rows come from the array loaded above and are not reloaded later.
        paymentMethodAdapter.swap(paymentMethods);
        lvPaymentMethods.setOnItemClickListener(this);
        Button btn = (Button) v.findViewById(R.id.btnCancel);
        btn.setOnClickListener(this);
    }

    public void setZakazAlreadyPayed() {
        zakazAlreadyPayed = true;
    }

    private void updateLabel() {
        // The stored text and the label come from the same Calendar. The label uses the device
        // locale's medium date style, not the stored form.
        zakazDate = Common.getDate(zakazCalendar.getTime());
        setDate(zakazCalendar.getTime());
    }

    /**
     * Setting the checkbox here also runs its listener, so btnFact and the date label match the
     * given state. This method also turns off the single-method shortcut in show().
     */
    public void showZakazBlock(boolean checked, String zakazDate) {
        llZakazInfo.setVisibility(View.VISIBLE);
        cbZakaz.setChecked(checked);
        noZakaz = false;
        this.zakazDate = zakazDate;
        setDate(parseDate());
    }

    /**
     * Returns null, after printing the stack trace, when zakazDate does not match yyyy-MM-dd.
     * Callers treat null as no date.
     */
    private Date parseDate() {
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        try {
            result = parser.parse(zakazDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null date clears the label instead of formatting it.
     */
    private void setDate(Date date) {
        if (date == null) {
            tvZakazDate.setText("");
            return;
        }
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        tvZakazDate.setText(df.format(date));

    }

    /**
     * An already paid zakaz reports a null method with the current checkbox state and date. With
     * no zakaz block and exactly one method, that method is reported. In both cases the callback
     * fires before show() returns and no dialog appears; otherwise the dialog opens and the result
     * arrives later through a click.
     */
    public void show() {
        if (paymentMethods == null) return;
        if (zakazAlreadyPayed) {
            if (onPaymentMethodSelect != null) {
                onPaymentMethodSelect.onPaymentMethodSelect(null, cbZakaz.isChecked(), zakazDate);
            }
            return;
        }
        if (noZakaz && paymentMethods.length == 1) {
            PaymentMethod pm = paymentMethods[0];
            if (onPaymentMethodSelect != null) {
                onPaymentMethodSelect.onPaymentMethodSelect(pm, cbZakaz.isChecked(), zakazDate);
            }
            return;
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFact:
                // If the zakaz box is checked and the date text is blank or whitespace only, a
                // toast is shown and the dialog stays open without reporting.
                if (cbZakaz.isChecked() && (zakazDate.trim().length() == 0)) {
                    Toast t = Toast.makeText(context, R.string.error_order_date_required, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0); // X и Y
                    t.show();
                    return;
                }
                if (onPaymentMethodSelect != null) {
                    // btnFact confirms without a payment method, so the method argument is null.
                    onPaymentMethodSelect.onPaymentMethodSelect(null, cbZakaz.isChecked(), zakazDate);
                }
                dialog.dismiss();
                break;
            case R.id.btnCancel:
                // cancel(), unlike dismiss(), runs the OnCancelListener set in prepareDialog,
                // which forwards to onPaymentMethodSelectCancel.
                dialog.cancel();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same date check as btnFact. When it passes, the row's PaymentMethod is looked up by
        // position and reported.
        if (cbZakaz.isChecked() && (zakazDate.trim().length() == 0)) {
            Toast t = Toast.makeText(context, R.string.error_order_date_required, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0); // X и Y
            t.show();
            return;
        }
        if (onPaymentMethodSelect != null) {
            onPaymentMethodSelect.onPaymentMethodSelect(paymentMethodAdapter.getItem(position), cbZakaz.isChecked(), zakazDate);
        }
        dialog.dismiss();
    }

    /**
     * Adapter over the payment method array. Out-of-range positions give a null item and id 0.
     */
    private class PaymentMethodAdapter extends BaseAdapter {

        private PaymentMethod[] items = null;

        public void swap(PaymentMethod[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public PaymentMethod getItem(int position) {
            if (items == null) return null;
            if (position >= items.length || position < 0) return null;
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return getItem(position) == null ? 0 : getItem(position).getPaymentMethodId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PaymentMethod pm = getItem(position);
            if (pm == null) return null;
            if (convertView == null) {
                // The platform single-choice row is a CheckedTextView, which the casts below rely
                // on. The 120dp minimum height and the 16dp text size are converted to pixels, and
                // the size is applied in px units.
                convertView = View.inflate(context, android.R.layout.simple_list_item_single_choice, null);
                ((TextView) convertView).setMinHeight(Common.dp2px(context, 120));
                ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, Common.dp2px(context, 16));
            }
            convertView.setTag(pm);
            ((TextView) convertView).setText(pm.getName());
            // recycled rows must not keep the check mark of another item
            ((CheckedTextView) convertView).setChecked(getItemId(position) == selectedId);
            return convertView;
        }

    }

    /**
     * Receives the chosen method, or null when btnFact is used or the zakaz is already paid, plus
     * the checkbox state and the zakaz date text.
     */
    public interface OnPaymentMethodSelect {
        public void onPaymentMethodSelect(PaymentMethod paymentMethod, boolean zakaz, String date);
    }

    public interface OnPaymentMethodSelectCancel {
        public void onPaymentMethodSelectCancel(DialogInterface dialog);
    }

}
