/*
 * Runs the order screen: a product menu, the list of ordered lines, a totals line, and the header
 * and seller spinner in the hosting activity. Edits from taps, barcode scans, popups and dialogs
 * all go into OrderInfo, whose change listener refreshes totals, buttons, list and header. A
 * background ReloadMenu thread rebuilds the menu fragment whenever a category, filter or refresh
 * is requested. Closing runs OrderInfo.closeOrder, then optionally the fiscal chain (connect,
 * build receipt, send, handle result), then ticket, kitchen and bar printing and a jump to the
 * static return target. onCreateView must run before onResume, which uses the views and ReloadMenu
 * made there.
 */
package ua.com.telvolio.gscafe.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.fp.FP;
import ua.com.telvolio.fp.OnSendListener;
import ua.com.telvolio.fp.connection.FPConnection;
import ua.com.telvolio.fp.connection.OnConnectListener;
import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.BarcodeScanner;
import ua.com.telvolio.gscafe.Logging;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.PrinterBar;
import ua.com.telvolio.gscafe.PrinterKitchen;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.comp.ItemOrderProduct;
import ua.com.telvolio.gscafe.dialog.Alert;
import ua.com.telvolio.gscafe.dialog.AuthRole;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.CustomerList;
import ua.com.telvolio.gscafe.dialog.DialogSelectOtherPlace;
import ua.com.telvolio.gscafe.dialog.ProductStocks;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.dialog.SelectPaymentMethod;
import ua.com.telvolio.gscafe.dialog.YesNo;
import ua.com.telvolio.gscafe.obj.Barcode;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Customer;
import ua.com.telvolio.gscafe.obj.Discount;
import ua.com.telvolio.gscafe.obj.FiscalData;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.PaymentMethod;
import ua.com.telvolio.gscafe.obj.Place;
import ua.com.telvolio.gscafe.obj.Price;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.Seller;
import ua.com.telvolio.gscafe.obj.Zone;

/**
 * Fragment that is also the click, long-click and popup-menu listener for its own buttons, for the
 * menu buttons built by FragmentOrderMenu and for the popup windows, so one onClick switch routes
 * everything by view id.
 */
