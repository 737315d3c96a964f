/*
 * Keeps one cash shift of the terminal. find loads the newest non-deleted row of a status.
 * getShiftTotals groups the shift's paid orders by payment method, adds money in and out from
 * payments, merges the amounts the user entered and computes the closing balance and difference.
 * Those totals, debet, credit, balanceOut and difference live only in the object, so
 * getShiftTotals must run before recalcFinishBalance, finishShift or the X and Z reports; until
 * then shiftTotals is empty. finishShift posts the totals as "closeshift" and marks the local row
 * closed on success, while update replaces the table with the server's rows.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.Printer;

/**
 * Cash shift of the terminal. Rows come from the server in the "shifts" array of the sync and
 * openshift replies; finishShift closes the shift through the "closeshift" action.
 */
public class Shift extends ObjGSCafe {

    /**
     * Values of the status column; find selects by them, and a new object starts as opened.
     */
    public final static int STATUS_OPENED = 0;
    public final static int STATUS_CLOSED = 1;

    /** Payment method of cash, the one FragmentFinish edits. */
    public final static long PAYMENT_METHOD_CASH = 2;

    /**
     * Key of the id in a server item; the other fields of an item are read under the column names,
     * as update shows.
     */
    public final static String JSON_ID = "shift_id";
    public final static String COL_ID = "_id";
    public final static String COL_STATUS = "status";
    public final static String COL_BALANCE_IN = "balance_in";
    public final static String COL_BALANCE_IN_LAST = "balance_in_last";
    public final static String COL_BALANCE_OUT = "balance_out";
    public final static String COL_DATE_ADDED = "date_added";
    public final static String COL_DATE_CLOSED = "date_closed";
    public final static String COL_DEL = "isdel";

    public final static String TABLE_SHIFT = "table_shift";

    /**
     * _id stays 0 when find matched no row, which isLoaded reads as no shift; userId is only sent
     * with closeshift.
     */
    private long _id, userId;
    private int status = STATUS_OPENED;
    /**
     * difference, debet and credit have no column; getShiftTotals and recalcFinishBalance compute
     * them each time.
     */
    private double balanceIn, balanceInLast, balanceOut, difference, debet, credit;
    private String dateAdded = "", dateClosed = "";
    /**
     * Empty until getShiftTotals, so a report or closeshift made before it carries no per-method
     * rows.
     */
    private ShiftTotal[] shiftTotals = new ShiftTotal[0];

    public Shift(Context context, DB db) {
        super(context, db);
    }

    /**
     * The newest open shift, or an unloaded object. Its id becomes ActivityMain.currentShiftId
     * (0 when none is open), which new orders and payments are stamped with.
     */
    public static Shift getOpened(Context context, DB db) {
        Shift shift = find(context, db, STATUS_OPENED);
        // Set even when nothing matched, so with no open shift the global becomes 0 rather than
        // keeping an old id.
        ActivityMain.currentShiftId = shift._id;
        return shift;
    }

    /**
     * The newest closed shift, or an unloaded object with balances 0.
     */
    public static Shift getClosed(Context context, DB db) {
        return find(context, db, STATUS_CLOSED);
    }

