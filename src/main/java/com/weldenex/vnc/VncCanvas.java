/*
 * Runs one remote desktop session: initializeConnection starts a thread that connects, negotiates
 * and creates the FullFrameRenderer. That thread then loops in processMessages, decoding updates
 * into the renderer and requesting the next incremental update after each one. The UI side pans
 * and scales the view through absoluteX/absoluteY and the ZoomScaler, and turns touches and keys
 * into pointer and key messages, all dropped while isConnected is false. closeConnection stops the
 * renderer and closes the socket, which ends the loop through a failed read that goes unreported
 * because closed is set.
 */
package com.weldenex.vnc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.weldenex.AppSettings;
import com.weldenex.model.VNCMessage;
import com.weldenex.service.NetworkManager;
import com.weldenex.util.AppLogger;
import com.weldenex.util.KeyCodeMapper;

import org.greenrobot.eventbus.EventBus;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 远程桌面画布：在后台线程中维持 RFB 会话并把桌面画到位图上，
 * 把鼠标、按键和剪切板发送到远程主机。连接进度和错误以 VNCMessage 发到事件总线。
 */
public class VncCanvas extends ImageView {

	// 修饰键位：1 Shift, 2 Alt, 4 Ctrl, 8 Win，及其 keysym
	private static final int[][] MODIFIER_KEYS = {{1, 0xffe1}, {2, 0xffe9}, {4, 0xffe3}, {8, 0xffeb}};

	final Handler handler = new Handler();
	volatile RfbConnection connection;
	volatile VncRenderer bitmapData;
	ZoomScaler scaling;

	// 画布左上角对应的远程桌面坐标
	int absoluteX;
	int absoluteY;
	// 远程鼠标位置
	int offsetX;
	int offsetY;

	private ConnectionParams params;
	private volatile boolean closed;
	private volatile boolean paused;
	private int sentMeta;

