/*
 * Builds a modal form that creates a customer: it checks the entered fields locally, posts them to
 * the server as the "addcustomer" action through Api, and passes the returned Customer to an
 * optional selection listener. The constructor calls prepareDialog once, which wires the layout
 * fields, both buttons and a barcode listener. That listener is added to BarcodeScanner when the
 * dialog is shown and removed when it is dismissed, so a scanned card fills the card number field
 * only while the form is open. A progress dialog covers the request, and the form stays open after
 * a local or server error so the user can correct it and retry.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.BarcodeScanner;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Customer;
import ua.com.telvolio.gscafe.obj.Price;

public class AddCustomer implements View.OnClickListener {

    /**
     * Tag for the debug log written on every key event the dialog receives.
     */
    private static String LOG_TAG = "dLog-addCustomer";
    private Dialog dialog;
    private Button btnCancel;
    private Button btnOk;

    private EditText etName;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etTelephone;
    private EditText etEmail;
    private EditText etCardNumber;


    private Context context;
    /**
     * Created on the first OK press that passes validation and reused for later attempts from the
     * same dialog.
     */
    private Api api = null;
    /**
     * Kept in a field so that the same instance added in onShow can be removed in onDismiss.
     */
    private BarcodeScanner.OnBarcodeListener onBarcodeListener;
    /**
     * Optional; when it is null, a successful create still closes the dialog, but nothing receives
     * the customer.
     */
    private CustomerList.OnCustomerSelectListener onCustomerSelectListener = null;

    public AddCustomer(Context context) {
        this.context = context;
        prepareDialog();
    }

    private void prepareDialog() {
        onBarcodeListener = new BarcodeScanner.OnBarcodeListener() {
            @Override
            public void onBarcode(int deviceId, int flags, String barcode) {
                // Accepts scans flagged as coming from the client scanner, or from a single
                // scanner serving both roles; other flags are ignored. A null or empty barcode
                // leaves the current card number as it is.
                if ((flags & BarcodeScanner.IS_FROM_CLIENT_SCANNER) == BarcodeScanner.IS_FROM_CLIENT_SCANNER || (flags & BarcodeScanner.IS_ONE_AS_BOTH) == BarcodeScanner.IS_ONE_AS_BOTH) {
                    if (barcode != null && barcode.length() > 0) {
                        etCardNumber.setText(barcode);
                    }
                }
            }
        };

        // Returning false for events that BarcodeScanner marks as scanner input keeps the scanned
        // characters out of whichever EditText has focus; the barcode reaches the form only
        // through onBarcodeListener.
        dialog = new Dialog(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.d(LOG_TAG, "dispatchKeyEvent = " + event.toString());
                if (BarcodeScanner.isFromScanner(event)) {
                    return false;
                } else {
                    return super.dispatchKeyEvent(event);
                }
            }
        };
        // Dismiss also runs after dialog.cancel(), so every way of closing the form unregisters
        // the barcode listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BarcodeScanner.removeListener(onBarcodeListener);
            }
        });
        // Registration waits until the dialog is visible, so a scan made before show() cannot
        // change the card field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BarcodeScanner.addListener(onBarcodeListener);
            }
        });
        dialog.setTitle(R.string.title_create_customer);
        View promptView = View.inflate(context, R.layout.dialog_add_customer, null);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.addContentView(promptView, params);

        etName = (EditText) promptView.findViewById(R.id.etName);
        etFirstName = (EditText) promptView.findViewById(R.id.etFirstName);
        etLastName = (EditText) promptView.findViewById(R.id.etLastName);
        etTelephone = (EditText) promptView.findViewById(R.id.etTelephone);
        etEmail = (EditText) promptView.findViewById(R.id.etEmail);
        etCardNumber = (EditText) promptView.findViewById(R.id.etCardNumber);
        btnCancel = (Button) promptView.findViewById(R.id.btnCancel);
        // Both buttons share onClick, which switches on the view id.
        btnCancel.setOnClickListener(this);
        btnOk = (Button) promptView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * On success the listener receives the created customer with true as its second argument.
     */
    public void setOnCustomerSelectListener(CustomerList.OnCustomerSelectListener onCustomerSelectListener) {
        this.onCustomerSelectListener = onCustomerSelectListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOk:
                // валидация полей
                final ArrayList<String> errors = new ArrayList<>();
                // Names must be at least two characters after trimming; for example " A " trims to
                // "A" and fails. The telephone needs at least three. Each failure adds its own
                // message.
                if (etFirstName.getText().toString().trim().length() < 2) {
                    errors.add(context.getString(R.string.error_firstname));
                }
                if (etLastName.getText().toString().trim().length() < 2) {
                    errors.add(context.getString(R.string.error_lastname));
                }
                if (etTelephone.getText().toString().trim().length() < 3) {
                    errors.add(context.getString(R.string.error_telephone));
                }
                // Email is optional and is checked only when it is non-empty after trimming, but
                // the 96-character limit and the pattern are applied to the untrimmed text.
                if (etEmail.getText().toString().trim().length() > 0) {
                    String pattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    if (etEmail.getText().toString().length() > 96 || !Common.pregMatch(pattern, etEmail.getText().toString())) {
                        errors.add(context.getString(R.string.error_email));
                    }
                }
                // Any errors are joined with newlines into one long toast at the top, and break
                // leaves the dialog open without sending a request.
                if (errors.size() > 0) {
                    // показываем ошибки
                    String msg = "";
                    for (String error: errors) {
                        if (msg.length() > 0) {
                            msg += "\n";
                        }
                        msg += error;
                    }
                    Toast toast = Toast.makeText(
                            context,
                            msg,
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    break;
                }

                // создание запроса
                if (api == null) {
                    api = new Api(context);
                }
                final Api.PostData data = api.makePostData();
                JSONObject jCustomer = new JSONObject();
                try {
                    jCustomer.put("customer_id", 0);
                    // "name" joins first and last name with one space, so first "A" and last "B"
                    // give "A B".
                    jCustomer.put("name", etFirstName.getText() + " " + etLastName.getText());
                    jCustomer.put("firstname", etFirstName.getText());
                    jCustomer.put("lastname", etLastName.getText());
                    jCustomer.put("telephone", etTelephone.getText());
                    jCustomer.put("email", etEmail.getText());
                    jCustomer.put("card_number", etCardNumber.getText());
                    // price_id is the default price looked up in the local database held by
                    // ActivityMain.
                    jCustomer.put("price_id", Price.getDefaultPriceId(ActivityMain.getDB()));
                    data.putValue("customer", jCustomer);

                    // The progress dialog is shown before the request and dismissed first in the
                    // callback, whatever the outcome.
                    final Progress progress = new Progress(context);
                    progress.setMessage(context.getString(R.string.text_please_wait));
                    progress.show();
                    api.sendData("addcustomer", data, new Api.OnSendDataFinish() {
                        @Override
                        public void onSendDataFinish(Api.PostData data, Api.Result result, boolean isSilenceMode) {
                            progress.dismiss();

                            // Success is detected only by the "addcustomer" key in the result; its
                            // object builds the Customer. The form is dismissed before the
                            // listener runs, which also unregisters the barcode listener.
                            if (result.hasKey("addcustomer")) {
                                JSONObject jObj = result.getValue("addcustomer", new JSONObject());
                                Customer customer = new Customer(context, ActivityMain.getDB(), jObj);
                                dialog.dismiss();

                                if (onCustomerSelectListener != null) {
                                    onCustomerSelectListener.onCustomerSelect(customer, true);
                                }
                                return;
                            }
                            // When the success key is absent, the server's "error" text is shown;
                            // if it is missing or empty, a local generic message is used instead.
                            // The form stays open.
                            String error = "";
                            if (result.hasKey("error")) {
                                error = result.getValue("error", "");
                            }
                            if (error.length() == 0) {
                                error = context.getString(R.string.error_create_customer_server);
                            }
                            Toast toast = Toast.makeText(
                                    context,
                                    error,
                                    Toast.LENGTH_LONG
                            );
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                    });
                } catch (JSONException e) {
                    // If the payload cannot be built, nothing is sent and no progress dialog is
                    // left open.
                    e.printStackTrace();
                }
                // конец сборки запроса

                break;

            case R.id.btnCancel:
                // cancel() also dismisses, which fires the dismiss listener above.
                dialog.cancel();
                break;
        }
    }
}
