/*
 * Runs the net layer's requests through RequestManager against the backend on localhost, using the
 * builder chain the screens use, and checks what reaches the callbacks. Every callback appends to
 * the static got list. call clears that list, executes the request, pumps Robolectric's main
 * looper through loop until something arrives and a little longer, then requires exactly one
 * delivery, so a double callback fails the test. Tests that need a screen start one through
 * AppHost and pass it as activity and tag, which ties the loading dialog and cancelling to it.
 */
package com.weldenex.net;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.weldenex.AppHost;
import com.weldenex.Backend;
import com.weldenex.activity.BaseActivity;
import com.weldenex.activity.LoginActivity;
import com.weldenex.activity.VerifyPasswordActivity;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarGroupModel;
import com.weldenex.model.ExtraInfo;
import com.weldenex.model.UserModel;
import com.weldenex.util.SignUtils;
import com.weldenex.util.UserStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** net/ against the backend stand-in, called the way the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

	/** What the callbacks received: the data, or "code message" for an error. */
	static final List<Object> got = new ArrayList<>();

	/**
	 * Subclasses are written as new Env<X>() {} so that X stays in the class's generic superclass;
	 * aTypeNoConverterCanReadReachesOnError604 shows a raw subclass ending in error 604 instead.
	 */
	static abstract class Env<T> extends EntityResultParser<T> {
		@Override public void onSuccess(T data) { got.add(data); }
		@Override public void onError(String message, int code) { got.add(code + " " + message); }
	}

	/**
	 * Extends ResponseCallback directly instead of EntityResultParser; with T as String the tests
	 * expect the body exactly as it was sent.
	 */
	static abstract class Raw<T> extends ResponseCallback<T> {
		@Override public void onSuccess(T data) { got.add(data); }
		@Override public void onError(String message, int code) { got.add(code + " " + message); }
	}

	/** Executes the call and runs the main looper until its one answer arrives. */
	static Object call(RemoteRequest.RemoteRequestBuilder b, ResponseCallback<?> cb) {
		got.clear();
		b.execute(cb);
		// Allows at most ten seconds for the answer; after that, the size assertion reports
		// whatever did arrive.
		long end = System.currentTimeMillis() + 10000;
		while (got.isEmpty() && System.currentTimeMillis() < end) loop(20);
		// Another 200 ms of looping gives a second, unwanted delivery the chance to show up before
		// the count is checked.
		loop(200);
		assertEquals(got.toString(), 1, got.size());
		return got.get(0);
	}

	static void loop(long ms) {
		long end = System.currentTimeMillis() + ms;
		// This is a do-while, so loop(0) still runs one idle pass, which runs what is already
		// queued without waiting.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets network threads post their results between idle passes.
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		} while (System.currentTimeMillis() < end);
	}

	static RemoteRequest.RemoteRequestBuilder api(String name) {
		// Each call gets a fresh builder from the RequestManager singleton; url takes the call
		// name, and the host is added when the request is built.
		return RequestManager.getInstance().newBuilder().url(name);
	}

	private final AppHost host = new AppHost();
	private Application app;

	@Before
	public void setUp() {
		Backend.get();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The password is signed twice, first on its own and then with the time and the user name. The
	 * expected fields are those the backend returns for staff.
	 */
	@Test
	public void signInReturnsTheUserBehindALoadingDialog() {
		Activity screen = host.start(new Intent(app, VerifyPasswordActivity.class));
		Object user = call(api("validateUser").activity(screen).message("正在登录，请稍后...")
				.param("username", "staff")
				.param("password", SignUtils.signWithTime(SignUtils.sign("staff123"), "staff"))
				.param("flag", "2").tag(screen), new Env<UserModel>() {});
		UserModel u = (UserModel) user;
		assertEquals("staff SK-STAFF-7f3a9c 2 1", u.getPassportName() + " " + u.getSessionKey() + " " + u.getPassportType() + " " + u.getFlag());
		// The dialog is read after the answer arrives, so it must both carry the message and
		// already be closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("正在登录，请稍后...", shadowOf((android.app.ProgressDialog) dialog).getMessage().toString());
		assertFalse("the dialog is dismissed with the answer", dialog.isShowing());
	}

	@Test
	public void envelopeStatusAndMessageMapToTheCallbacks() {
		assertEquals("500 用户名或密码错误", call(api("validateUser").param("username", "staff")
				.param("password", SignUtils.signWithTime(SignUtils.sign("wrong"), "staff")).param("flag", "2"), new Env<UserModel>() {}));
		// a reply without a message still reaches onError with a text
		Env<UserModel> env = new Env<UserModel>() {};
		// Calls buildResult directly on envelopes parsed by Gson with the parser's
		// resolveResultType, to cover a reply with status 500 and no message, which gets a default
		// text.
		ApiResult<UserModel> r = env.buildResult(new Gson().fromJson("{\"status\":500,\"object\":null}", env.resolveResultType()));
		assertEquals("false 500 未知错误", r.isSuccess() + " " + r.getCode() + " " + r.getMessage());
		// Status 200 with an object gives a success whose data is the parsed model.
		r = env.buildResult(new Gson().fromJson("{\"status\":200,\"object\":{\"passportName\":\"x\"}}", env.resolveResultType()));
		assertEquals("true x", r.isSuccess() + " " + r.getData().getPassportName());
	}

	@Test
	public void httpErrorsReachOnErrorWithTheirDescription() {
		// The HTTP status itself becomes the code, and the text is a description of it rather than
		// a backend message.
		assertEquals("404 找不到对应的URL地址", call(api("noSuchCall"), new Env<Object>() {}));
	}

	@Test
	public void wrongSessionKeyIs401AndBaseActivitySendsToSignIn() {
		AppHost.signIn("staff");
		final BaseActivity screen = (BaseActivity) host.start(new Intent(app, VerifyPasswordActivity.class));
		Object answer = call(api("getBarGroupInfo").param("username", "staff").param("sessionKey", "SK-STALE").param("flag", "1").tag(screen),
				new Env<LinkedList<BarGroupModel>>() {
					// super records the error for call; handleError is the screen's own reaction,
					// which for 401 must drop the sign-in and open LoginActivity.
					@Override public void onError(String message, int code) {
						super.onError(message, code);
						screen.handleError(message, code);
					}
				});
		assertEquals("401 登录已失效，请重新登录", answer);
		// The move to sign-in only shows once AppHost runs the app, hence the wait.
		host.runUntil(a -> a instanceof LoginActivity, 10000);
		assertFalse("the sign-in is dropped", UserStorage.loadAccountInfo(app).loginState);
	}

	@Test
	public void aTypeNoConverterCanReadReachesOnError604() {
		// Raw<String> receives the body text untouched, envelope included.
		String text = (String) call(api("getExtendsInfo"), new Raw<String>() {});
		assertTrue("a String gets the body as it came: " + text, text.startsWith("{\"status\":200"));
		// A raw Raw names no type argument, so the call ends in 604 instead of delivering data.
		String untyped = (String) call(api("getExtendsInfo"), new Raw() {});
		assertTrue(untyped, untyped.matches("604 .* 需要指定一个泛型"));
		// An Integer can't be read from the envelope's object, which also ends in 604.
		String wrongType = (String) call(api("getExtendsInfo"), new Env<Integer>() {});
		assertTrue(wrongType, wrongType.startsWith("604 "));
	}

	@Test
	public void everyCallCarriesAppVersionTimestampAndTheSignTheServerChecks() throws Exception {
		// A param with a null value is dropped and values are trimmed; build adds appVersion and
		// timestamp, plus a sign over all of them.
		RemoteRequest request = api("getExtendsInfo").param("zeta", " z ").param("alpha", "a").param("none", null).build();
		FormBody body = (FormBody) request.getRequest().body();
		Map<String, String> sent = new TreeMap<>();
		// The TreeMap sorts the sent fields by name, which is the order the sign is computed in.
		for (int i = 0; i < body.size(); i++) sent.put(body.name(i), body.value(i));
		// sign is taken out because it covers every other field but not itself.
		String sign = sent.remove("sign");
		assertEquals("[alpha, appVersion, timestamp, zeta]", sent.keySet().toString());
		assertEquals("1.0 z", sent.get("appVersion") + " " + sent.get("zeta"));
		// The timestamp is in milliseconds and must lie within ten minutes of now.
		assertTrue(sent.get("timestamp"), Math.abs(Long.parseLong(sent.get("timestamp")) - System.currentTimeMillis()) < 600000);
		StringBuilder plain = new StringBuilder();
		// Rebuilds the signed text: for alpha=a and zeta=z it reads
		// alpha=a&appVersion=1.0&timestamp=<ms>&zeta=z, with no leading &.
		for (Map.Entry<String, String> e : sent.entrySet()) plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		// MD5 over that text with the salt appended, taken as UTF-8 bytes.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((plain + "YOUR_SIGN_SALT").getBytes("UTF-8"));
		// %032x on a positive BigInteger writes lowercase hex padded to 32 digits, so a digest
		// whose first byte is below 0x10 keeps its leading zero.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
		got.clear();
		// The same built request is enqueued rather than rebuilt, so the backend checks exactly
		// the fields and sign tested above; the wait that follows repeats call's.
		RequestManager.getInstance().enqueue(request, new Env<ExtraInfo>() {});
		for (long end = System.currentTimeMillis() + 10000; got.isEmpty() && System.currentTimeMillis() < end; ) loop(20);
		loop(200);
		assertTrue("the stand-in accepts the sign: " + got, got.size() == 1 && got.get(0) instanceof ExtraInfo);
	}

	@Test
	public void aCancelledRequestDeliversNothing() {
		// back on the loading dialog cancels the call
		Activity screen = host.start(new Intent(app, VerifyPasswordActivity.class));
		host.settle();
		got.clear();
		api("getExtendsInfo").activity(screen).tag(screen).execute(new Env<ExtraInfo>() {});
		// One task of the main looper shows the loading dialog; the answer can't have been
		// delivered yet.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// dispatchKeyEvent returns true when the back key is handled, which here cancels both the
		// dialog and the call.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isShowing());
		// A full second of looping gives any answer still on its way the time to arrive.
		loop(1000);
		assertEquals("[]", got.toString());
		// a screen that goes away cancels its calls, also when their answer is already waiting
		Object tag = new Object();
		api("getExtendsInfo").tag(tag).execute(new Env<ExtraInfo>() {});
		// A single idle pass starts the call. The test thread then sleeps without running the
		// looper, so an answer that arrives during that second stays queued.
		loop(0);
		try { Thread.sleep(1000); } catch (InterruptedException e) { throw new AssertionError(e); }
		// Cancels while the answer waits in the queue; the looping that follows must drop it
		// instead of calling onSuccess.
		RequestManager.getInstance().cancelByTag(tag);
		loop(1000);
		assertEquals("[]", got.toString());
	}

	@Test
	public void aCallWithoutCallbackEndsAndClosesItsLoadingDialog() {
		Activity screen = host.start(new Intent(app, VerifyPasswordActivity.class));
		// A null callback is accepted, and the dialog must still close once the answer comes.
		api("getExtendsInfo").activity(screen).tag(screen).execute(null);
		loop(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && System.currentTimeMillis() < end; ) loop(20);
		assertFalse(dialog.isShowing());
	}

	/** A list row's box rebound to another host while the last host's answer waits on the main looper. */
	@Test
	public void aReboundRowShowsOnlyItsOwnHostsConnectState() throws Exception {
		// A socket listening on a free loopback port acts as the answering host's port.
		try (ServerSocket wan = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// One box is used for both checks, as a recycled list row would be.
			CheckBox box = new CheckBox(app);
			BarChildModel answering = new BarChildModel();
			answering.flag = "HF-ANSWERING";
			answering.wanIp = "127.0.0.1";
			answering.pport = String.valueOf(wan.getLocalPort());
			BarChildModel unreachable = new BarChildModel();
			// Only flag is set on the unreachable host.
			unreachable.flag = "HF-UNREACHABLE";
			ConnectStateManager.getInstance().check(box, answering);
			// The answering host's result is stored in MemoryCache under its flag; this polling
			// runs on the test thread and never runs the main looper.
			for (long end = System.currentTimeMillis() + 5000; MemoryCache.getInstance().get("HF-ANSWERING") == null && System.currentTimeMillis() < end; ) Thread.sleep(10);
			Thread.sleep(300); // its answer is posted
			// Rebinds the box while the first host's answer still sits in the queue; the looping
			// below then runs both results.
			ConnectStateManager.getInstance().check(box, unreachable);
			loop(500);
			// The box ends GONE: the queued answer for HF-ANSWERING was not applied to a box now
			// bound to HF-UNREACHABLE.
			assertEquals(View.GONE, box.getVisibility());
		}
	}
}
