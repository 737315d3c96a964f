/*
 * Runs fiscal printer service operations from a screen of buttons and shows each outcome as a line
 * in a status list. Every action follows the same order: it clears the status list, stores a
 * callback in mOnFpPrinterInitListener, then calls connect(). Once FP.connect reports a
 * connection, initFPInstance builds the FP instance, runs that callback so it issues its commands,
 * and execute() sends them. Results come back through OnSendListener and OnExecuteListener
 * callbacks, which go through addMessage and a Handler that appends TextViews to llStatus. The
 * fields isZReport, mMoneyPlus and mMoneyMinus carry an action's intent to complete(), which
 * applies it on success, resets it, disconnects and drops the callback.
 */
package ua.com.telvolio.gscafe.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ua.com.telvolio.fp.FP;
import ua.com.telvolio.fp.OnSendListener;
import ua.com.telvolio.fp.connection.FPConnection;
import ua.com.telvolio.fp.connection.OnConnectListener;
import ua.com.telvolio.fp.driver.OnExecuteListener;
import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.DateInterval;
import ua.com.telvolio.gscafe.dialog.Progress;
import ua.com.telvolio.gscafe.dialog.YesNo;
import ua.com.telvolio.gscafe.obj.FiscalData;

/**
 * Each button maps to one operation. The time, Z report, period, cash, order list, cancel and
 * reset actions first ask through a YesNo, Calc or DateInterval dialog, and only connect after the
 * user accepts.
 */
public class FragmentFiscal extends FragmentGSCafe implements View.OnClickListener {

    /**
     * Deferred command batch: connect() is asynchronous, so each action puts its commands here,
     * and initFPInstance calls onInit only after mFiscalPrinter has been assigned.
     */
    interface  OnFpPrinterInitListener {
        void onInit();
    }

    /**
     * Tag for the only message kind handleMessage reacts to; messages with any other what value
     * are ignored.
     */
    private static final int ADD_MESSAGE = 1452;
    /**
     * Amounts of a pending cash withdrawal and deposit. They are set inside the action's onInit
     * and read and reset to 0 in complete(), so a non-zero value means the current send includes
     * that operation.
     */
    private double mMoneyMinus = 0;
    private double mMoneyPlus = 0;

    /**
     * Posting through this handler lets addMessage be called from printer callbacks on any thread.
     * The views themselves are only changed in handleMessage, on the thread whose Looper the
     * handler took when the fragment was built.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages without a bundle, without the "message" key or with empty text add nothing.
            // A missing "isError" key counts as not an error, so the text keeps the default
            // colour.
            if (msg.what == ADD_MESSAGE) {
                Bundle data = msg.getData();
                if (data == null) return;
                if (!data.containsKey("message")) return;

                String message = data.getString("message", "");
                if (message.isEmpty()) return;

                TextView tv = new TextView(getActivity());
                tv.setText(message);
                if (data.containsKey("isError"))
                    if (data.getBoolean("isError", false))
                        tv.setTextColor(getResources().getColor(R.color.colorTextDanger));

                // Each message becomes its own full-width row below the previous ones, so the list
                // grows until clearMessages() empties it.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llStatus.addView(tv, lp);
            }
        }
    };

        /**
         * Views looked up once in onCreateView. The two Checkbox panels and the two Mini panels
         * are the ones refreshViews() toggles.
         */
        private LinearLayout llStatus;
        private Button btnGetInfo;
        private Button btnPrintPeriod;
        private Button btnPrintX;
        private Button btnPrintZ;
        private Button btnMoneyPlus;
        private Button btnMoneyMinus;
        private Button btnSetTime;
        private Button btnGetDateTime;
        private Button btnOpenNewShift;
        private Button btnGetOrderList;
        private LinearLayout llCheckboxOrderList;
        private LinearLayout llCheckboxShift;
        private LinearLayout llMiniTime;
        private LinearLayout llMiniReset;
        private Button btnGetCurrentShiftInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // btnResetError and btnCancelReceipt stay local because only their click listener is
        // needed. Every button routes to the single onClick(View) below.
        View v = inflater.inflate(R.layout.fragment_fiscal, null);
        llStatus = v.findViewById(R.id.llStatus);
        btnGetInfo = v.findViewById(R.id.btnGetInfo);
        btnMoneyMinus = v.findViewById(R.id.btnMoneyMinus);
        btnMoneyPlus = v.findViewById(R.id.btnMoneyPlus);
        btnPrintX = v.findViewById(R.id.btnPrintX);
        btnPrintZ = v.findViewById(R.id.btnPrintZ);
        btnPrintPeriod = v.findViewById(R.id.btnPrintPeriod);
        llMiniTime = v.findViewById(R.id.llMiniTime);
        llMiniReset = v.findViewById(R.id.llMiniReset);
        btnSetTime = v.findViewById(R.id.btnSetTime);
        btnGetDateTime = v.findViewById(R.id.btnGetDateTime);
        btnSetTime.setOnClickListener(this);
        btnGetDateTime.setOnClickListener(this);
        Button btnResetError = v.findViewById(R.id.btnResetError);
        Button btnCancelReceipt = v.findViewById(R.id.btnCancelReceipt);
        llCheckboxOrderList = v.findViewById(R.id.llCheckboxOrderList);
        llCheckboxShift = v.findViewById(R.id.llCheckboxShift);
        btnGetOrderList = v.findViewById(R.id.btnGetOrderList);
        btnGetCurrentShiftInfo = v.findViewById(R.id.btnGetCurrentShiftInfo);
        btnOpenNewShift = v.findViewById(R.id.btnOpenNewShift);
        btnGetOrderList.setOnClickListener(this);
        btnGetCurrentShiftInfo.setOnClickListener(this);
        btnOpenNewShift.setOnClickListener(this);
        btnGetInfo.setOnClickListener(this);
        btnMoneyPlus.setOnClickListener(this);
        btnMoneyMinus.setOnClickListener(this);
        btnPrintX.setOnClickListener(this);
        btnPrintZ.setOnClickListener(this);
        btnPrintPeriod.setOnClickListener(this);
        btnResetError.setOnClickListener(this);
        btnCancelReceipt.setOnClickListener(this);

