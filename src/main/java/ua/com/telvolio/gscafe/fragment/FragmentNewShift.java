/*
 * Lets the cashier type the opening cash balance of a new shift on an on-screen keypad and opens
 * the shift on the server. onCreateView wires the keypad and loads the last closed shift and a new
 * shift object. onClick edits the text in etInitBalance, and its OK key calls confirmOpenNewShift,
 * which parses the text, stores the rounded difference from the last closing balance in
 * deltaBalance and calls openNewShift, after a yes/no dialog when that difference is at least 1.
 * openNewShift posts the balances, reads back the opened shift and, when the difference is at
 * least one cent, saves a surplus or shortage payment before going home.
 */
package ua.com.telvolio.gscafe.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.dialog.Alert;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.dialog.YesNo;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentReason;
import ua.com.telvolio.gscafe.obj.Shift;

public class FragmentNewShift  extends FragmentGSCafe implements View.OnClickListener {
    private final String      LOG_TAG         = "dLog-FNSh";
    /**
     * Last closed shift; its closing balance is what the entered amount is compared with, and it
     * is sent as balanceLast.
     */
    private Shift             lastShift;
    /**
     * Shift being opened; confirmOpenNewShift sets its entered balance, and the send callback
     * replaces it with the opened shift read from db.
     */
    private Shift             newShift;
    /**
     * Signed: positive when more cash is entered than the last shift closed with.
     */
    private double            deltaBalance;
    /**
     * Kept in a field so the send callback can dismiss the dialog shown before the request.
     */
    private Progress          progress;
    private boolean           success;
    private EditText          etInitBalance;

    public FragmentNewShift() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View        v = inflater.inflate(R.layout.fragment_new_shift, container, false);

