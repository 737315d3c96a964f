/*
 * Shows a PIN pad that authorises a seller with a four-digit code and requires a terminal role of
 * at least minRole, which is ROLE_MANAGER by default. show() skips the dialog and reports success
 * at once when the seller passed in already qualifies. Each digit key appends to the hidden
 * password field. On the fourth digit, Seller.authRole checks the code against the local database;
 * a failure is reported through onError and clears the entry, while a pass calls onSuccess and
 * closes the dialog. Four indicator views show how many digits have been typed.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Seller;

public class AuthRole implements View.OnClickListener {

    /**
     * Role levels are compared numerically, with higher meaning more access: a seller with role 4
     * fails the default minimum of 7, while one with 9 passes.
     */
    public final static int ROLE_SELLER = 4;
    public final static int ROLE_MANAGER = 7;
    public final static int ROLE_ADMINISTRATOR = 9;

    private Context context;
    private Dialog dialog;
    private EditText etPassword;
    private TextView pchars[];
    private TextView tvTitle;
    private View dialogHr;
    private OnAuthListener onAuthListener;
    private View.OnClickListener onClickListenerCancel;
    private Seller mSeller;
    private int minRole = ROLE_MANAGER;

    /**
     * Only onSuccess must be implemented; by default onError shows a toast near the top and
     * onCancel does nothing.
     */
    public static abstract class OnAuthListener {
        public void onError(Context context, String message) {
            Toast toast = Toast.makeText(
                    context,
                    message,
                    Toast.LENGTH_LONG
            );
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
            toast.show();
        }
        public void onCancel() {}
        abstract public void onSuccess(Seller seller);
    }


    public AuthRole(Context context, String prompt, Seller seller, OnAuthListener onAuthListener) {
        this.context = context;
        this.onAuthListener = onAuthListener;
        this.mSeller = seller;
        prepareDialog();
        setTitle(prompt);
    }

    public AuthRole(Context context, Seller seller, OnAuthListener onAuthListener) {
        this.context = context;
        this.onAuthListener = onAuthListener;
        this.mSeller = seller;
        prepareDialog();
        setTitle("");
    }

    /**
     * Call before show(), because both the shortcut in show() and the check after the fourth digit
     * read this value.
     */
    public void setMinRole(int role) {
        this.minRole = role;
    }

    private void prepareDialog() {
        dialog = new Dialog(context);
        View promptView = View.inflate(context, R.layout.dialog_auth_role, null);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.addContentView(promptView, params);

        // The ten digit buttons are found by the names btnKeyboard0 to btnKeyboard9 built at
        // runtime, so the layout needs every one of them or setOnClickListener fails on a null
        // view.
        for (int i = 0; i < 10; i++) {
            Button b = (Button) promptView.findViewById(
                    context.getResources().getIdentifier("btnKeyboard"+i, "id", context.getPackageName()));
            b.setOnClickListener(this);
        }

        Button btnClear = (Button) promptView.findViewById(R.id.btnKeyboardCancel);
        btnClear.setOnClickListener(this);

        dialogHr = promptView.findViewById(R.id.dialogHr);
        tvTitle = (TextView) promptView.findViewById(R.id.tvTitle);
        etPassword = (EditText) promptView.findViewById(R.id.etPassword);

        // Exactly four indicators, matching the fixed four-digit code length checked in onClick.
        pchars = new TextView[4];
        pchars[0] = (TextView) promptView.findViewById(R.id.pchar0);
        pchars[1] = (TextView) promptView.findViewById(R.id.pchar1);
        pchars[2]= (TextView) promptView.findViewById(R.id.pchar2);
        pchars[3]= (TextView) promptView.findViewById(R.id.pchar3);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
        dialogHr.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setCancelable(boolean b) {
        dialog.setCanceledOnTouchOutside(b);
        dialog.setCancelable(b);
    }

    public void show() {
        // A seller who already holds a high enough role gets onSuccess at once, and the dialog is
        // never shown.
        if (mSeller != null && mSeller.getTerminalRole() >= this.minRole) {
            // пользователь уже идентифицирован
            this.onAuthListener.onSuccess(mSeller);
            return;
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
                Button b = (Button) view;
                // The digit comes from the button's label, so each label must hold exactly its
                // digit.
                String password = b.getText().toString().trim();
                password = etPassword.getText().toString() + password;
                etPassword.setText(password);
                // The check runs only when the length reaches exactly four. A failure clears the
                // field, so the next digit starts a new attempt; on success the field is not
                // cleared, but the dialog closes.
                if (password.length() == 4) {
                    Seller seller =  Seller.authRole(context, ActivityMain.getDB(), etPassword.getText().toString());
                    if (seller == null) {
                        // Логин или пароль не правильный
                        onAuthListener.onError(context, context.getString(R.string.text_login_or_password_incorrect));
                        etPassword.setText("");
                    } else if (seller.getTerminalRole() < this.minRole) {
                        onAuthListener.onError(context, context.getString(R.string.text_auth_role_error));
                        etPassword.setText("");
                    } else {
                        onAuthListener.onSuccess(seller);
                        dialog.dismiss();
                    }
                }
                // Runs after every digit, including after a failed check has cleared the field, so
                // the indicators then all hide.
                updatePChars();
                break;
            case R.id.btnKeyboardCancel:
                // Cancel closes the dialog first and then notifies the listener.
                dialog.cancel();
                this.onAuthListener.onCancel();
                break;
        }

    }

    /**
     * Shows one indicator per typed digit: with two digits, pchars 0 and 1 are visible and 2 and 3
     * are INVISIBLE, which keeps their space in the layout.
     */
    private void updatePChars() {
        String password = etPassword.getText().toString();
        for (int i = 0; i < 4; i++) {
            if (i < password.length()) {
                pchars[i].setVisibility(View.VISIBLE);
            } else {
                pchars[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
