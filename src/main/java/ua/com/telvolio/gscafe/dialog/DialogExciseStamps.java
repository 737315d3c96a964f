/*
 * Shows an editable list of excise stamp codes in a dialog and hands the final list back through
 * OnExciseStampsConfirmListener. Codes arrive either from a barcode scanner or from a
 * DialogExciseStampInput opened by the add button. The scanner listener is registered only while
 * the dialog is shown. Both paths go through addNewExciseStamp, which rejects duplicates and
 * malformed codes, and the inner adapter redraws the list after each change. setEditable switches
 * to a view-only mode that hides the confirm and remove controls and ignores everything except
 * cancel.
 */
package ua.com.telvolio.gscafe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.BarcodeScanner;
import ua.com.telvolio.gscafe.R;

public class DialogExciseStamps implements View.OnClickListener {

    private static final String LOG_TAG = "dLog-dialExciseStamps";

    private Context mContext;

    private Dialog dialog;

    private OnExciseStampsConfirmListener mOnConfirmListener;

    private ListView lvExciseStamps;
    private Button btnConfirm;
    private TextView btnAdd;
    private LinearLayout llExciseStampActionInfo;

    /**
     * The very list passed to the constructor, not a copy: additions and removals here change the
     * caller's list, and onConfirm receives this same instance.
     */
    private ArrayList<String> mExciseStamps;
    private ExciseStampAdapter mExciseStampAdapter;
    private BarcodeScanner.OnBarcodeListener onBarcodeListener;

    /**
     * Read by the scan listener, onClick and the adapter's getView; false turns the dialog into a
     * read-only viewer.
     */
    private boolean isEditable = true;

