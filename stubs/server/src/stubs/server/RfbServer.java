// Stand-in for a bar host's desktop (not a real desktop): an RFB 3.8 server on one port (5700 by
// default) that shows a small picture drawn in code. It asks for VNC authentication with the
// password the caller arms it with (the backend stand-in arms it on sendRedisChannelMsg) and
// refuses connections until then. It honours SetPixelFormat (true colour, 8/16/32 bpp), sends Raw
// updates and CopyRect when the client lists it, and records and prints every pointer, key and
// cut-text event (and the pixel formats and encodings clients set) for the tests.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RfbServer {

    public static final int DEFAULT_PORT = 5700;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final String DESKTOP_NAME = "bar host desktop (stand-in)";

    /**
     * The green square of the picture. A client's first incremental update request moves it between
     * (SQUARE_X, SQUARE_Y) and (SQUARE_MOVED_X, SQUARE_MOVED_Y), sent as CopyRect when the client
     * lists that encoding (Raw otherwise).
     */
    public static final int SQUARE_X = 20, SQUARE_Y = 20, SQUARE_SIZE = 40;
    public static final int SQUARE_MOVED_X = 80, SQUARE_MOVED_Y = 20;

    /** One event a client sent. Fields that don't apply to the type are 0 / false / null. */
    public static final class Event {
        /** "pointer", "key", "cuttext", "pixelformat" or "encodings". */
        public final String type;
        /** pointer: position and button mask (1 left, 2 middle, 4 right, 8/16 wheel). */
        public final int x, y, buttons;
        /** key: pressed or released, and the X keysym. */
        public final boolean down;
        public final int keysym;
        /** pixelformat: bits per pixel and depth. */
        public final int bitsPerPixel, depth;
        /** cuttext: the text; encodings: the list, comma-separated. */
        public final String text;

        Event(String type, int x, int y, int buttons, boolean down, int keysym, int bitsPerPixel, int depth, String text) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.buttons = buttons;
            this.down = down;
            this.keysym = keysym;
            this.bitsPerPixel = bitsPerPixel;
            this.depth = depth;
            this.text = text;
        }

        @Override
        public String toString() {
            switch (type) {
                case "pointer": return "pointer x=" + x + " y=" + y + " buttons=" + buttons;
                case "key": return "key " + (down ? "down" : "up") + " keysym=0x" + Integer.toHexString(keysym);
                case "pixelformat": return "pixelformat bpp=" + bitsPerPixel + " depth=" + depth;
                case "encodings": return "encodings " + text;
                default: return type + " \"" + text + "\"";
            }
        }
    }

    private final int port;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final int[] framebuffer = new int[WIDTH * HEIGHT];
    private volatile String password;
    private boolean squareHome = true;
    private ServerSocket serverSocket;
    private Thread acceptor;

    public RfbServer() {
        this(DEFAULT_PORT);
    }

    public RfbServer(int port) {
        this.port = port;
        drawPicture();
    }

    /** A blue desktop, a grey task bar, a white window with a red title bar and a green square. */
    private void drawPicture() {
        fill(0, 0, WIDTH, HEIGHT, 0x2060a0);
        fill(0, HEIGHT - 20, WIDTH, 20, 0xc0c0c0);
        fill(150, 60, 140, 100, 0xffffff);
        fill(150, 60, 140, 14, 0xd02020);
        fill(SQUARE_X, SQUARE_Y, SQUARE_SIZE, SQUARE_SIZE, 0x20c040);
    }

    private void fill(int x, int y, int w, int h, int rgb) {
        for (int row = y; row < y + h; row++) {
            Arrays.fill(framebuffer, row * WIDTH + x, row * WIDTH + x + w, rgb);
        }
    }

    /** Lets clients in with this VNC password (only the first 8 characters count). */
    public void arm(String password) {
        this.password = password;
        System.out.println("[rfb] armed with password " + password);
    }

    /** The events received so far, oldest first. */
    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public void clearEvents() {
        events.clear();
    }

    /** The picture's colour (0xRRGGBB) at x, y as the server holds it now. */
    public synchronized int getPixel(int x, int y) {
        return framebuffer[y * WIDTH + x];
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        final ServerSocket ss = serverSocket;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        clients.add(s);
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "rfb-client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "rfb-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[rfb] listening on port " + port);
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
            // the port is free only once the thread blocked in accept has left it
            if (acceptor != null) acceptor.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    private void record(Event e) {
        events.add(e);
        System.out.println("[rfb] " + e);
    }

    /** Pixel format of one client (the server's own until it sets one). */
    private static final class PixelFormat {
        int bpp = 32, depth = 24, redMax = 255, greenMax = 255, blueMax = 255, redShift = 16, greenShift = 8, blueShift = 0;
        boolean bigEndian;

        void write(DataOutputStream out) throws IOException {
            out.writeByte(bpp);
            out.writeByte(depth);
            out.writeByte(bigEndian ? 1 : 0);
            out.writeByte(1);
            out.writeShort(redMax);
            out.writeShort(greenMax);
            out.writeShort(blueMax);
            out.writeByte(redShift);
            out.writeByte(greenShift);
            out.writeByte(blueShift);
            out.write(new byte[3]);
        }

        void read(DataInputStream in) throws IOException {
            bpp = in.readUnsignedByte();
            depth = in.readUnsignedByte();
            bigEndian = in.readUnsignedByte() != 0;
            in.readUnsignedByte(); // true colour (colour maps are not served)
            redMax = in.readUnsignedShort();
            greenMax = in.readUnsignedShort();
            blueMax = in.readUnsignedShort();
            redShift = in.readUnsignedByte();
            greenShift = in.readUnsignedByte();
            blueShift = in.readUnsignedByte();
            in.readFully(new byte[3]);
        }

        void putPixel(byte[] buf, int off, int rgb) {
            int v = ((rgb >> 16 & 0xff) * redMax / 255) << redShift
                    | ((rgb >> 8 & 0xff) * greenMax / 255) << greenShift
                    | ((rgb & 0xff) * blueMax / 255) << blueShift;
            int n = bpp / 8;
            for (int i = 0; i < n; i++) {
                buf[off + (bigEndian ? n - 1 - i : i)] = (byte) (v >> (8 * i));
            }
        }
    }

    /** A change waiting to be sent: a region to send raw, or a copy of (srcX, srcY). */
    private static final class Change {
        final int x, y, w, h, srcX, srcY;
        final boolean copy;

        Change(int x, int y, int w, int h, boolean copy, int srcX, int srcY) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.copy = copy;
            this.srcX = srcX;
            this.srcY = srcY;
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            if (!handshake(in, out)) return;
            PixelFormat pf = new PixelFormat();
            // The shared flag is read and dropped. RFB lets a server give a client that asks for
            // exclusive access the screen to itself by disconnecting the others, but here every
            // other client stays connected.
            in.readUnsignedByte(); // ClientInit shared flag
            out.writeShort(WIDTH);
            out.writeShort(HEIGHT);
            pf.write(out);
            byte[] name = DESKTOP_NAME.getBytes(StandardCharsets.UTF_8);
            out.writeInt(name.length);
            out.write(name);
            out.flush();
            System.out.println("[rfb] client " + socket.getRemoteSocketAddress() + " connected");

            boolean copyRect = false;
            boolean moved = false;
            boolean requested = false;
            int lastButtons = 0;
            Deque<Change> pending = new ArrayDeque<>();
            while (true) {
                int type = in.readUnsignedByte();
                switch (type) {
                    case 0: // SetPixelFormat
                        in.readFully(new byte[3]);
                        pf.read(in);
                        record(new Event("pixelformat", 0, 0, 0, false, 0, pf.bpp, pf.depth, null));
                        break;
                    case 2: { // SetEncodings
                        in.readUnsignedByte();
                        int n = in.readUnsignedShort();
                        StringBuilder sb = new StringBuilder();
                        copyRect = false;
                        for (int i = 0; i < n; i++) {
                            // Only CopyRect (1) changes what is sent. Every other encoding a
                            // client lists, Hextile, ZRLE or a pseudo-encoding such as
                            // DesktopSize, is recorded and then ignored, so every other rectangle
                            // goes out as Raw, which every RFB client must accept.
                            int enc = in.readInt();
                            copyRect |= enc == 1;
                            sb.append(i == 0 ? "" : ",").append(enc);
                        }
                        record(new Event("encodings", 0, 0, 0, false, 0, 0, 0, sb.toString()));
                        break;
                    }
                    case 3: { // FramebufferUpdateRequest
                        boolean incremental = in.readUnsignedByte() != 0;
                        int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                        int w = in.readUnsignedShort(), h = in.readUnsignedShort();
                        if (!incremental) {
                            w = Math.min(w, WIDTH - x);
                            h = Math.min(h, HEIGHT - y);
                            pending.clear(); // a full update covers every change
                            pending.add(new Change(x, y, Math.max(w, 0), Math.max(h, 0), false, 0, 0));
                        } else if (!moved) {
                            // the desktop changes once per client: the green square moves to its other place
                            moved = true;
                            int[] from = moveSquare();
                            int toX = from[0] == SQUARE_X ? SQUARE_MOVED_X : SQUARE_X;
                            int toY = from[1] == SQUARE_Y ? SQUARE_MOVED_Y : SQUARE_Y;
                            pending.add(new Change(toX, toY, SQUARE_SIZE, SQUARE_SIZE, copyRect, from[0], from[1]));
                            pending.add(new Change(from[0], from[1], SQUARE_SIZE, SQUARE_SIZE, false, 0, 0));
                        }
                        requested = true;
                        break;
                    }
                    case 4: { // KeyEvent
                        boolean down = in.readUnsignedByte() != 0;
                        in.readUnsignedShort();
                        record(new Event("key", 0, 0, 0, down, in.readInt(), 0, 0, null));
                        break;
                    }
                    case 5: { // PointerEvent
                        int buttons = in.readUnsignedByte();
                        int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                        record(new Event("pointer", x, y, buttons, false, 0, 0, 0, null));
                        if ((buttons & 1) != 0 && (lastButtons & 1) == 0 && x < WIDTH - 4 && y < HEIGHT - 4) {
                            // a left click leaves a yellow mark on the desktop
                            synchronized (this) {
                                fill(x, y, 4, 4, 0xffff00);
                            }
                            pending.add(new Change(x, y, 4, 4, false, 0, 0));
                        }
                        lastButtons = buttons;
                        break;
                    }
                    case 6: { // ClientCutText
                        in.readFully(new byte[3]);
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        record(new Event("cuttext", 0, 0, 0, false, 0, 0, 0, new String(text, StandardCharsets.ISO_8859_1)));
                        break;
                    }
                    default:
                        throw new IOException("unknown client message " + type);
                }
                if (requested && !pending.isEmpty()) {
                    sendUpdate(out, pf, pending);
                    requested = false;
                }
            }
        } catch (IOException e) {
            System.out.println("[rfb] client " + socket.getRemoteSocketAddress() + " gone: " + (e.getMessage() == null ? "closed" : e.getMessage()));
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Moves the green square between its two places; returns where it was. */
    private synchronized int[] moveSquare() {
        int[] from = squareHome ? new int[] {SQUARE_X, SQUARE_Y} : new int[] {SQUARE_MOVED_X, SQUARE_MOVED_Y};
        int toX = squareHome ? SQUARE_MOVED_X : SQUARE_X;
        int toY = squareHome ? SQUARE_MOVED_Y : SQUARE_Y;
        for (int row = 0; row < SQUARE_SIZE; row++) {
            System.arraycopy(framebuffer, (from[1] + row) * WIDTH + from[0],
                    framebuffer, (toY + row) * WIDTH + toX, SQUARE_SIZE);
        }
        fill(from[0], from[1], SQUARE_SIZE, SQUARE_SIZE, 0x2060a0);
        squareHome = !squareHome;
        return from;
    }

    /** Protocol version and security; false when the client was turned away. */
    private boolean handshake(DataInputStream in, DataOutputStream out) throws IOException {
        out.write("RFB 003.008\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        byte[] version = new byte[12];
        in.readFully(version);
        String pw = password;
        if (pw == null) {
            out.writeByte(0);
            writeReason(out, "host not armed: no remote request");
            System.out.println("[rfb] refused a client: not armed");
            return false;
        }
        out.writeByte(1);
        out.writeByte(2); // VNC authentication
        out.flush();
        if (in.readUnsignedByte() != 2) {
            out.writeInt(1);
            writeReason(out, "VNC authentication required");
            return false;
        }
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        out.write(challenge);
        out.flush();
        byte[] response = new byte[16];
        in.readFully(response);
        if (!Arrays.equals(response, des(challenge, pw))) {
            out.writeInt(1);
            writeReason(out, "password mismatch");
            System.out.println("[rfb] authentication failed");
            return false;
        }
        out.writeInt(0);
        out.flush();
        return true;
    }

    private static void writeReason(DataOutputStream out, String reason) throws IOException {
        byte[] b = reason.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    /** The VNC response: DES of the challenge with the password's bytes, each bit-reversed, as key. */
    private static byte[] des(byte[] challenge, String password) throws IOException {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 8 && i < pw.length; i++) {
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        }
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return c.doFinal(challenge);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** One FramebufferUpdate with every pending change, Raw or CopyRect. */
    private void sendUpdate(DataOutputStream out, PixelFormat pf, Deque<Change> pending) throws IOException {
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(pending.size());
        int bytes = pf.bpp / 8;
        while (!pending.isEmpty()) {
            Change c = pending.poll();
            out.writeShort(c.x);
            out.writeShort(c.y);
            out.writeShort(c.w);
            out.writeShort(c.h);
            if (c.copy) {
                out.writeInt(1);
                out.writeShort(c.srcX);
                out.writeShort(c.srcY);
                continue;
            }
            out.writeInt(0);
            byte[] row = new byte[c.w * bytes];
            for (int y = c.y; y < c.y + c.h; y++) {
                synchronized (this) {
                    for (int x = 0; x < c.w; x++) {
                        pf.putPixel(row, x * bytes, framebuffer[y * WIDTH + c.x + x]);
                    }
                }
                out.write(row);
            }
        }
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        RfbServer server = new RfbServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 1) server.arm(args[1]);
        server.start();
        Thread.currentThread().join();
    }
}
