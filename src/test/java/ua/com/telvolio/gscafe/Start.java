package ua.com.telvolio.gscafe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.fragment.FragmentSync;

/**
 * The app's start on its host: the sync server stand-in (stubs/sync-server/data.json) on a loopback port, then the
 * manifest's launcher activity (ActivityMain) as Android would start it, with its loopers run; what the window shows
 * is saved to target/start.png. -Dpin=NNNN logs in through the keypad, -Dbalance=N then opens the shift.
 * Run it with `mvn -B test -Dtest=Start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {
    @Test
    public void run() throws Exception {
        start();
        String pin = System.getProperty("pin", ""), balance = System.getProperty("balance", "");
        try {
            if (!pin.isEmpty()) {
                type(screen().getView(), pin);
                waitUntil("sign-in and sync", () -> !(screen() instanceof FragmentLogin || screen() instanceof FragmentSync));
            }
            if (!balance.isEmpty() && screen() instanceof FragmentNewShift) {
                type(screen().getView(), balance);
                click(screen().getView().findViewById(R.id.btnKeyboardOk));
                // a balance other than the last closing one asks first; else the opening's progress may show
                View yes = dialog() != null && dialog().isShowing() ? dialog().findViewById(R.id.btnYes) : null;
                if (yes != null) click(yes);
                waitForScreen(FragmentHome.class);
            }
        } finally {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved to " + png.getAbsolutePath());
        }
    }
}
