package ua.com.telvolio.gscafe;

import android.view.View;
import android.widget.LinearLayout;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import stub.escpos.EscPosPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentFiscal;

import androidx.appcompat.widget.PopupMenu;

import static org.junit.Assert.assertTrue;

/** The fiscal jobs' part of the host: the terminal's fiscal fields in the sync data, the receipt printer, the Fiscal screen. */
public abstract class FiscalHost extends AppHost {
    protected EscPosPrinter printer;

    /** Before start(): the terminal uses fiscal (useFiscal) with the provider, and prints to a printer stand-in. */
    protected JSONObject fiscalTerminal(int useFiscal, String provider) throws Exception {
        printer = EscPosPrinter.start("127.0.0.6", 9100);
        return server.data().getJSONObject("terminal").put("use_fiscal", useFiscal).put("fiscal_provider", provider)
                .put("printer_ip", "127.0.0.6").put("charset", "UTF-8").put("perline", 32);
    }

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    /** Menu → Fiscal → (AuthRole passes for the admin) → FragmentFiscal. */
    protected void openFiscal() {
        click(activity.findViewById(R.id.ibtnMenu));
        MenuItem item = ((PopupMenu) ReflectionHelpers.getField(activity, "popupMenu")).getMenu()
                .findItem(R.id.menu_action_fiscal_printer);
        assertTrue(item.isVisible());
        activity.onMenuItemClick(item);
        waitForScreen(FragmentFiscal.class);
    }

    protected void tap(int buttonId) {
        click(screen().getView().findViewById(buttonId));
    }

    /** The lines FragmentFiscal shows in llStatus. */
    protected String status() {
        LinearLayout ll = screen().getView().findViewById(R.id.llStatus);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ll.getChildCount(); i++) s.append(((TextView) ll.getChildAt(i)).getText()).append('\n');
        return s.toString();
    }

    protected void waitForStatus(String part) {
        waitUntil("status " + part, () -> status().contains(part));
    }

    /** Presses a button of the latest dialog (btnYes, btnNo, btnOk, ...). */
    protected void dialogButton(int id) {
        View v = dialog().findViewById(id);
        click(v);
    }
}
