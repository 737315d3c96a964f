/*
 * Shows one payment on a form, either a blank new one or an existing one opened read-only, and
 * saves new ones. onCreateView reads the optional paymentId and type arguments, loads the Payment,
 * fills the widgets and builds the reason spinner through initAdapter. initAdapter must run after
 * type is settled, because the reasons are filtered by it. onClick handles saving, cancelling, the
 * calculator dialog for the amount and the customer picker, and both save and cancel return to the
 * payments list. The seller for new payments comes from a static id shared by all instances and
 * set through setDefaultSellerId.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.dialog.Alert;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.CustomerList;
import ua.com.telvolio.gscafe.obj.Customer;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentReason;
import ua.com.telvolio.gscafe.obj.Seller;

/**
 * Fragment view, create or edit payment.
 *
 */
public class FragmentPayment extends FragmentGSCafe implements View.OnClickListener {
    private final String LOG_TAG = "dLog-Pt";

    /**
     * Only the exact strings "credit" and "debet" are compared against this, and a missing type
     * argument leaves "debet".
     */
    String type = "debet"; // credit or debet
    /**
     * Stays 0 unless a paymentId argument is passed, and is handed to the Payment constructor as
     * is.
     */
    long paymentId = 0;

    /**
     * Shared by every instance: it gives the seller label of a new payment and is written into the
     * payment on save.
     */
    static long defaultSellerId = 0;
    private TextView tvPTitle;
    private TextView tvPaymentCustomer;
    private Spinner spPaymentReason;
    private EditText etDescription;
    private EditText etValue;
    private Button btnSave;
    private Button btnCancel;
    private TextView tvSeller;

    /**
     * Loaded in onCreateView and filled from the form on save; its isLoaded() result decides
     * whether the form is read-only.
     */
    private Payment payment;
    /**
     * Kept so that save can read the selected PaymentReason object and its ie item id, not just
     * the spinner's id.
     */
    private ArrayAdapter<PaymentReason> adapter;