        Button   btn;
        // Digit buttons are looked up by resource name, btnKeyboard0 to btnKeyboard9, so each of
        // these ids must exist in the layout for setOnClickListener to be reached.
        for (int i = 0; i < 10; i++) {
            btn = (Button) v.findViewById(
                    getResources().getIdentifier(
                            "btnKeyboard"+i,
                            "id",
                            getActivity().getPackageName()
                    )
            );
            btn.setOnClickListener(this);
        }
        ((Button) v.findViewById(R.id.btnKeyboardClear)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnKeyboardOk)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.btnKeyboardPoint)).setOnClickListener(this);

        etInitBalance = (EditText) v.findViewById(R.id.etInitBalance);

        // Both shifts are loaded once per view creation; confirmOpenNewShift and openNewShift read
        // them later.
        lastShift = Shift.getClosed(getActivity(), db);
        newShift = new Shift(getActivity(), db);

        return v;
    }

    @Override
    public void onClick(View v) {
        Button btn = (Button) v;
        // decimals counts the characters after the last dot, and the digit keys use it to cap
        // input at two decimal places; for example, "12.5" gives 1, so one more digit is accepted.
        String value = etInitBalance.getText().toString();
        int decimals = 0;
        boolean hasDot = value.contains(".");
        if(hasDot) {
            decimals = value.substring(value.lastIndexOf(".")+1).length();
        }

        switch (v.getId()) {
            case R.id.btnKeyboard0:
            case R.id.btnKeyboard1:
            case R.id.btnKeyboard2:
            case R.id.btnKeyboard3:
            case R.id.btnKeyboard4:
            case R.id.btnKeyboard5:
            case R.id.btnKeyboard6:
            case R.id.btnKeyboard7:
            case R.id.btnKeyboard8:
            case R.id.btnKeyboard9:
                // at most two digits after the decimal point
                if (decimals>=2) {
                    break;
                }
                value=value+""+btn.getText().toString();
                break;
            case R.id.btnKeyboardClear:
                value="";
                break;
            // The OK key leaves value unchanged, so the steps below write the same text back.
            case R.id.btnKeyboardOk:
                confirmOpenNewShift();
                break;
            case R.id.btnKeyboardPoint:
                if (!hasDot) {
                    value=value+".";
                }
                break;
        }

        // Keeps a lone zero from growing: "0" followed by the 0 key gives "00", which becomes "0".
        if (value.equals("00")) {
            value = "0";
        }
        // A point typed into an empty field becomes "0.".
        if (value.equals(".")) {
            value = "0.";
        }

        // drop a leading zero before a non-zero digit
        if (value.length()==2) {
            String first = value.substring(0, 1);
            String second = value.substring(1, 2);
            // For example, "0" followed by 7 gives "07", which becomes "7"; "0." is kept because
            // the dot is not in the digit list.
            if (first.equals("0") && "123456789".indexOf(second) >= 0) {
                value = second;
            }
        }
        etInitBalance.setText(value);
    }

    private void openNewShift() {
        progress = new Progress(getActivity(), "", getString(R.string.text_please_wait));
        progress.show();
        Api api = new Api(getActivity());
        Api.PostData postData = api.makePostData();
        // Sends the entered balance, the last closing balance and the local date and time to the
        // openshift action.
        postData.putValue("initialBalance", newShift.getBalanceIn());
        postData.putValue("balanceLast", lastShift.getBalanceOut());
        postData.putValue("dateAdded", Common.getDateTime());

        api.sendData("openshift", postData, new Api.OnSendDataFinish(){
            @Override
            public void onSendDataFinish (Api.PostData postData, Api.Result result, boolean success) {
                // The shift is updated from the server result and then read back from db as the
                // opened shift; its isLoaded flag decides success, not the success argument.
                newShift.update(result);
                newShift = Shift.getOpened(getActivity(), db);

               progress.dismiss();
                if (newShift.isLoaded()) {
                        // Differences under one cent are not recorded, and reason id 1 is used in
                        // both directions; for example, deltaBalance 2.5 saves a debit of 2.5 with
                        // the surplus text, and -0.4 saves a credit of 0.4 with the shortage text.
                        if (Math.abs(deltaBalance) >= 0.01) {
                            Payment payment = new Payment(getActivity(), db);
                            PaymentReason paymentReason = new PaymentReason(getActivity(), db, 1L);
                            payment.setPaymentReasonId(1L);
                            payment.setIeItemId(paymentReason.getIeItemId());
                            if (deltaBalance >= 0.01) {
                                payment.setDebet(deltaBalance);
                                payment.setComment(getString(R.string.text_surplus));
                            } else {
                                payment.setCredit(Math.abs(deltaBalance));
                                payment.setComment(getString(R.string.text_shortage));
                            }
                            payment.savePayment();
                        }

                    finishFragment(ActivityMain.FRG_HOME);
                } else {
                    Alert alert = new Alert(getActivity());
                    alert.setTitle(getString(R.string.title_error));
                    // Shows the server's error value, or the generic text when the result has
                    // none.
                    alert.setMessage(result.getValue("error", getString(R.string.text_cant_open_new_shift)));
                    alert.show();
                }
            }
        });
    }

    private void confirmOpenNewShift() {
        YesNo yesno;
        String value = etInitBalance.getText().toString();
        double lastShiftBalance = lastShift.getBalanceOut();
        double newShiftBalance = 0;
        try {
            // Text that does not parse, such as an empty field, leaves the new balance at 0.
            newShiftBalance = Double.parseDouble(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Kept in a field because the openNewShift callback reads it after the server answers.
        // Rounded to the cent, so a one-cent difference is not lost to the double subtraction.
        deltaBalance = Math.round((newShiftBalance - lastShiftBalance) * 100) / 100d;
        newShift.setBalanceIn(newShiftBalance);
        // With a last balance of 100.00, entering 98.50 gives -1.5 and shows the dialog, while
        // 99.50 gives -0.5 and opens the shift at once. The No listener is empty, so nothing is
        // sent until OK is pressed again.
        if (Math.abs(deltaBalance)>=1) {
            yesno = new YesNo(getActivity(), getString(R.string.title_init_diff), getString(R.string.text_init_diff));
            yesno.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            yesno.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewShift();
                }
            });
            yesno.show();
        } else {
            if (Math.abs(deltaBalance)>=0.01) {
                openNewShift();
            } else {
                openNewShift();
            }
        }
    }
}
