/*
 * Drives a cash register that is reached over HTTP. Each operation method only builds a request
 * into mRequest and a matching set of callbacks into mOnHttpRequestListener; nothing goes out
 * until the caller calls send with its OnSendListener. send runs the request on an AsyncTask
 * through the shared FPHttpConnection and hands the result to the stored callbacks on the main
 * thread. Several operations chain more requests from those callbacks, for example creating a
 * receipt, then fetching its text with delayed retries and printing it on a printer obtained
 * through OnGetPrinterListener. A sale needs the call order openReceipt, then putProduct, optional
 * printExciseStamp calls and saleProduct for each item, then closeReceipt and send.
 */
package ua.com.telvolio.fp.driver.checkbox;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.fp.OnSendListener;
import ua.com.telvolio.fp.Package;
import ua.com.telvolio.fp.connection.FPHttpConnection;
import ua.com.telvolio.fp.connection.HttpConnection.AbstractHttpRequestListener;
import ua.com.telvolio.fp.connection.HttpConnection.OnHttpRequestListener;
import ua.com.telvolio.fp.connection.HttpConnection.RequestData;
import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.FakeRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.FakeResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.cashRegisters.GetInfoRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.cashRegisters.GetInfoResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.cashier.GetCashierShiftRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.cashier.GetCashierShiftResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.CreateSellRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.CreateSellResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.CreateServiceRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.CreateServiceResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.GetReceiptListRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.GetReceiptListResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.GetReceiptTextRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.receipts.GetReceiptTextResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.CreateXReportRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.CreateXReportResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.GetPeriodicalReportRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.GetPeriodicalReportResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.GetReportTextRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.reports.GetReportTextResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.CloseShiftRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.CloseShiftResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.GetShiftRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.GetShiftResponse;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.OpenShiftRequest;
import ua.com.telvolio.fp.connection.HttpConnection.methods.shifts.OpenShiftResponse;
import ua.com.telvolio.fp.driver.BaseDriver;
import ua.com.telvolio.fp.driver.OnExecuteListener;
import ua.com.telvolio.gscafe.Printer;

/**
 * Holds one pending operation at a time: each builder method overwrites mRequest and
 * mOnHttpRequestListener, so if two operations are built before a send, only the later one is
 * sent.
 */
public class CHECKBOX_KASSA extends BaseDriver {

    /**
     * Printer taken from OnGetPrinterListener for one printText call; it is set back to null after
     * a successful print.
     */
    private Printer mPrinter = null;
    /**
     * Created by openReceipt; saleProduct adds items to it, closeReceipt adds the payment and
     * builds the request, and createSell's error path reads its UUID.
     */
    private CreateSellRequest.Builder mCreateSellRequestBuilder = null;
    /**
     * Item built by putProduct and then filled in by printExciseStamp and saleProduct; each
     * putProduct replaces it.
     */
    private JSONObject mSellProduct;

    /**
     * Request built by the last operation method and sent by send; chained steps overwrite it from
     * inside callbacks before sending again.
     */
    private BaseRequest mRequest;
    /**
     * Callbacks for mRequest; send hands the current value to a new SendTask.
     */
    private OnHttpRequestListener mOnHttpRequestListener;
    /**
     * Caller's listener, stored by send and reused by every chained step of the same operation,
     * which is why chained steps pass it back into send.
     */
    private OnSendListener mOnSendListener;
    private HashMap<String, String> mConfig;
    private OnGetPrinterListener mOnGetPrinterListener;
    private FPHttpConnection mConnection;

    /**
     * config supplies the "token" and "license" values read by the request builders, connection
     * executes every request in SendTask, and the listener supplies a printer each time receipt or
     * report text is printed.
     */
    public CHECKBOX_KASSA(FPHttpConnection connection, OnGetPrinterListener onGetPrinterListener, HashMap<String, String> config) {
        super(null, null);
        this.mConfig = config;
        this.mConnection = connection;
        mOnGetPrinterListener = onGetPrinterListener;
    }