    /**
     * Takes the newest non-deleted row with the status by descending id; with no match the new
     * object keeps _id 0 and its default fields.
     */
    private static Shift find(Context context, DB db, int status) {
        Shift shift = new Shift(context, db);
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SHIFT + " WHERE " + COL_STATUS + " = ? AND " +
                COL_DEL + " = 0 ORDER BY " + COL_ID + " DESC LIMIT 1", new String[]{ status + "" });
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                shift._id = cursor.getLong(cursor.getColumnIndex(COL_ID));
                shift.status = status;
                shift.balanceIn = cursor.getDouble(cursor.getColumnIndex(COL_BALANCE_IN));
                shift.balanceInLast = cursor.getDouble(cursor.getColumnIndex(COL_BALANCE_IN_LAST));
                shift.balanceOut = cursor.getDouble(cursor.getColumnIndex(COL_BALANCE_OUT));
                shift.dateAdded = cursor.getString(cursor.getColumnIndex(COL_DATE_ADDED));
                shift.dateClosed = cursor.getString(cursor.getColumnIndex(COL_DATE_CLOSED));
            }
            // Closed whether or not a row matched.
            cursor.close();
        }
        return shift;
    }

    public boolean isLoaded() {
        // An id of 0 or below counts as not loaded; find leaves 0 when no row matched.
        return _id > 0;
    }

    public boolean isOpened() {
        return isLoaded() && status == STATUS_OPENED;
    }

    public boolean hasOpened() {
        return getCountOpened() > 0;
    }

    /**
     * Open orders of this shift.
     */
    public int getCountOpened() {
        // Counts orders whose shift id is this _id and whose status is opened; on an unloaded
        // shift the query looks for shift 0.
        int count = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + OrderInfo.TABLE_ORDER + " WHERE " +
                OrderInfo.COL_O_SHIFT_ID + " = ? AND " + OrderInfo.COL_O_STATUS + " = ?",
                new String[]{ _id + "", OrderInfo.STATUS_OPENED + "" });
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public long getShiftId() {
        return _id;
    }

    public double getBalanceIn() {
        return balanceIn;
    }

    public void setBalanceIn(double balanceIn) {
        this.balanceIn = balanceIn;
    }

    public double getBalanceInLast() {
        return balanceInLast;
    }

    public double getBalanceOut() {
        return balanceOut;
    }

    public double getDifference() {
        return difference;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * One row per payment method of the shift's paid orders (status above opened), with sales and
     * returns (return orders have negative totals) as positive sums. Cash is always there. The
     * encashment and cash box amounts of saved are applied by payment method; without them cash
     * starts with everything left in the box. The array is kept for recalcFinishBalance.
     */
    public ShiftTotal[] getShiftTotals(ShiftTotal[] saved) {
        ArrayList<ShiftTotal> totals = new ArrayList<>();
        ShiftTotal cash = null;
        // Per payment method, the first sum adds the totals of non-return orders and the second
        // the negated totals of return orders. For example, orders of 100 and 50 and a return of
        // -30, all in cash, give the row (2, 150, 30). Orders with payment method 0 and orders
        // still opened are left out.
        Cursor cursor = db.rawQuery("SELECT " + OrderInfo.COL_O_PAYMENT_METHOD + ", " +
                "SUM(CASE WHEN " + OrderInfo.COL_O_IS_RETURN + " > 0 THEN 0 ELSE " + OrderInfo.COL_O_TOTAL + " END), " +
                "SUM(CASE WHEN " + OrderInfo.COL_O_IS_RETURN + " > 0 THEN -" + OrderInfo.COL_O_TOTAL + " ELSE 0 END) " +
                "FROM " + OrderInfo.TABLE_ORDER + " WHERE " + OrderInfo.COL_O_SHIFT_ID + " = ? AND " +
                OrderInfo.COL_O_STATUS + " > ? AND " + OrderInfo.COL_O_PAYMENT_METHOD + " > 0 " +
                "GROUP BY " + OrderInfo.COL_O_PAYMENT_METHOD + " ORDER BY " + OrderInfo.COL_O_PAYMENT_METHOD,
                new String[]{ _id + "", OrderInfo.STATUS_OPENED + "" });
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ShiftTotal st = new ShiftTotal(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2));
                if(st.paymentMethodId == PAYMENT_METHOD_CASH) {
                    cash = st;
                }
                totals.add(st);
            }
            cursor.close();
        }
        // With no cash orders, a zero cash row is appended after the sorted rows, so the closing
        // counts always have a row to go to.
        if(cash == null) {
            cash = new ShiftTotal(PAYMENT_METHOD_CASH, 0, 0);
            totals.add(cash);
        }
        // Fills debet and credit, which getExpectedCash reads next.
        loadPayments();
        // Default count: no encashment and the whole expected amount in the box. With balanceIn
        // 500, cash sales 150, returns 30, 100 in and 20 out, this is 500 + 150 - 30 + 100 - 20 =
        // 700.
        cash.cashbox = getExpectedCash(cash);
        for(ShiftTotal st : totals) {
            // One PaymentMethod lookup per row, for the name shown and printed.
            st.description = new PaymentMethod(context, db, st.paymentMethodId).getName();
            // A saved entry replaces both counts, the computed cash default included. A method
            // missing from saved keeps its defaults, and a saved method with no row here is
            // dropped.
            if(saved != null) {
                for(ShiftTotal s : saved) {
                    if(s.paymentMethodId == st.paymentMethodId) {
                        st.encashment = s.encashment;
                        st.cashbox = s.cashbox;
                    }
                }
            }
        }
        shiftTotals = totals.toArray(new ShiftTotal[0]);
        // Run at once so balanceOut and difference match the counts just set.
        recalcFinishBalance();
        return shiftTotals;
    }

    /**
     * Sums debet and credit of the shift's payments. The oldest one is left out when it is the
     * reason 1 opening surplus or shortage already counted in balanceIn to the cent, as FragmentFinish
     * does.
     */
    private void loadPayments() {
        // Reset first so repeated calls do not add the payments twice.
        debet = 0;
        credit = 0;
        Payment[] payments = Payment.getPayments(context, db);
        if(payments != null) {
            for(int i = 0; i < payments.length; i++) {
                Payment p = payments[i];
                // Example: last closing 400, an opening payment of 100 in and balanceIn 500 give
                // |400 + 100 - 0 - 500| = 0, so the payment is skipped. The 0.005 margin absorbs
                // double rounding below half a cent.
                if(i == payments.length - 1 && p.getPaymentReasonId() == 1 &&
                        Math.abs(balanceInLast + p.getDebet() - p.getCredit() - balanceIn) < 0.005) {
                    continue;
                }
                debet += p.getDebet();
                credit += p.getCredit();
            }
        }
    }

    private double getExpectedCash(ShiftTotal cash) {
        return balanceIn + cash.saleAmount - cash.returnAmount + debet - credit;
    }

    /**
     * The cash counted (encashment plus cash box) against the cash expected (opening balance,
     * cash sales less returns, money in less money out). What stays in the box is the closing
     * balance the next shift opens against.
     */
    public void recalcFinishBalance() {
        // Only the cash row sets the two values; with no cash row, as before getShiftTotals, they
        // keep their last values.
        for(ShiftTotal st : shiftTotals) {
            if(st.paymentMethodId == PAYMENT_METHOD_CASH) {
                balanceOut = st.cashbox;
                // Positive means a surplus, negative a shortage. Expected 700, encashment 600 and
                // 90 left in the box give balanceOut 90 and difference 690 - 700 = -10.
                difference = st.encashment + st.cashbox - getExpectedCash(st);
            }
        }
    }

    /**
     * Sends "closeshift". On success the row is marked closed with its closing balance and date.
     * The listener always gets the reply's error text, "" when there is none.
     */
    public void finishShift(String comment, final OnShiftCloseCompleteListener listener) {
        // Taken once, so the date sent and the date stored locally are the same string.
        final String date = Common.getDateTime();
        JSONArray totals = new JSONArray();
        // One object per row of the last getShiftTotals call.
        for(ShiftTotal st : shiftTotals) {
            JSONObject item = new JSONObject();
            Common.putLongToJSON(item, "paymentMethodId", st.paymentMethodId);
            Common.putValueToJSON(item, "saleAmount", st.saleAmount);
            Common.putValueToJSON(item, "returnAmount", st.returnAmount);
            Common.putValueToJSON(item, "encashment", st.encashment);
            Common.putValueToJSON(item, "cashbox", st.cashbox);
            totals.put(item);
        }
        Api api = new Api(context);
        Api.PostData postData = api.makePostData();
        postData.putValue("shiftId", _id);
        postData.putValue("userId", userId);
        postData.putValue("comment", comment);
        postData.putValue("balanceIn", balanceIn);
        // balanceOut and difference go out as last computed; after changing counts through the
        // setters, recalcFinishBalance must run first.
        postData.putValue("balanceOut", balanceOut);
        postData.putValue("difference", difference);
        postData.putValue("dateClosed", date);
        postData.putValue("totals", totals);
        api.sendData("closeshift", postData, new Api.OnSendDataFinish() {
            @Override
            public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean success) {
                // The object and the row change only on success; on failure the shift stays open
                // and can be sent again.
                if(success) {
                    status = STATUS_CLOSED;
                    dateClosed = date;
                    ContentValues cv = new ContentValues();
                    cv.put(COL_STATUS, STATUS_CLOSED);
                    cv.put(COL_BALANCE_OUT, balanceOut);
                    cv.put(COL_DATE_CLOSED, date);
                    // Only the row with this id is touched; once it is closed, the next getOpened
                    // no longer finds it.
                    db.update(TABLE_SHIFT, cv, COL_ID + " = ?", new String[]{ _id + "" });
                }
                // Called on both outcomes, after any row update.
                listener.onShiftCloseComplete(success, result.getError());
            }
        });
    }

    public byte[][] getXPrintBytes() {
        // X and Z reports differ only in the title; printing a Z report does not close the shift.
        return getReportBytes("X-ОТЧЕТ");
    }

    public byte[][] getZPrintBytes() {
        return getReportBytes("Z-ОТЧЕТ");
    }

    /**
     * Title, shift, the sales and returns per payment method, then the cash lines, each value
     * right-aligned to the printer width; feed and cut as on a receipt.
     */
    private byte[][] getReportBytes(String title) {
        // Width and charset come from Printer's settings, the same for both report kinds.
        int width = Printer.getMaxPrintChars();
        Charset charset = Charset.forName(Printer.getPrinterCharset());
        String rule = "";
        // A rule of exactly width dashes.
        while(rule.length() < width) {
            rule += "-";
        }
        String text = printLine("Смена", _id + "", width) + printLine("Открыта", dateAdded, width) +
                printLine("Дата", Common.getDateTime(), width) + rule + "\n";
        // One name line and two indented lines per payment method, in shiftTotals order.
        for(ShiftTotal st : shiftTotals) {
            text += st.description + "\n" + printLine(" Продажа", Common.numFormat(st.saleAmount, 2), width) +
                    printLine(" Возврат", Common.numFormat(st.returnAmount, 2), width);
        }
        text += rule + "\n" + printLine("Начальный остаток", Common.numFormat(balanceIn, 2), width) +
                printLine("Внесено", Common.numFormat(debet, 2), width) +
                printLine("Выдано", Common.numFormat(credit, 2), width);
        // The encashment line is printed only for the cash row, so it is missing before
        // getShiftTotals.
        for(ShiftTotal st : shiftTotals) {
            if(st.paymentMethodId == PAYMENT_METHOD_CASH) {
                text += printLine("Инкассация", Common.numFormat(st.encashment, 2), width);
            }
        }
        text += printLine("Остаток в кассе", Common.numFormat(balanceOut, 2), width) +
                printLine("Разница", Common.numFormat(difference, 2), width) + "\n\n\n";

        // Alignment commands and text go in separate chunks in print order; the cut command is
        // added only when the setting asks for it.
        ArrayList<byte[]> bytes = new ArrayList<>();
        bytes.add(Printer.SET_CENTER);
        bytes.add((title + "\n").getBytes(charset));
        bytes.add(Printer.SET_LEFT);
        bytes.add(text.getBytes(charset));
        if(Printer.getUseCutter()) {
            bytes.add(Printer.CUT_PAPER);
        }
        byte[][] out = new byte[bytes.size()][];
        bytes.toArray(out);
        return out;
    }

    private static String printLine(String label, String value, int width) {
        // Pads the label with spaces until label and value fill width characters: with width 32,
        // "Смена" and "12" get 25 spaces. Longer pairs are not cut and run past the width. Length
        // is counted in chars, not in bytes of the charset.
        while((label + value).length() < width) {
            label += " ";
        }
        return label + value + "\n";
    }

    /**
     * Mirrors the server's "shifts" array like the other models: every row is flagged deleted,
     * each item is upserted with isdel 0 and rows still flagged are removed. Nothing changes when
     * the status is false.
     */
    @Override
    public void update(Api.Result result) {
        if(result.getStatus()) {
            // The flagging, the upserts and the delete commit together.
            db.beginTransactionNonExclusive();
            // Flags every row; INSERT OR REPLACE on the primary key writes each server item back
            // with isdel 0.
            db.execSQL("UPDATE `" + TABLE_SHIFT + "` SET `" + COL_DEL + "` = 1");
            SQLiteStatement stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO " + TABLE_SHIFT + " ( " +
                            "`" + COL_ID + "`, "
                            + "`" + COL_STATUS + "`, "
                            + "`" + COL_BALANCE_IN + "`, "
                            + "`" + COL_BALANCE_IN_LAST + "`, "
                            + "`" + COL_BALANCE_OUT + "`, "
                            + "`" + COL_DATE_ADDED + "`, "
                            + "`" + COL_DATE_CLOSED + "`, "
                            + "`" + COL_DEL + "` "
                            + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, 0 )");
            // A missing array counts as empty, which ends with every row deleted.
            JSONArray items = result.getValue("shifts", new JSONArray());
            for(int i = 0; i < items.length(); i++) {
                JSONObject item;
                try {
                    item = items.getJSONObject(i);
                } catch(JSONException e) {
                    e.printStackTrace();
                    // A bad item is skipped, so its row stays flagged and is deleted below.
                    continue;
                }
                // Missing fields default to id 0, status opened, zero balances and empty dates.
                stmt.bindLong(1, Common.getLongFromJSON(item, JSON_ID, 0));
                stmt.bindLong(2, Common.getValueFromJSON(item, COL_STATUS, STATUS_OPENED));
                stmt.bindDouble(3, Common.getValueFromJSON(item, COL_BALANCE_IN, 0.0));
                stmt.bindDouble(4, Common.getValueFromJSON(item, COL_BALANCE_IN_LAST, 0.0));
                stmt.bindDouble(5, Common.getValueFromJSON(item, COL_BALANCE_OUT, 0.0));
                stmt.bindString(6, Common.getValueFromJSON(item, COL_DATE_ADDED, ""));
                stmt.bindString(7, Common.getValueFromJSON(item, COL_DATE_CLOSED, ""));
                stmt.execute();
                stmt.clearBindings();
            }
            // Rows the server no longer sends are removed, including a row closed only locally.
            db.execSQL("DELETE FROM `" + TABLE_SHIFT + "` WHERE `" + COL_DEL + "` = 1");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public static ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> result = new ArrayList<String>();
        switch(version) {
            // Version 10 creates the table; any other version adds nothing.
            case 10: {
                result.add("CREATE TABLE `" + TABLE_SHIFT + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_STATUS + "` INTEGER DEFAULT 0," +
                        "`" + COL_BALANCE_IN + "` REAL DEFAULT 0.0," +
                        "`" + COL_BALANCE_IN_LAST + "` REAL DEFAULT 0.0," +
                        "`" + COL_BALANCE_OUT + "` REAL DEFAULT 0.0," +
                        "`" + COL_DATE_ADDED + "` TEXT DEFAULT ''," +
                        "`" + COL_DATE_CLOSED + "` TEXT DEFAULT ''," +
                        "`" + COL_DEL + "` INTEGER DEFAULT 0)");
                break;
            }
        }
        return result;
    }

    /**
     * Sums of one payment method, with the encashment and cash box amounts the user enters. Kept
     * in a Bundle by FragmentFinish.
     */
    public static class ShiftTotal implements Serializable {
        private long paymentMethodId;
        private String description = "";
        private double saleAmount, returnAmount, encashment, cashbox;

        /**
         * Only Shift creates these; encashment and cashbox start at 0 until getShiftTotals or the
         * setters fill them.
         */
        ShiftTotal(long paymentMethodId, double saleAmount, double returnAmount) {
            this.paymentMethodId = paymentMethodId;
            this.saleAmount = saleAmount;
            this.returnAmount = returnAmount;
        }

        public long getPaymentMethodId() {
            return paymentMethodId;
        }

        public String getDescription() {
            return description;
        }

        public double getSaleAmount() {
            return saleAmount;
        }

        public double getReturnAmount() {
            return returnAmount;
        }

        public double getEncashment() {
            return encashment;
        }

        /**
         * The setters do not recompute anything; call recalcFinishBalance afterwards.
         */
        public void setEncashment(double encashment) {
            this.encashment = encashment;
        }

        public double getCashbox() {
            return cashbox;
        }

        public void setCashbox(double cashbox) {
            this.cashbox = cashbox;
        }
    }

    /**
     * Receives the outcome of finishShift, once per call.
     */
    public interface OnShiftCloseCompleteListener {
        void onShiftCloseComplete(boolean success, String error);
    }
}
