/*
 * Owns the socket of one RFB session: the constructor connects, then handshake, initialize, and
 * the pixel-format and encoding messages must run in that order before any update request. Every
 * client message is written and flushed inside synchronized (os), so messages from the input side
 * and the receiving thread never interleave. Server messages are read by whoever holds input();
 * readPixel turns raw pixels of the negotiated format into ARGB.
 */
package com.weldenex.vnc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFB 3.8 协议连接：握手、认证、初始化，以及客户端到服务端的消息
 */
class RfbConnection {

	static final int ENCODING_RAW = 0;
	static final int ENCODING_COPY_RECT = 1;

	private final Socket socket;
	private final DataInputStream is;
	private final DataOutputStream os;

	int framebufferWidth;
	int framebufferHeight;
	String desktopName;
	// 当前像素格式每个像素的字节数，及是否为16位色(RGB565)
	int bytesPerPixel;
	boolean highColor;

	private volatile boolean ready;

	RfbConnection(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), VncConstants.DEFAULT_TIMEOUT_MS);
		socket.setTcpNoDelay(true);
		is = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 16384));
		os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * 版本协商与安全认证（无认证或VNC认证）
	 */
	void handshake(String password) throws IOException {
		byte[] version = new byte[12];
		is.readFully(version);
		// The server greeting is 12 bytes; only its "RFB " prefix is checked, and the reply is
		// always version 3.8.
		if (!new String(version, "ISO-8859-1").startsWith("RFB ")) {
			throw new IOException("不是VNC服务");
		}
		synchronized (os) {
			os.write("RFB 003.008\n".getBytes("ISO-8859-1"));
			os.flush();
		}
		int count = is.readUnsignedByte();
		// A count of zero means the server refused the connection and sends a length-prefixed
		// reason instead of a list.
		if (count == 0) {
			throw new IOException(readReason());
		}
		boolean vncAuth = false;
		boolean none = false;
		for (int i = 0; i < count; i++) {
			int type = is.readUnsignedByte();
			vncAuth |= type == 2;
			none |= type == 1;
		}
		if (!vncAuth && !none) {
			throw new IOException("不支持的认证方式");
		}
		synchronized (os) {
			os.writeByte(vncAuth ? 2 : 1);
			if (vncAuth) {
				// VNC authentication is chosen whenever it is offered, and the choice must reach
				// the server before it sends the 16-byte challenge, hence this flush.
				os.flush();
				byte[] challenge = new byte[16];
				is.readFully(challenge);
				os.write(encryptChallenge(challenge, password));
			}
			os.flush();
		}
		// With version 3.8 a 4-byte security result follows for both methods; any value but 0 is a
		// failure followed by a reason string.
		if (is.readInt() != 0) {
			throw new IOException("认证失败：" + readReason());
		}
	}

	/**
	 * VNC认证：以密码（最多8个字符，每个字节按位反转）为DES密钥加密16字节挑战码
	 */
	private static byte[] encryptChallenge(byte[] challenge, String password) throws IOException {
		byte[] key = new byte[8];
		byte[] pw = (password == null ? "" : password).getBytes("ISO-8859-1");
		// Only the first 8 password bytes are used, and each is bit-mirrored: 0x01 becomes 0x80,
		// because Integer.reverse moves bit 0 to bit 31 and >>> 24 brings it back to the low byte.
		for (int i = 0; i < 8 && i < pw.length; i++) {
			key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException("DES: " + e.getMessage());
		}
	}

	private String readReason() throws IOException {
		byte[] reason = new byte[is.readInt()];
		is.readFully(reason);
		return new String(reason, "UTF-8");
	}

	/**
	 * ClientInit（共享桌面）后读取 ServerInit
	 */
	void initialize() throws IOException {
		synchronized (os) {
			os.writeByte(1);
			os.flush();
		}
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		is.readFully(new byte[16]); // 服务端像素格式，随后用 SetPixelFormat 覆盖
		byte[] name = new byte[is.readInt()];
		is.readFully(name);
		desktopName = new String(name, "UTF-8");
	}

	/**
	 * 设置像素格式：16位（RGB565）或32位真彩色（24位色深），小端
	 */
	void writeSetPixelFormat(boolean trueColor) throws IOException {
		// Records the chosen format so readPixel and the raw decoder read 2 or 4 bytes per pixel,
		// matching what the server sends.
		highColor = !trueColor;
		bytesPerPixel = trueColor ? 4 : 2;
		synchronized (os) {
			os.writeByte(0);
			os.write(new byte[3]);
			os.writeByte(trueColor ? 32 : 16); // bits-per-pixel
			os.writeByte(trueColor ? 24 : 16); // depth
			os.writeByte(0); // little endian
			os.writeByte(1); // true colour
			// Colour maxima, then shifts: 255 each at shifts 16/8/0 for 32-bit, and 31/63/31 at
			// shifts 11/5/0 for RGB565.
			os.writeShort(trueColor ? 255 : 31);
			os.writeShort(trueColor ? 255 : 63);
			os.writeShort(trueColor ? 255 : 31);
			os.writeByte(trueColor ? 16 : 11);
			os.writeByte(trueColor ? 8 : 5);
			os.writeByte(0);
			os.write(new byte[3]);
			os.flush();
		}
	}

	void writeSetEncodings(int... encodings) throws IOException {
		synchronized (os) {
			os.writeByte(2);
			os.writeByte(0);
			os.writeShort(encodings.length);
			for (int encoding : encodings) {
				os.writeInt(encoding);
			}
			os.flush();
		}
	}

	void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		synchronized (os) {
			os.writeByte(3);
			os.writeByte(incremental ? 1 : 0);
			os.writeShort(x);
			os.writeShort(y);
			os.writeShort(w);
			os.writeShort(h);
			os.flush();
		}
	}

	void writeKeyEvent(int keysym, boolean down) throws IOException {
		synchronized (os) {
			os.writeByte(4);
			os.writeByte(down ? 1 : 0);
			os.writeShort(0);
			os.writeInt(keysym);
			os.flush();
		}
	}

	void writePointerEvent(int x, int y, int buttonMask) throws IOException {
		synchronized (os) {
			os.writeByte(5);
			os.writeByte(buttonMask);
			os.writeShort(x);
			os.writeShort(y);
			os.flush();
		}
	}

	void writeClientCutText(String text) throws IOException {
		byte[] b = text.getBytes("ISO-8859-1");
		synchronized (os) {
			os.writeByte(6);
			os.write(new byte[3]);
			os.writeInt(b.length);
			os.write(b);
			os.flush();
		}
	}

	DataInputStream input() {
		return is;
	}

	/**
	 * 读取一个像素（当前像素格式，小端），返回ARGB颜色
	 */
	int readPixel(byte[] buf, int off) {
		if (highColor) {
			// RGB565 channels are widened by repeating their top bits, so red 31 gives (31 << 3 |
			// 31 >> 2) = 255, green 63 also gives 255, and 0 stays 0.
			int v = (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8;
			int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
			return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
		}
		// 32-bit pixels arrive little endian as blue, green, red and an unused byte; alpha is
		// forced opaque.
		return 0xff000000 | (buf[off + 2] & 0xff) << 16 | (buf[off + 1] & 0xff) << 8 | (buf[off] & 0xff);
	}

	void setReady(boolean ready) {
		this.ready = ready;
	}

	boolean isReady() {
		return ready;
	}

	void close() {
		// Clearing ready first makes isReady false for other threads; closing the socket also
		// makes a read blocked on the receiving thread fail.
		ready = false;
		try {
			socket.close();
		} catch (IOException e) {
			// 已关闭
		}
	}
}
