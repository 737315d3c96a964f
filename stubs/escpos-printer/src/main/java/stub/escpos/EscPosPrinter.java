/*
 * Stands in for the receipt, bar and kitchen printers: an ESC/POS printer on raw TCP. The app's Printer, PrinterBar and
 * PrinterKitchen open one connection per job to <printer ip>:9100 (the port is fixed in their code), only write, and
 * close; they never read, so this listener never answers. It keeps every byte it receives, and text() strips the
 * commands the app sends: ESC @, ESC a/!/3/t n, ESC * m nL nH + columns, FS p n m, FS &, FS ., GS V m [n].
 */
package stub.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class EscPosPrinter {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int jobs;

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public static EscPosPrinter start(int port) throws IOException {
        return start("127.0.0.1", port);
    }

    /**
     * The app always dials port 9100, so separate receipt, bar and kitchen printers need separate loopback
     * addresses (e.g. 127.0.0.2, 127.0.0.3 on Linux).
     */
    public static EscPosPrinter start(String loopbackHost, int port) throws IOException {
        InetAddress address = InetAddress.getByName(loopbackHost);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + loopbackHost);
        }
        return new EscPosPrinter(new ServerSocket(port, 50, address));
    }

    private EscPosPrinter(ServerSocket server) {
        this.server = server;
        Thread t = new Thread(this::accept, "escpos-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> read(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    received.write(buf, 0, n);
                }
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            jobs++;
            notifyAll();
        }
    }

    /** Every byte received since start or the last clear(), all connections in arrival order. */
    public synchronized byte[] bytes() {
        return received.toByteArray();
    }

    /** Connections (print jobs) the app has closed since start or the last clear(). */
    public synchronized int jobs() {
        return jobs;
    }

    /**
     * Waits until at least count jobs have ended (Printer.flush writes on a background thread and closes after the
     * last chunk). 0 ms waits without limit.
     */
    public synchronized boolean awaitJobs(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (jobs < count) {
            long left = end - System.currentTimeMillis();
            if (millis > 0 && left <= 0) {
                return false;
            }
            wait(millis > 0 ? left : 0);
        }
        return true;
    }

    /** The printable text: command sequences and their parameters removed, LF kept, other control bytes dropped. */
    public synchronized String text(String charset) {
        byte[] b = received.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            int cmd = i + 1 < b.length ? b[i + 1] & 0xFF : -1;
            if (c == 0x1B) {
                if (cmd == '@') {
                    i += 2;
                } else if (cmd == '*') {
                    // ESC * m nL nH: m 32/33 are 24-dot modes with 3 bytes per column, the others 1 byte
                    int m = at(b, i + 2);
                    int n = at(b, i + 3) | at(b, i + 4) << 8;
                    i += 5 + n * (m >= 32 ? 3 : 1);
                } else {
                    i += 3; // ESC a n, ESC ! n, ESC 3 n, ESC t n
                }
            } else if (c == 0x1D) {
                int m = at(b, i + 2);
                i += (m == 65 || m == 66) ? 4 : 3; // GS V m [n]
            } else if (c == 0x1C) {
                i += cmd == 'p' ? 4 : 2; // FS p n m, FS &, FS .
            } else {
                if (c == '\n' || (c >= 0x20 && c != 0x7F)) {
                    out.write(c);
                }
                i++;
            }
        }
        return new String(out.toByteArray(), Charset.forName(charset));
    }

    private static int at(byte[] b, int i) {
        return i < b.length ? b[i] & 0xFF : 0;
    }

    public synchronized void clear() {
        received.reset();
        jobs = 0;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Arguments: [port, default 9100] [charset, default WINDOWS-1251] [loopback host, default 127.0.0.1]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String charset = args.length > 1 ? args[1] : "WINDOWS-1251";
        EscPosPrinter printer = start(args.length > 2 ? args[2] : "127.0.0.1", port);
        System.out.println("ESC/POS printer listening on " + printer.server.getInetAddress().getHostAddress()
                + ":" + printer.port());
        while (true) {
            synchronized (printer) {
                printer.awaitJobs(1, 0);
                System.out.println("----- job -----");
                System.out.print(printer.text(charset));
                System.out.flush();
                printer.clear();
            }
        }
    }
}