        // Must run after the panel fields are assigned, since refreshViews() changes their
        // visibility.
        refreshViews();

        return v;
    }

    /**
     * Only the "checkbox" provider changes the layout: its order list and shift panels are shown,
     * and the time and reset panels are hidden. For any other provider the visibilities stay as
     * the layout file sets them.
     */
    private void refreshViews() {
        if (ActivityMain.fiscalProvider.equals("checkbox")) {
            llCheckboxOrderList.setVisibility(View.VISIBLE);
            llCheckboxShift.setVisibility(View.VISIBLE);
            llMiniTime.setVisibility(View.GONE);
            llMiniReset.setVisibility(View.GONE);
        }
    }

    /**
     * The connection type setting falls back to an empty string when unset. The result arrives
     * asynchronously in mOnConnectListener, never as a return value.
     */
    private void connect() {
        String type = ActivityMain.getSetting().getValue(R.string.setting_fiscal_connection_type, "");
        FP.connect(getContext(), ActivityMain.fiscalProvider, type, mOnConnectListener);
    }

    /**
     * Printer instance for the current action only; it is replaced on every connection and
     * disconnected at the end of each send.
     */
    private FP mFiscalPrinter = null;
    private OnFpPrinterInitListener mOnFpPrinterInitListener = null;
    /**
     * Shared by every action. onError covers both failed connections and a failed FP.getInstance
     * call, which initFPInstance routes here.
     */
    private OnConnectListener mOnConnectListener = new OnConnectListener() {
        @Override
        public void onConnect(FPConnection connection) {
            initFPInstance(connection);
        }

        @Override
        public void onError(String error) {
            addError(error);
            // Nothing was sent, so a confirmed Z report must not mark the next command.
            isZReport = false;
        }
    };

    /**
     * Turns a fresh connection into an FP instance, runs the stored command callback and then
     * sends. The driver id comes from the settings and is forced to "1" for the checkbox provider.
     * Any text that does not parse as an int, such as "abc", becomes -1 through the catch below.
     */
    private void initFPInstance(FPConnection connection) {
        int driverID = -1;
        String settingID = ActivityMain.getSetting().getValue(R.string.setting_fiscal_printer_driver, "-1");

        if (ActivityMain.fiscalProvider.equals("checkbox")) {
            settingID = "1";
        }

        try {
            driverID = Integer.parseInt(settingID);
        }
        catch (Exception e) {
            e.printStackTrace();
            driverID = -1;
        }

        // The callback must run before execute(), because execute() sends whatever commands the
        // callback issued on mFiscalPrinter. If getInstance throws IOException, neither runs and
        // the exception message goes to the status list as an error.
        try {
            mFiscalPrinter = FP.getInstance(getActivity(), connection, driverID);
            if (mOnFpPrinterInitListener != null) {
                mOnFpPrinterInitListener.onInit();
            }

            execute();
        }
        catch (IOException e) {
            e.printStackTrace();
            mFiscalPrinter = null;
            mOnConnectListener.onError(e.getMessage());
        }
    }

    /**
     * True only between the Z report confirmation and the end of that send or a connection error.
     * complete() reads it to decide whether local fiscal data is cleared.
     */
    private boolean isZReport = false;

    /**
     * Sends the commands issued on mFiscalPrinter and reports each step. A progress dialog shows
     * while sending, then one status line per successful package and one error line per failed
     * package; sent and not-sent packages are not listed. Cleanup follows in complete().
     */
    private void execute() {
        mFiscalPrinter.send(new OnSendListener() {
            @Override
            public void prepareSend() {
                super.prepareSend();
                fpProgress = new Progress(getActivity());
                fpProgress.setMessage(getString(R.string.text_please_wait_2));
                fpProgress.show();
            }

            @Override
            public void onSuccess(ua.com.telvolio.fp.Package[] successResponse) {
                for (ua.com.telvolio.fp.Package p : successResponse) {
                    addSuccess(p.getMessage());
                }
            }

            @Override
            public void onError(ua.com.telvolio.fp.Package[] failed, ua.com.telvolio.fp.Package[] sent, ua.com.telvolio.fp.Package[] notSent) {
                super.onError(failed, sent, notSent);

                for (ua.com.telvolio.fp.Package p : failed) {
                    addError(p.getMessage());
                }
            }

            @Override
            public void complete(boolean status) {
                super.complete(status);

                // The progress dialog is created in prepareSend; dismissing and nulling it here
                // keeps a later send from finding a stale one.
                if (fpProgress != null) {
                    fpProgress.dismiss();
                    fpProgress = null;
                }

                // Side effects apply only when the whole send succeeded. FiscalData.clearTable
                // runs after a Z report, and saveMoney gets both amounts when either is above
                // zero; a 150.00 withdrawal, for example, calls saveMoney(0, 150.0).
                if (status) {

                    if (isZReport) {
                        FiscalData.clearTable(db);
                    }

                    if ((mMoneyMinus > 0) || (mMoneyPlus > 0)) {
                        saveMoney(mMoneyPlus, mMoneyMinus);
                    }
                }

                // Reset whether the send succeeded or not, so the flags of one action never carry
                // over to the next.
                isZReport = false;
                mMoneyMinus = 0;
                mMoneyPlus = 0;

                // Every action opens its own connection and closes it here. Clearing the callback
                // means a later connection made without a new action runs no stored commands.
                mFiscalPrinter.disconnect();
                mOnFpPrinterInitListener = null;
            }
        });
    }

    private void saveMoney(double moneyPlus, double moneyMinus) {
    }

    private void addSuccess(String message) {
        addMessage(message, false);
    }

    private void addError(String errorMessage) {
        addMessage(errorMessage, true);
    }

    /**
     * Null or empty texts are dropped here as well as in handleMessage. The text and the error
     * flag travel in a Bundle under the keys handleMessage reads.
     */
    private void addMessage(String message, boolean isError) {
        if (message == null) return;
        if (message.isEmpty()) return;

        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("isError", isError);

        Message msg = new Message();
        msg.what = ADD_MESSAGE;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The first switch starts the operation for the tapped button. The second dismisses the popup
     * window, if one is set, after the time buttons; any exception from dismiss is only logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetInfo:
                getFPInfo();
                break;
            case R.id.btnMoneyPlus:
                doMoneyPlus();
                break;
            case R.id.btnMoneyMinus:
                doMoneyMinus();
                break;
            case R.id.btnResetError:
                resetError();
                break;
            case R.id.btnCancelReceipt:
                cancelReceipt();
                break;
            case R.id.btnPrintX:
                doPrintX();
                break;
            case R.id.btnPrintZ:
                doPrintZ();
                break;
            case R.id.btnPrintPeriod:
                doPrintPeriod();
                break;
            case R.id.btnSetTime:
                doSetTime();
                break;
            case R.id.btnGetDateTime:
                doGetDateTime();
                break;
            case R.id.btnOpenNewShift:
                doOpenNewShift();
                break;
            case R.id.btnGetCurrentShiftInfo:
                doGetCurrentShiftInfo();
                break;
            case R.id.btnGetOrderList:
                doGetOrderList();
                break;
            default:
                break;
        }

        switch (v.getId()) {
            case R.id.btnSetTime:
            case R.id.btnSetDate:
                try {
                    if (mPopupWindow != null) mPopupWindow.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void clearMessages() {
        llStatus.removeAllViews();
    }

    /**
     * Issues getDateTime() without a listener of its own, so its outcome is reported only through
     * execute()'s callbacks.
     */
    private void doGetDateTime() {
        clearMessages();

        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.getDateTime();
            }
        };
        connect();
    }

    /**
     * Starts openNewShift as soon as the connection is ready, without a confirmation dialog.
     */
    private void doOpenNewShift() {
        clearMessages();

        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.openNewShift();
            }
        };
        connect();
    }

    /**
     * Unlike the plain actions, the shift query has its own OnExecuteListener. Only the first
     * response package is shown, an empty response shows nothing, and errors reaching this
     * listener are not listed.
     */
    private void doGetCurrentShiftInfo() {
        clearMessages();

        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.getCurrentShift(new OnExecuteListener() {
                    @Override
                    public void onSuccess(ua.com.telvolio.fp.Package[] successResponse) {

                        if (successResponse.length == 0) return;

                        String shiftInfo = successResponse[0].getMessage();
                        addMessage(shiftInfo, false);
                    }

                    @Override
                    public void onError(ua.com.telvolio.fp.Package[] errorResponse) {

                    }
                });
            }
        };
        connect();
    }

    /**
     * Asks how to deliver the receipt list. Cancel only closes the dialog, the No button prints
     * the list through printOrderList, and the Yes button shows it in the status list through
     * showOrderList. Both of the last two fetch the list from the fiscal printer first.
     */
    private void doGetOrderList() {
        final YesNo yesNoDialog = new YesNo(getActivity());
        yesNoDialog.setTitle("Список чеков");
        yesNoDialog.setMessage("Внимание! Если смена закрыта - возвращает 100 последних чеков");
        yesNoDialog.setCancelable(true);
        yesNoDialog.setCancelButton("Отмена", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.dismiss();
            }
        });
        yesNoDialog.setNoButton("Распечатать", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.dismiss();
                printOrderList();
            }
        });
        yesNoDialog.setYesButton("Отобразить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesNoDialog.dismiss();
                showOrderList();
            }
        });
        yesNoDialog.show();
    }

    /**
     * Fetches the current shift's order list. When at least one package comes back, the first
     * package's text goes to printText instead of the status list.
     */
    private void printOrderList() {
        clearMessages();

        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.getCurrentShiftOrderList(new OnExecuteListener() {
                    @Override
                    public void onSuccess(ua.com.telvolio.fp.Package[] successResponse) {
                        if (successResponse.length == 0) return;
                        String text = successResponse[0].getMessage();
                        printText(text);
                    }

                    @Override
                    public void onError(ua.com.telvolio.fp.Package[] errorResponse) {

                    }
                });
            }
        };
        connect();
    }

    /**
     * Runs on a new thread so the printer I/O stays off the calling thread. Line ends are
     * normalized, three newlines are appended, and the encoded bytes are cut into chunks of at
     * most 127 bytes; 300 bytes give chunks of 127, 127 and 46. Any exception, including an
     * unknown charset name, is logged and the printer is disconnected.
     */
    private void printText(final String text) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Printer printer = new Printer(getActivity());
                try {
                    Charset charset = Charset.forName(Printer.getPrinterCharset());
                    ArrayList<byte[]> chunks = new ArrayList<>();
                    final int size = 127;
                    // Each "\r" becomes "\n", so "\r\n" turns into "\n\n". The single replace pass
                    // then halves each pair, so "\r\n" ends as one "\n" while four newlines in a
                    // row end as two.
                    String txt = text.replace("\r", "\n");
                    txt = txt.replace("\n\n", "\n");
                    // These three newlines keep the byte array from ever being empty, so the loop
                    // below always yields at least one chunk.
                    txt += "\n\n\n";
                    byte[] b = txt.getBytes(charset);
                    final int count = b.length;
                    // Send the text to the printer in chunks of at most 127 bytes
                    for (int i = 0; i < count; ) {
                        int len = size;
                        // The last chunk takes whatever is left. With 254 bytes the second pass
                        // starts at 127 and 127 + 127 >= 254, so it takes exactly 127 bytes and
                        // the loop ends.
                        if (i + len >= count) len = count - i;
                        byte[] part = Arrays.copyOfRange(b, i, i + len);
                        chunks.add(part);
                        i += len;
                    }

                    byte[][] p = new byte[chunks.size()][];
                    chunks.toArray(p);

                    printer.printText(p);
                    printer.flush(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    printer.disconnect();
                }
            }
        });
        t.start();
    }

    /**
     * Same fetch as printOrderList, but the first package's text is appended to the status list.
     */
    private void showOrderList() {
        clearMessages();

        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.getCurrentShiftOrderList(new OnExecuteListener() {
                    @Override
                    public void onSuccess(ua.com.telvolio.fp.Package[] successResponse) {

                        if (successResponse.length == 0) return;

                        String orderList = successResponse[0].getMessage();
                        addMessage(orderList, false);
                    }

                    @Override
                    public void onError(ua.com.telvolio.fp.Package[] errorResponse) {

                    }
                });
            }
        };
        connect();
    }

    /**
     * The time is read from the device clock inside onInit, when the connection is ready rather
     * than when Yes is pressed. Hour 0 to 23 and minute and second 0 to 59 all fit in a byte.
     */
    private void doSetTime() {
        YesNo dlg = new YesNo(getActivity(), "Установить текущее время", "ВНИМАНИЕ!\nУстановку времени производить после Z-отчета и перед первым чеком в новой смене!\nПродолжить?");
        dlg.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMessages();
                mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
                    @Override
                    public void onInit() {

                        Calendar cl = Calendar.getInstance();
                        byte hour = (byte)cl.get(Calendar.HOUR_OF_DAY);
                        byte min = (byte)cl.get(Calendar.MINUTE);
                        byte sec = (byte)cl.get(Calendar.SECOND);
                        mFiscalPrinter.setTime(hour, min, sec);
                    }
                };
                connect();
            }
        });
        dlg.setNoButton(getString(R.string.btn_no), null);

        dlg.show();
    }

    /**
     * Both calendars start at the current moment and serve only as the dialog's initial values.
     * onOkClick receives the range the user picked, which onInit captures for the report.
     */
    private void doPrintPeriod() {
        GregorianCalendar dateFrom = new GregorianCalendar();
        GregorianCalendar dateTo = new GregorianCalendar();

        DateInterval dateInterval = new DateInterval(getActivity(), getString(R.string.title_select_period), dateFrom, dateTo);
        dateInterval.setOkButton(getString(R.string.btn_yes), new DateInterval.OnOkClickListener() {
            @Override
            public void onOkClick(View button, final Calendar from, final Calendar to) {
                clearMessages();
                mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
                    @Override
                    public void onInit() {
                        // registerAs(1, 0) is issued first, directly ahead of the report command,
                        // as in the X, Z and cash actions below.
                        mFiscalPrinter.registerAs(1, 0);
                        mFiscalPrinter.printPeriodReport(from, to, true);
                    }
                };
                connect();
            }
        });
        dateInterval.setCancelButton(getString(R.string.btn_no), null);
        dateInterval.show();
    }

    private void doPrintX() {
        clearMessages();
        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.registerAs(1, 0);
                mFiscalPrinter.printXReport();
            }
        };
        connect();
    }

    /**
     * isZReport is set after the callback is stored and before connect(), so it is already true
     * when complete() runs for this send. Declining the dialog changes nothing.
     */
    private void doPrintZ() {
        YesNo yesNo = new YesNo(getActivity(), getString(R.string.title_print_z_report), getString(R.string.message_really_print_z_report));
        yesNo.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMessages();
                mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
                    @Override
                    public void onInit() {
                        mFiscalPrinter.registerAs(1, 0);
                        mFiscalPrinter.printZReport();
                    }
                };
                isZReport = true;
                connect();
            }
        });
        yesNo.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        yesNo.show();
    }

    /**
     * Output of checkStatus() reaches the user only through execute()'s success and error lines.
     */
    private void getFPInfo() {
        clearMessages();
        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.checkStatus();
            }
        };
        connect();
    }

    /**
     * cancelReceipt and resetError only confirm. The work happens in doCancelReceipt and
     * doResetError, which follow the usual order of clearing the status list, storing the callback
     * and connecting.
     */
    private void cancelReceipt() {
        YesNo yesNo = new YesNo(getActivity(), "ВНИМАНИЕ!", "Эта операция отменит открытый/зависший чек!\nПродолжить?");
        yesNo.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancelReceipt();
            }
        });
        yesNo.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        yesNo.show();
    }

    private void doCancelReceipt() {
        clearMessages();
        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.cancelReceipt();
            }
        };
        connect();
    }

    private void resetError() {
        YesNo yesNo = new YesNo(getActivity(), "ВНИМАНИЕ!", "Эта операция выполняет сброс ошибки, вызванной исполнением команды!\nПродолжить?");
        yesNo.setYesButton(getString(R.string.btn_yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doResetError();
            }
        });
        yesNo.setNoButton(getString(R.string.btn_no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        yesNo.show();
    }

    private void doResetError() {
        clearMessages();
        mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
            @Override
            public void onInit() {
                mFiscalPrinter.resetError();
            }
        };
        connect();
    }

    /**
     * Package-private, unlike the other fields. It holds the progress dialog of the send in
     * progress, or null between sends.
     */
    Progress fpProgress = null;
    private PopupWindow mPopupWindow = null;

    /**
     * Cash withdrawal: Calc takes an unsigned amount with two decimal places. Zero sends nothing,
     * and true is returned either way.
     */
    private void doMoneyMinus() {
        final Calc calc = new Calc(getActivity());
        calc.setTitle(getString(R.string.title_money_out));
        calc.setHint(getString(R.string.hint_fill_amount));
        calc.setUnsigned(true);
        calc.setDecimalPlaces(2);
        calc.setOkButton(new Calc.OnOkClickListener() {
            @Override
            public boolean onOkClick(final double value, String text) {
                if (value <= 0) return true;
                clearMessages();
                mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
                    @Override
                    public void onInit() {
                        // The amount is recorded only once the printer instance exists, so a
                        // failed connection leaves mMoneyMinus at 0 and complete() records
                        // nothing. removeAllProducts and registerAs are issued ahead of moneyOut,
                        // in that order.
                        mMoneyMinus = value;
                        mFiscalPrinter.removeAllProducts();
                        mFiscalPrinter.registerAs(1, 0);
                        mFiscalPrinter.moneyOut(value, "");
                    }
                };
                connect();
                return true;
            }
        });
        calc.show();
    }

    /**
     * Deposit counterpart of doMoneyMinus with the same input rules, except that the amount goes
     * to mMoneyPlus and the command is moneyIn.
     */
    private void doMoneyPlus() {
        final Calc calc = new Calc(getActivity());
        calc.setTitle(getString(R.string.title_money_in));
        calc.setHint(getString(R.string.hint_fill_amount));
        calc.setUnsigned(true);
        calc.setDecimalPlaces(2);
        calc.setOkButton(new Calc.OnOkClickListener() {
            @Override
            public boolean onOkClick(final double value, String text) {
                if (value <= 0) return true;
                clearMessages();
                mOnFpPrinterInitListener = new OnFpPrinterInitListener() {
                    @Override
                    public void onInit() {
                        mMoneyPlus = value;
                        mFiscalPrinter.removeAllProducts();
                        mFiscalPrinter.registerAs(1, 0);
                        mFiscalPrinter.moneyIn(value, "");
                    }
                };
                connect();
                return true;
            }
        });
        calc.show();
    }
}