public class FragmentOrder extends FragmentGSCafe implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * The return target is static, so it is shared by every instance and outlives a fragment; 0
     * means none is set. setReturnTo stores the fragment code and class name that the getters read
     * back.
     */
    static private int returnTo = 0;
    static private String returnToName = "";
    static public void setReturnTo(int returnTo, String returnToName) {
        FragmentOrder.returnToName = returnToName;
        FragmentOrder.returnTo = returnTo;
    }

    /**
     * Read-and-reset: the stored code is returned once and the field goes back to 0, so a second
     * call yields ActivityMain.FRG_HOME. Example: after setReturnTo(5, n) the first call returns 5
     * and the next returns FRG_HOME.
     */
    static public int getReturnTo() {
        int returnTo = FragmentOrder.returnTo;
        FragmentOrder.returnTo = 0;
        return returnTo > 0 ? returnTo : ActivityMain.FRG_HOME;
    }

    /**
     * Same read-and-reset as getReturnTo, for the name; an empty stored name falls back to
     * FragmentHome's class name.
     */
    static public String getReturnToName() {
        String returnToName = FragmentOrder.returnToName;
        FragmentOrder.returnToName = "";
        return returnToName.length() > 0 ? returnToName : FragmentHome.class.getName();
    }

    /**
     * Discards both stored targets by reading them; the returned values are ignored.
     */
    static public void clearReturnTo() {
        getReturnTo();
        getReturnToName();
    }

    /**
     * Refreshed from the show-articles setting on each onResume.
     */
    static public boolean showArticles = false;

    private final String LOG_TAG = "dLog-frOrder";
    private RelativeLayout llNavMenu;
    private Spinner spSeller;
    /**
     * Model of the edited order; rebuilt from the fragment arguments in each onCreateView and used
     * by every handler, the barcode listener and ReloadMenu's thread.
     */
    private OrderInfo orderInfo;
    private TextView tvOrderTotal;
    private LinearLayout llBreadcrumbs;
    private LinearLayout llFilterProduct;
    private EditText etProductFilter;
    private ImageButton ibProductFilter;
    private ImageButton ibClearProductFilter;
    private ListView lvOrderProducts;
    private OrderProductAdapter opAdapter;
    private FragmentManager fragmentManager;
    /**
     * Background poller that rebuilds the menu fragment; one per view, replaced and stopped in
     * onCreateView and stopped in onDestroy.
     */
    private ReloadMenu reloadMenu;
    private Button btnOrderDiscount;
    private Button btnOrderSave;
    private Button btnOrderFinish;
    private SpinnerAdapter spinnerAdapter;
    private ArrayList<Seller> sellers;
    /**
     * Kept so onDestroy can unregister the same listener object that onCreate registered.
     */
    private BarcodeScanner.OnBarcodeListener onBarcodeListener;
    private int viewMode;  // 0 - сеткой
                           // 1 - списком

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The barcode listener is registered once per fragment instance, while the views and
        // orderInfo are only made in onCreateView. A short extra thread only calls System.gc(), so
        // that request does not run on the UI thread.
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        (new Thread(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        })).start();

        // The flags decide which lookups run, checked in the order both, client scanner, product
        // scanner. The default price id is read on every scan but used only when a product line is
        // added.
        BarcodeScanner.addListener(onBarcodeListener = new BarcodeScanner.OnBarcodeListener() {
            @Override
            public void onBarcode(int deviceId, int flags, String value) {
                // На центр ценообразования
                long priceId = Price.getDefaultPriceId(db);

                Log.d(LOG_TAG, "onBarcode Value = " + value);

                Customer customer = null;
                Barcode product = null;
                // With IS_ONE_AS_BOTH the value is looked up as a customer card and as a product
                // EAN; if both match, the customer wins below because the customer branch is
                // tested first.
                if ((flags & BarcodeScanner.IS_ONE_AS_BOTH) == BarcodeScanner.IS_ONE_AS_BOTH) {
                    // Могут быть и продукт и клиент.
                    // УСТАНОВИТЬ ПРИОРИТЕТ КЛИЕНТУ

                    // Из списка клиентов
                    customer = Customer.getCustomerByCard(db, value);
                    // Из списка ШК
                    product = Barcode.searchByEAN(db, value);

                    // The server is asked only when neither local lookup matched. The request is
                    // asynchronous, so this handler goes on and logs nothing found, and a later
                    // single server match sets the customer.
                    if (customer == null && product == null) {
                        // попробовать поискать на сервере
                        Api api = new Api(getActivity());
                        Api.PostData post = api.makePostData();
                        post.putValue("search", value);
                        api.sendData("findcustomer", post, new Api.OnSendDataFinish() {
                            @Override
                            public void onSendDataFinish(Api.PostData post, Api.Result result, boolean status) {
                                if (status) {

                                    JSONArray findcustomers = result.getValue("findcustomers", new JSONArray());
                                    // Only an unambiguous result is used: zero or several matches
                                    // leave the order untouched. The customer built from the JSON
                                    // is saved with customer.save() before its id is put on the
                                    // order.
                                    if (findcustomers.length() == 1) {
                                        try {
                                            JSONObject arrCustomer = findcustomers.getJSONObject(0);

                                            Customer customer = new Customer(getActivity(), db, arrCustomer);
                                            customer.save();

                                            orderInfo.setCustomer(customer.getCustomerId());

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }

                    Log.d(LOG_TAG, "onBarcode One As Both");
                } else if ((flags & BarcodeScanner.IS_FROM_CLIENT_SCANNER) == BarcodeScanner.IS_FROM_CLIENT_SCANNER) {
                    // Могут быть только клиент
                    customer = Customer.getCustomerByCard(db, value);

                    // Same server fallback as above, for client-scanner scans whose card matched
                    // no local customer.
                    if (customer == null) {
                        // попробовать поискать на сервере
                        Api api = new Api(getActivity());
                        Api.PostData post = api.makePostData();
                        post.putValue("search", value);
                        api.sendData("findcustomer", post, new Api.OnSendDataFinish() {
                            @Override
                            public void onSendDataFinish(Api.PostData post, Api.Result result, boolean status) {
                                if (status) {

                                    JSONArray findcustomers = result.getValue("findcustomers", new JSONArray());
                                    if (findcustomers.length() == 1) {
                                        try {
                                            JSONObject arrCustomer = findcustomers.getJSONObject(0);

                                            Customer customer = new Customer(getActivity(), db, arrCustomer);
                                            customer.save();

                                            orderInfo.setCustomer(customer.getCustomerId());

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }

                    Log.d(LOG_TAG, "onBarcode From Client");
                } else if ((flags & BarcodeScanner.IS_FROM_PRODUCT_SCANNER) == BarcodeScanner.IS_FROM_PRODUCT_SCANNER) {
                    // Могут быть только продуктом
                    product = Barcode.searchByEAN(db, value);
                    Log.d(LOG_TAG, "onBarcode From Product");
                } else {
                    Log.d(LOG_TAG, "onBarcode Other");
                }

                // A customer match only changes the order's customer; a product match adds one
                // unit at the default price; with neither, only a log line is written.
                if (customer != null) {
                    Log.d(LOG_TAG, "onBarcode customer = " + customer.getName());
                    orderInfo.setCustomer(customer.getCustomerId());
                } else if (product != null) {
                    orderInfo.addOrderProduct(getActivity(), product, priceId, 1.0);
                    Log.d(LOG_TAG, "onBarcode product = " + product.getProductId() + "; feature = " + product.getProductFeatureId());
                } else {
                    Log.d(LOG_TAG, "onBarcode nothing found");
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Display settings are re-applied on each resume: grid mode with breadcrumbs by default;
        // the product-list setting switches to list mode with the filter bar, and a further
        // setting hides the breadcrumbs in list mode.
        super.onResume();

        Setting setting = ActivityMain.getSetting();
        llFilterProduct.setVisibility(View.GONE);
        llBreadcrumbs.setVisibility(View.VISIBLE);

        viewMode = FragmentOrderMenu.VIEW_MODE_GRID;
        showArticles = setting.getValue(R.string.setting_general_show_articles, false);

        if (setting.getValue(R.string.setting_general_show_product_list, false)) {
            llFilterProduct.setVisibility(View.VISIBLE);
            viewMode = FragmentOrderMenu.VIEW_MODE_LIST;

            if (setting.getValue(R.string.setting_general_hide_categories_in_list, false)) {
                llBreadcrumbs.setVisibility(View.GONE);
            }
        }

        // Requests a menu rebuild so the view mode chosen above is used; ReloadMenu reads viewMode
        // when it builds the next menu fragment.
        reloadMenu.refresh();
        // The discount button shows only when discounts are enabled and the order is not a return;
        // refreshOrderInfo also hides it for returns.
        btnOrderDiscount.setVisibility(ActivityMain.useDiscount && !orderInfo.isReturn() ? View.VISIBLE : View.GONE);
        showSpinner();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_order, container, false);
        // llNavMenu and spSeller belong to the activity layout, not to this fragment's view; the
        // spinner is shared with the host and slid in and out by onResume and onStop.
        llNavMenu = (RelativeLayout) getActivity().findViewById(R.id.llNavMenu);
        spSeller = (Spinner) getActivity().findViewById(R.id.spSeller);

        Bundle args = getArguments();

        // Each new view builds a fresh OrderInfo from the arguments; onStop passes
        // orderInfo.getBundle() to setStateArgs.
        orderInfo = new OrderInfo(getActivity(), db, args);
        orderInfo.convertToOrder();

        tvOrderTotal = (TextView) view.findViewById(R.id.tvOrderTotal);
        lvOrderProducts = (ListView) view.findViewById(R.id.lvOrderProducts);
        llBreadcrumbs = (LinearLayout) view.findViewById(R.id.llBreadcrumbs);

        llFilterProduct = (LinearLayout) view.findViewById(R.id.llFilterProduct);
        etProductFilter = (EditText) view.findViewById(R.id.etProductFilter);
        ibProductFilter = (ImageButton) view.findViewById(R.id.ibProductFilter);
        ibClearProductFilter = (ImageButton) view.findViewById(R.id.ibClearProductFilter);

        (view.findViewById(R.id.btnOrderAction)).setOnClickListener(this);

        btnOrderDiscount = (Button) view.findViewById(R.id.btnOrderDiscount);
        btnOrderDiscount.setOnClickListener(this);

        btnOrderSave = (Button) view.findViewById(R.id.btnOrderSave);
        btnOrderSave.setOnClickListener(this);

        btnOrderFinish = (Button) view.findViewById(R.id.btnOrderFinish);
        btnOrderFinish.setOnClickListener(this);

        // The activity's fragment manager, not a child manager, is what ReloadMenu uses to replace
        // the flMenu container.
        fragmentManager = getActivity().getSupportFragmentManager();

        // A recreated view starts its own polling thread, so the previous one is stopped.
        if (reloadMenu != null) reloadMenu.stop();
        // Constructing ReloadMenu starts its thread at once; its first rebuild is requested by
        // refreshAll(0) further down.
        reloadMenu = new ReloadMenu();

        etProductFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit asks for a rebuild with the new text; ReloadMenu drops a request
                // while another is still pending, so text typed in that window is only picked up
                // by a later request. The clear button is enabled only while there is text.
                reloadMenu.refreshAll(editable.toString());
                ibClearProductFilter.setEnabled(editable.toString().length() > 0);
            }
        });

        ibProductFilter.setEnabled(false);
        ibProductFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadMenu.refreshAll(etProductFilter.getText().toString());
            }
        });

        ibClearProductFilter.setEnabled(false);
        ibClearProductFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText triggers afterTextChanged above, which rebuilds the menu with an empty
                // filter and disables this button.
                if (etProductFilter.getText().toString().length() > 0) {
                    etProductFilter.setText("");
                }
            }
        });

        // Discount state is set up from the order's customer and customer group before the first
        // menu build, and again by the change listener whenever the customer changes.
        Discount.init(orderInfo.getCustomerId(), orderInfo.getCustomerGroupId());

        // Starts at the root category id 0, the same id the home breadcrumb carries.
        reloadMenu.refreshAll(0);
        refreshBreadcrumbs(0);

        // The list shows the lines from getOrderProductsWithQuantity, sorted by the adapter in
        // reverse natural order.
        opAdapter = new OrderProductAdapter(getActivity());
        opAdapter.swap(orderInfo.getOrderProductsWithQuantity());
        lvOrderProducts.setAdapter(opAdapter);

        // Point where model changes reach the UI: a customer change re-initialises discounts and
        // rebuilds the menu, then totals, Save (enabled with unsaved changes), Finish (enabled
        // while open), the line list and the header are refreshed.
        orderInfo.setOnOrderInfoChangeListener(new OrderInfo.OnOrderInfoChangeListener() {
            @Override
            public void onChange(OrderInfo orderInfo) {
                if (orderInfo.customerChanged()) {
                    Discount.init(orderInfo.getCustomerId(), orderInfo.getCustomerGroupId());
                    reloadMenu.refresh();
                }
                refreshTotals(orderInfo);
                btnOrderSave.setEnabled(orderInfo.hasChanges());
                btnOrderFinish.setEnabled(orderInfo.isOpened());
                opAdapter.swap(orderInfo.getOrderProductsWithQuantity());

                refreshOrderInfo();
            }
        });
        // The same steps as the listener are applied once here for the initial state.
        refreshTotals(orderInfo);

        btnOrderSave.setEnabled(orderInfo.hasChanges());
        btnOrderFinish.setEnabled(orderInfo.isOpened());

        // initSpinner must run before refreshOrderInfo, which looks up the order's seller in the
        // sellers list that initSpinner loads.
        initSpinner();
        refreshOrderInfo();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Stopping ends ReloadMenu's loop after at most one 10 ms sleep; unregistering stops scans
        // from reaching this instance; the return target is cleared so the next order screen
        // starts without it.
        reloadMenu.stop();
        BarcodeScanner.removeListener(onBarcodeListener);
        clearReturnTo();
    }

    @Override
    public void onStop() {
        // The order's current bundle is stored before super.onStop, then the shared seller spinner
        // is slid out of view.
        setStateArgs(orderInfo.getBundle());
        super.onStop();

        hideSpinner();

        Log.d(LOG_TAG, "onStop");
    }

    /**
     * Loads the sellers into the activity's spinner. getItemId returns the seller id, so
     * onItemSelected receives that id directly and writes it to the order. The spinner is enabled
     * only for open orders.
     */
    private void initSpinner() {
        sellers = Seller.getSellersArray(getActivity(), db);

        spinnerAdapter = new ArrayAdapter<Seller>(getActivity(), android.R.layout.simple_spinner_item, sellers) {
            @Override
            public long getItemId(int i) {
                Seller seller = getItem(i);
                return seller.getSellerId();
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View row = super.getView(i, convertView, parent);
                final TextView tv = (TextView) row.findViewById(android.R.id.text1);
                tv.setText(getItem(i).getFullName());
                return row;
            }

            // Drop-down rows use the single-choice layout, inflated fresh for each row, and show
            // the seller's full name; convertView is not reused.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = View.inflate(getActivity(), android.R.layout.select_dialog_singlechoice, null);
                final TextView tv = (TextView) row.findViewById(android.R.id.text1);
                tv.setText(getItem(position).getFullName());
                return row;
            }
        };
        spSeller.setAdapter(spinnerAdapter);
        spSeller.setEnabled(orderInfo.isOpened());
        spSeller.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                orderInfo.setSellerId(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Finds the spinner position for sellerId. With no match it falls back to the last position
     * whose id equals the seller_id setting, else 0. Example: ids [3, 7, 9] with setting 7 give 1
     * for sellerId 4 and 2 for sellerId 9; with setting 8, sellerId 4 gives 0.
     */
    private int getSellerPositionById(long sellerId) {
        int def = 0;
        int pos = 0;
        for (Seller seller : sellers) {
            if (seller.getSellerId() == sellerId) {
                return pos;
            } else if (seller.getSellerId() == ActivityMain.getSetting().getLong("seller_id", 0)) {
                def = pos;
            }
            pos++;
        }
        return def;
    }

    /**
     * Places the spinner one nav-menu height above its resting place and slides it to 0 in 100 ms.
     * The listener is set to null because the animator keeps the hide listener, which would
     * otherwise set the spinner GONE at the end of this animation.
     */
    private void showSpinner() {
        spSeller.setVisibility(View.VISIBLE);
        spSeller.setTranslationY(-llNavMenu.getHeight());
        spSeller.animate().setDuration(100).translationY(0).setListener(null);
    }

    /**
     * Slides the spinner down by the nav-menu height over 100 ms and only sets it GONE when the
     * animation ends.
     */
    private void hideSpinner() {
        spSeller.animate()
                .setDuration(100)
                .translationY(llNavMenu.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        spSeller.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Handles PopupMenu items for client, guests, close and print; it always returns false.
        switch (item.getItemId()) {
            // A customer picked in the list is saved only when the dialog reports done; its id is
            // set on the order in either case.
            case R.id.menuOrderChangeClient:

                CustomerList customerList = new CustomerList(getActivity());
                customerList.setTitle(getString(R.string.title_select_client));
                customerList.setOnCustomerSelectListener(new CustomerList.OnCustomerSelectListener() {
                    @Override
                    public void onCustomerSelect(Customer customer, boolean done) {
                        if (done) {
                            customer.save();
                        }
                        orderInfo.setCustomer(customer.getCustomerId());
                    }
                });
                customerList.show();

                break;

            // The guest count is a whole number up to 999; an entry of 0 or less leaves the count
            // unchanged.
            case R.id.menuOrderChangeGuest:
                Calc calc = new Calc(getActivity());
                calc.setDecimalPlaces(0);
                calc.setTitle(getString(R.string.title_set_guest_count));
                calc.setMaxValue(999);
                calc.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String text) {
                        if (value > 0) {
                            orderInfo.setGuests((int) value);
                        }

                        return true;
                    }
                });
                calc.show();

                break;

            // closeOrder reports through onOrderCloseListener; an exception here is only logged.
            case R.id.menuOrderClose:
                try {
                    orderInfo.closeOrder(onOrderCloseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // The order is saved, then pending kitchen and bar prints are sent; an empty order
            // only shows an alert.
            case R.id.menuOrderPrint:
                if (orderInfo.hasProducts()) {
                    orderInfo.saveOrder();
                    printToKitchen();
                    printToBar();
                } else {
                    Alert alert = new Alert(getActivity(), getString(R.string.title_close_order), getString(R.string.message_order_empty));
                    alert.show();
                }
                break;
        }
        return false;
    }

    /**
     * Prints only when the order reports something for the kitchen. saveKitchen is called only
     * when printText returns true; the printer is disconnected either way.
     */
    private void printToKitchen() {
        if (orderInfo.needPrintToKitchen()) {
            PrinterKitchen printer = new PrinterKitchen(getActivity());
            printer.printLogo(getActivity());
            if (printer.printText(orderInfo.getKitchenPrintBytes())) {
                orderInfo.saveKitchen();
            }
            printer.disconnect();
        }
    }
    /**
     * Same as printToKitchen, for the bar printer and saveBar.
     */
    private void printToBar() {
        if (orderInfo.needPrintToBar()) {
            PrinterBar printer = new PrinterBar(getActivity());
            printer.printLogo(getActivity());
            if (printer.printText(orderInfo.getBarPrintBytes())) {
                orderInfo.saveBar();
            }
            printer.disconnect();
        }
    }

    /**
     * Receives the outcome of one FP.send. prepareSend shows a progress dialog that complete
     * dismisses; onError only reports, and complete decides what happens to the order.
     */
    private OnSendListener onFPSendListener = new OnSendListener() {
        @Override
        public void prepareSend() {
            super.prepareSend();
            fpProgress = new Progress(getActivity());
            fpProgress.setMessage(getString(R.string.message_print_to_fp_wait));
            fpProgress.show();
        }

        @Override
        public void onSuccess(ua.com.telvolio.fp.Package[] packages) {
            Log.d(LOG_TAG, "Success Package");
            for (ua.com.telvolio.fp.Package p : packages) {
                if (p.getMessage() != null) {
                    Log.d(LOG_TAG, p.getMessage());
                }
            }
        }

        @Override
        public void onError(ua.com.telvolio.fp.Package[] failed, ua.com.telvolio.fp.Package[] sent, ua.com.telvolio.fp.Package[] notSent) {
            super.onError(failed, sent, notSent);
            // Non-empty messages of failed packages are joined with newlines into one error shown
            // to the user; with no messages, nothing is shown.
            String errorMessage = "";
            for (ua.com.telvolio.fp.Package p : failed) {
                String message = p.getMessage();
                if (message != null && !message.isEmpty()) {
                    if (!errorMessage.isEmpty()) errorMessage += "\n";
                    errorMessage += message;
                }
            }
            if (!errorMessage.isEmpty()) {
                ActivityMain.showError(errorMessage, true);
            }
            Log.d(LOG_TAG, "Error Package");
            for (ua.com.telvolio.fp.Package p : failed) {
                if (p.getMessage() != null) {
                    Log.d(LOG_TAG, p.getMessage());
                }
            }

            Log.d(LOG_TAG, "Skip Package");
            for (ua.com.telvolio.fp.Package p : notSent) {
                if (p.getMessage() != null) {
                    Log.d(LOG_TAG, p.getMessage());
                }
            }
        }

        @Override
        public void complete(boolean success) {
            super.complete(success);

            // With fiscalProvider "checkbox" the progress is always dismissed, success stores the
            // fiscal result and finishes the close, failure goes to ifFiscalError, and the
            // connection is closed only after success; no cancel is sent.
            if (ActivityMain.fiscalProvider.equals("checkbox")) {
                if (fpProgress != null) {
                    fpProgress.dismiss();
                    fpProgress = null;
                }
                if (success) {
                    orderInfo.setFiscalSuccess();
                    orderInfo.saveOrder();
                    afterOrderClose();
                } else {
                    ifFiscalError();
                }

                // Disconnect
                if (success) {
                    mFiscalPrinter.disconnect();
                }

                return;
            }

            // Если не смогли закрыть чек, то закрываем его принудительно
            if (!success) {
                // For other providers a failure is followed by a second send holding only
                // cancelReceipt; its completion dismisses the progress and disconnects.
                // ifFiscalError below runs without waiting for that send.
                mFiscalPrinter.clear();
                mFiscalPrinter.cancelReceipt();

                mFiscalPrinter.send(new OnSendListener() {
                    @Override
                    public void complete(boolean success) {
                        super.complete(success);
                        if (fpProgress != null) {
                            fpProgress.dismiss();
                            fpProgress = null;
                        }
                        mFiscalPrinter.disconnect();
                    }

                    @Override
                    public void onSuccess(ua.com.telvolio.fp.Package[] packages) {}
                });
            }

            // Скрываем диалог только в случае успеха
            if (success) {
                if (fpProgress != null) {
                    fpProgress.dismiss();
                    fpProgress = null;
                }
            }

            // The fiscal success is stored and saved before afterOrderClose prints and leaves the
            // screen.
            if (success) {
                orderInfo.setFiscalSuccess();
                orderInfo.saveOrder();
                afterOrderClose();
            } else {
                ifFiscalError();
            }

            // Disconnect
            if (success) {
                mFiscalPrinter.disconnect();
            }
        }
    };

    /**
     * Last step of closing: the ticket is printed unless the not-print setting is on, kitchen and
     * bar prints always follow, then the fragment leaves for the return target. getReturnToName is
     * called here only to reset the stored name.
     */
    private void afterOrderClose() {
        if (!new Setting(getActivity()).getValue(R.string.setting_printer_not_print, false)) {
            printTicket();
        }
        printToKitchen();
        printToBar();

        getReturnToName();
        finishFragment(getReturnTo());
    }

    /**
     * The fiscal failure is saved before the question, so it is stored whatever the answer. Yes
     * finishes as after a normal close; No sets the order back to opened, marks it changed and
     * saves it.
     */
    private void ifFiscalError() {
        orderInfo.setFiscalFailure();
        orderInfo.saveOrder();

        YesNo yesNoDialog = new YesNo(getActivity(), getString(R.string.title_fiscal_error), getString(R.string.message_fiscal_error_order_continue));

        View.OnClickListener yesClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                afterOrderClose();
            }
        };
        View.OnClickListener noClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderInfo.setStatus(OrderInfo.STATUS_OPENED);
                orderInfo.setChanged();
                orderInfo.saveOrder();
            }
        };

        yesNoDialog.setYesButton(getString(R.string.btn_yes), yesClick);
        yesNoDialog.setNoButton(getString(R.string.btn_no), noClick);
        yesNoDialog.show();
    }

    /**
     * Set by initFPInstance for each fiscal run and used by doPrintFP and the send listeners.
     */
    private FP mFiscalPrinter = null;
    /**
     * Progress dialog of the current fiscal send, created in prepareSend and set to null once
     * dismissed so a second dismiss is skipped.
     */
    Progress fpProgress = null;

    /**
     * Builds the receipt: clear, removeAllProducts and registerAs first, then a sale or return
     * receipt opened with the order UUID, then the lines; closeReceipt and send follow in
     * sendFPCloseOrder.
     */
    private void doPrintFP() {
        mFiscalPrinter.clear();
        mFiscalPrinter.removeAllProducts();
        mFiscalPrinter.registerAs(1, 0);

        // Печатаем шапку (открываем чек)
        if (orderInfo.isReturn()) {
            mFiscalPrinter.openReceiptReturn(orderInfo.getUUID());
        } else {
            mFiscalPrinter.openReceipt(orderInfo.getUUID());
        }

        // Печатаем продукты
        fpPutProducts();

        // Смотрим тип расчета
        PaymentMethod paymentMethod = new PaymentMethod(getActivity(), db, orderInfo.getPaymentMethodId());
        // Fiscal payment kinds map to device codes: cash 0, check 1, card 2. Any other kind skips
        // closing and sending and finishes the order without a fiscal receipt.
        int paymentType = 1;
        if (paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CASH) {
            paymentType = 0;
        } else if (paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CARD) {
            paymentType = 2;
        } else if (paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CHECK) {
            paymentType = 1;
        } else {
            afterOrderClose();
            return;
        }

        // Отправляем ФП на печать и ждем результата.
        sendFPCloseOrder(paymentType);
    }

    /**
     * Result of FP.connect: success creates the printer instance and prints; an error shows the
     * message and reopens the order.
     */
    private OnConnectListener mOnConnectListener = new OnConnectListener() {
        @Override
        public void onConnect(FPConnection fpConnection) {
            initFPInstance(fpConnection);
        }

        @Override
        public void onError(String message) {
            ActivityMain.showError(message);
            resetOrderToOpened();
        }
    };

    /**
     * Puts the order back to opened and changed and saves it, after a failed connection or a
     * failed instance creation.
     */
    private void resetOrderToOpened() {
        orderInfo.setStatus(OrderInfo.STATUS_OPENED);
        orderInfo.setChanged();
        orderInfo.saveOrder();
    }

    /**
     * Starts the fiscal chain: FP.connect with the configured provider and connection string, then
     * mOnConnectListener, initFPInstance, doPrintFP, sendFPCloseOrder and finally
     * onFPSendListener.
     */
    private void printFP() {
        Setting setting = ActivityMain.getSetting();
        String connectionData = setting.getValue(R.string.setting_fiscal_connection_type, "");
        FP.connect(getContext(), ActivityMain.fiscalProvider, connectionData, mOnConnectListener);
    }

    /**
     * Picks the driver id from the setting, forced to "1" for "checkbox"; a value that is not an
     * integer leaves -1 and only logs the parse error.
     */
    private void initFPInstance(FPConnection fpConnection) {
        String defaultDriver = "-1";

        Setting setting = ActivityMain.getSetting();
        String driver = setting.getValue(R.string.setting_fiscal_printer_driver, defaultDriver);

        if (ActivityMain.fiscalProvider.equals("checkbox")) {
            driver = "1";
        }

        int driverId = -1;
        try {
            driverId = Integer.parseInt(driver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If getInstance throws IOException, mFiscalPrinter is left null, nothing is printed, and
        // the error is shown and the order reopened as for a failed connection.
        try {
            mFiscalPrinter = FP.getInstance(getActivity(), fpConnection, driverId);
            doPrintFP();
        } catch (IOException e) {
            e.printStackTrace();
            mFiscalPrinter = null;
            mOnConnectListener.onError(e.getMessage());
        }
    }

    /**
     * Decides whether closing goes through the fiscal printer. true means the fiscal chain or its
     * question dialog took over and calls afterOrderClose itself; false means the caller must
     * finish. It returns false when useFiscal is 0, the order has no fiscal flag, the payment
     * method id is 1 or less, or the method is not cash, card or check.
     */
    private boolean printToFR() {
        if (ActivityMain.useFiscal == 0) {
            return false;
        }

        if (!orderInfo.hasFiscal()) {
            return false;
        }

        if (orderInfo.getPaymentMethodId() <= 1) {
            return false;
        }

        PaymentMethod paymentMethod = new PaymentMethod(getActivity(), db, orderInfo.getPaymentMethodId());
        if (paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CASH
                || paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CARD
                || paymentMethod.getFiscalPaymentMethodId() == PaymentMethod.FPM_CHECK
        ) {
            // With useFiscal 2 the user is asked first: Yes starts printFP, No finishes without a
            // fiscal receipt. Any other non-zero value prints directly.
            if (ActivityMain.useFiscal == 2) {
                YesNo yesNo = new YesNo(getActivity(), getString(R.string.title_print_to_fp), getString(R.string.message_print_to_fp));
                yesNo.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        printFP();
                    }
                });
                yesNo.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        afterOrderClose();
                    }
                });
                yesNo.show();
                return true;
            }
            printFP();
            return true;
        }

        // Not Fiscal;
        return false;
    }

    /**
     * Amounts go to the device in hundredths, rounded. A payment that does not exceed the total is
     * sent as 0. Example: total 193.73 and pay sum 200.00 give 19373 and 20000, so 20000 is sent;
     * a pay sum of 193.73 sends 0.
     */
    private void sendFPCloseOrder(int paymentType) {
        int paySumKop = (int) Math.round(orderInfo.getPaySum() * 100);
        double totalSumKop = Math.round(orderInfo.getTotal() * 100);

        if (paySumKop <= totalSumKop) {
            paySumKop = 0;
        }

        mFiscalPrinter.closeReceipt(paymentType, paySumKop);
        mFiscalPrinter.send(onFPSendListener);

    }

    private void fpPutProducts() {
        for (OrderInfo.OrderProduct orderProduct : orderInfo.getOrderProductsWithQuantity()) {
            Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
            int taxLetter = product.getTaxRate();

            // Lines whose product tax rate is outside 1..8 are left off the receipt.
            if (taxLetter < 1 || taxLetter > 8) {
                continue;
            }

            // For providers other than "checkbox" the rate is shifted to start at 0, e.g. 3
            // becomes 2.
            if (!ActivityMain.fiscalProvider.equals("checkbox")) {
                taxLetter -= 1;
            }

            String name = product.getFiscalName();
            boolean isWeight = product.isWeight();
            // Price in hundredths, rounded: 12.345 becomes 1235.
            int price = (int) Math.round(orderProduct.getPrice() * 100);
            int qtySmall = 0;

            // A line whose price rounds to 0 kopecks or less is not sent.
            if (price <= 0) {
                continue;
            }

            // Weight goods and all "checkbox" lines send the quantity in thousandths (1.5 becomes
            // 1500); piece goods for other providers send the whole count, truncated (2.7 becomes
            // 2).
            if (!isWeight) {
                if (!ActivityMain.fiscalProvider.equals("checkbox")) {
                    qtySmall = (int) (orderProduct.getQuantity());
                } else {
                    qtySmall = (int) Math.round(orderProduct.getQuantity() * 1000);
                }
            } else {
                qtySmall = (int) Math.round(orderProduct.getQuantity() * 1000);
            }

            // Each line gets a new code from FiscalData.getNextId, used both to define the product
            // and to sell it by code.
            int productId = FiscalData.getNextId(db);
            // Excise stamps are printed only when the line requires them and has at least one;
            // each stamp is printed after the sale line.
            boolean useExciseStamp = orderProduct.isExciseStampRequired() && orderProduct.getExciseStamps().size() > 0;

            mFiscalPrinter.putProduct(productId, name, true, false, true, isWeight, taxLetter, 0, price, 0, qtySmall, useExciseStamp);
            mFiscalPrinter.saleProductByCode(productId, qtySmall, false, 0, isWeight);

            if (useExciseStamp) {
                for (String exciseStamp : orderProduct.getExciseStamps()) {
                    mFiscalPrinter.printExciseStamp(exciseStamp);
                }
            }
        }
    }

    /**
     * The ticket prints with the logo; the result of printText is not checked, and flush(true)
     * ends the job.
     */
    private void printTicket() {
        Printer printer = new Printer(getActivity());
        printer.printLogo(getActivity());
        printer.printText(orderInfo.getPrintBytes());

        printer.flush(true);
    }

    /**
     * Last popup opened by showOrderMenu or showDiscountMenu; onClick dismisses it after handling
     * one of the popup's buttons.
     */
    private PopupWindow popupWindow = null;

    /**
     * Routes every click by view id: menu buttons from FragmentOrderMenu, breadcrumbs, bottom
     * buttons and popup buttons. A Seller for the seller_id setting is built on each click for the
     * AuthRole checks.
     */
    @Override
    public void onClick(final View view) {
        Seller seller = new Seller(getActivity(), db, ActivityMain.getSetting().getLong("seller_id", 0));
        switch (view.getId()) {
            case R.id.btnBreadcrumb:
                Button btnBreadcrumb = (Button) view;
                // Breadcrumb tags hold the category id set in addBreadcrumb.
                long categoryId = (long) btnBreadcrumb.getTag();
                reloadMenu.refreshAll(categoryId);
                refreshBreadcrumbs(categoryId);
                break;

            case R.id.btnOrderAction:
                showOrderMenu(view);
                break;

            // The popup Save needs at least one line; then it saves, prints kitchen and bar, and
            // leaves for the return target.
            case R.id.btnMenuOrderSave:
                if (orderInfo.hasProducts()) {
                    orderInfo.saveOrder();
                    printToKitchen();
                    printToBar();
                    getReturnToName();
                    finishFragment(getReturnTo());
                } else {
                    Alert alert = new Alert(getActivity(), getString(R.string.title_save_order), getString(R.string.message_order_empty));
                    alert.show();
                }
                break;

            // Switching between sale and return opens a new order, so unsaved changes are offered
            // for saving first; Cancel keeps the current order.
            case R.id.btnMenuOrderReturn:
                if (orderInfo.hasChanges()) {
                    YesNo yesNoDialog = new YesNo(getActivity(), getString(R.string.q_save_order), getString(R.string.q_save_order_text));

                    View.OnClickListener yesClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            orderInfo.saveOrder();
                            printToKitchen();
                            printToBar();
                            toggleReturn();
                            Logging.add("SaveOrder Yes", getActivity());
                        }
                    };
                    View.OnClickListener noClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // No discards the edits by marking the order unchanged before
                            // switching.
                            orderInfo.setNotChanged();
                            toggleReturn();
                            Logging.add("SaveOrder No", getActivity());
                        }
                    };
                    View.OnClickListener cancelClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logging.add("SaveOrder Cancel", getActivity());
                        }
                    };

                    yesNoDialog.setYesButton(getString(R.string.btn_yes), yesClick);
                    yesNoDialog.setNoButton(getString(R.string.btn_no), noClick);
                    yesNoDialog.setCancelButton(getString(R.string.btn_cancel), cancelClick);

                    yesNoDialog.show();
                } else {
                    toggleReturn();
                }
                break;

            case R.id.btn_category:
                BtnOrderMenu ob = (BtnOrderMenu) view;
                reloadMenu.refreshAll(ob.getCategory().getCategoryId());
                refreshBreadcrumbs(ob.getCategory().getCategoryId());
                break;

            // Adds quantity 1.0 of the tapped product to the order.
            case R.id.btn_product:
                BtnOrderMenu btnOrderMenu = (BtnOrderMenu) view;
                Product product = btnOrderMenu.getProduct();
                orderInfo.addOrderProduct(getActivity(), product, 1.0);

                break;

            case R.id.btnOrderChangeGuest:
                Calc calc = new Calc(getActivity());
                calc.setDecimalPlaces(0);
                calc.setTitle(getString(R.string.title_set_guest_count));
                calc.setMaxValue(999);
                calc.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String text) {
                        if (value > 0) {
                            orderInfo.setGuests((int) value);
                        }

                        return true;
                    }
                });
                calc.show();

                break;

            case R.id.btnOrderChangeClient:
                CustomerList customerList = new CustomerList(getActivity());
                customerList.setTitle(getString(R.string.title_select_client));
                customerList.setOnCustomerSelectListener(new CustomerList.OnCustomerSelectListener() {
                    @Override
                    public void onCustomerSelect(Customer customer, boolean done) {
                        if (done) {
                            customer.save();
                        }
                        orderInfo.setCustomer(customer.getCustomerId());
                    }
                });
                customerList.show();

                break;

            case R.id.btnOrderChangePlace:
                // Changing the place needs an AuthRole check with the current seller; a minimum
                // role of 1 is set only for new orders. When isClosedAlt is true the new place is
                // saved and the screen left; otherwise the order is only marked changed.
                AuthRole authRole = new AuthRole(getActivity(), getString(R.string.text_access_change_place), seller, new AuthRole.OnAuthListener() {
                    @Override
                    public void onSuccess(Seller seller) {
                        new DialogSelectOtherPlace(getActivity(), new DialogSelectOtherPlace.OnPlaceSelectListener() {
                            @Override
                            public void onSelect(DialogSelectOtherPlace.PlaceItem place) {
                                orderInfo.setZonePlace(place.getZoneId(), place.getPlaceId());
                                orderInfo.setChanged();

                                if (orderInfo.isClosedAlt()) {
                                    orderInfo.saveOrder();
                                    finishFragment(getReturnTo());
                                    clearReturnTo();
                                }
                            }
                        }).show();
                    }
                });
                if (orderInfo.isNew()) {
                    authRole.setMinRole(1);
                }
                authRole.show();

                break;

            case R.id.btnOrderChangePaymentMethod:
                // Changing the payment method is offered only when isClosedAlt is true and needs
                // an administrator. A null choice sets both ids to 0. alreadyPay sets STATUS_ZAKAZ
                // with the pay date, otherwise STATUS_CLOSED with an empty date; the order is then
                // saved and the screen left.
                if (orderInfo.isClosedAlt()) {
                    authRole = new AuthRole(getActivity(), getString(R.string.text_access_change_payment_method), seller, new AuthRole.OnAuthListener() {
                        @Override
                        public void onSuccess(Seller seller) {
                            SelectPaymentMethod selectPaymentMethod = new SelectPaymentMethod(getActivity(), getString(R.string.text_select_payment_method));
                            selectPaymentMethod.setOnPaymentMethodSelectListener(new SelectPaymentMethod.OnPaymentMethodSelect() {
                                @Override
                                public void onPaymentMethodSelect(PaymentMethod paymentMethod, boolean alreadyPay, String payDateTime) {
                                    if (paymentMethod == null) {
                                        orderInfo.setPaymentMethodId(0, 0);
                                    } else {
                                        orderInfo.setPaymentMethodId(paymentMethod.getPaymentMethodId(), paymentMethod.getIeItemId());
                                    }

                                    orderInfo.setStatus(alreadyPay ? OrderInfo.STATUS_ZAKAZ : OrderInfo.STATUS_CLOSED);
                                    orderInfo.setPaymentDate(alreadyPay ? payDateTime : "");
                                    orderInfo.setChanged();
                                    orderInfo.saveOrder();

                                    finishFragment(getReturnTo());
                                    clearReturnTo();
                                }
                            });
                            // With useZakaz on, an order without a zakaz payment method gets the
                            // zakaz block shown, and one that has it is marked as already paid.
                            if (ActivityMain.useZakaz && orderInfo.getZakazPaymentMethodId() <= 0) {
                                selectPaymentMethod.showZakazBlock(false, "");
                            } else if (ActivityMain.useZakaz && orderInfo.getZakazPaymentMethodId() > 0) {
                                selectPaymentMethod.setZakazAlreadyPayed();
                            }
                            selectPaymentMethod.show();

                        }
                    });
                    authRole.setMinRole(AuthRole.ROLE_ADMINISTRATOR);
                    authRole.show();
                }

                break;

            case R.id.btnOrderAnnulment:
                // The prompt text depends on whether the order is deleted, but both cases call
                // annulment() after an administrator check and then leave the screen.
                int text = orderInfo.isDelete() ? R.string.text_access_restore_order : R.string.text_access_annulment_order;

                authRole = new AuthRole(getActivity(), getString(text), seller, new AuthRole.OnAuthListener() {
                    @Override
                    public void onSuccess(Seller seller) {
                        orderInfo.annulment();
                        finishFragment(getReturnTo());
                        clearReturnTo();
                    }
                });
                authRole.setMinRole(AuthRole.ROLE_ADMINISTRATOR);
                authRole.show();
                break;

            // Close, Close-and-print and Finish all run the same closeOrder flow; printing then
            // depends on the close listener and the settings, not on which button was used.
            case R.id.btnOrderClose:
            case R.id.btnOrderClosePrint:
                try {
                    orderInfo.closeOrder(onOrderCloseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


            case R.id.btnOrderFinish:
                try {
                    orderInfo.closeOrder(onOrderCloseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Reprinting a closed order needs an AuthRole check with no minimum role set; an open
            // order prints at once. Both paths print ticket, kitchen and bar, then leave.
            case R.id.btnOrderPrint:
                if (orderInfo.hasProducts()) {
                    if (!orderInfo.isOpened()) {
                        authRole = new AuthRole(getActivity(), getString(R.string.text_access_print_order), seller, new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller seller) {
                                printTicket();
                                printToKitchen();
                                printToBar();
                                finishFragment(getReturnTo());
                                clearReturnTo();
                            }
                        });
                        authRole.show();
                    } else {
                        printTicket();
                        printToKitchen();
                        printToBar();
                        finishFragment(getReturnTo());
                        clearReturnTo();
                    }
                } else {
                    Alert alert = new Alert(getActivity(), getString(R.string.title_save_order), getString(R.string.message_order_empty));
                    alert.show();
                }
                break;

            case R.id.btnOrderPrintReceipt:
                if (orderInfo.hasProducts()) {
                    // The result of printToFR is ignored; when it returns false nothing else
                    // happens.
                    printToFR();
                } else {
                    Alert alert = new Alert(getActivity(), getString(R.string.title_save_order), getString(R.string.message_order_empty));
                    alert.show();
                }
                break;

            // Saves and leaves even with no lines, sending pending kitchen and bar prints first.
            case R.id.btnOrderSave:
                orderInfo.saveOrder();
                printToKitchen();
                printToBar();
                getReturnToName();
                finishFragment(getReturnTo());
                break;

            case R.id.btnOrderDiscount:
                showDiscountMenu(view);
                break;

            case R.id.btnOrderDiscountAmount:
                calc = new Calc(getActivity());
                calc.setDecimalPlaces(2);
                calc.setTitle(getString(R.string.text_fill_discount_amount));
                // The amount dialog is prefilled with the current discount amount when it is
                // non-zero; OK stores discount type 2 with the entered value.
                if (orderInfo.getDiscountAmount() != 0) {
                    calc.setValue(orderInfo.getDiscountAmount());
                } else {
                    calc.setValue("");
                }

                calc.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String text) {
                        orderInfo.setDiscount(2, value);
                        orderInfo.setChanged();
                        return true;
                    }
                });
                calc.show();

                break;

            case R.id.btnOrderDiscountPercent:
                calc = new Calc(getActivity());
                calc.setDecimalPlaces(2);
                calc.setTitle(getString(R.string.text_fill_discount_percent));
                // The percent dialog is prefilled only for an existing type 1 discount, is capped
                // at 100 and stores type 1.
                if (orderInfo.getDiscountValue() > 0 && orderInfo.getDiscountType() == 1) {
                    calc.setValue(orderInfo.getDiscountValue());
                } else {
                    calc.setValue("");
                }
                calc.setMaxValue(100);

                calc.setOkButton(new Calc.OnOkClickListener() {
                    @Override
                    public boolean onOkClick(double value, String text) {
                        orderInfo.setDiscount(1, value);
                        orderInfo.setChanged();
                        return true;
                    }
                });
                calc.show();

                break;

            case R.id.btnOrderDiscountReset:
                // Type 0 with value 0 removes the discount.
                orderInfo.setDiscount(0, 0);
                orderInfo.setChanged();
                break;

        }

        // Закрываем всплывающее меню после выбора пункта
        switch (view.getId()) {
            // Only popup button ids are listed; bottom-bar, menu and breadcrumb taps do not
            // dismiss the popup here.
            case R.id.btnMenuOrderSave:
            case R.id.btnMenuOrderReturn:
            case R.id.btnOrderAnnulment:
            case R.id.btnOrderChangeClient:
            case R.id.btnOrderChangeGuest:
            case R.id.btnOrderChangePlace:
            case R.id.btnOrderChangePaymentMethod:
            case R.id.btnOrderClose:
            case R.id.btnOrderClosePrint:
            case R.id.btnOrderPrint:
            case R.id.btnOrderPrintReceipt:
            case R.id.btnOrderDiscountAmount:
            case R.id.btnOrderDiscountPercent:
            case R.id.btnOrderDiscountReset:
                try {
                    if (popupWindow != null)
                        popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * A long press on a product opens its stock dialog and consumes the event; other views return
     * false.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.btn_product:
                BtnOrderMenu btnOrderMenu = (BtnOrderMenu) view;
                Product product = btnOrderMenu.getProduct();
                new ProductStocks(getActivity(), product).show();
                return true;

            default:
                return false;
        }
    }

    /**
     * Replaces this screen with a new order screen flagged createNew: a return becomes a new sale,
     * and a sale becomes a new return with isReturn 1. The current order is not saved here; the
     * callers save or discard it first.
     */
    private void toggleReturn() {
        if (orderInfo.isReturn()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("createNew", true);

            finishFragment(ActivityMain.FRG_ORDER, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("createNew", true);
            bundle.putInt("isReturn", 1);

            finishFragment(ActivityMain.FRG_ORDER, bundle);
        }
    }

    /**
     * Outcome of closeOrder. On success the order is saved first, then printToFR; when it takes
     * over, the fiscal callbacks call afterOrderClose. An empty order gets an alert; cancel only
     * logs.
     */
    private OrderInfo.OnOrderCloseListener onOrderCloseListener = new OrderInfo.OnOrderCloseListener() {
        @Override
        public void onSuccess(OrderInfo orderInfo) {
            orderInfo.saveOrder();

            if (printToFR()) {
                return;
            }

            afterOrderClose();
        }

        @Override
        public void onEmptyOrder(OrderInfo orderInfo) {
            Alert alert = new Alert(getActivity(), getString(R.string.title_close_order), getString(R.string.message_order_empty));
            alert.show();
        }

        @Override
        public void onCancel(OrderInfo orderInfo) {
            Log.d(LOG_TAG, "Cancel save order");
        }
    };

    /**
     * Writes the order header into the activity. Returns use danger-coloured text on the return
     * background and hide the discount button. The title is the numbered title or the new-order
     * text, plus the customer name when it loads.
     */
    private void refreshOrderInfo() {
        if (orderInfo != null) {
            int color = getContext().getResources().getColor(R.color.colorText);
            int bgColor = Color.WHITE;
            int orderTitle = R.string.text_order_n;
            int newOrderTitle = R.string.text_new_order;

            if (orderInfo.isReturn()) {
                color = getContext().getResources().getColor(R.color.colorDangerDark);
                bgColor = getContext().getResources().getColor(R.color.colorPanelBGReturn);
                btnOrderDiscount.setVisibility(View.GONE);
                orderTitle = R.string.text_return_n;
                newOrderTitle = R.string.text_new_return;
            }

            String title = "";
            String subTitle = "";
            // An empty order number means the order has no number yet, so the new-order or
            // new-return text is shown instead.
            if (orderInfo.getOrderNumber().length() > 0) {
                title = getString(orderTitle) + orderInfo.getOrderNumber();
            } else {
                title = title + getString(newOrderTitle);
            }

            Customer customer = new Customer(getActivity(), db, orderInfo.getCustomerId());
            if (customer.isLoaded()) {
                title += ", " + getString(R.string.text_order_customer) + customer.getName();
            }

            // The zone is looked up through the place's zone id, not through the order.
            Place place = new Place(getActivity(), db, orderInfo.getPlaceId());
            Zone zone = new Zone(getActivity(), db, place.getZoneId());
            PaymentMethod paymentMethod = new PaymentMethod(getActivity(), db, orderInfo.getPaymentMethodId());

            // Zone, place, guests and payment method are joined with ", ", each part only when
            // present; e.g. with only zone and guests the subtitle is the zone text, ", ", then
            // the guest text.
            if (zone.isLoaded()) {
                subTitle = getString(R.string.text_order_zone) + zone.getName();
            }
            if (place.isLoaded()) {
                if (subTitle.length() > 0) {
                    subTitle += ", ";
                }
                subTitle += getString(R.string.text_order_palce) + place.getName();
            }
            if (orderInfo.getGuests() > 0) {
                if (subTitle.length() > 0) {
                    subTitle += ", ";
                }
                subTitle += getString(R.string.text_guest) + orderInfo.getGuests();
            }
            if (paymentMethod.isLoaded()) {
                if (subTitle.length() > 0) {
                    subTitle += ", ";
                }
                subTitle += getString(R.string.text_payment_method) + paymentMethod.getName();
            }

            ActivityMain.setInfo(title, color, subTitle, bgColor);

            // Keeps the seller spinner on the order's seller, using the fallback rules of
            // getSellerPositionById.
            spSeller.setSelection(getSellerPositionById(orderInfo.getSellerId()));

        } else {
            ActivityMain.clearInfo();
        }
    }

    /**
     * Builds the order actions popup. Open orders get Close, Save, guests and client; closed
     * orders get Print, payment method, annulment and the second edit row; deleted orders lose
     * place and payment and show restore; returns lose guests, place and annulment.
     */
    private void showOrderMenu(View view) {
        LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.menu_order, null);

        // Get Buttons
        Button btnChangeGuest = (Button) layout.findViewById(R.id.btnOrderChangeGuest);
        Button btnChangeClient = (Button) layout.findViewById(R.id.btnOrderChangeClient);
        Button btnClose = (Button) layout.findViewById(R.id.btnOrderClose);
        Button btnClosePrint = (Button) layout.findViewById(R.id.btnOrderClosePrint);
        Button btnMenuSave = (Button) layout.findViewById(R.id.btnMenuOrderSave);
        Button btnPrint = (Button) layout.findViewById(R.id.btnOrderPrint);
        Button btnChangePlace = (Button) layout.findViewById(R.id.btnOrderChangePlace);
        Button btnChangePayment = (Button) layout.findViewById(R.id.btnOrderChangePaymentMethod);
        Button btnAnnulment = (Button) layout.findViewById(R.id.btnOrderAnnulment);
        Button btnMenuReturn = (Button) layout.findViewById(R.id.btnMenuOrderReturn);
        Button btnPrintReceipt = (Button) layout.findViewById(R.id.btnOrderPrintReceipt);

        // Если не открытый заказ, то возвраты не показываем
        if (!orderInfo.isOpened()) {
            btnMenuReturn.setVisibility(View.GONE);
        } else {
            boolean hasCustomerReturn = false;
            // The return button also needs a "customer_return" entry in ActivityMain.features; a
            // null features array counts as no access. Its text then reads cancel-return or
            // new-return.
            if (ActivityMain.features != null) {
                for (int i = 0; i < ActivityMain.features.length(); i++) {
                    if (ActivityMain.features.optString(i, "").equals("customer_return")) {
                        hasCustomerReturn = true;
                        break;
                    }
                }
            }

            // Если нет прав на возвраты, то кнопку возвратов не показываем
            if (!hasCustomerReturn) {
                btnMenuReturn.setVisibility(View.GONE);
            } else {
                btnMenuReturn.setVisibility(View.VISIBLE);

                if (orderInfo.isReturn()) {
                    btnMenuReturn.setText(getString(R.string.menu_order_cancel_return));
                } else {
                    btnMenuReturn.setText(getString(R.string.menu_order_new_return));
                }
            }
        }

        // Set Listener
        btnChangeGuest.setOnClickListener(this);
        btnChangeClient.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnClosePrint.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        btnPrintReceipt.setOnClickListener(this);
        btnMenuSave.setOnClickListener(this);
        btnMenuReturn.setOnClickListener(this);
        btnChangePlace.setOnClickListener(this);
        btnChangePayment.setOnClickListener(this);
        btnAnnulment.setOnClickListener(this);

        // Visible Buttons
        int btnVisible = orderInfo.isOpened() ? View.VISIBLE : View.GONE;
        int notOpenedVisible = orderInfo.isOpened() ? View.GONE : View.VISIBLE;

        btnClose.setVisibility(btnVisible);
        btnMenuSave.setVisibility(btnVisible);
        btnChangeGuest.setVisibility(btnVisible);
        btnChangeClient.setVisibility(btnVisible);

        if (orderInfo.isOpened()) {
            btnPrint.setVisibility(View.GONE);
        }

        if (orderInfo.isDelete()) {
            btnChangePlace.setVisibility(View.GONE);
        }

        // The fiscal receipt button shows only when fiscal use is on and the order is not open.
        if (ActivityMain.useFiscal == 0 || orderInfo.isOpened()) {
            btnPrintReceipt.setVisibility(View.GONE);
        }

        btnChangePayment.setVisibility(notOpenedVisible);
        btnAnnulment.setVisibility(notOpenedVisible);

        if (orderInfo.isDelete()) {
            btnChangePayment.setVisibility(View.GONE);
            btnAnnulment.setText(R.string.menu_order_restore);
        }

        LinearLayout llMenuEditBtns2 = (LinearLayout) layout.findViewById(R.id.llMenuEditBtns2);
        llMenuEditBtns2.setVisibility(notOpenedVisible);

        // Если возврат, то ограничить возможности
        if (orderInfo.isReturn()) {
            btnChangeGuest.setVisibility(View.GONE);
            btnChangePlace.setVisibility(View.GONE);
            btnAnnulment.setVisibility(View.GONE);
        }

        popupWindow = new PopupWindow(layout);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Anchored at the bottom left: the y offset is the display height minus the button's top,
        // so the popup's bottom edge sits at the button's top. Example: height 1280 and button top
        // 1180 give an offset of 100.
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int topY = size.y - location[1];

        popupWindow.showAtLocation(view, Gravity.BOTTOM|Gravity.LEFT, location[0], topY);
    }
    /**
     * Discount popup, shown only for open orders and placed like the actions popup; its buttons
     * are handled in onClick.
     */
    private void showDiscountMenu(View view) {
        if (!orderInfo.isOpened()) {
            return;
        }

        LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.menu_order_discount, null);
        Button btnOrderDiscountPercent = (Button) layout.findViewById(R.id.btnOrderDiscountPercent);
        Button btnOrderDiscountAmount = (Button) layout.findViewById(R.id.btnOrderDiscountAmount);
        Button btnOrderDiscountReset = (Button) layout.findViewById(R.id.btnOrderDiscountReset);

        btnOrderDiscountPercent.setOnClickListener(this);
        btnOrderDiscountAmount.setOnClickListener(this);
        btnOrderDiscountReset.setOnClickListener(this);

        popupWindow = new PopupWindow(layout);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int topY = size.y - location[1];

        popupWindow.showAtLocation(view, Gravity.BOTTOM|Gravity.LEFT, location[0], topY);
    }

    /**
     * Called before leaving for nextFragment. With no unsaved changes it shows nothing, does not
     * navigate and returns false. Otherwise it shows Yes (save, print kitchen and bar, go), No
     * (discard, go) and Cancel (stay) and returns true; navigation then happens only from the
     * dialog.
     */
    public boolean saveDialog(final int nextFragment, final Bundle args) {
        boolean dialogShow = false;

        if (orderInfo.hasChanges()) {
            YesNo yesNoDialog = new YesNo(getActivity(), getString(R.string.q_save_order), getString(R.string.q_save_order_text));

            View.OnClickListener yesClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderInfo.saveOrder();
                    printToKitchen();
                    printToBar();
                    finishFragment(nextFragment, args);
                    Logging.add("SaveOrder Yes", getActivity());
                }
            };
            View.OnClickListener noClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orderInfo.setNotChanged();
                    finishFragment(nextFragment, args);
                    Logging.add("SaveOrder No", getActivity());
                }
            };
            View.OnClickListener cancelClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logging.add("SaveOrder Cancel", getActivity());
                }
            };

            yesNoDialog.setYesButton(getString(R.string.btn_yes), yesClick);
            yesNoDialog.setNoButton(getString(R.string.btn_no), noClick);
            yesNoDialog.setCancelButton(getString(R.string.btn_cancel), cancelClick);

            yesNoDialog.show();

            dialogShow = true;
        }

        return dialogShow;
    }


    private void refreshTotals(OrderInfo orderInfo) {
        //  Подытог:      215,25
        //  Скидка(10%):   21,52
        //  Итого:        193,73

        if (this.orderInfo.getDiscountAmount() != 0) {
            // With a non-zero discount amount the line shows subtotal, discount and total;
            // otherwise only the total.
            String text = getContext().getString(R.string.text_sub_total) + orderInfo.getFormatedSubTotal();
            text += " " + getContext().getString(R.string.text_discount_amount) + orderInfo.getFormatedDiscountAmount();
            text += " " + getContext().getString(R.string.text_total) + orderInfo.getFormatedTotal();

            tvOrderTotal.setText(text);
        } else {

            tvOrderTotal.setText(getContext().getString(R.string.text_total) + orderInfo.getFormatedTotal());
        }
    }

    /**
     * Rebuilds the trail: a home crumb with id 0, then one crumb per category returned by
     * Category.getPath; each crumb's tag carries its id back to onClick.
     */
    private void refreshBreadcrumbs(long categoryId) {
        clearBreadcrumbs();
        addBreadcrumb(getContext().getString(R.string.breadcrumb_home), 0);

        Category[] cl = Category.getPath(db, categoryId);
        for (Category category : cl) {
            addBreadcrumb(category.getName(), category.getCategoryId());
        }
    }

    private void clearBreadcrumbs() {
        llBreadcrumbs.removeAllViews();
    }

    private void addBreadcrumb(String name, long categoryId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout breadcrumb = (LinearLayout) inflater.inflate(R.layout.breadcrumb, null);

        Button btnBreadcrumb = (Button) breadcrumb.findViewById(R.id.btnBreadcrumb);
        // The button is detached from its inflated wrapper because a view can have only one
        // parent; only the button goes into the bar.
        breadcrumb.removeView(btnBreadcrumb);

        btnBreadcrumb.setText(name + " >");
        btnBreadcrumb.setTag(categoryId);
        btnBreadcrumb.setOnClickListener(this);
        llBreadcrumbs.addView(btnBreadcrumb);
    }

    /**
     * List adapter for order lines; rows are ItemOrderProduct views that are reused through
     * setOrderProduct.
     */
    private class OrderProductAdapter extends BaseAdapter {

        private Context context;
        private OrderInfo.OrderProduct[] items = null;

        public OrderProductAdapter(Context context) {
            this.context = context;
        }

        /**
         * Sorts the given array in place in reverse natural order, so the caller's array is
         * reordered too; the array must not be null, since the sort runs before any check.
         */
        public void swap(OrderInfo.OrderProduct[] items) {
            this.items = items;
            Arrays.sort(this.items, Collections.<OrderInfo.OrderProduct>reverseOrder());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (this.items == null) {
                return 0;
            }
            return this.items.length;
        }

        @Override
        public OrderInfo.OrderProduct getItem(int position) {
            // A position past the end, or no items, gives null instead of throwing.
            if (this.items == null || this.items.length <= position) {
                return null;
            }

            return this.items[position];
        }

        public String getItemKey(int position) {
            if (this.items == null || this.items.length <= position) {
                return null;
            }

            return this.items[position].getKey();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever swap re-sorts the list.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            OrderInfo.OrderProduct product = getItem(position);

            // A recycled row is cast to ItemOrderProduct, the only row type this adapter creates.
            if (row == null) {
                row = new ItemOrderProduct(context, parent, product);
            } else {
                ItemOrderProduct op = (ItemOrderProduct) row;
                op.setOrderProduct(product);
            }

            // Alternating backgrounds: indexes 0, 2, … use colorRowOdd and 1, 3, … use
            // colorRowEven, counting rows from one.
            if (position % 2 == 1) {
                row.setBackgroundColor(context.getResources().getColor(R.color.colorRowEven));
            } else {
                row.setBackgroundColor(context.getResources().getColor(R.color.colorRowOdd));
            }

            return row;
        }
    }


    /**
     * Rebuilds the menu on its own thread. Callers only set currentParent, filterText and reload;
     * the loop checks reload every 10 ms and, when it is set, replaces flMenu with a new
     * FragmentOrderMenu for the current category, filter and return flag. The fields are volatile
     * so that writes from the UI thread are seen by the loop.
     */
    private class ReloadMenu implements Runnable {
        private volatile boolean executeMe = true;
        private volatile long currentParent = 0;
        private volatile boolean reload = false;
        private volatile String filterText = "";

        /**
         * The thread starts from the constructor and loops until stop() clears executeMe.
         */
        public ReloadMenu() {
            (new Thread(this)).start();
        }

        /**
         * Moves one category up: at the root (0 or below) it returns false so the caller can
         * handle back itself; otherwise it rebuilds for the parent and updates the breadcrumbs.
         */
        private boolean categoryBack() {
            if (currentParent <= 0) {
                return false;
            }
            Category category = Category.getCategory(db, currentParent);

            refreshAll(category.getParentId());
            refreshBreadcrumbs(category.getParentId());

            return true;
        }

        public void stop() {
            executeMe = false;
        }

        /**
         * A request is taken only while no rebuild is pending; one made in between is dropped, not
         * queued. Category and filter are set separately, so a category change keeps the current
         * filter text.
         */
        public void refreshAll(long parentId) {
            if (!reload) {
                currentParent = parentId;
                reload = true;
            }
        }

        public void refreshAll(String filterText) {
            if (!reload) {
                this.filterText = filterText;
                reload = true;
            }
        }

        /**
         * Rebuilds with the current category and filter, e.g. after a customer change or a new
         * view mode.
         */
        public void refresh() {
            if (!reload) {
                reload = true;
            }
        }

        @Override
        public void run() {
            while (executeMe) {
                if (reload) {
                    // Создаем меню
                    // Выбираем продукты
                    FragmentOrderMenu orderMenu = new FragmentOrderMenu();
                    Bundle bundle = new Bundle();
                    // Category and filter are read when the build starts; a value changed later
                    // waits for the next request.
                    bundle.putLong("categoryId", currentParent);
                    bundle.putString("filterText", filterText);
                    if (orderInfo.isReturn()) {
                        bundle.putBoolean("isReturn", true);
                    }

                    orderMenu.setArguments(bundle);
                    orderMenu.setOnClickListener(FragmentOrder.this);
                    orderMenu.setOnLongClickListener(FragmentOrder.this);
                    orderMenu.setDB(db);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Grid mode animates the swap; list mode replaces the menu without animation.
                    if (viewMode != FragmentOrderMenu.VIEW_MODE_LIST) {
                        transaction.setCustomAnimations(R.anim.scale_in, R.anim.slide_out_right);
                    }
                    transaction.replace(R.id.flMenu, orderMenu);
                    transaction.commit();

                    // reload is cleared only after commit, so requests made while the build runs
                    // are dropped.
                    reload = false;
                }

                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Back navigation inside the menu; true means a parent category was shown.
     */
    public boolean categoryBack() {
        return reloadMenu.categoryBack();
    }
}
