/*
 * Shows a numeric keypad dialog for entering an amount. Each key press in onClick edits the
 * current text and passes it through setValue. setValue removes a leading zero, clamps the value
 * to maxValue, truncates it to dec decimal places and removes the minus sign when unsigned. It
 * then stores the parsed number in currentValue and writes the text back to the field. In change
 * mode it also shows the amount due and the change, which is the entered value minus the amount,
 * never below zero. OK passes currentValue and the text to the listener, which can keep the dialog
 * open by returning false.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;

public class Calc implements View.OnClickListener {

    private Button btnOk;
    private Button btnPoint;
    private Button btnSign;
    private EditText etValue;
    private RelativeLayout rlCalcDescription;
    private TextView tvPayAmount;

    private TextView tvPayChange;

    private Context context;
    private Dialog dialog;
    private boolean unsigned = true ;
    /**
     * Decimal places allowed; 0 or less switches the keypad to whole numbers.
     */
    private int dec = 2;
    /**
     * Zero means no upper limit, because setValue clamps only when maxValue is above 0.0001.
     */
    private double maxValue = 0d;
    private OnOkClickListener onOkClickListener;
    private double payAmount;
    private double currentValue;
    /**
     * Turned on by setChangeMode and never turned off; while it is false, refreshChangeValue does
     * nothing.
     */
    private boolean changeMode = false;

    /**
     * Return true to close the dialog or false to keep it open, for example after rejecting the
     * value.
     */
    public static interface OnOkClickListener {
        boolean onOkClick(double value, String text);
    }

    public Calc(Context context) {
        this.context = context;
        prepareDialog();
        // An empty string shows an empty field, and currentValue becomes 0 because parsing fails.
        setValue("");
    }

    public Calc(Context context, double value) {
        this.context = context;
        prepareDialog();
        // Double.toString may give more decimals than allowed; with dec 2, 1.2345 becomes "1.2345"
        // and setValue cuts it to "1.23".
        setValue(Double.toString(value));
    }

    public Calc(Context context, String value) {
        this.context = context;
        prepareDialog();
        setValue(value);
    }

    /**
     * The amount due is formatted with the dec value current at this call, so call
     * setDecimalPlaces first when it should not be 2.
     */
    public void setChangeMode(double payAmount, String hint) {
        rlCalcDescription.setVisibility(View.VISIBLE);
        this.payAmount = payAmount;
        changeMode = true;
        tvPayAmount.setText(Common.numFormat(payAmount, this.dec));
        etValue.setHint(hint);
        refreshChangeValue();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setHint(String hint) {
        etValue.setHint(hint);
    }

    /**
     * This only sets the flag and the sign key; the text already shown keeps its minus until the
     * next setValue.
     */
    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
        btnSign.setEnabled(!unsigned);
    }

    public void setDecimalPlaces(int dec) {
        this.dec = dec;
        // With no decimals allowed, the point key is disabled as well as ignored in onClick.
        btnPoint.setEnabled(dec > 0);
    }

    public void setValue(double value) {
        setValue(Double.toString(value));
    }

    public void setMaxValue(double value) {
        this.maxValue = value;
    }

    public void setValue(String value) {
        // Fixes the inputs produced by typing 0 twice or a point first: "00" becomes "0" and "."
        // becomes "0.", with the same for a leading minus.
        if (value.equals("00")) {
            value = "0";
        }
        if (value.equals("-00")) {
            value = "-0";
        }
        if (value.equals(".")) {
            value = "0.";
        }
        if (value.equals("-.")) {
            value = "-0.";
        }

        // Drops a leading zero before a non-zero digit, so "05" becomes "5"; the three-character
        // case below turns "-05" into "-5".
        if (value.length() == 2) {
            String first = value.substring(0, 1); // 0
            String last = value.substring(1, 2); // 123456789
            String vals = "123456789";
            if (first.equals("0") && vals.indexOf(last) >=0) {
                value = last;
            }
        }
        if (value.length() == 3) {
            String first = value.substring(0, 1); // -
            String second = value.substring(1, 2); // 0
            String last = value.substring(2, 3); // 123456789
            String vals = "123456789";
            if (first.equals("-") && second.equals("0") && vals.indexOf(last) >=0) {
                value = first + last;
            }
        }

        // Text that cannot be parsed, such as "" or "-", counts as 0 for the checks below.
        double dval = 0d;
        try {
            dval = Double.parseDouble(value);
        } catch (Exception e) {
            dval = 0d;
        }

        // For example, with maxValue 100, "150" becomes "100.0"; with dec 0 the next step then
        // turns it into "100".
        if (maxValue > 0.0001d && dval > maxValue) {
            dval = maxValue;
            value = Double.toString(dval);
        }
        // With no decimals, a non-zero value is cast to int, so "12.7" becomes "12". Zero values
        // skip both branches, so "", "0." and "-0" stay as typed.
        if (dec <= 0 && dval != 0d) {
            value = Integer.toString((int) dval);
        } else if (dec > 0 && dval != 0d) {
            int pointpos = value.indexOf(".");
            if (pointpos >= 0) {
                // Keeps at most dec digits after the point: "3.14159" with dec 2 has pointpos 1
                // and is cut to substring(0, 4), which is "3.14".
                if ((pointpos + dec) > 0 && (pointpos + dec + 1) < value.length()) {
                    value = value.substring(0, pointpos + dec + 1);
                }
            }
        }

        if (unsigned) {
            // Removes every minus sign, not only a leading one.
            value = value.replace("-", "");
        }
        // currentValue is parsed from the final text, so it always matches what is shown; text
        // such as "-" gives 0.
        try {
            this.currentValue = Double.parseDouble(value);
        } catch (Exception e) {
            this.currentValue = 0d;
        }
        refreshChangeValue();
        etValue.setText(value);
    }

    private void refreshChangeValue() {
        if (!changeMode) {
            return;
        }
        // The change is the entered value minus the amount due, floored at zero: paying 200
        // against 150.5 gives 49.5, formatted with dec places.
        double dVal = this.currentValue - this.payAmount;
        if (dVal < 0d) {
            dVal = 0d;
        }
        tvPayChange.setText(Common.numFormat(dVal, this.dec));
    }

    private void prepareDialog() {

        dialog = new Dialog(context);
        View promptView = View.inflate(context, R.layout.dialog_calc, null);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.addContentView(promptView, params);

        this.rlCalcDescription = (RelativeLayout) promptView.findViewById(R.id.rlCalcDescription);
        this.tvPayAmount = (TextView) promptView.findViewById(R.id.tvPayAmount);
        this.tvPayChange = (TextView) promptView.findViewById(R.id.tvPayChange);
        etValue = (EditText) promptView.findViewById(R.id.etValue);

        // The digit buttons are found by name in the same way as in AuthRole, so the layout must
        // define all ten.
        for (int i = 0; i < 10; i++) {
            Button b = (Button) promptView.findViewById(
                    context.getResources().getIdentifier("btnKeyboard"+i, "id", context.getPackageName()));
            b.setOnClickListener(this);
        }

        btnOk = (Button) promptView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
        Button btnClear = (Button) promptView.findViewById(R.id.btnKeyboardClear);
        btnClear.setOnClickListener(this);
        btnPoint = (Button) promptView.findViewById(R.id.btnKeyboardPoint);
        btnPoint.setOnClickListener(this);
        btnSign = (Button) promptView.findViewById(R.id.btnKeyboardSign);
        btnSign.setOnClickListener(this);
        Button btnBackspace = (Button) promptView.findViewById(R.id.btnKeyboardBackspace);
        btnBackspace.setOnClickListener(this);
        Button btnCancel = (Button) promptView.findViewById(R.id.btnKeyboardCancel);
        btnCancel.setOnClickListener(this);

    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * A blank caption ignores the call, so the listener is not set either.
     */
    public void setOkButton(String caption, OnOkClickListener onOkClickListener) {
        if (caption.trim().length() > 0) {
            this.btnOk.setText(caption);
            this.onOkClickListener = onOkClickListener;
        }
    }

    /**
     * Sets the listener and keeps the caption from the layout.
     */
    public void setOkButton(OnOkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    @Override
    public void onClick(View view) {
        // Every registered view is a Button, so this cast holds for all keys handled below.
        Button btnPressed = (Button) view;
        String value = this.etValue.getText().toString();
        boolean isInteger = false;
        int typedDecimals = 0;
        // When decimals are allowed, typedDecimals counts the digits after the last point; for
        // example, "12.3" gives 1.
        if (this.dec <= 0) {
            isInteger = true;
        } else if (value.contains(".")) {
            // number of digits already typed after the decimal point
            typedDecimals = value.substring(value.lastIndexOf(".") + 1).length();
        }
        switch (view.getId()) {
            case R.id.btnOk:
                // With no listener, OK always closes; a listener's false keeps the dialog open. It
                // receives the normalized currentValue together with the raw text.
                if (this.onOkClickListener == null || this.onOkClickListener.onOkClick(this.currentValue, etValue.getText().toString())) {
                    dismiss();
                }
                break;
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
                // Digits stop once dec decimals have been typed: with dec 2 and "1.25", further
                // digits are ignored.
                if (isInteger || this.dec <= 0 || typedDecimals < this.dec) {
                    value += btnPressed.getText().toString();
                }
                break;
            case R.id.btnKeyboardClear:
                value = "";
                break;
            case R.id.btnKeyboardBackspace:
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                }
                break;
            case R.id.btnKeyboardCancel:
                dismiss();
                break;
            case R.id.btnKeyboardSign:
                // Toggles a leading minus only when signed input is allowed; for example, "12"
                // becomes "-12" and back again.
                if (!unsigned) {
                    if (value.startsWith("-")) {
                        value = value.replace("-", "");
                    } else {
                        value = "-" + value;
                    }
                }
                break;
            case R.id.btnKeyboardPoint:
                if (!isInteger) {
                    // Adds at most one point; on an empty field it gives ".", which setValue turns
                    // into "0.".
                    if (!value.contains(".") && this.dec > 0) {
                        value += ".";
                    }
                }
                break;
        }
        // Every key, including OK and Cancel, ends by passing the text through setValue, so the
        // field and currentValue are normalized again after each press.
        setValue(value);
    }
}
