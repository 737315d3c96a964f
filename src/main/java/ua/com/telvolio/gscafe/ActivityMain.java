/*
 * Main screen of the point-of-sale app: it hosts one content area (frMain) whose fragment is
 * swapped by navigation id, keeps the current terminal's configuration in static fields, and shows
 * error toasts on behalf of any caller. onCreate opens the database, restores the last saved
 * terminal JSON through initTerminal, starts an internet-status checker and a once-a-minute check
 * for unconfirmed movements, then shows the first screen. Navigation always flows through
 * finishFragment into selectFragment. That method sends the user to login when no seller is
 * stored, or to the new-shift screen when no shift is open, then builds the fragment and attaches
 * arguments saved in MyBackStack. The Back key is resolved by MyBackStack.goBack, and the static
 * view fields used by the static setters are only assigned once onCreate has run.
 */
package ua.com.telvolio.gscafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.dialog.AuthRole;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.fragment.FragmentAbout;
import ua.com.telvolio.gscafe.fragment.FragmentFinish;
import ua.com.telvolio.gscafe.fragment.FragmentFiscal;
import ua.com.telvolio.gscafe.fragment.FragmentGSCafe;
import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentMovement;
import ua.com.telvolio.gscafe.fragment.FragmentMovementList;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.fragment.FragmentOrders;
import ua.com.telvolio.gscafe.fragment.FragmentPayment;
import ua.com.telvolio.gscafe.fragment.FragmentPayments;
import ua.com.telvolio.gscafe.fragment.FragmentSync;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Seller;
import ua.com.telvolio.gscafe.obj.Shift;
import ua.com.telvolio.gscafe.obj.SyncData;

