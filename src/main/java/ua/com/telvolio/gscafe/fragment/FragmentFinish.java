/*
 * Drives the shift-closing screen: it loads the open shift, lists its totals per payment method,
 * and lets the user enter encashment and cash-box amounts through a calculator dialog. It also
 * shows the initial and final balances, money in and out, and a surplus or shortage note. Each
 * calculator edit changes a Shift.ShiftTotal held by the adapter in place, then asks the shift to
 * recalculate and redraws every figure. On stop, the totals and the typed comment are saved into
 * the state bundle; on create they are read back from the arguments, keyed by shift id. Closing
 * asks for confirmation and calls shift.finishShift; on success it prints the Z report and leaves
 * the screen.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.dialog.Alert;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.dialog.YesNo;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentMethod;
import ua.com.telvolio.gscafe.obj.Shift;

public class FragmentFinish extends FragmentGSCafe implements View.OnClickListener {

    private TextView tvTotalMoneyOut;
    private TextView tvTotalMoneyIn;

    /**
     * Static, so one value serves every instance of this screen. It stays 0 until
     * setCurrentSellerId is called and is written into the shift as its user id when closing.
     */
    private static long currentSellerId;

    private EditText etComment;
    private TextView tvBalanceDiff;
    private TextView tvFinalBalance;
    private TextView tvWarning;
    private LinearLayout llSaleInfo;

    private TextView tvInitialBalance;
    private TextView tvComment;
    private Button btnFinish;
    private Button btnPrintX;

    /**
     * Despite the prefix these are TextViews: they show sums over the cash totals, and tapping
     * them opens a calculator.
     */
    private TextView etFinalEncashment;
    private TextView etFinalCashBox;

    private ShiftTotalAdapter shiftTotalAdapter;

    private ListView lvResults;
    private Shift shift;

    public FragmentFinish() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_finish_new, container, false);

        shift = Shift.getOpened(getActivity(), db);

        shiftTotalAdapter = new ShiftTotalAdapter();

        etComment = rootView.findViewById(R.id.etComment);
        tvWarning = rootView.findViewById(R.id.tvWarning);
        tvBalanceDiff = rootView.findViewById(R.id.tvBalanceDiff);
        tvInitialBalance = rootView.findViewById(R.id.tvInitialBalance);
        tvTotalMoneyIn = rootView.findViewById(R.id.tvTotalMoneyIn);
        tvTotalMoneyOut = rootView.findViewById(R.id.tvTotalMoneyOut);
        tvFinalBalance = rootView.findViewById(R.id.tvFinalBalance);
        etFinalEncashment = rootView.findViewById(R.id.etFinalEncashment);
        etFinalCashBox = rootView.findViewById(R.id.etFinalCashBox);
        tvComment = rootView.findViewById(R.id.tvComment);
        btnFinish = rootView.findViewById(R.id.btnFinish);
        btnPrintX = rootView.findViewById(R.id.btnPrintX);
        llSaleInfo = rootView.findViewById(R.id.llSaleInfo);

        btnFinish.setOnClickListener(this);
        btnPrintX.setOnClickListener(this);
        etFinalEncashment.setOnClickListener(this);
        etFinalCashBox.setOnClickListener(this);

        // Finish is enabled only while the shift is open and has no open orders; the single &
        // evaluates both calls.
        btnFinish.setEnabled(shift.isOpened() & !shift.hasOpened());

        if (shift.hasOpened()) {
            // The count of open orders is appended to the warning text, so the user sees why
            // Finish is disabled.
            tvWarning.setText(getString(R.string.text_you_have_opened_orders) + shift.getCountOpened());
        }

        Bundle state = getArguments();
        Shift.ShiftTotal[] shiftTotals = null;
        // State is restored only when arguments exist and the shift is open. Because the keys
        // carry the shift id, a bundle saved for another shift yields null here, and a bad cast is
        // caught and logged.
        if (state != null && shift.isOpened()) {
            try {
                shiftTotals = (Shift.ShiftTotal[]) state.getSerializable("shift_" + shift.getShiftId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                etComment.setText(state.getString("etComment_" + shift.getShiftId(), ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        lvResults = rootView.findViewById(R.id.lvResults);
        lvResults.setAdapter(shiftTotalAdapter);

        // The restored array is passed on, or null when nothing was restored; the result becomes
        // both the adapter's full array and its filtered rows.
        shiftTotalAdapter.swap(shift.getShiftTotals(shiftTotals));

        // Must run after swap, because refreshTotals reads the totals through the adapter.
        refreshTotals();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a change to the fast-close flag takes effect when the user
        // returns to this screen.
        if (ActivityMain.fastShiftClose) {
            llSaleInfo.setVisibility(View.GONE);
        } else {
            llSaleInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("dLog-frg", "onStop");

        Bundle state = new Bundle();

        // When the shift isn't open or no totals exist, an empty bundle replaces any earlier
        // state, so nothing is restored next time.
        if (shift.isOpened() && shiftTotalAdapter.getShiftTotals() != null) {
            state.putSerializable("shift_" + shift.getShiftId(), shiftTotalAdapter.getShiftTotals());
            state.putString("etComment_" + shift.getShiftId(), etComment.getText().toString());
        }

        // The base class passes this bundle to its finish listener in onDestroy.
        setStateArgs(state);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnFinish:
                YesNo yesNo = new YesNo(getActivity(), getString(R.string.title_close_shift), getString(R.string.text_close_shift));
                yesNo.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                yesNo.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The progress dialog is shown before the asynchronous close and is
                        // dismissed first in the callback, on both success and failure.
                        final Progress progress = new Progress(getActivity());
                        progress.setMessage(getString(R.string.text_please_wait));
                        progress.show();


                        shift.setUserId(currentSellerId);
                        // The surplus or shortage note from refreshTotals goes before the user's
                        // comment, e.g. note "Surplus up to 50" and comment "late delivery" give
                        // "Surplus up to 50; late delivery".
                        String comment = (String) tvComment.getText();
                        if (comment != null && !comment.isEmpty()) {
                            comment = comment + "; ";
                        }
                        shift.finishShift(comment + etComment.getText().toString(), new Shift.OnShiftCloseCompleteListener() {
                            @Override
                            public void onShiftCloseComplete(boolean success, String error) {
                                progress.dismiss();

                                if (success) {
                                    // On success the logo and the Z-report bytes are printed and
                                    // flushed, the stored seller id is reset to 0, and the screen
                                    // returns home through finishFragment.
                                    Printer printer = new Printer(getActivity());
                                    printer.printLogo(getActivity());
                                    printer.printText(shift.getZPrintBytes());
                                    printer.flush(true);
                                    ActivityMain.getSetting().setLong("seller_id", 0L);
                                    finishFragment();
                                } else {
                                    // Shows the error text from the close call when it is
                                    // non-empty, otherwise a generic close-failed message.
                                    if (error.length() > 0) {
                                        new Alert(getActivity(), getString(R.string.title_close_shift), error).show();
                                    } else {
                                        new Alert(getActivity(), getString(R.string.title_close_shift), getString(R.string.text_close_shift_error)).show();
                                    }
                                }

                            }
                        });
                    }
                });
                yesNo.show();
                break;
            case R.id.btnPrintX:
                // Prints the X report from the shift's current state; nothing is closed or saved.
                Printer printer = new Printer(getActivity());
                printer.printLogo(getActivity());
                printer.printText(shift.getXPrintBytes());
                printer.flush(true);
                break;
            case R.id.etFinalEncashment:

                // Takes the first cash total from the full array, including totals hidden from the
                // list; if none exists, the tap does nothing.
                Shift.ShiftTotal shiftTotalFinalEncashment = null;
                for (Shift.ShiftTotal st : shiftTotalAdapter.getShiftTotals()) {
                    if (st.getPaymentMethodId() == Shift.PAYMENT_METHOD_CASH) {
                        shiftTotalFinalEncashment = st;
                        break;
                    }
                }
                if (shiftTotalFinalEncashment == null) {
                    return;
                }
                final Shift.ShiftTotal shiftTotal = shiftTotalFinalEncashment;
                final Calc calcFinalEncashment = new Calc(getContext(), "");
                // The calculator is pre-filled only when the amount is at least 0.01 away from
                // zero, e.g. 0.004 opens an empty calculator.
                if (Math.abs(shiftTotal.getEncashment()) >= 0.01) {
                    calcFinalEncashment.setValue(shiftTotal.getEncashment());
                }
                calcFinalEncashment.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String displayString) {
                        // The value is written into the shared total object, so the list, the
                        // shift recalculation and refreshTotals all see it.
                        shiftTotal.setEncashment(value);
                        shiftTotalAdapter.notifyDataSetChanged();
                        shift.recalcFinishBalance();
                        refreshTotals();
                        return true;
                    }
                });
                calcFinalEncashment.show();
                break;
            case R.id.etFinalCashBox:

                // Same lookup as for encashment: the first cash total in the full array, or no
                // action when there is none.
                Shift.ShiftTotal shiftTotalFinalCashbox = null;
                for (Shift.ShiftTotal st : shiftTotalAdapter.getShiftTotals()) {
                    if (st.getPaymentMethodId() == Shift.PAYMENT_METHOD_CASH) {
                        shiftTotalFinalCashbox = st;
                        break;
                    }
                }
                if (shiftTotalFinalCashbox == null) {
                    return;
                }
                final Shift.ShiftTotal shiftTotalCB = shiftTotalFinalCashbox;
                final Calc calcFinalCashBox = new Calc(getContext(), "");

                // Pre-filled under the same 0.01 rule as the encashment calculator.
                if (Math.abs(shiftTotalCB.getCashbox()) >= 0.01) {
                    calcFinalCashBox.setValue(shiftTotalCB.getCashbox());
                }
                calcFinalCashBox.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String displayString) {
                        // The value is written into the total first, then the list is redrawn, the
                        // shift recalculates its final balance, and the figures are refreshed, in
                        // that order.
                        shiftTotalCB.setCashbox(value);
                        shiftTotalAdapter.notifyDataSetChanged();
                        shift.recalcFinishBalance();
                        refreshTotals();
                        return true;
                    }
                });
                calcFinalCashBox.show();
                break;
            case R.id.textView3:
                // The view's tag must hold an Integer row position in the filtered list shown by
                // the adapter, not an index into the full array.
                final Shift.ShiftTotal encashmentTotal = shiftTotalAdapter.getItem((Integer) view.getTag());

                final Calc calcEncashment = new Calc(getContext(), "");
                if (Math.abs(encashmentTotal.getEncashment()) >= 0.01) {
                    calcEncashment.setValue(encashmentTotal.getEncashment());
                }
                calcEncashment.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String displayString) {
                        encashmentTotal.setEncashment(value);
                        shiftTotalAdapter.notifyDataSetChanged();
                        shift.recalcFinishBalance();
                        refreshTotals();
                        return true;
                    }
                });
                calcEncashment.show();
                break;
            case R.id.textView4:
                // Same rule: the tag is the row position, and the chosen row's cash-box amount is
                // edited in place.
                final Shift.ShiftTotal cashboxTotal = shiftTotalAdapter.getItem((Integer) view.getTag());

                final Calc calcCashbox = new Calc(getContext(), "");
                if (Math.abs(cashboxTotal.getCashbox()) >= 0.01) {
                    calcCashbox.setValue(cashboxTotal.getCashbox());
                }
                calcCashbox.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String displayString) {
                        cashboxTotal.setCashbox(value);
                        shiftTotalAdapter.notifyDataSetChanged();
                        shift.recalcFinishBalance();
                        refreshTotals();
                        return true;
                    }
                });
                calcCashbox.show();
                break;
        }
    }

    /**
     * Recomputes every displayed figure from the shift and from the adapter's full array. It runs
     * after create and after each calculator edit.
     */
    private void refreshTotals() {
        tvInitialBalance.setText(Common.numFormat(shift.getBalanceIn(), 2));
        tvFinalBalance.setText(Common.numFormat(shift.getBalanceOut(), 2));
        tvBalanceDiff.setText(Common.numFormat(shift.getDifference(), 2));

        // Sums the encashment and cash box of every total whose method is cash, hidden ones
        // included, so several cash entries would be added together.
        double encashment = 0;
        double cashBox = 0;
        Shift.ShiftTotal[] shiftTotals = shiftTotalAdapter.getShiftTotals();
        for (Shift.ShiftTotal st : shiftTotals) {
            if (st.getPaymentMethodId() == Shift.PAYMENT_METHOD_CASH) {
                encashment += st.getEncashment();
                cashBox += st.getCashbox();
            }
        }
        etFinalEncashment.setText(Common.numFormat(encashment, 2));
        etFinalCashBox.setText(Common.numFormat(cashBox, 2));


        // Money in and out are the debet and credit sums of the payments read from the database.
        double debet = 0;
        double credit = 0;

        Payment[] payments = Payment.getPayments(getContext(), db);
        if (payments != null && payments.length > 0) {

            // the last payment is skipped only when it is already counted in the initial balance
            Payment payment = payments[payments.length - 1];
            // The last payment is left out only if it has reason 1 and already fits the initial
            // balance to the cent. E.g. last balance 500, debet 200, credit 0, initial balance
            // 700: 500 + 200 == 700, so it is excluded.
            if (payment != null && payment.getPaymentReasonId() == 1) {

                double sum = payment.getDebet() - payment.getCredit();
                if (Math.abs(shift.getBalanceInLast() + sum - shift.getBalanceIn()) >= 0.005) {
                    payment = null;
                }

            } else {
                payment = null;
            }

            // Every payment is added except the excluded one, matched by payment id; when payment
            // is null, all of them count.
            for (Payment p : payments) {
                if (payment == null || p.getPaymentId() != payment.getPaymentId()) {
                    debet += p.getDebet();
                    credit += p.getCredit();
                }
            }
        }
        tvTotalMoneyIn.setText(Common.numFormat(debet, 2));
        tvTotalMoneyOut.setText(Common.numFormat(credit, 2));

        // The range note uses the absolute difference with strict bounds: e.g. -37.5 gives 37.5
        // and "up to 50", while exactly 50 gives "up to 100". Values of 1000 or more get a
        // separate text.
        double n = Math.abs(shift.getDifference());
        String up_to = getResources().getString(R.string.text_up_to);
        String limit = "";
        if (n < 10) {
            limit = up_to + "10";
        } else if (n < 50) {
            limit = up_to + "50";
        } else if (n < 100) {
            limit = up_to + "100";
        } else if (n < 200) {
            limit = up_to + "200";
        } else if (n < 500) {
            limit = up_to + "500";
        } else if (n < 1000) {
            limit = up_to + "1000";
        } else if (n >= 1000) {
            limit = getResources().getString(R.string.text_more_then_1000);
        }

        // In fast-close mode the range text is dropped, leaving only the surplus or shortage word.
        if (ActivityMain.fastShiftClose) {
            limit = "";
        }

        // A note appears only when the difference is at least 1 either way, e.g. 0.6 or -0.9
        // clears the note, while -1 shows a shortage.
        if (shift.getDifference() >= 1) {
            tvComment.setText(getResources().getString(R.string.text_surplus2) + limit);
        } else if (shift.getDifference() <= -1) {
            tvComment.setText(getResources().getString(R.string.text_shortage2) + limit);
        } else {
            tvComment.setText("");
        }

    }

    /**
     * Static, so the id set here applies to any instance that closes a shift later.
     */
    public static void setCurrentSellerId(long _currentSellerId) {
        currentSellerId = _currentSellerId;
    }

    /**
     * Holds two views of the same data: the full array from the shift, which getShiftTotals
     * returns for onStop, refreshTotals and the cash lookups, and a filtered list that drives the
     * rows.
     */
    class ShiftTotalAdapter extends BaseAdapter {

        private Shift.ShiftTotal[] shiftTotals = null;
        private ArrayList<Shift.ShiftTotal> items = new ArrayList<>();

        public void swap(Shift.ShiftTotal[] shiftTotals) {
            this.shiftTotals = shiftTotals;
            this.items.clear();
            PaymentMethod pm;
            // exclude methods with hide in finish flag
            for (Shift.ShiftTotal st : shiftTotals) {
                pm = new PaymentMethod(getContext(), db, st.getPaymentMethodId());
                // A total is listed only if its method isn't hidden and it has a nonzero sale or
                // return amount, or it is cash. For example, a card total with 0 sales and 0
                // returns is skipped, but a zero cash total stays.
                if (!pm.hideInFinish() && (st.getReturnAmount() != 0 || st.getSaleAmount() != 0 || st.getPaymentMethodId() == Shift.PAYMENT_METHOD_CASH)) {
                    this.items.add(st);
                }
            }

            notifyDataSetChanged();
        }

        public Shift.ShiftTotal[] getShiftTotals() {
            return shiftTotals;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Shift.ShiftTotal getItem(int i) {
            if (i >= 0 && i < items.size()) {
                return items.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            if (getItem(i) == null) {
                return 0;
            }
            return getItem(i).getPaymentMethodId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LinearLayout ll;

            // A recycled row is reused as is, so every colour and text below is set each time to
            // overwrite values from the row it last showed.
            if (view == null) {
                ll = (LinearLayout) View.inflate(getContext(), R.layout.item_shift_finish_new, null);
            } else {
                ll = (LinearLayout) view;
            }

            Shift.ShiftTotal shiftTotal = getItem(i);

            TextView textView1 = ll.findViewById(R.id.textView1);
            TextView textView2 = ll.findViewById(R.id.textView2);
            TextView textViewReturn = ll.findViewById(R.id.textViewReturn);

            // Rows for method id 1 and for the cash method get their own background colours; every
            // other method is white.
            if (shiftTotal.getPaymentMethodId() == 1) {
                textView1.setBackgroundColor(getResources().getColor(R.color.colorInfoDisabled));
                textView2.setBackgroundColor(getResources().getColor(R.color.colorInfoDisabled));
                textViewReturn.setBackgroundColor(getResources().getColor(R.color.colorInfoDisabled));
            } else if (shiftTotal.getPaymentMethodId() == Shift.PAYMENT_METHOD_CASH) {
                textView1.setBackgroundColor(getResources().getColor(R.color.colorSuccessDisabled));
                textView2.setBackgroundColor(getResources().getColor(R.color.colorSuccessDisabled));
                textViewReturn.setBackgroundColor(getResources().getColor(R.color.colorSuccessDisabled));
            } else {
                textView1.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                textView2.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                textViewReturn.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }

            textView1.setText(shiftTotal.getDescription());
            textView2.setText(Common.numFormat(shiftTotal.getSaleAmount(), 2));
            textViewReturn.setText(Common.numFormat(shiftTotal.getReturnAmount(), 2));

            // A nonzero return amount is shown in the danger colour. The else branch resets the
            // colour on recycled rows.
            if (shiftTotal.getReturnAmount() != 0) {
                textViewReturn.setTextColor(getResources().getColor(R.color.colorTextDanger));
            } else {
                textViewReturn.setTextColor(getResources().getColor(R.color.colorText));
            }
            return ll;
        }
    }
}
