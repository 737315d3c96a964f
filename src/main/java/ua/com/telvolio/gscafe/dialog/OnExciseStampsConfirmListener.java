package ua.com.telvolio.gscafe.dialog;

import java.util.ArrayList;

/**
 * DialogExciseStamps passes the same list it was built with, now holding the edits.
 */
public interface OnExciseStampsConfirmListener {
    /**
     * Вызов происходит при подтверждении списка акцизных марок
     */
    void onConfirm(ArrayList<String> exciseStamps);
}