    public DialogExciseStamps(Context context, ArrayList<String> exciseStamps, OnExciseStampsConfirmListener listener) {
        mContext = context;
        mOnConfirmListener = listener;
        mExciseStamps = exciseStamps;

        // prepareDialog must run before setTitle and before any public method, since they all use
        // the dialog and the views it creates.
        prepareDialog();
        setTitle("");
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * Accepts exactly ten characters with no space: "AB12345678" passes, while "AB 1234567" (a
     * space), a nine-character code or null fail. No other character rules are checked.
     */
    private boolean validateExciseStamp(String exciseStamp) {
        if (exciseStamp == null || exciseStamp.length() != 10)
            return false;
        return exciseStamp.indexOf(" ") < 0;
    }

    private boolean addNewExciseStamp(String exciseStamp) {
        // The duplicate check runs first, so a repeated code gets the duplicate message even if it
        // would also fail validation; indexOf compares with String.equals.
        if (mExciseStamps.indexOf(exciseStamp) >= 0) {
            showError("Акцизная марка уже есть в списке!");
            return false;
        }
        if (validateExciseStamp(exciseStamp)) {
            mExciseStamps.add(exciseStamp);
            // Redraws the list so the new row appears; the return value tells the input dialog
            // whether the code was accepted.
            mExciseStampAdapter.notifyDataSetChanged();
            return true;
        } else {
            showError("Неверный код акцизной марки!");
            return false;
        }
    }

    private void showError(String text) {
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        // Places the toast at the top centre, 10 pixels down, instead of the default position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                0, 10);
        toast.show();
    }

    private void prepareDialog() {
        // Scanned codes go through the same checks as typed ones; in read-only mode scans are
        // dropped silently. The deviceId and from arguments are not used.
        onBarcodeListener = new BarcodeScanner.OnBarcodeListener() {
            @Override
            public void onBarcode(int deviceId, int from, String barcode) {
                // Если мы в режиме только просмотра, то не принимаем сканированый результат
                if (isEditable)
                    addNewExciseStamp(barcode);
            }
        };

        dialog = new Dialog(mContext) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                Log.d(LOG_TAG, "dispatchKeyEvent = " + event.toString());
                // Key events that BarcodeScanner recognises as scanner input are returned as
                // unhandled without the dialog's normal dispatch, so they do not act on the
                // dialog's own views; all other keys are dispatched as usual.
                if (BarcodeScanner.isFromScanner(event)) return false;
                return super.dispatchKeyEvent(event);
            }
        };
        // Unregisters the scan listener when the dialog closes; cancel, used by the Cancel button,
        // also ends in a dismiss, so this runs there too.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                BarcodeScanner.removeListener(onBarcodeListener);
            }
        });
        // Registers for scans only while the dialog is on screen, so scans before show() or after
        // dismissal are not added here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BarcodeScanner.addListener(onBarcodeListener);
            }
        });

        View v = View.inflate(mContext, R.layout.dialog_excise_stamps, null);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(v, params);

        lvExciseStamps = (ListView) v.findViewById(R.id.lvExciseStamps);
        mExciseStampAdapter = new ExciseStampAdapter();
        lvExciseStamps.setAdapter(mExciseStampAdapter);

        Button button = (Button) v.findViewById(R.id.btnCancel);
        button.setOnClickListener(this);

        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        btnAdd = (TextView) v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);

        llExciseStampActionInfo = (LinearLayout) v.findViewById(R.id.llExciseStampActionInfo);
    }

    /**
     * Changes the visibility of the confirm button and the hint area at once; row remove buttons
     * pick up the new mode the next time the adapter binds rows. Call it only after construction,
     * because prepareDialog creates these views.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
        if (isEditable) {
            btnConfirm.setVisibility(View.VISIBLE);
            llExciseStampActionInfo.setVisibility(View.VISIBLE);
        } else {
            btnConfirm.setVisibility(View.GONE);
            llExciseStampActionInfo.setVisibility(View.GONE);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        // Cancel is handled before the editable check so that a read-only dialog can still be
        // closed.
        if (view.getId() == R.id.btnCancel) {
            dialog.cancel();
            return;
        }

        if(!isEditable)
            return;

        switch (view.getId()) {
            case R.id.btnConfirm:
                // The listener gets the edited list itself, then the dialog closes, which also
                // removes the scan listener.
                if(mOnConfirmListener != null) mOnConfirmListener.onConfirm(mExciseStamps);
                dialog.dismiss();
                break;
            case R.id.btnAdd:
                openInputDialog();
                break;
            case R.id.btnRemove:
                // Each row's remove button carries its stamp text as a tag; remove(Object) deletes
                // the first equal entry.
                String text = (String) view.getTag();
                mExciseStamps.remove(text);
                mExciseStampAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void openInputDialog() {
        OnExciseStampInputListener listener = new OnExciseStampInputListener() {
            @Override
            public boolean onExciseStampInput(String exciseStamp) {
                // Returning the add result tells the input dialog whether the code was accepted
                // and whether it should close.
                return addNewExciseStamp(exciseStamp);
            }
        };

        DialogExciseStampInput dialogExciseStampInput = new DialogExciseStampInput(mContext, listener);
        dialogExciseStampInput.show();
    }

    private class ExciseStampAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mExciseStamps.size();
        }

        @Override
        public String getItem(int i) {
            return mExciseStamps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {

            // Rows are reused when a recycled view is offered; text, tag and listener are set
            // again below on every bind, so a recycled row never removes an old stamp.
            if(v == null)
                v = View.inflate(mContext, R.layout.item_excise_stamp, null);

            TextView tvText = (TextView) v.findViewById(R.id.tvText);
            String text = getItem(i);
            tvText.setText(text);

            Button btnRemove = (Button) v.findViewById(R.id.btnRemove);
            btnRemove.setOnClickListener(DialogExciseStamps.this);
            btnRemove.setTag(text);

            // Hidden rather than disabled in read-only mode.
            if(!isEditable){
                btnRemove.setVisibility(View.GONE);
            } else {
                btnRemove.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }
}