	public VncCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 画布尺寸确定或改变后按新尺寸重新应用缩放
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (scaling != null) {
			scaling.apply(this);
		}
	}

	/**
	 * 在后台线程中连接远程桌面
	 */
	void initializeConnection(ConnectionParams connectionParams) {
		this.params = connectionParams;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndProcess();
			}
		}, "vnc-connection").start();
	}

	private void connectAndProcess() {
		EventBus bus = EventBus.getDefault();
		bus.post(new VNCMessage(params.getBarName(), params.getWanIp(), "正在连接远程桌面...", VNCMessage.TYPE_INIT));
		try {
			RfbConnection rfb = new RfbConnection(params.getAddress(), params.getPort());
			// Stored before checking closed, so a closeConnection racing with connect either sees
			// this connection or is seen here and closes it.
			connection = rfb;
			if (closed) {
				rfb.close();
				return;
			}
			bus.post(new VNCMessage("正在验证...", VNCMessage.TYPE_CONTENT));
			rfb.handshake(params.getPassword());
			rfb.initialize();
			bus.post(new VNCMessage("正在获取桌面...", VNCMessage.TYPE_CONTENT));
			rfb.writeSetPixelFormat(useTrueColor());
			rfb.writeSetEncodings(RfbConnection.ENCODING_COPY_RECT, RfbConnection.ENCODING_RAW);
			// The renderer exists before ready is set, so input methods that pass isConnected can
			// use bitmapData.
			bitmapData = new FullFrameRenderer(rfb, this);
			rfb.setReady(true);
			// Setting the drawable touches the view, so it is posted to the handler's thread
			// instead of running on this background thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!closed) {
						bitmapData.applyToImageView(VncCanvas.this);
					}
				}
			});
			bus.post(new ZoomScaler());
			// The first request is non-incremental, so the server sends the whole frame.
			bitmapData.processUpdate(false);
			processMessages(rfb);
		} catch (Exception e) {
			if (!closed) {
				AppLogger.error("vnc", "connection: " + e);
				bus.post(new VNCMessage("远程连接失败：" + e.getMessage(), VNCMessage.TYPE_ERROR));
			}
		}
	}

	/**
	 * 画质设置：局域网直连用局域网画质，否则用广域网画质；1 为16位色，自动则 WiFi 下用真彩色
	 */
	private boolean useTrueColor() {
		AppSettings settings = AppSettings.getInstance();
		int quality = params.getConnectType() == 2 ? settings.getLocalPictureQuality()
				: settings.getWanPictureQuality();
		// Quality 0 means automatic, giving true colour only on WiFi; 1 is 16-bit; any other value
		// is true colour.
		return quality == 0 ? NetworkManager.getInstance().isWifiConnected() : quality != 1;
	}

	/**
	 * 接收服务端消息，直到连接关闭
	 */
	private void processMessages(RfbConnection rfb) throws IOException {
		DataInputStream is = rfb.input();
		boolean firstFrame = true;
		// Reads block on the socket; the loop ends when the renderer stops running or a read
		// throws after the socket is closed.
		while (bitmapData.running) {
			int type = is.readUnsignedByte();
			switch (type) {
			case 0: // FramebufferUpdate
				is.readUnsignedByte();
				int rects = is.readUnsignedShort();
				for (int i = 0; i < rects; i++) {
					int x = is.readUnsignedShort();
					int y = is.readUnsignedShort();
					int w = is.readUnsignedShort();
					int h = is.readUnsignedShort();
					int encoding = is.readInt();
					if (encoding == RfbConnection.ENCODING_RAW) {
						readRawRect(rfb, x, y, w, h);
					} else if (encoding == RfbConnection.ENCODING_COPY_RECT) {
						int srcX = is.readUnsignedShort();
						int srcY = is.readUnsignedShort();
						bitmapData.copyRect(new Rect(srcX, srcY, srcX + w, srcY + h), new Rect(x, y, x + w, y + h), null);
					} else {
						throw new IOException("不支持的编码：" + encoding);
					}
				}
				bitmapData.finishFrame();
				if (firstFrame) {
					firstFrame = false;
					EventBus.getDefault().post(new VNCMessage(VNCMessage.TYPE_END));
				}
				// Each update triggers the next request, so while paused no further updates arrive
				// until resumeUpdates sends one.
				if (!paused) {
					bitmapData.processUpdate(true);
				}
				break;
			// Messages the view does not use are still read in full; otherwise the next type byte
			// would be taken from the middle of their data.
			case 1: // SetColourMapEntries（真彩色下不用）
				is.readUnsignedByte();
				is.readUnsignedShort();
				is.readFully(new byte[is.readUnsignedShort() * 6]);
				break;
			case 2: // Bell
				break;
			case 3: // ServerCutText
				is.readFully(new byte[3]);
				is.readFully(new byte[is.readInt()]);
				break;
			default:
				throw new IOException("未知的消息类型：" + type);
			}
		}
	}

	private void readRawRect(RfbConnection rfb, int x, int y, int w, int h) throws IOException {
		int bpp = rfb.bytesPerPixel;
		// One buffer holds a row of w pixels in the negotiated size, e.g. 4 × 1920 bytes at true
		// colour. Each row is decoded straight into the shared pixel array, and the bitmap is
		// updated once for the whole rectangle.
		byte[] row = new byte[w * bpp];
		int[] pixels = bitmapData.pixels;
		for (int j = 0; j < h; j++) {
			rfb.input().readFully(row);
			int offset = (y + j) * bitmapData.bitmapWidth + x;
			for (int i = 0; i < w; i++) {
				pixels[offset + i] = rfb.readPixel(row, i * bpp);
			}
		}
		bitmapData.fillRect(x, y, w, h);
	}

	/**
	 * 界面不可见时不再请求更新
	 */
	void pauseUpdates() {
		paused = true;
	}

	void resumeUpdates() {
		paused = false;
		if (isConnected()) {
			try {
				bitmapData.processUpdate(true);
			} catch (IOException e) {
				AppLogger.error("vnc", "update request: " + e);
			}
		}
	}

	void closeConnection() {
		closed = true;
		if (bitmapData != null) {
			bitmapData.stop();
		}
		if (connection != null) {
			connection.close();
		}
	}

	void releaseResources() {
		if (bitmapData != null) {
			bitmapData.release();
		}
	}

	private boolean isConnected() {
		return connection != null && connection.isReady() && !closed;
	}

	float getScale() {
		return scaling == null ? 1f : scaling.getScale();
	}

	private int getVisibleWidth() {
		return (int) (getWidth() / getScale());
	}

	private int getVisibleHeight() {
		// Rows covered by the activity's keyboard height are not counted as visible.
		return (int) (getHeight() / getScale()) - ((VncCanvasActivity) getContext()).visibleKeyboardHeight();
	}

	/**
	 * 平移可见区域：dX/dY 为画布像素，stepX/stepY 为远程桌面像素。
	 * 桌面比可见区域小时居中，否则不超出桌面边缘。
	 *
	 * @return 是否移动了
	 */
	boolean pan(int dX, int dY, int stepX, int stepY) {
		if (bitmapData == null) {
			return false;
		}
		float scale = getScale();
		// dX is divided by the scale, so a 100 pixel drag at scale 2 moves 50 remote pixels.
		int newX = absoluteX + (int) (dX / scale) + stepX;
		int newY = absoluteY + (int) (dY / scale) + stepY;
		int maxX = bitmapData.bitmapWidth - getVisibleWidth();
		int maxY = bitmapData.bitmapHeight - getVisibleHeight();
		// A desktop smaller than the visible area gets a negative offset that centres it: 800
		// remote pixels in 1000 visible give maxX -200 and absoluteX -100. Otherwise the offset is
		// clamped to 0..maxX.
		newX = maxX < 0 ? maxX / 2 : Math.max(0, Math.min(maxX, newX));
		newY = maxY < 0 ? maxY / 2 : Math.max(0, Math.min(maxY, newY));
		if (newX == absoluteX && newY == absoluteY) {
			return false;
		}
		absoluteX = newX;
		absoluteY = newY;
		scrollToAbsolute();
		return true;
	}

	/**
	 * 按 absoluteX/absoluteY 滚动画布（位图经 ZoomScaler 的矩阵先居中再缩放）
	 */
	void scrollToAbsolute() {
		if (bitmapData == null) {
			return;
		}
		float scale = getScale();
		// The image matrix maps frame x to (x + (viewWidth - frameWidth) / 2) * scale, so
		// scrolling to that value for absoluteX puts that remote column at the left edge.
		scrollTo((int) ((absoluteX + (getWidth() - bitmapData.bitmapWidth) / 2f) * scale),
				(int) ((absoluteY + (getHeight() - bitmapData.bitmapHeight) / 2f) * scale));
	}

	/**
	 * 没有按键的鼠标移动：停在画布边缘时朝该方向平移
	 */
	void sendMouseState(int edgeX, int edgeY, int width, int height, int step) {
		if (edgeX != 0 || edgeY != 0) {
			pan(0, 0, edgeX * step, edgeY * step);
		}
	}

	/**
	 * 在远程坐标 (x, y) 发送鼠标事件：按下/移动时保持左键或右键，抬起时松开；
	 * 组合键在按下时按住、抬起后松开；停在边缘时朝该方向平移
	 */
	void sendMouseEvent(int x, int y, int action, int modifier, boolean left, boolean right,
						int width, int height, int edgeX, int edgeY, int step) {
		if (edgeX != 0 || edgeY != 0) {
			pan(0, 0, edgeX * step, edgeY * step);
		}
		// Down and move keep the buttons held (left bit 1, right bit 4); any other action sends
		// mask 0, releasing them.
		boolean pressed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		if (pressed) {
			// Modifiers go down before the pointer press and up after the release, as in
			// processKeyEvent.
			sendModifiers(modifier);
		}
		writePointer(x, y, pressed ? (left ? 1 : 0) | (right ? 4 : 0) : 0);
		if (!pressed) {
			sendModifiers(0);
		}
	}

	/**
	 * 两指滑动作为滚轮：正值向下滚，负值向上滚
	 */
	void sendWheelEvent(int x, int y, int eventType) {
		if (eventType == 0) {
			return;
		}
		// A wheel step is a press with mask 16 for a positive value or 8 for a negative one,
		// followed by a release.
		writePointer(x, y, eventType > 0 ? 16 : 8);
		writePointer(x, y, 0);
	}

	private void writePointer(int x, int y, int buttonMask) {
		if (!isConnected()) {
			return;
		}
		// Coordinates are clamped to the frame, so x -5 becomes 0 and x 2000 on a 1920 wide frame
		// becomes 1919; the clamped point also moves the drawn cursor.
		x = Math.max(0, Math.min(bitmapData.bitmapWidth - 1, x));
		y = Math.max(0, Math.min(bitmapData.bitmapHeight - 1, y));
		try {
			connection.writePointerEvent(x, y, buttonMask);
		} catch (IOException e) {
			AppLogger.error("vnc", "pointer: " + e);
		}
		bitmapData.setCursorPosition(x, y);
	}

	/**
	 * 发送按键，修饰键位取自事件的 metaState（1 Shift, 2 Alt, 4 Ctrl, 8 Win）
	 *
	 * @return 能映射为 keysym 的按键返回 true
	 */
	boolean processKeyEvent(int keyCode, KeyEvent evt) {
		int meta = evt.getMetaState();
		int keysym = KeyCodeMapper.mapKeyCode(keyCode);
		if (keysym == 0) {
			// Keys with no mapping fall back to the typed character, taking only Shift from the
			// meta state; no character means the key is not handled.
			int c = evt.getUnicodeChar((meta & 1) != 0 ? KeyEvent.META_SHIFT_ON : 0);
			if (c == 0) {
				return false;
			}
			keysym = toKeysym(c);
		}
		boolean down = evt.getAction() == KeyEvent.ACTION_DOWN;
		if (down) {
			sendModifiers(meta);
		}
		writeKey(keysym, down);
		if (!down) {
			sendModifiers(0);
		}
		return true;
	}

	/**
	 * 逐字发送文字
	 */
	void sendText(String text) {
		for (int i = 0; i < text.length(); i++) {
			int keysym = toKeysym(text.charAt(i));
			writeKey(keysym, true);
			writeKey(keysym, false);
		}
	}

	/**
	 * 发送剪切板文字，并记在 Intent 的 sendedClipText 中
	 */
	void sendClipboardText(Intent intent, String text) {
		if (!isConnected()) {
			return;
		}
		try {
			connection.writeClientCutText(text);
			intent.putExtra("sendedClipText", text);
		} catch (IOException e) {
			AppLogger.error("vnc", "cut text: " + e);
		}
	}

	/**
	 * 按下/松开与上次发送不同的修饰键
	 */
	private void sendModifiers(int meta) {
		for (int[] modifier : MODIFIER_KEYS) {
			// After Shift+Ctrl (5) was sent, meta 4 sends only Shift up, and a later meta 0 sends
			// Ctrl up.
			if ((meta & modifier[0]) != (sentMeta & modifier[0])) {
				writeKey(modifier[1], (meta & modifier[0]) != 0);
			}
		}
		sentMeta = meta & 15;
	}

	private void writeKey(int keysym, boolean down) {
		if (!isConnected()) {
			return;
		}
		try {
			connection.writeKeyEvent(keysym, down);
		} catch (IOException e) {
			AppLogger.error("vnc", "key: " + e);
		}
	}

	private static int toKeysym(int c) {
		switch (c) {
		case '\n':
			return 0xff0d;
		case '\t':
			return 0xff09;
		case '\b':
			return 0xff08;
		default:
			// Latin-1 characters are their own keysym; others are tagged with 0x01000000, so
			// U+4E2D gives 0x01004E2D.
			return c < 0x100 ? c : 0x01000000 | c;
		}
	}
}
