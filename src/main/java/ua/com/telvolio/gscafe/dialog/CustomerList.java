/*
 * Shows a searchable customer picker dialog: typed or scanned text is matched against the local
 * database first and, when nothing matches there, sent to the server. The search field's watcher
 * and the client barcode listener both only hand text to the inner adapter, whose background
 * thread polls every 50 ms and runs one search at a time. Results reach the list through the
 * adapter's Handler, which refreshes the ListView and enables the add-customer button only for an
 * empty result with a working connection. Picking a row, or creating one through AddCustomer,
 * reports the customer to the select listener, and dismissal unregisters the scanner listener and
 * stops the polling thread.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.BarcodeScanner;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.Customer;

public class CustomerList implements View.OnClickListener, AdapterView.OnItemClickListener{

    private static String LOG_TAG = "dLog-lstCustomer";

    private Context context;
    private Dialog dialog;
    private EditText etSearch;
    private ListView lvCustomers;
    private Button btnCancel;
    private Button btnAddCustomer;

    private OnCustomerSelectListener onCustomerSelectListener = null;
    private CustomerListAdapter customerListAdapter;
    private DB db;

    private BarcodeScanner.OnBarcodeListener onBarcodeListener;

    public interface OnCustomerSelectListener {
        void onCustomerSelect(Customer customer, boolean isNew);
    }

    public CustomerList(Context context){
        this.context = context;
        // The adapter must exist before prepareDialog, which attaches it to the list and the
        // search watcher and clears it on dismiss.
        this.customerListAdapter = new CustomerListAdapter();
        prepareDialog();
        // db is read only inside a search, which cannot start before show() or a search-field
        // change sets needFilter.
        db = ActivityMain.getDB();
    }

    private void prepareDialog(){
        onBarcodeListener = new BarcodeScanner.OnBarcodeListener() {
            @Override
            public void onBarcode(int deviceId, int type, String barcode) {
                // Only barcodes flagged as coming from the client scanner, or from a single
                // scanner acting as both, are taken; writing one into the search field fires the
                // text watcher and so starts a search.
                if(((type & BarcodeScanner.IS_FROM_CLIENT_SCANNER) == BarcodeScanner.IS_FROM_CLIENT_SCANNER) || ((type & BarcodeScanner.IS_ONE_AS_BOTH) == BarcodeScanner.IS_ONE_AS_BOTH)) {
                    if (barcode != null && barcode.length() > 0) {
                        etSearch.setText(barcode);
                    }
                }
            }
        };

        this.dialog = new Dialog(context){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.d(LOG_TAG, "dispatchKeyEvent = " + event.toString());
                // Returning false keeps key events that BarcodeScanner attributes to the scanner
                // from reaching the dialog's views, so they are not typed into the search field by
                // the normal key path.
                if(BarcodeScanner.isFromScanner(event)) return false;
                return super.dispatchKeyEvent(event);
            }
        };
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The listener is added on show and removed on dismiss, so scans reach this dialog
                // only while it is showing.
                BarcodeScanner.addListener(onBarcodeListener);
            }
        });

        View view = View.inflate(context, R.layout.dialog_customer_list, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, params);

        etSearch = view.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only records the new text; the search itself runs later on the adapter's polling
                // thread.
                customerListAdapter.filter(etSearch.getText().toString());
            }
        });

        lvCustomers = view.findViewById(R.id.lvCustomers);
        lvCustomers.setOnItemClickListener(this);
        lvCustomers.setAdapter(customerListAdapter);

        TextView tvEmpty = view.findViewById(android.R.id.empty);
        // The empty view appears whenever the adapter's count is 0, for example before the first
        // search result arrives.
        lvCustomers.setEmptyView(tvEmpty);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        btnAddCustomer = view.findViewById(R.id.btnAddCustomer);
        btnAddCustomer.setOnClickListener(this);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BarcodeScanner.removeListener(onBarcodeListener);
                // cancel() also ends up here, so each way of closing stops the polling thread,
                // which exits at its next loop check.
                if(customerListAdapter != null){
                    customerListAdapter.stop();
                    customerListAdapter = null;
                }
            }
        });
    }

    public void setOnCustomerSelectListener(OnCustomerSelectListener listener){
        onCustomerSelectListener = listener;
    }

    public void show(){
        dialog.show();
        customerListAdapter.refresh();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnAddCustomer:
                AddCustomer addCustomer = new AddCustomer(context);
                // The add dialog gets the same select listener, so a newly created customer is
                // reported through the same callback as a picked one.
                addCustomer.setOnCustomerSelectListener(onCustomerSelectListener);
                dialog.dismiss();
                addCustomer.show();
                break;
            case R.id.btnCancel:
                dialog.cancel();
                break;
        }
    }

    public void setTitle(String title){
        dialog.setTitle(title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Customer customer = customerListAdapter.getItem(position);
        if(customer == null) return;
        if(onCustomerSelectListener != null) {
            // isNew takes whatever customer.fromServer() reports; server rows are built from JSON
            // in getItem, local rows from the database by id.
            onCustomerSelectListener.onCustomerSelect(customer, customer.fromServer());
        }
        dialog.dismiss();
    }

    private class CustomerListAdapter extends BaseAdapter{

        private String text = "";
        private boolean isFiltering = false;
        /**
         * needFilter marks text waiting to be searched and isFiltering a search in progress;
         * together they keep one search at a time and fold quick edits into the latest text.
         */
        private boolean needFilter = false;
        private boolean stop = false;
        /**
         * Result of the last server search; stays false until one succeeds.
         */
        private boolean hasConnection = false;
        /**
         * Source of the rows: 0 before any result, 1 for the local id cursor, 2 for the server's
         * JSON array; getItem and getItemId switch on it.
         */
        private byte findIn = 0;
        private Cursor cursorIds = null;
        private JSONArray jsonCustomers = null;
        private int count = 0;

        /**
         * Handler() binds to the looper of the thread that constructs the adapter, so the
         * notification runs there, not on the polling or network thread.
         */
        private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            }
        };

        private Api api;

        public CustomerListAdapter(){
            api = new Api(context);
            // The polling thread lives until stop() is called; each pass does nothing unless
            // needFilter was set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!stop){
                        filter();
                        try {
                            TimeUnit.MILLISECONDS.sleep(50);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Adding is offered only when nothing was found and the last server search succeeded,
            // e.g. count 0 with hasConnection true.
            btnAddCustomer.setEnabled(count == 0 && hasConnection);
        }

        public void stop(){
            stop = true;
        }

        public void filter(String text){
            needFilter = true;
            this.text = text;
        }

        public void refresh(){
            filter(this.text);
        }

        private void filter(){
            if(!needFilter) return;
            if(isFiltering) return;

            isFiltering = true;
            // needFilter is cleared before searching so that text typed meanwhile sets it again
            // and is searched on a later pass.
            needFilter = false;
            // The text is copied so both branches search the same value even if filter(String)
            // replaces it during the search.
            String findText = this.text;

            final int localFindCount = Customer.getCustomerCount(db, findText);
            if(localFindCount > 0){
                final Cursor foundIds = Customer.getCustomerIds(db, findText);
                // The rows change on the handler's thread, together with the notification, so the
                // list never reads a closed cursor or a count it has not been told of.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(cursorIds != null) cursorIds.close();
                        cursorIds = foundIds;
                        findIn = 1;
                        count = localFindCount;
                        notifyDataSetChanged();
                    }
                });
                // The local query is synchronous, so the next search may start at once, even
                // before the posted swap has run.
                isFiltering = false;
            } else {
                // With no local match the server is asked; isFiltering stays true until its
                // callback, so no other search starts meanwhile.
                Api.PostData postData = api.makePostData();
                postData.putValue("search", findText);
                api.sendData("findcustomer", postData, new Api.OnSendDataFinish() {
                    @Override
                    public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean isSuccess) {
                        if(isSuccess){
                            jsonCustomers = result.getValue("findcustomers", new JSONArray());
                            count = jsonCustomers.length();
                            findIn = 2;
                            handler.sendEmptyMessage(0);
                        }
                        // On failure the rows and count are left unchanged and no notification is
                        // sent; hasConnection is still cleared.
                        hasConnection = isSuccess;
                        isFiltering = false;
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Customer getItem(int position) {
            Customer customer = null;
            switch (findIn) {
                case 1:
                    customer = new Customer(context, db, getItemId(position));
                    break;
                case 2:
                    // Positions past the array's end give null, which getView shows as an empty
                    // row and onItemClick ignores.
                    if (jsonCustomers != null && jsonCustomers.length() > position) {
                        try {
                            JSONObject jsonObject = jsonCustomers.getJSONObject(position);
                            customer = new Customer(context, db, jsonObject);
                            if(!customer.isLoaded()) customer = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return customer;
        }

        @Override
        public long getItemId(int position) {
            long id = 0;
            switch (findIn) {
                case 1:
                    // The id comes from column 0 of the cursor row; 0 is returned when the cursor
                    // is missing or the position is out of range.
                    if(cursorIds != null && cursorIds.moveToPosition(position)) id = cursorIds.getLong(0);
                    break;
                case 2:
                    if (jsonCustomers != null && jsonCustomers.length() > position) {
                        try {
                            JSONObject jsonObject = jsonCustomers.getJSONObject(position);
                            // Server rows carry their id in customer_id; a missing or non-numeric
                            // value throws, is caught, and leaves 0.
                            id = jsonObject.getLong("customer_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
            }

            Customer customer = getItem(position);
            TextView tvName = convertView.findViewById(android.R.id.text1);
            TextView tvDetails = convertView.findViewById(android.R.id.text2);

            // Recycled rows are cleared first so a null customer never shows an earlier row's
            // text.
            tvName.setText("");
            tvDetails.setText("");

            if (customer != null) {
                String name = customer.getName();
                // For example, name "Cafe" with INN "123" shows as "Cafe (123)"; an empty INN adds
                // nothing.
                if(customer.getInn().length() > 0) name  += " (" + customer.getInn() + ")";
                tvName.setText( name );

                String details = context.getString(R.string.text_customer_telephone) + customer.getTelephone();
                if(customer.getCardNumber().length() > 0){
                    // details always starts with the telephone label, so the card line always
                    // goes on a new line.
                    if(details.length() > 0) details += "\n";
                    details += context.getString(R.string.text_card_number) + customer.getCardNumber();
                }

                tvDetails.setText( details );
            }

            return convertView;
        }
    }
}