public class ActivityMain extends AppCompatActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Screen ids passed to finishFragment and switched on in selectFragment and goBack; all are
     * 1001 or more, so 0 can stand for no screen, as in the initial currentFragmentId and the
     * returnTo > 0 test in goBack.
     */
    public static final int FRG_HOME = 1001;
    public static final int FRG_NEW_SHIFT = 1002;
    public static final int FRG_LOGIN = 1003;
    public static final int FRG_SYNC = 1004;
    public static final int FRG_ORDER = 1005;
    public static final int FRG_PAYMENT = 1006;
    public static final int FRG_FINISH = 1007;
    public static final int FRG_ABOUT = 1008;
    public static final int FRG_PAYMENTS = 1009;
    public static final int FRG_ORDERS = 1010;
    public static final int FRG_FISCAL_PRINTER = 1011;
    public static final int FRG_MOVEMENTS_LIST = 1012;
    public static final int FRG_MOVEMENT = 1013;

    /**
     * Terminal settings filled by initTerminal from the terminal JSON and read statically by other
     * code; they keep the values of the last accepted terminal until another one is accepted.
     */
    public static long currentTerminalId;
    public static boolean useZakaz;
    public static boolean useDiscount;
    public static boolean fastShiftClose;
    public static String fiscalProvider = "";
    public static int useFiscal;
    public static long currentShiftId;
    public static long defaultCustomerId;
    public static String currentTerminalName = "";
    public static JSONArray features;
    public static Locale currentLocale;
    /**
     * Assigned in onCreate and read by the static helpers below (initTerminal, getSetting, getDB,
     * setNavPanelBGColor, showError), so those helpers depend on onCreate having run first.
     */
    private static Setting setting;
    private static RelativeLayout llNavMenu;
    private static TextView tvInfo1;
    private static TextView tvInfo2;
    private static String LOG_TAG = "dLog-aMain";
    private static DB db;
    private static Handler hMessage;
    /**
     * Repeat filter for showError: the last message shown and how many identical calls have been
     * swallowed since.
     */
    private static String lastError = "";
    private static int countRepeats = 0;
    private PopupMenu popupMenu;
    private View mDecorView;
    private FragmentManager fragmentManager;
    /**
     * currentFragmentId is the screen being shown or requested, and lastFragmentId is the one
     * before it; both are 0 until onCreate selects FRG_HOME.
     */
    private int currentFragmentId = 0;
    private int lastFragmentId = 0;
    /**
     * The fragment most recently committed to frMain; selectFragment reads it to decide on the
     * order-save check and then replaces it.
     */
    private FragmentGSCafe fragment = null;
    /**
     * Arguments remembered per fragment class, so going back to a screen can restore its last
     * state.
     */
    private MyBackStack backStack = new MyBackStack();
    private Seller seller;
    private ImageView ivInternet;
    private FloatingActionButton fabUpgrade;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private long initTime;
    private SyncData syncData;
    private Api api;
    private ConnectionChecker connectionChecker;
    private boolean isReceiverRegistered;
    /**
     * Written on the main thread in onDestroy and read by the movement-checker thread; volatile
     * makes the change visible to that thread.
     */
    private volatile boolean mIsRun = true;
    private ImageButton ibtnMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lifts every StrictMode thread check for the main thread, so disk or network calls made
        // from it are not flagged or stopped.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Reference time for logTime, which logs milliseconds elapsed since this point next to
        // each marker.
        initTime = System.currentTimeMillis();
        logTime("A Start");
        Log.d(LOG_TAG, "onCreate");
        // Installs the process-wide crash handler only if one of this type is not already set, so
        // a recreated activity does not install it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CustomExceptionHandler(
                            this, db
                    )
            );
        }
        logTime("A 0.1");

        mDecorView = getWindow().getDecorView();

        logTime("A 0.2");

        currentLocale = getResources().getConfiguration().locale;

        logTime("A 0.3");

        setContentView(R.layout.activity_main);

        ivInternet = (ImageView) findViewById(R.id.ivInternet);
        // The layout must give ivInternet an AnimationDrawable, otherwise this cast throws; the
        // animation runs for the activity's lifetime.
        AnimationDrawable frameAnimation = (AnimationDrawable) ivInternet.getDrawable();
        frameAnimation.start();

        logTime("A 1.1");
        // Order matters here: db must exist before Seller and SyncData, which take it, and setting
        // must be assigned before restoreTerminal, because initTerminal reads the static setting.
        db = new DB(this);
        logTime("A 1.2");
        seller = new Seller(this, db);
        logTime("A 1.3");
        setting = new Setting(this);
        restoreTerminal();
        logTime("A 1.4");
        syncData = new SyncData(this, db);
        logTime("A 1.5");
        api = new Api(this);
        logTime("A 2");
        // The listener turns the internet icon on or off. It posts the change to the view rather
        // than touching it directly, and only when the enabled state actually differs from the
        // check result.
        connectionChecker = new ConnectionChecker(new ConnectionChecker.OnCheckInternetConnectionListener() {
            @Override
            public void onCheckInternetConnection(final boolean success) {
                Log.d(LOG_TAG, "success = " + success);
                Log.d(LOG_TAG, "isEnabled = " + ivInternet.isEnabled());
                if (ivInternet.isEnabled() != success) {
                    ivInternet.post(new Runnable() {
                        @Override
                        public void run() {
                            ivInternet.setEnabled(success);
                        }
                    });
                }
            }
        });
        tvInfo1 = (TextView) findViewById(R.id.tvInfo1);
        tvInfo2 = (TextView) findViewById(R.id.tvInfo2);
        ibtnMenu = (ImageButton) findViewById(R.id.ibtnMenu);
        ibtnMenu.setOnClickListener(this);
        llNavMenu = (RelativeLayout) findViewById(R.id.llNavMenu);
        fabUpgrade = (FloatingActionButton) findViewById(R.id.fabUpgrade);
        fabUpgrade.setOnClickListener(this);
        // Creates the broadcast receiver and marks it registered; onPause unregisters it and
        // onResume marks it registered again.
        fbReceiver();
        logTime("A 3");

        Logging.add("Start", this);

        fragmentManager = getSupportFragmentManager();

        // Home is requested first, but selectFragment may redirect to login or new shift depending
        // on the stored seller and the open shift.
        currentFragmentId = FRG_HOME;

        logTime("A 4");
        selectFragment(null);

        logTime("A Finish");

        // A Handler created this way is bound to the main thread, so showError can be called from
        // any thread and the toast is still shown on the main thread. Until this assignment runs,
        // showError returns without showing anything.
        hMessage = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bundle bundle = message.getData();
                if (bundle != null
                        && bundle.containsKey("error")
                        && bundle.getString("error").trim().length() > 0) {
                    Toast toast = Toast.makeText(ActivityMain.this, bundle.getString("error").trim(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }
            }
        };
        startMovementNotify();
    }

    /**
     * Starts a background thread that calls checkMovement once a minute. The loop tests mIsRun
     * only after each sleep, so it stops at most a minute after onDestroy; an interrupted sleep
     * skips that round's check.
     */
    private void startMovementNotify() {
        Runnable movementChecker = new Runnable() {
            @Override
            public void run() {
                while (mIsRun) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                    checkMovement();
                }
            }
        };
        new Thread(movementChecker).start();
    }

    /**
     * Runs on the background thread. It reloads the seller from the stored seller_id and does
     * nothing while no seller is logged in. Otherwise it asks the server for the count of
     * unconfirmed movements and shows a warning when the total is above 0. Because showError
     * swallows 20 identical repeats, a warning that stays true is shown at the first minute and
     * then about every 21 minutes, as long as no other error comes in between.
     */
    private void checkMovement() {
        seller.load(setting.getLong("seller_id", 0));
        if (!seller.isLoaded()) {
            return;
        }

        Api.PostData postData = api.makePostData();

        api.sendData(
                "gettotalmovementnotconfirmed",
                postData,
                new Api.OnSendDataFinish() {
                    @Override
                    public void onSendDataFinish(Api.PostData sentPostData, Api.Result result, boolean success) {
                        // A failed request shows nothing; only a successful result with a positive
                        // total triggers the warning.
                        if (success
                                && result.getValue("total", 0) > 0) {
                            showError("у вас есть незакрытые перемещения!");
                        }
                    }
                }
        );
    }

    /**
     * Applies a terminal JSON object to the static fields. A null object or a terminal_id of 0 or
     * less is ignored and leaves the previous values in place. It requires the static setting to
     * be assigned, because both the sync_url default and the comparison read it. Absent keys fall
     * back to defaults, for example no customer_id gives defaultCustomerId 0.
     */
    public static void initTerminal(JSONObject terminal) {
        if (terminal == null) {
            return;
        }
        if (terminal.optInt("terminal_id", 0) <= 0) {
            return;
        }
        OrderInfo.orderNumberTemplate = terminal.optString("number", "ORDER-{id}");
        currentTerminalId = terminal.optInt("terminal_id", 0);
        // When sync_url is absent, the default is the current server URL, which then equals the
        // stored one, so nothing is written; only a non-empty cleaned URL that differs replaces
        // the stored one.
        String url = terminal.optString("sync_url", setting.getServerUrl());
        url = Setting.clearUrl(url);
        if (url != null
                && !url.isEmpty()
                && !url.equals(setting.getServerUrl())) {
            setting.setValue("sync_url", url);
        }

        currentTerminalName = terminal.optString("name", "");
        defaultCustomerId = terminal.optInt("customer_id", 0);
        useZakaz = terminal.has("use_zakaz") && terminal.optInt("use_zakaz", 0) > 0;
        features = terminal.optJSONArray("features");
        useDiscount = terminal.optInt("use_discount", 0) > 0;
        fastShiftClose = terminal.optInt("fast_shift_close", 0) > 0;
        useFiscal = terminal.optInt("use_fiscal", 0);
        fiscalProvider = terminal.optString("fiscal_provider", "");

        // The printer is configured only when charset, printer_ip and perline are all present;
        // otherwise the printer settings from an earlier call stay as they were.
        if (terminal.has("charset")
                && terminal.has("printer_ip")
                && terminal.has("perline")
        ) {
            Printer.initVariables(
                    terminal.optInt("perline", 32),
                    terminal.optString("printer_type", "IP"),
                    terminal.optString("printer_ip", ""),
                    terminal.optString("printer_mac", ""),
                    terminal.optString("charset", "WINDOWS-1251")
            );
        }
    }

    /**
     * Stores the whole terminal JSON as text under last_terminal_info, which restoreTerminal reads
     * back on the next start.
     */
    public static void saveTerminal(JSONObject terminal) {
        if (terminal == null) {
            return;
        }
        setting.setValue("last_terminal_info", terminal.toString());
    }

    /**
     * With nothing saved, the default "{}" parses to an empty object whose terminal_id is 0, so
     * initTerminal returns and the static fields keep their defaults. Unparseable text is only
     * logged.
     */
    private void restoreTerminal() {
        String terminalInfo = setting.getValue("last_terminal_info", "{}");
        JSONObject terminal = null;
        try {
            terminal = new JSONObject(terminalInfo);
            initTerminal(terminal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void runToDo(Api.Result result) {
        String todo = result.getValue("todo", "");
        if (todo.equals("logout")) {
            getSetting().setLong("seller_id", 0);
            showError(result.getValue("error", ""));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(LOG_TAG, "onConfigurationChanged");
        // Fires when a hardware keyboard, such as a barcode scanner, is attached: it opens the
        // input-method picker and tells the user a scanner was detected.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();

            Toast toast = Toast.makeText(this, R.string.text_barcode_scaner_detected, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

        }
    }

    /**
     * Resets the header to its defaults: empty texts, the grey first line and a white panel.
     * selectFragment calls this before every screen switch, so each fragment sets its own header
     * text.
     */
    public static void clearInfo() {
        setInfo1("", Color.parseColor("#758697"));
        setInfo2("");
        setNavPanelBGColor(Color.WHITE);
    }

    public static void setInfo(String info1, int info1Color, String info2, int bgColor) {
        setInfo1(info1, info1Color);
        setInfo2(info2);
        setNavPanelBGColor(bgColor);
    }

    /**
     * Shorthand that uses the same grey text color and white background as clearInfo.
     */
    public static void setInfo(String info1, String info2) {
        setInfo(info1, Color.parseColor("#758697"), info2, Color.WHITE);
    }

    public static void setNavPanelBGColor(int color) {
        llNavMenu.setBackgroundColor(color);
    }

    /**
     * Does nothing while the header views are not yet assigned, so it is harmless before onCreate.
     */
    public static void setInfo1(String info, int color) {
        if (tvInfo1 != null) {
            tvInfo1.setText(info);
            tvInfo1.setTextColor(color);
        }
    }

    public static void setInfo2(String info) {
        if (tvInfo2 != null) {
            tvInfo2.setText(info);
        }
    }

    public static void showError(String msg) {
        showError(msg, false);
    }

    /**
     * Queues msg as a toast through hMessage. It drops the message when hMessage is null or the
     * message is null or blank. The same text as the last toast is swallowed until 20 repeats have
     * been counted; the next identical call is shown and the count starts over. showIt sets the
     * count to 100, so the repeat test fails and the message is shown even if it matches the last
     * one.
     */
    public static void showError(String msg, boolean showIt) {
        if (hMessage == null) {
            return;
        }
        if (msg == null) {
            return;
        }
        if (msg.trim().length() == 0) {
            return;
        }
        if (showIt) {
            countRepeats = 100;
        }
        if (msg.equals(lastError) && countRepeats < 20) {
            countRepeats++;
            return;
        }
        countRepeats = 0;
        lastError = msg;
        Bundle bundle = new Bundle();
        bundle.putString("error", msg);
        Message message = new Message();
        message.setData(bundle);
        hMessage.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Stops syncing, lets the movement thread end after its current sleep, stops the internet
        // checker, then logs the destroy event before closing and uploading the log.
        syncData.stop();
        mIsRun = false;

        connectionChecker.stop();
        Logging.add("Destroy", this);
        Logging.close();
        Logging.upload(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.d(LOG_TAG, "onKeyDown = " + keyEvent.toString());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.d(LOG_TAG, "onKeyUp = " + keyEvent.toString());
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(LOG_TAG, "dispatchKeyEvent = " + event.toString());
        // Key events that BarcodeScanner recognises as scanner input return false without being
        // passed to the views, so they do not reach the focused widget; all other keys are
        // dispatched normally.
        if (BarcodeScanner.isFromScanner(event)) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        registerReceiver();
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    /**
     * Returns the database opened in onCreate, and the value before onCreate has run.
     */
    public static DB getDB() {
        return db;
    }

    public static Setting getSetting() {
        return setting;
    }

    private void fbReceiver() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        registerReceiver();
    }

    private void registerReceiver() {
        if(!isReceiverRegistered) {
            isReceiverRegistered = true;
        }
    }

    public void finishFragment(int whatShow) {
        finishFragment(whatShow, null);
    }

    /**
     * Records the screen being left (FragmentSync receives it as its return target) and switches
     * to whatShow. A non-null bundle is used instead of any arguments saved for that fragment
     * class.
     */
    public void finishFragment(int whatShow, Bundle bundle) {
        lastFragmentId = currentFragmentId;
        currentFragmentId = whatShow;
        selectFragment(bundle);
    }

    private void logTime(String comment) {
        long currentTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "diff = " + (currentTime - initTime) + " comment = " + comment);
    }

    /**
     * Builds and commits the fragment for currentFragmentId. That id may be changed on the way: to
     * login when no seller is loaded, to new shift when no shift is open, or to home when a shift
     * already exists.
     */
    private void selectFragment(Bundle bundle) {
        logTime("Start");
        clearInfo();

        logTime("1");
        hideSystemUI();

        logTime("2");
        // The outgoing fragment gets a listener that saves its class name and state arguments in
        // backStack when it reports finishing; those arguments are later attached when a fragment
        // of the same class is created again.
        if (fragment != null) {
            fragment.setOnFragmentFinishListener(new FragmentGSCafe.OnFragmentFinishListener() {
                @Override
                public void onFragmentFinish(FragmentGSCafe f, Bundle bundle) {
                    backStack.addToBackStack(f.getClass().getName(), f.getStateArgs());
                }
            });
        }

        logTime("2.1");

        // The open shift and the seller are re-read on every switch, so a logout or a closed shift
        // takes effect on the next navigation.
        Shift shift = Shift.getOpened(this, db);

        logTime("2.2");

        seller.load(setting.getLong("seller_id", 0));

        logTime("2.3");

        // Without a loaded seller every screen except About is replaced by login.
        if (!seller.isLoaded() && currentFragmentId != FRG_ABOUT) {
            currentFragmentId = FRG_LOGIN;
        }

        logTime("3");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Leaving a FragmentOrder for Home passes through saveDialog first. A true result stops
        // the switch here, and the begun transaction is never committed, so the current fragment
        // stays on screen and stays the current one for the next Back.
        if (fragment != null && fragment.getClass().equals(FragmentOrder.class) && currentFragmentId == FRG_HOME) {
            if (((FragmentOrder) fragment).saveDialog(currentFragmentId, bundle)) {
                currentFragmentId = lastFragmentId;
                return;
            }
        }

        // Cleared only after the save check above, which still needs the outgoing fragment.
        fragment = null;

        logTime("4");

        // Any screen other than login, sync, about or new shift needs an open shift. For example,
        // FRG_ORDER with no open shift becomes FRG_NEW_SHIFT, and FRG_NEW_SHIFT with an open shift
        // becomes FRG_HOME.
        switch (currentFragmentId) {
            case FRG_LOGIN:
            case FRG_SYNC:
                break;

            case FRG_NEW_SHIFT:
                if (shift.isLoaded()) {
                    currentFragmentId = FRG_HOME;
                }
                break;

            case FRG_ABOUT:
                break;

            default:
                if (!shift.isLoaded()) {
                    currentFragmentId = FRG_NEW_SHIFT;
                }
                break;
        }

        logTime("5");

        switch (currentFragmentId) {
            case FRG_NEW_SHIFT:
                fragment = new FragmentNewShift();
                api.checkNewVersion(fabUpgrade);
                break;

            case FRG_LOGIN:
                fragment = new FragmentLogin();
                api.checkNewVersion(fabUpgrade);
                break;

            // In quick sale mode, home is an order screen whose saved arguments are dropped first,
            // so it always opens a fresh order rather than the last saved one. The update check
            // runs only for new shift, login and home.
            case FRG_HOME:
                if (setting.getValue(R.string.setting_general_use_quick_sale_mode, false)) {
                    fragment = new FragmentOrder();
                    backStack.removeArguments(fragment.getClass().getName());

                } else {
                    fragment = new FragmentHome();
                }
                api.checkNewVersion(fabUpgrade);
                break;

            case FRG_SYNC:
                // The sync screen is told which screen to return to, and the navigation panel is
                // hidden while it shows.
                fragment = new FragmentSync();
                ((FragmentSync) fragment).setLastFragmentId(lastFragmentId);
                llNavMenu.setVisibility(View.GONE);
                break;

            case FRG_ORDER:
                fragment = new FragmentOrder();
                break;

            case FRG_PAYMENT:
                fragment = new FragmentPayment();
                break;

            case FRG_PAYMENTS:
                fragment = new FragmentPayments();
                break;

            case FRG_ORDERS:
                fragment = new FragmentOrders();
                break;

            case FRG_FISCAL_PRINTER:
                fragment = new FragmentFiscal();
                break;

            case FRG_FINISH:
                fragment = new FragmentFinish();
                break;

            case FRG_MOVEMENTS_LIST:
                fragment = new FragmentMovementList();
                break;

            case FRG_MOVEMENT:
                fragment = new FragmentMovement();
                break;

            case FRG_ABOUT:
                fragment = new FragmentAbout();
                break;

            // Unknown ids behave like home, but without the update check.
            default:
                if (setting.getValue(R.string.setting_general_use_quick_sale_mode, false)) {
                    fragment = new FragmentOrder();
                    backStack.removeArguments(fragment.getClass().getName());

                } else {
                    fragment = new FragmentHome();
                }
                break;
        }
        logTime("6");

        // Saved arguments are used only when the caller passed no bundle; an explicit bundle
        // always wins.
        if (bundle == null) {
            bundle = backStack.getArguments(fragment.getClass().getName());
        }

        logTime("7");
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        logTime("8");

        // The fragment gets the database before the transaction is committed.
        fragment.setDB(db);
        fragmentTransaction.setCustomAnimations(R.anim.scale_in, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.frMain, fragment);

        logTime("9");
        fragmentTransaction.commit();

        logTime("10");
        // Keeps the navigation panel hidden on the sync screen and visible on every other screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragmentId != FRG_SYNC) {
                    llNavMenu.setVisibility(View.VISIBLE);
                } else {
                    llNavMenu.setVisibility(View.GONE);
                }
            }
        });

        logTime("11");
        // Every screen switch is logged and the log is uploaded.
        Logging.add("Fragment " + fragment.getClass().getName(), this);
        Logging.upload(this);
        logTime("Finish");
    }

    @Override
    public void onBackPressed() {
        // On the order screen, Back first steps out of a product category; only when categoryBack
        // reports it did nothing does screen navigation happen.
        if (fragment != null && fragment.getClass().getName().equals(FragmentOrder.class.getName())) {
            if (((FragmentOrder) fragment).categoryBack()) {
                return;
            }
        }

        // If goBack does not handle the current screen, the default Back runs and closes the
        // activity.
        if (backStack.goBack(currentFragmentId)) {
            return;
        }

        super.onBackPressed();
    }

    private void hideSystemUI() {
    }

    private void showSystemUI() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Shows a progress dialog while the new version is installed and closes it when the
            // install callback reports back, whether it succeeded or not.
            case R.id.fabUpgrade:
                Logging.add("Upgrade", this);
                final Progress progress = new Progress(this);
                progress.setMessage(getString(R.string.msg_loading_please_wait));
                progress.show();
                api.installNewVersion(new Api.OnInstallNewVersionListener() {
                    @Override
                    public void onInstallNewVersion(boolean success) {
                        progress.dismiss();
                    }
                });
                break;

            case R.id.ibtnMenu:
                // The menu is rebuilt on each tap so that item visibility reflects the current
                // seller and terminal. Logout, payments, orders, finish and fiscal items need a
                // logged-in seller, and fiscal also needs useFiscal above 0.
                popupMenu = new PopupMenu(this, view);
                popupMenu.inflate(R.menu.menu_activity_main);
                popupMenu.setOnMenuItemClickListener(this);

                Menu menu = popupMenu.getMenu();
                MenuItem menuActionSync = menu.findItem(R.id.menu_action_sync);
                MenuItem menuActionSettings = menu.findItem(R.id.menu_action_settings);
                MenuItem menuActionLogout = menu.findItem(R.id.menu_action_logout);
                MenuItem menuActionPayments = menu.findItem(R.id.menu_action_payments);
                MenuItem menuActionMovements = menu.findItem(R.id.menu_action_movements);
                MenuItem menuActionOrders = menu.findItem(R.id.menu_action_orders);
                MenuItem menuActionFinish = menu.findItem(R.id.menu_action_finish);
                MenuItem menuActionFiscalPrinter = menu.findItem(R.id.menu_action_fiscal_printer);

                menuActionLogout.setVisible(seller.isLoaded());
                menuActionPayments.setVisible(seller.isLoaded());
                menuActionMovements.setVisible(false);

                // Movements show only for a logged-in seller on a terminal whose features array
                // contains the string "movement".
                if (features != null && features.length() != 0 && seller.isLoaded()) {
                    for (int i = 0; i < features.length(); i++) {
                        if (features.optString(i, "").equals("movement")) {
                            menuActionMovements.setVisible(true);
                        }
                    }
                }
                menuActionOrders.setVisible(seller.isLoaded());
                menuActionFinish.setVisible(seller.isLoaded());
                menuActionFiscalPrinter.setVisible(seller.isLoaded() && useFiscal > 0);
                popupMenu.show();
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing the shift needs role confirmation through AuthRole for the stored seller,
            // and the screen changes only in onSuccess. The log entry is written as soon as the
            // dialog is shown, whether or not the user confirms.
            case R.id.menu_action_finish:
                popupMenu.dismiss();

                Seller authSeller = new Seller(this, db, setting.getLong("seller_id", 0));
                new AuthRole(
                        this,
                        getString(R.string.text_access_finish),
                        authSeller,
                        new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller authSeller) {
                                FragmentFinish.setCurrentSellerId(authSeller.getSellerId());
                                finishFragment(FRG_FINISH);
                            }
                        }
                ).show();

                Logging.add("Finish shift", this);
                return true;

            case R.id.menu_action_sync:
                popupMenu.dismiss();
                finishFragment(FRG_SYNC);
                Logging.add("Sync", this);
                return true;

            case R.id.menu_action_settings:
                popupMenu.dismiss();
                startActivity(new Intent(this, ActivitySetting.class));
                Logging.add("Setting", this);
                return true;

            case R.id.menu_action_logout:
                // Clearing seller_id and reselecting makes selectFragment redirect to login, since
                // the seller no longer loads.
                setting.setLong("seller_id", 0);
                selectFragment(null);
                Logging.add("LogOut", this);
                return false;

            case R.id.menu_action_about:
                popupMenu.dismiss();
                finishFragment(FRG_ABOUT);
                Logging.add("About", this);
                return true;

            // Payments need role confirmation; the confirmed seller becomes the default seller for
            // FragmentPayment before the list opens.
            case R.id.menu_action_payments:
                popupMenu.dismiss();
                Seller seller = new Seller(this, db, setting.getLong("seller_id", 0));
                new AuthRole(
                        this,
                        getString(R.string.text_access_payment_list),
                        seller,
                        new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller seller) {
                                FragmentPayment.setDefaultSellerId(seller.getSellerId());
                                finishFragment(FRG_PAYMENTS);
                            }
                        }
                ).show();

                Logging.add("Payments", this);
                return true;

            // Movements need the same kind of confirmation; the confirmed seller is passed to
            // FragmentMovement before its list opens.
            case R.id.menu_action_movements:
                popupMenu.dismiss();
                Seller movementSeller = new Seller(this, db, setting.getLong("seller_id", 0));
                new AuthRole(
                        this,
                        getString(R.string.text_access_payment_list),
                        movementSeller,
                        new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller seller) {
                                FragmentMovement.setDefaultSellerId(seller.getSellerId());
                                finishFragment(FRG_MOVEMENTS_LIST);
                            }
                        }
                ).show();

                Logging.add("Movements", this);
                return true;

            case R.id.menu_action_orders:
                popupMenu.dismiss();
                finishFragment(FRG_ORDERS);
                Logging.add("Payments", this);
                return true;

            case R.id.menu_action_fiscal_printer:
                popupMenu.dismiss();
                // Fiscal functions open only after AuthRole confirms the seller's access.
                Seller fiscalSeller = new Seller(this, db, setting.getLong("seller_id", 0));
                new AuthRole(
                        this,
                        getString(R.string.text_access_fiscal),
                        fiscalSeller,
                        new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller fiscalSeller) {
                                finishFragment(FRG_FISCAL_PRINTER);
                            }
                        }
                ).show();

                Logging.add("Fiscal functions", this);
                return true;


            default:
                return false;
        }
    }

    /**
     * Not a real stack: one Bundle per fragment class name, where a later put for the same class
     * replaces the earlier one.
     */
    private class MyBackStack {
        private HashMap<String, Bundle> backStack = new HashMap<>();

        public MyBackStack() {
        }

        public void addToBackStack(String fragmentName, Bundle bundle) {
            backStack.put(fragmentName, bundle);
        }

        public Bundle getArguments(String fragmentName) {
            return backStack.containsKey(fragmentName) ? backStack.get(fragmentName) : null;
        }

        public void removeArguments(String fragmentName) {
            if (backStack.containsKey(fragmentName)) {
                backStack.remove(fragmentName);
            }
        }

        /**
         * Maps the current screen to the one Back leads to and switches to it with that class's
         * saved arguments. Returns false only for unlisted screens (home, new shift, movement),
         * which leaves Back to the system. Sync returns true with no target, so Back is consumed
         * and nothing changes. For example, on FRG_PAYMENT, Back opens FRG_PAYMENTS with
         * FragmentPayments' saved arguments.
         */
        public boolean goBack(int currentFragmentId) {
            int returnTo = 0;
            String goToFragment = "";
            Bundle bundle = null;

            boolean handled = true;

            switch (currentFragmentId) {
                case FRG_FINISH:
                case FRG_LOGIN:
                case FRG_ABOUT:
                case FRG_PAYMENTS:
                case FRG_ORDERS:
                case FRG_FISCAL_PRINTER:
                case FRG_MOVEMENTS_LIST:
                    returnTo = FRG_HOME;
                    goToFragment = FragmentHome.class.getName();
                    break;

                case FRG_SYNC:
                    break;

                // The order screen goes back to the target FragmentOrder reports; if that target
                // is 0 or less, Back is consumed without a switch.
                case FRG_ORDER:
                    goToFragment = FragmentOrder.getReturnToName();
                    returnTo = FragmentOrder.getReturnTo();
                    break;

                case FRG_PAYMENT:
                    returnTo = FRG_PAYMENTS;
                    goToFragment = FragmentPayments.class.getName();
                    break;

                default:
                    handled = false;
                    break;
            }

            // A null bundle here means no arguments were saved; selectFragment then looks up the
            // same map and also finds none.
            if (returnTo > 0) {
                if (backStack.containsKey(goToFragment)) {
                    bundle = backStack.get(goToFragment);
                }
                finishFragment(returnTo, bundle);
            }

            return handled;
        }
    }
}