    /**
     * Disconnects only a printer still held in mPrinter, which printText leaves set only when
     * printing threw; failures are printed, not rethrown.
     */
    @Override
    public void disconnect() {
        try {
            if (mPrinter != null) {
                mPrinter.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "" when there is no config map or the key is absent; a key present with a null value
     * returns null.
     */
    private String getConfig(String key) {
        if (mConfig == null) {
            return "";
        }
        if (mConfig.containsKey(key)) {
            return mConfig.get(key);
        }

        return "";
    }

    private String getToken() {
        return getConfig("token");
    }

    private String getLicense() {
        return getConfig("license");
    }

    /**
     * Queries the cash register info; the single Package parsed from the response is passed to
     * onSuccess.
     */
    @Override
    public void checkStatus() {
        mRequest = new GetInfoRequest
                .Builder(getToken(), getLicense())
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                GetInfoResponse getInfoResponse = new GetInfoResponse(responseData);
                Package pkg = getInfoResponse.getPackage();
                mOnSendListener.onSuccess(new Package[]{pkg});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };
    }

    @Override
    public void resetError() {
        fake();
    }

    /**
     * from and to set the report's date range. On success the report text is printed and onSuccess
     * gets an empty array; success is reported even when printText finds no printer.
     */
    @Override
    public void printPeriodReport(Calendar from, Calendar to, boolean detailed) {
        mRequest = new GetPeriodicalReportRequest
                .Builder(getToken(), getLicense())
                .setDateFrom(from)
                .setDateTo(to)
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                GetPeriodicalReportResponse getPeriodicalReportResponse = new GetPeriodicalReportResponse(responseData);
                printText(getPeriodicalReportResponse.getString());
                mOnSendListener.onSuccess(new Package[]{});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };
    }

    @Override
    public void repeatLast() {
        fake();
    }

    @Override
    public void cancelLastOperation() {
        fake();
    }

    @Override
    public void setDate(int year, byte month, byte day) {
        fake();
    }

    @Override
    public void setTime(byte hour, byte minute, byte second) {
        fake();
    }

    /**
     * Shared by resetError, repeatLast, cancelLastOperation, setDate and setTime: the FakeRequest
     * carries a fixed refusal text, and the listener from createFakeOnHttpRequestListener reports
     * the FakeResponse text as a success package.
     */
    private void fake() {
        mRequest = new FakeRequest
                .Builder()
                .setText("Метод запрещен!")
                .build();
        createFakeOnHttpRequestListener();
    }

    @Override
    public void moneyIn(double value, String name) {
        generateMoneyMove(value, name, false);
    }

    @Override
    public void moneyOut(double value, String name) {
        generateMoneyMove(value, name, true);
    }

    /**
     * @param value amount, sent multiplied by 100
     * @param name  label of the operation
     * @param isOut false is replenishment, true is withdrawal
     */
    private void generateMoneyMove(double value, String name, boolean isOut) {
        // Amount is sent in hundredths, rounded to the nearest, so 0.29 becomes 29. A withdrawal
        // is sent as a negative value, e.g. moneyOut(5.0) sends -500.
        mRequest = new CreateServiceRequest
                .Builder(getToken())
                .setLabel(name)
                .setValue((isOut ? -1 : 1) * ((int) Math.round(value * 100)))
                .build();

        // The service call only creates a receipt; its text is fetched and printed by
        // getReceiptText with the returned id. complete stays empty here because the last stage,
        // or onError in this stage, reports completion.
        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                CreateServiceResponse createServiceResponse = new CreateServiceResponse(responseData);
                String id = createServiceResponse.getReceiptId();
                getReceiptText(id, 3);
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
                mOnSendListener.complete(false);
            }

            @Override
            public void complete(boolean status) {

            }
        };
    }

    private void getReceiptText(String id, int tryCount) {
        getReceiptText(id, tryCount, null);
    }

    /**
     * Fetches a receipt's text and prints it, retrying failed fetches 5 s apart: tryCount 3 gives
     * up to 4 requests. It sends at once, using the caller's listener kept from the previous step.
     * A previousError given here is reported together with the last fetch error if every try
     * fails, and dropped if a fetch succeeds.
     */
    private void getReceiptText(final String id, final int tryCount, final Package previousError) {
        mRequest = new GetReceiptTextRequest
                .Builder(getToken(), id)
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {

            @Override
            public void success(ResponseData responseData) {
                GetReceiptTextResponse getReceiptTextResponse = new GetReceiptTextResponse(responseData);
                printText(getReceiptTextResponse.getString());
                mOnSendListener.onSuccess(new Package[]{});
            }

            @Override
            public void onError(Package error) {
                // The next request is sent 5 s after this callback, which returns at once.
                if (tryCount > 0) {
                    runAfter(5000, new Runnable() {
                        @Override
                        public void run() {
                            getReceiptText(id, tryCount - 1, previousError);
                        }
                    });
                } else if (previousError != null) {
                    // The error passed in from the create step and the last fetch error both go to
                    // the caller, the earlier one first.
                    mOnSendListener.onError(new Package[]{previousError, error}, new Package[]{}, new Package[]{});
                } else {
                    mOnSendListener.onError(new Package[]{error}, new Package[]{}, new Package[]{});
                }
            }

            @Override
            public void complete(boolean status) {
                // A failed try that will be retried must not end the operation, so complete is
                // forwarded only on success or on the last try. Example: with tryCount 1 a failure
                // stays silent, and the retry with 0 forwards its status.
                if (tryCount <= 0 || status) {
                    mOnSendListener.complete(status);
                }
            }

            // Empty so that the caller sees prepareSend once, from the operation's first stage,
            // and not again for each fetch.
            @Override
            public void prepareSend() {

            }
        };
        // Sends straight away; the stage that called this method already had its own listener
        // captured by its SendTask, so replacing mOnHttpRequestListener here does not disturb it.
        send(mOnSendListener);
    }

    @Override
    public void printXReport() {
        generateXReport();
    }

    /**
     * Creates an X report; the success callback then fetches and prints its text through
     * getReportText. A failure of this create step ends the operation here with complete(false).
     */
    private void generateXReport() {
        mRequest = new CreateXReportRequest
                .Builder(getToken())
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                CreateXReportResponse createXReportResponse = new CreateXReportResponse(responseData);
                String reportId = createXReportResponse.getReportId();
                getReportText(reportId);
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
                mOnSendListener.complete(false);
            }

            @Override
            public void complete(boolean status) {

            }
        };
    }

    /**
     * Second stage of the X report: a single fetch with no retry, whose complete ends the
     * operation.
     */
    private void getReportText(String id) {
        mRequest = new GetReportTextRequest
                .Builder(getToken(), id)
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {

            }

            @Override
            public void success(ResponseData responseData) {
                GetReportTextResponse getReportTextResponse = new GetReportTextResponse(responseData);
                printText(getReportTextResponse.getString());
                mOnSendListener.onSuccess(new Package[]{});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };

        send(mOnSendListener);
    }


    /**
     * Also used by getDateTime; unlike the chained stages, this listener forwards prepareSend and
     * complete directly.
     */
    private void createFakeOnHttpRequestListener() {
        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                FakeResponse fakeResponse = new FakeResponse(responseData);
                Package pack = new Package();
                pack.setSuccess(fakeResponse.getString());
                mOnSendListener.onSuccess(new Package[]{pack});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };
    }


    /**
     * With no printer from OnGetPrinterListener this returns without printing and without telling
     * the caller, whose success report still follows.
     */
    private void printText(String text) {
        mPrinter = mOnGetPrinterListener.getPrinter();
        if (mPrinter == null) {
            return;
        }

        try {
            Charset charset = Charset.forName(Printer.getPrinterCharset());

            List<byte[]> bytesList = new ArrayList<>();

            // Turns every CR into LF, then collapses pairs of LFs in a single pass: "a\r\nb"
            // becomes "a\n\nb" and then "a\nb", while four LFs in a row become two.
            text = text.replace("\r", "\n").replace("\n\n", "\n");
            text = text + "\n\n\n"; // feed paper before the cut

            byte[] bytes = text.getBytes(charset);
            int index = 0;
            // Bytes go to the printer in pieces of at most 127: for example, 300 bytes make chunks
            // of 127, 127 and 46.
            int chunkSize = 127;
            while (index < bytes.length) {
                // the last chunk may be shorter
                if (index + chunkSize >= bytes.length) {
                    chunkSize = bytes.length - index;
                }

                bytesList.add(Arrays.copyOfRange(bytes, index, index + chunkSize));
                index += chunkSize;
            }

            bytesList.add(Printer.CUT_PAPER); //we add cmd for cut here

            byte[][] posBytes = new byte[bytesList.size()][];
            bytesList.toArray(posBytes);

            mPrinter.printText(posBytes);
            // mPrinter is cleared only after both the print and the flush succeed, which is why
            // disconnect acts only on a print that threw.
            mPrinter.flush(true);
            mPrinter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the shift, which yields the Z report id; printClosedShift then fetches and prints
     * that report with tryCount 15. The empty complete here leaves completion to the later stage,
     * or to onError in this stage.
     */
    @Override
    public void printZReport() {
        mRequest = new CloseShiftRequest
                .Builder(getToken(), getLicense())
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                CloseShiftResponse closeShiftResponse = new CloseShiftResponse(responseData);
                String reportId = closeShiftResponse.getZReportId();
                printClosedShift(reportId, 15);
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
                mOnSendListener.complete(false);
            }

            @Override
            public void complete(boolean status) {

            }
        };

    }

    /**
     * Each call waits 2 s before sending, and a failed fetch calls this again with one try fewer,
     * so tryCount 15 allows 16 fetches about 2 s apart; only the last failure is reported. Success
     * prints the text and completes with true. A negative tryCount reports a fixed error and
     * completes with false without sending.
     */
    private void printClosedShift(final String id, final int tryCount) {
        if (tryCount < 0) {
            Package pack = new Package();
            pack.setError("Створення Z-Звіту та закриття поточної зміни!\nПеревірте статус поточної зміни");
            mOnSendListener.onError(new Package[]{pack}, null, null);
            mOnSendListener.complete(false);
            return;
        }

        mRequest = new GetReportTextRequest
                .Builder(getToken(), id)
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {

            }

            @Override
            public void success(ResponseData responseData) {
                GetReportTextResponse getReportTextResponse = new GetReportTextResponse(responseData);
                printText(getReportTextResponse.getString());
                mOnSendListener.onSuccess(new Package[]{});
                mOnSendListener.complete(true);
            }

            @Override
            public void onError(Package error) {
                // A retry goes through printClosedShift again, so it also waits 2 s before
                // sending.
                if (tryCount > 0) {
                    printClosedShift(id, tryCount - 1);
                } else {
                    mOnSendListener.onError(new Package[]{error}, null, null);
                    mOnSendListener.complete(false);
                }
            }

            @Override
            public void complete(boolean status) {

            }
        };

        // wait 2 sec before requesting the report text
        runAfter(2000, new Runnable() {
            @Override
            public void run() {
                send(mOnSendListener);
            }
        });
    }

    @Override
    public void getProductList(int max, int startPos) {
        // not use
    }

    /**
     * Asks for up to 100 receipts in descending order. The list goes to the onExecuteListener
     * given here, while errors and completion go to the listener later passed to send.
     */
    @Override
    public void getCurrentShiftOrderList(final OnExecuteListener onExecuteListener) {
        mRequest = new GetReceiptListRequest
                .Builder(getToken())
                .setLimit(100)
                .setDesc()
                .build();
        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                GetReceiptListResponse getReceiptListResponse = new GetReceiptListResponse(responseData);
                Package pack = new Package();
                pack.setSuccess(getReceiptListResponse.getOrderList());
                onExecuteListener.onSuccess(new Package[]{pack});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };
    }

    /**
     * The cashier's shift info goes to onExecuteListener as a success package; errors and
     * completion go to the send listener, as in getCurrentShiftOrderList.
     */
    @Override
    public void getCurrentShift(final OnExecuteListener onExecuteListener) {
        mRequest = new GetCashierShiftRequest
                .Builder(getToken())
                .build();
        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                GetCashierShiftResponse getCashierShiftResponse = new GetCashierShiftResponse(responseData);

                Package pack = new Package();
                pack.setSuccess(getCashierShiftResponse.getShiftInfo());
                onExecuteListener.onSuccess(new Package[]{pack});
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
            }

            @Override
            public void complete(boolean status) {
                mOnSendListener.complete(status);
            }
        };
    }

    @Override
    public void removeAllProducts() {
        // not use
    }


    @Override
    public void registerAs(int type, int count) {
        // not use
    }

    @Override
    public void clear() {
        // not use
    }

    /**
     * Builds the item for the next saleProduct into mSellProduct; quantity stays 0 until
     * saleProduct sets it. A name whose first #-separated part passes isUKTZED is split:
     * "1234567890#Tea#Green" gives uktzed "1234567890" and name "Tea#Green". Any other name is
     * kept whole.
     */
    @Override
    public void putProduct(final int productCode, String productName, boolean isPiece, boolean isService, boolean isAddition, boolean isCheckNotExciseCode, int taxGroup, int exciseCodeCount, int price, final long quantity, int discount, boolean isDiscountPercent) {

        final String code = "" + productCode;

        String uktzed = "";
        String name = "";
        // split drops trailing empty parts, so "1234567890#" yields a single part and the name is
        // kept whole.
        String[] nameParts = productName.split("#");
        if (nameParts.length > 1 && isUKTZED(nameParts[0])) {
            uktzed = nameParts[0];
            for (int i = 1; i < nameParts.length; i++) {

                if (i > 1) {
                    name += '#';
                }

                name += nameParts[i];
            }
        }
        if (!name.equals("")) {
            productName = name;
        }

        try {
            mSellProduct = new JSONObject();
            mSellProduct.put("quantity", 0);
            mSellProduct.put("is_return", false);

            JSONObject good = new JSONObject();

            good.put("code", code);
            good.put("name", productName);
            good.put("excise_barcodes", new JSONArray());
            good.put("price", price);

            // The tax array is added only for a positive group, and uktzed only when one was split
            // off the name.
            if (taxGroup > 0) {
                JSONArray tax = new JSONArray();
                tax.put(taxGroup);
                good.put("tax", tax);
            }
            if (!uktzed.equals("")) {
                good.put("uktzed", uktzed);
            }
            mSellProduct.put("good", good);
        } catch (Exception ignored) {
            mSellProduct = new JSONObject();
        }
    }

    /**
     * True only for exactly ten ASCII digits.
     */
    private boolean isUKTZED(String val) {
        if (val.length() != 10) {
            return false;
        }
        return val.matches("[0-9]+");
    }

    @Override
    public void lineFeed() {
        // not use
    }

    /**
     * Opens a shift and then polls its status through getOpenedShiftStatus, starting at 3; a
     * failed open reports the error and completes with false here.
     */
    @Override
    public void openNewShift() {
        mRequest = new OpenShiftRequest
                .Builder(getToken(), getLicense())
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                OpenShiftResponse openShiftResponse = new OpenShiftResponse(responseData);
                String shiftId = openShiftResponse.getShiftId();

                getOpenedShiftStatus(shiftId, 3);
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
                mOnSendListener.complete(false);
            }

            @Override
            public void complete(boolean status) {

            }
        };
    }

    /**
     * Polls the shift 2 s after each call. Starting at 3, polls run with 3, 2, 1 and 0; a call
     * with -1 sends nothing and reports a fixed error, so there are at most 4 polls. A request
     * error ends the operation at once with no retry.
     */
    private void getOpenedShiftStatus(final String shiftId, final int tryCount) {
        if (tryCount < 0) {
            Package pack = new Package();
            pack.setError("Помилка відкриття нової зміни!\nПеревірте статус поточної зміни");
            mOnSendListener.onError(new Package[]{pack}, null, null);
            mOnSendListener.complete(false);
            return;
        }
        mRequest = new GetShiftRequest
                .Builder(getToken())
                .setShiftId(shiftId)
                .build();

        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {

            }

            @Override
            public void success(ResponseData responseData) {
                GetShiftResponse getShiftResponse = new GetShiftResponse(responseData);
                // An opened shift ends with success. A shift still in the created state is polled
                // again with one try fewer. Any other state reports the error text the response
                // carries.
                if (getShiftResponse.isOpened()) {
                    Package pack = new Package();
                    pack.setSuccess("Зміну відкрито");
                    mOnSendListener.onSuccess(new Package[]{pack});
                    mOnSendListener.complete(true);
                } else if (getShiftResponse.isCreated()) {
                    getOpenedShiftStatus(shiftId, tryCount - 1);
                } else {
                    Package pack = new Package();
                    pack.setError(getShiftResponse.getInitialTransactionError());
                    mOnSendListener.onError(new Package[]{pack}, null, null);
                    mOnSendListener.complete(false);
                }
            }

            @Override
            public void onError(Package error) {
                mOnSendListener.onError(new Package[]{error}, null, null);
                mOnSendListener.complete(false);
            }

            @Override
            public void complete(boolean status) {

            }
        };

        // wait 2 sec before checking the shift status
        runAfter(2000, new Runnable() {
            @Override
            public void run() {
                send(mOnSendListener);
            }
        });
    }

    @Override
    public int getReceiptStatus() {
        return 0; // not use
    }

    @Override
    public int getGoodsRecUsed() {
        return 0; // not use
    }

    /**
     * Starts a new sell builder and drops any earlier one. The UUID given here is what createSell
     * falls back on when the create call fails.
     */
    @Override
    public void openReceipt(boolean isRefund, String uuidNumber) {
        mCreateSellRequestBuilder = new CreateSellRequest
                .Builder(getToken(), isRefund)
                .setUUID(uuidNumber);
    }

    /**
     * Sets the quantity on the item from putProduct and adds that item to the open receipt;
     * putProduct and openReceipt must have run first.
     */
    @Override
    public void saleProduct(boolean isUUID, long productCode, boolean isDiscountPercent, int quantity, boolean isAddition, int discount, boolean isPiece) {
        try {
            mSellProduct.put("quantity", quantity);
            mCreateSellRequestBuilder.addProduct(mSellProduct);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the stamp to excise_barcodes of the item built by the last putProduct, and returns
     * quietly when that item has no good or no such array.
     */
    @Override
    public void printExciseStamp(String exciseStamp) {
        JSONObject good = mSellProduct.optJSONObject("good");
        if (good == null) {
            return;
        }

        JSONArray exciseBarcodes = good.optJSONArray("excise_barcodes");
        if (exciseBarcodes == null) {
            return;
        }

        exciseBarcodes.put(exciseStamp);
    }

    @Override
    public void cancelReceipt() {

    }

    /**
     * Finishes the receipt with one payment and builds the sell request; createSell then sets its
     * callbacks, and the caller must still call send.
     */
    @Override
    public void closeReceipt(int paymentType, long amount, boolean isDiscountPercent, long discountValue) {
        // The payment is never less than the receipt total; a larger amount is kept as is.
        // Example: total 1500 with amount 0 sends 1500.
        if (amount < mCreateSellRequestBuilder.getAmountTotal()) {
            amount = mCreateSellRequestBuilder.getAmountTotal();
        }
        // 2 - card, 0 - cash, otherwise cashless
        final JSONObject payment;
        if (paymentType == 2) {
            payment = getCardPayment(amount);
        } else if (paymentType == 0) {
            payment = getCashPayment(amount);
        } else {
            payment = getCashlessPayment(amount);
        }

        mRequest = mCreateSellRequestBuilder
                .addPayment(payment)
                .build();
        createSell();

    }

    /**
     * The create call's own complete stays empty; completion comes from getReceiptText or from the
     * no-UUID error path below.
     */
    private void createSell() {
        mOnHttpRequestListener = new AbstractHttpRequestListener() {
            @Override
            public void prepareSend() {
                mOnSendListener.prepareSend();
            }

            @Override
            public void success(ResponseData responseData) {
                CreateSellResponse createSellResponse = new CreateSellResponse(responseData);
                final String id = createSellResponse.getReceiptId();

                // After a successful create, the text is fetched 2 s later with tryCount 5, which
                // gives up to 6 fetches 5 s apart.
                runAfter(2000, new Runnable() {
                    @Override
                    public void run() {
                        getReceiptText(id, 5);
                    }
                });
            }

            @Override
            public void onError(Package error) {
                // With a UUID, the text is fetched under that UUID and the create error is carried
                // along: a successful fetch prints the receipt and reports success, and if every
                // fetch fails both errors are reported. With no UUID the create error ends the
                // operation.
                String receiptUUID = mCreateSellRequestBuilder.getUUID();
                if (receiptUUID == null || receiptUUID.equals("")) {
                    mOnSendListener.onError(new Package[]{error}, new Package[]{}, new Package[]{});
                    mOnSendListener.complete(false);
                } else {
                    getReceiptText(receiptUUID, 5, error);

                }
            }

            @Override
            public void complete(boolean status) {

            }
        };
    }

    /**
     * The three payment builders differ only in type and label; value is the amount closeReceipt
     * settled on. A JSON failure is printed and the partly filled object is still returned.
     */
    private JSONObject getCashPayment(long val) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("type", "CASH");
            payment.put("value", val);
            payment.put("label", "Готівка");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payment;
    }

    private JSONObject getCardPayment(long val) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("type", "CARD");
            payment.put("value", val);
            payment.put("label", "Картка");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payment;
    }

    private JSONObject getCashlessPayment(long val) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("type", "CASHLESS");
            payment.put("value", val);
            payment.put("label", "CASHLESS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payment;
    }

    /**
     * Builds the same refusal as fake(), written out inline.
     */
    @Override
    public void getDateTime() {
        mRequest = new FakeRequest
                .Builder()
                .setText("Метод запрещен!")
                .build();
        createFakeOnHttpRequestListener();
    }

    /**
     * Waits off the main thread, then runs the step on the main thread, where the caller's
     * listener gets its results, as after a send.
     */
    private void runAfter(final long millis, final Runnable step) {
        // Each call sleeps on a new thread so the main thread is not blocked; an interrupt ends
        // the wait early and the step is still posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Posting to the main looper puts the step on the same thread as AsyncTask's
                // onPreExecute and onPostExecute callbacks.
                new Handler(Looper.getMainLooper()).post(step);
            }
        }).start();
    }

    /**
     * Stores the caller's listener for every callback of the operation, then runs the last built
     * request on a new SendTask.
     */
    @Override
    public void send(OnSendListener onSendListener) {
        mOnSendListener = onSendListener;
        // No operation built a request (FP skips a period report whose start is after its end):
        // the send completes at once with nothing sent, as an empty queue does on MINI_TXX_FPXX.
        if (mRequest == null) {
            onSendListener.complete(true);
            return;
        }
        new SendTask(mOnHttpRequestListener).execute(mRequest.getRequestData());

    }


    /**
     * Runs one request: prepareSend on the main thread first, then the HTTP call through
     * mConnection on a background thread, then success or error and then complete back on the main
     * thread.
     */
    private class SendTask extends AsyncTask<RequestData, Object, ResponseData> {

        /**
         * Captured when the task is created, so a success callback that builds and sends the next
         * step still has complete called on this task's own listener. This is why first stages
         * with a following step leave complete empty.
         */
        private OnHttpRequestListener mOnHttpRequestListener;

        public SendTask(OnHttpRequestListener onHttpRequestListener) {
            mOnHttpRequestListener = onHttpRequestListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mOnHttpRequestListener != null) {
                mOnHttpRequestListener.prepareSend();
            }
        }

        @Override
        protected void onPostExecute(ResponseData data) {
            super.onPostExecute(data);
            clear();
            if (mOnHttpRequestListener != null) {
                // A response that is not successful goes to error(data); complete then follows
                // with the same success flag in both cases.
                if (data.isSuccess()) {
                    mOnHttpRequestListener.success(data);
                } else {
                    mOnHttpRequestListener.error(data);
                }
                mOnHttpRequestListener.complete(data.isSuccess());
            }
        }

        @Override
        protected ResponseData doInBackground(RequestData... requestData) {
            // Runs on the background thread; the returned response is handed to onPostExecute.
            return mConnection.execute(requestData[0]);
        }
    }


}