    public FragmentPayment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);

        db = ActivityMain.getDB();
        Bundle arguments = getArguments();

        // Each key is read in its own try, so a failure reading paymentId does not stop type from
        // being read.
        if (arguments != null) {
            try {
                if (arguments.containsKey("paymentId")) {
                    paymentId = arguments.getLong("paymentId");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (arguments.containsKey("type")) {
                    type = arguments.getString("type");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        payment = new Payment(getActivity(), db, paymentId);
        // A stored credit payment forces the credit side whatever the type argument said, so the
        // title, colour and amount match the record.
        if (payment.isLoaded() && payment.isCredit()) type = "credit";
        tvPaymentCustomer = view.findViewById(R.id.tvPaymentCustomer);
        spPaymentReason = view.findViewById(R.id.spPaymentReason);
        etDescription = view.findViewById(R.id.etDescription);
        etValue = view.findViewById(R.id.etValue);
        btnSave = view.findViewById(R.id.btnSave);
        btnCancel = view.findViewById(R.id.btnCancel);

        String title = getString(R.string.text_new_space);

        boolean isViewOnly = false;
        // An existing payment is only viewed: Save is hidden and the inputs below are disabled, so
        // nothing on this form edits a saved payment.
        if (payment.isLoaded()) {
            btnSave.setEnabled(false);
            title = getString(R.string.text_view_space);
            isViewOnly = true;
            btnSave.setVisibility(View.GONE);
        }

        spPaymentReason.setEnabled(!payment.isLoaded());
        etDescription.setEnabled(!payment.isLoaded());
        etValue.setEnabled(!payment.isLoaded());
        tvPaymentCustomer.setEnabled(!payment.isLoaded());
        tvPaymentCustomer.setOnClickListener(this);

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        etDescription.setText(payment.getComment());

        etValue.setOnClickListener(this);

        tvSeller = view.findViewById(R.id.tvSeller);
        tvPTitle = view.findViewById(R.id.tvPTitle);
        // The amount comes from the matching side, and the title is the new/view prefix plus the
        // credit or debet suffix, with the _a variants in view mode.
        if (type.equals("credit")) {
            etValue.setText(String.valueOf(payment.getCredit()));
            tvPTitle.setTextColor(getResources().getColor(R.color.colorWarning));
            if (isViewOnly) title += getString(R.string.text_credit_a);
            else title += getString(R.string.text_credit);
        } else {
            etValue.setText(String.valueOf(payment.getDebet()));
            tvPTitle.setTextColor(getResources().getColor(R.color.colorSuccess));
            if (isViewOnly) title += getString(R.string.text_debet_a);
            else title += getString(R.string.text_debet);
        }
        tvPTitle.setText(title);

        // initAdapter also stores the adapter in the field, so the count check below reads the
        // list just built.
        spPaymentReason.setAdapter(initAdapter());
        // With no reason for this side nothing is selected, and there is nothing to book under.
        if (adapter.getCount() == 0) btnSave.setEnabled(false);

        // A new payment shows the default seller; a stored one shows its own seller and gets its
        // reason selected by matching ids, since the adapter's getItemId returns the reason id.
        Seller paymentSeller = new Seller(getActivity(), db, defaultSellerId);
        if (payment.isLoaded()) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == payment.getPaymentReasonId()) {
                    spPaymentReason.setSelection(i);
                    break;
                }
            }
            paymentSeller = new Seller(getActivity(), db, payment.getSellerId());
        }
        tvSeller.setText(paymentSeller.getFullName());

        // Customer id 0 gives the label for a new payment; choosing a customer later changes only
        // the payment's customer id and this label.
        Customer paymentCustomer = new Customer(getActivity(), db, 0L);
        if (payment.isLoaded()) {
            paymentCustomer = new Customer(getActivity(), db, payment.getCustomerId());
        }
        tvPaymentCustomer.setText(paymentCustomer.getName());

        return view;
    }

    /**
     * The reason list is filtered by type, so this must run after type is final. No reasons give
     * an empty list.
     */
    private ArrayAdapter initAdapter() {
        // Passing true asks for credit reasons and false for debet ones; a null result becomes an
        // empty array, so the adapter always has a list.
        PaymentReason[] reasons = PaymentReason.getPaymentReasons(getActivity(), db, type.equals("credit"));
        adapter = new ArrayAdapter<PaymentReason>(getActivity(),
                android.R.layout.simple_spinner_item,
                reasons != null ? reasons : new PaymentReason[0]
        ) {

            @Override
            public long getItemId(int pos) {
                // Returning the reason's own id makes Spinner.getSelectedItemId yield the reason
                // id used by save and by the selection loop in onCreateView.
                return getItem(pos).get_id();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Rows are drawn with the stock layout, then their text is replaced by the
                // reason's name.
                View v = super.getDropDownView(position, convertView, parent);
                PaymentReason item = getItem(position);
                ((TextView) v).setText(item.getName());
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                PaymentReason item = getItem(position);
                ((TextView) v).setText(item.getName());
                return v;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnSave: {
                // An empty or unparsable amount counts as 0. Any value under 0.01, such as 0.004,
                // is rejected with an alert, and the break leaves the form open.
                double value;
                try {
                    value = Double.parseDouble(etValue.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    value = 0;
                }
                if (value < 0.01) {
                    Alert alert = new Alert(getActivity());
                    alert.setTitle(getString(R.string.title_amount_empty));
                    alert.setMessage(getString(R.string.message_amount_more_0));
                    alert.show();
                    break;
                }
                payment.setComment(etDescription.getText().toString());
                payment.setPaymentReasonId(spPaymentReason.getSelectedItemId());
                // Save is disabled when the reason list is empty, so a selected position is
                // expected here.
                PaymentReason pr = adapter.getItem(spPaymentReason.getSelectedItemPosition());
                payment.setIeItemId(pr.getIeItemId());
                // Only one side gets the amount and the other is zeroed; for example, 25.5 on a
                // debet form stores debet 25.5 and credit 0.
                if (type.equals("debet")) {
                    payment.setDebet(value);
                    payment.setCredit(0);
                } else {
                    payment.setDebet(0);
                    payment.setCredit(value);
                }
                // The seller written is always the current default, not the one shown on the form.
                payment.setSellerId(defaultSellerId);

                payment.savePayment();
            }
            // after saving, close the fragment the same way as cancel
            case R.id.btnCancel:
                finishFragment(ActivityMain.FRG_PAYMENTS);
                break;
            case R.id.etValue: {
                // The calculator starts from the current amount when it parses to non-zero. Its OK
                // button writes the calculator's text back into the field, and save parses that
                // text later.
                Calc calc = new Calc(getActivity());
                Double value = 0.0d;
                try {
                    value = Double.valueOf(etValue.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    value = 0.0d;
                }
                if (value != 0.0d) calc.setValue(value);

                calc.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String text) {
                        etValue.setText(text);
                        return true;
                    }
                });
                calc.show();
            }
            break;
            case R.id.tvPaymentCustomer: {
                // A newly created customer is saved first so it has an id, and is then linked to
                // the payment; the payment itself is stored only on Save.
                CustomerList cl = new CustomerList(getActivity());
                cl.setTitle(getString(R.string.title_select_client));
                cl.setOnCustomerSelectListener(new CustomerList.OnCustomerSelectListener() {
                    @Override
                    public void onCustomerSelect(Customer customer, boolean isNew) {
                        if (isNew) customer.save();
                        payment.setCustomerId(customer.getCustomerId());
                        tvPaymentCustomer.setText(customer.getName());
                    }
                });
                cl.show();
                break;
            }
        }
    }

    /**
     * Affects forms opened after the call, because both the seller label and save read this static
     * field.
     */
    public static void setDefaultSellerId(long defaultSellerId) {
        FragmentPayment.defaultSellerId = defaultSellerId;
    }
}
