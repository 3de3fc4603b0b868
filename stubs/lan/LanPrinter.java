/*
 * Stand-in for a LAN receipt printer, not a real device: run with
 *   java stubs/lan/LanPrinter.java PORT DIR
 * It listens on 127.0.0.1:PORT (the app's target is then net:127.0.0.1:PORT), answers the
 * ESC/POS model query GS I 67, and keeps each connection's bytes in DIR as job-N.bin, with the
 * GS v 0 raster bands it received drawn into job-N.png beside it. The tests start it from code,
 * each printer on a loopback address of its own.
 */
package lan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class LanPrinter implements Closeable {

    public static final String MODEL = "LAN-STAND-IN";

    private final AtomicInteger jobs = new AtomicInteger();
    private final ServerSocket server;
    private final File dir;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/lan/LanPrinter.java PORT DIR");
            System.exit(2);
        }
        new LanPrinter("127.0.0.1", Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("printer on 127.0.0.1:" + args[0] + ", jobs in " + args[1]);
    }

    /** Listens on host:port until closed, keeping the jobs in dir. */
    public LanPrinter(String host, int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        new Thread(this::accept, "printer " + host + ":" + port).start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            boolean answered = false;
            for (int n; (n = in.read(buf)) > 0; ) {
                got.write(buf, 0, n);
                byte[] b = got.toByteArray();
                if (!answered && b.length >= 3 && b[0] == 0x1D && b[1] == 0x49 && b[2] == 0x43) {
                    s.getOutputStream().write(("_" + MODEL + "\0").getBytes());
                    s.getOutputStream().flush();
                    answered = true;
                }
            }
            byte[] job = got.toByteArray();
            if (job.length <= 3) return;  // a probe or a model query
            int n = jobs.incrementAndGet();
            Files.write(new File(dir, "job-" + n + ".bin").toPath(), job);
            BufferedImage image = raster(job);
            if (image != null) ImageIO.write(image, "png", new File(dir, "job-" + n + ".png"));
            System.out.println("job " + n + ": " + job.length + " bytes");
        } catch (IOException e) {
            System.err.println("connection: " + e.getMessage());
        }
    }

    /** The GS v 0 bands stacked top to bottom, ink black; null when there are none. */
    static BufferedImage raster(byte[] b) {
        List<int[]> bands = new ArrayList<>();  // {offset, bytesPerRow, rows}
        int width = 0, height = 0;
        for (int i = 0; i + 7 < b.length; i++) {
            if (b[i] != 0x1D || b[i + 1] != 0x76 || b[i + 2] != 0x30) continue;
            int bytesPerRow = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
            int rows = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
            int rowsHere = Math.min(rows, (b.length - i - 8) / Math.max(1, bytesPerRow));
            bands.add(new int[]{i + 8, bytesPerRow, rowsHere});
            width = Math.max(width, bytesPerRow * 8);
            height += rowsHere;
            i += 7 + bytesPerRow * rowsHere;
        }
        if (width == 0 || height == 0) return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        int y = 0;
        for (int[] band : bands) {
            for (int r = 0; r < band[2]; r++, y++) {
                for (int x = 0; x < band[1] * 8; x++) {
                    boolean ink = (b[band[0] + r * band[1] + (x >> 3)] & (0x80 >> (x & 7))) != 0;
                    image.setRGB(x, y, ink ? 0x000000 : 0xFFFFFF);
                }
            }
        }
        return image;
    }
}
