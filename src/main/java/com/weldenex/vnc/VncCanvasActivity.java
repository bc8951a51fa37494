/*
 * Runs the remote-desktop screen. It reads connection values from the launching intent's extras,
 * connects the Mouse overlay's gestures to calls on the canvas, adds the keyboard fragment and
 * then starts the connection. Keyboard callbacks update metaState and keyboardHeight, which later
 * pointer events and visibleKeyboardHeight read. Connection progress arrives as EventBus messages
 * on the main thread: an init message shows the loading dialog, an end message dismisses it and
 * reveals the mouse overlay and the course panel, and an error message ends the screen. The
 * lifecycle methods pause and resume canvas updates, and onDestroy closes the connection.
 */
package com.weldenex.vnc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.activity.BaseActivity;
import com.weldenex.adapter.CourseImageListAdapter;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.dialog.VncLoadingDialog;
import com.weldenex.fragment.KeyboardFragment;
import com.weldenex.model.VNCMessage;
import com.weldenex.view.ItemDecorationMargin;
import com.weldenex.view.Mouse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VncCanvasActivity is the Activity for displaying VNC Canvas. It is also
 * responsible for receiving touch/keyboard input, and sending mouse/keyboard
 * events to the server (using VncCanvas methods).
 */
public class VncCanvasActivity extends BaseActivity implements KeyboardFragment.ModifierChangeListener,
		KeyboardFragment.KeyboardOffsetListener, KeyboardFragment.TouchModeChangeListener {

	/**
	 * Remote framebuffer view. Every input path in this activity ends in a call on it.
	 */
	VncCanvas canvas;
	/**
	 * Produces fling momentum through callbacks on the canvas handler. It stays null when
	 * initialize returns early, which is why onStop checks it.
	 */
	private FlingScroller panner;

	/**
	 * Filled from the ContentValues extra, then passed to initializeConnection at the end of
	 * initialize.
	 */
	private ConnectionParams connectionSettings;

	private Mouse mouseContainer;

	/**
	 * Created on the first init message and reused after that. It is null until then.
	 */
	private VncLoadingDialog waitDialog;


	// 当前键盘组合键状态
	private int metaState = 0;

	/**
	 * Keyboard height in view pixels, as last reported by the keyboard fragment.
	 */
	private int keyboardHeight = 0;

	// Views for course panel
	private View courseView;
	private View courseCancelView;
	private CheckBox courseSwitch;
	private View courseOkView;
	private RecyclerView courseListView;

	
	@Override
	protected int layoutResId() {
		return R.layout.canvas;
	}
	
	@Override
	protected boolean isImmersiveStatusBar() {
		return true;
	}
	
	@Override
	protected void beforeLayout() {
		// Applied before the layout is set up, whenever the stored screen-on setting is anything
		// other than disabled.
		if (AppSettings.getInstance().getScreenOnState() != VncConstants.FLAG_DISABLED) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void initialize(Bundle savedInstanceState) {
		// This activity registers itself on the default bus right below, and onDestroy unregisters
		// it.
		setEventBusEnabled(false);
		// Replaces the main thread's StrictMode policy with one that only permits network access.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		// 注册事件总线
		org.greenrobot.eventbus.EventBus.getDefault().register(this);
		
		// 从传递的参数里获取连接参数
		connectionSettings = new ConnectionParams();
		// 获取VncCanvas
		canvas = findViewById(R.id.vnc_canvas);
		// 根据调用Intent传来的参数，进行一些初始化
		// 获取Extras Bundle对象
		Bundle extras = getIntent().getExtras();
		// A missing extras bundle or a missing connection value ends the activity after the
		// dialog. The return skips the panner, the keyboard fragment and the connection, so those
		// stay unset.
		if (extras == null) {
			showFinishDialog("示例应用", "VNC参数错误:1，请重试。");
			finish();
			return;
		}	
		// 填充VNC连接参数
		ContentValues cs = extras.getParcelable("android.androidVNC.CONNECTION");
		if (cs == null) {
			showFinishDialog("示例应用", "VNC参数错误:2，请重试。");
			finish();
			return;
		}
		// The values copied here are what initializeConnection receives at the end of this method.
		connectionSettings.Gen_populate(cs);

		// 获取教程面板并初始化
		courseView = findViewById(R.id.vnc_course);
		courseCancelView = findViewById(R.id.vnc_course_cancel_imv);
		courseCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCoursePanel();
			}
		});
		courseSwitch = findViewById(R.id.vnc_course_switch_cbx);
		// The checkbox starts checked unless the stored course setting equals disabled. Each
		// toggle writes the setting back at once.
		courseSwitch.setChecked(AppSettings.getInstance().getVncCourseState() != VncConstants.FLAG_DISABLED);
		courseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setVncCourseState(isChecked ? VncConstants.FLAG_ENABLED : VncConstants.FLAG_DISABLED);
			}
		});
		courseOkView = findViewById(R.id.vnc_course_ok_tvx);
		courseOkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCoursePanel();
			}
		});
		courseListView = findViewById(R.id.vnc_course_imge_list_rcv);
		// The decoration is added only once. The layout manager and adapter are set each time the
		// panel opens, in updateCourseLayout.
		courseListView.addItemDecoration(new ItemDecorationMargin(0, 5, 0, 0));

		// 获取鼠标容器
		mouseContainer = findViewById(R.id.mouse_container);
		// 默认隐藏鼠标容器
		mouseContainer.setVisibility(View.GONE);
		// 设置鼠标事件回调接口
		mouseContainer.setMouseChangedListener(new Mouse.OnMouseChangeListener() {

			// With neither left nor right set, the raw state is forwarded unchanged. Otherwise
			// the view-space point becomes a remote coordinate: divide by the scale, then
			// add the absolute offset. For example, x 300 at scale 1.5 with absoluteX 100
			// gives 300 / 1.5 + 100 = 300.
			@Override
			public void onPointer(float x, float y, int action, int metaKey, boolean left, boolean right, int width, int height, int edgeX, int edgeY, int step) {
				if (!left && !right) {
					canvas.sendMouseState(edgeX, edgeY, width, height, step);
				} else {
					int remoteX = (int) (x / canvas.getScale()) + canvas.absoluteX;
					int remoteY = (int) (y / canvas.getScale()) + canvas.absoluteY;
					canvas.sendMouseEvent(remoteX, remoteY, action, metaState, left, right, width, height, edgeX, edgeY, step);
				}
			}

			@Override
			public void onReset() {
				// A reset from the overlay pushes the local clipboard to the remote side, but only
				// if the text changed.
				syncClipboardToRemote();
			}

            @Override
            public void onScale(ScaleGestureDetector scaleGestureDetector) {
                // Pinches are ignored while canvas.scaling is null. Otherwise the gesture's scale
                // factor goes to the scaler.
                if (null != canvas.scaling) {
                    canvas.scaling.adjust(scaleGestureDetector.getScaleFactor());
                }
            }

			@Override
			public void onMove(float scrollX, float scrollY) {
				canvas.pan((int) scrollX, (int) scrollY, 0, 0);
			}

			@Override
			public void onFling(float velocityX, float velocityY) {
				// Velocity is negated and reduced to one eighth before the fling starts.
				VncCanvasActivity.this.panner.fling(-(velocityX / 8), -(velocityY / 8),
						new FlingScroller.StepCallback() {
							@Override
							public boolean step(PointF point, long maxDeltaMs) {
								// Each step scales the velocity by 0.8 for every 50 ms that
								// passed. For maxDeltaMs 100 the multiplier is 0.8^2 = 0.64, so x
								// 10 becomes 6.4. The fling ends once both components are at or
								// below 0.5.
								double deltaFraction = maxDeltaMs / 50.;
								double multiplier = Math.pow(.8D, deltaFraction);
								point.x = (float) (point.x * multiplier);
								point.y = (float) (point.y * multiplier);
								return (Math.abs(point.x) > .5) || (Math.abs(point.y) > .5);
							}
						});
			}

            @Override
            public void onTwoFingerScroll(float focusX, float focusY, float distanceY) {
				float currentScale = canvas.getScale();
				// Each touchZoom term is half the gap between bitmap size and view size, times the
				// scale. Adding the scroll gives the window origin, and adding the focus point
				// then dividing by the scale gives a remote coordinate. For example, bitmap width
				// 1000, view width 800 and scale 1 give 100; with scroll 0 and focusX 50, remoteX
				// is 150.
				float touchZoomX = (canvas.bitmapData.bitmapWidth - canvas.getWidth()) * currentScale / 2f;
				float touchZoomY = (canvas.bitmapData.bitmapHeight - canvas.getHeight()) * currentScale / 2f;
				float windowX = canvas.getScrollX() + touchZoomX;
				float windowY = canvas.getScrollY() + touchZoomY;
				float remoteX = (windowX + focusX) / currentScale;
				float remoteY = (windowY + focusY) / currentScale;
				// The event type is distanceY / scale, truncated. For example, 2.5 at scale 1
				// gives 2, and any ratio below 1 gives 0.
				int eventType = (int) (distanceY / currentScale);
				canvas.sendWheelEvent((int) remoteX, (int) remoteY, eventType);
            }
        });

		// 初始化移动辅助控件
		panner = new FlingScroller(VncCanvasActivity.this, canvas.handler);

		// 显示键盘面板Fragment
		setupKeyboardFragment();

		// 确保剪切板有值
		ensureClipboardExtra();

		// 初始化VNC连接
		canvas.initializeConnection(connectionSettings);
	}
	
	/**
	 * 确保剪切板有默认值
	 */
	private void ensureClipboardExtra() {
		// The extra records the last clipboard text sent to the remote side. When the extra is
		// absent, the local clipboard and the extra are both set to a single space, so
		// syncClipboardToRemote sends nothing until the clipboard changes.
		String clip =  getIntent().getStringExtra("sendedClipText");
		if (clip == null) {
			copyToClipboard(" ", " ");
			getIntent().putExtra("sendedClipText", " ");
		}
	}

	/**
	 * 初始化键盘
	 */
	private void setupKeyboardFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// A fragment found by the tag is only shown again. Only a newly created fragment gets this
		// activity as its modifier, keyboard and touch-mode listener.
		KeyboardFragment keyboardFragment = (KeyboardFragment) fm.findFragmentByTag("keyboard");
		if (keyboardFragment == null) {
			KeyboardFragment fragment = new KeyboardFragment();
			fragment.setModifierChangeListener(this);
			fragment.setKeyboardChangeListener(this);
			fragment.setOnTouchModeChangeListener(this);
			transaction.replace(R.id.keyboard_fragment_container, fragment, "keyboard");
		} else {
			transaction.show(keyboardFragment);
		}
		transaction.commit();
	}

	@Override
	public void onModifierChanged(int newState) {
		// This state is sent with every pointer event from onPointer, not with key events.
		metaState = newState;
	}

	@Override
	public void onKeyboardOffsetChanged(int oldHeight, int newHeight) {
		// Insets the mouse overlay by the new height. A zero-delta pan then lets the canvas
		// position itself again for the changed visible area.
		keyboardHeight = newHeight;
		mouseContainer.setBottomInset(newHeight);
		if (canvas != null) {
			canvas.pan(0,0,0,0);
		}
	}

	@Override
	public void onTouchModeChanged(int mode) {
		if (mouseContainer != null) {
			mouseContainer.setTouchMode(mode);
		}
	}

	public int visibleKeyboardHeight() {
		// Converts the keyboard height to remote pixels. For example, 600 at scale 1.5 gives 400.
		return (int) (keyboardHeight / canvas.getScale());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The reset is posted 300 ms later rather than run at once. onDestroy removes any pending
        // post.
        super.onConfigurationChanged(newConfig);
		// 旋转了ImageMode需要从新设置
		canvas.postDelayed(zoomResetTask, 300);
	}

    /**
     * Refreshes the cursor and applies the current scaling again, but only when both canvas and
     * scaling exist. Any exception ends the screen through a finish dialog.
     */
    private Runnable zoomResetTask = new Runnable() {
    	@Override
    	public void run() {
    		try {
	    		if (canvas != null) {
	    			if (canvas.scaling != null) {
		    			mouseContainer.refreshCursorState();
		    			canvas.scaling.apply(canvas);
		    		}
	    		}
    		} catch (Exception e) {
    			showFinishDialog("vnc远程", "重置缩放模式时出错：" + e.getMessage());
    		}
    	}
    };

	@Override
	protected void onStop() {
		if (panner != null) {
			panner.stop();
		}
		// Screen updates stop while the activity is hidden, and onStart resumes them.
		canvas.pauseUpdates();
		super.onStop();
    }

	@Override
	protected void onStart() {
		super.onStart();
		canvas.resumeUpdates();
	}
	
	/**
	 * Only the positive button finishes the activity. The negative button just closes the dialog.
	 */
	private void showDisconnectDialog() {
		LifeCycleDialogs.Builder builder = LifeCycleDialogs.create(this);
		builder.title("断开远程");
		builder.message("您确定要断开远程桌面吗?");
		builder.positiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		});
		builder.negativeButton("取消", null);
		builder.show();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the bus first, then cancels a pending zoom reset, closes the
		// connection, releases the canvas resources and dismisses a showing loading dialog.
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
		canvas.removeCallbacks(zoomResetTask);
		canvas.closeConnection();
		canvas.releaseResources();
		dismissWaitDialog();
		super.onDestroy();
	}

	private void updateCourseLayout() {
		if (courseListView != null) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Landscape, where width is greater than height, uses a two-column grid with adapter
			// mode 1. Portrait or square uses a vertical list with mode 0. The layout is rebuilt
			// on every open, so it follows the current orientation.
			if (dm.widthPixels > dm.heightPixels) {
				courseListView.setLayoutManager(new GridLayoutManager(this, 2));
				courseListView.setAdapter(new CourseImageListAdapter(1));
			} else {
				courseListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
				courseListView.setAdapter(new CourseImageListAdapter(0));
			}
		}
	}

	public void showCoursePanel(boolean startupShow) {
		if (courseView != null) {
			// When the panel is opened on demand, only the close icon is offered. At startup the
			// close icon is hidden and the switch and OK button keep their current visibility.
			if (!startupShow) {
				courseSwitch.setVisibility(View.GONE);
				courseOkView.setVisibility(View.GONE);
				courseCancelView.setVisibility(View.VISIBLE);
			} else {
				courseCancelView.setVisibility(View.GONE);
			}
			updateCourseLayout();
			courseView.setVisibility(View.VISIBLE);
			courseSwitch.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			// Slides in from one panel width off the left edge over 200 ms.
			ObjectAnimator inAnim = ObjectAnimator.ofFloat(courseView, "translationX", -courseView.getWidth(), 0);
			inAnim.setDuration(200);
			inAnim.start();
		}
	}

	public void hideCoursePanel() {
		if (courseView != null) {
			// A visible panel slides out and becomes GONE only when the animation ends, so
			// isCoursePanelVisible still returns true during the slide. A panel that is not
			// visible is set to GONE directly.
			if (courseView.getVisibility() == View.VISIBLE) {
				ObjectAnimator outAnim = ObjectAnimator.ofFloat(courseView, "translationX", 0, -courseView.getWidth());
				outAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						courseView.setVisibility(View.GONE);
					}
				});
				outAnim.setDuration(200);
				outAnim.start();
			} else {
				courseView.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCoursePanelVisible() {
		return (courseView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Dismiss the wait dialog if it is up
	 */
	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
	
	/**
	 * 发送文字到远程机器
	 */
	public void sendTextToVnc(String text) {
		if (canvas != null) {
			canvas.sendText(text);
		}
	}

	/**
	 * 同步本机剪切板到远程机器
	 */
	public void syncClipboardToRemote() {
		// Sends only when the clipboard has text that differs from the recorded extra. The intent
		// is passed along because the extra lives on it.
		String oldClip = getIntent().getStringExtra("sendedClipText");
		String clipboardText = readClipboardText();
		if (clipboardText != null && (!clipboardText.equals(oldClip)) && canvas != null) {
			canvas.sendClipboardText(getIntent(), clipboardText);
		}
	}

    private String readClipboardText() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData cd = cm.getPrimaryClip();
        // Only the first clip item is read. An empty clipboard or a first item without text
        // returns null, and syncClipboardToRemote treats null as nothing to send.
        if (cd != null && cd.getItemCount() > 0) {
            CharSequence text = cd.getItemAt(0).getText();
            if (text != null) {
                // Limit clip to 1000 characters
                if (text.length() > 1000) {
                    return text.subSequence(0, 1000).toString();
                } else {
                    return text.toString();
                }
            }
        }
        return null;
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText(label, text);
        cm.setPrimaryClip(cd);
    }

	/**
	 * The back key closes the course panel or asks to disconnect;
	 * other keys are handed to the canvas.
	 * 
	 *	@see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// dispatchToKeyListeners gets every key first. Back then hides the course panel, or else asks
		// to disconnect, and is always consumed. The canvas sees the remaining keys before the
		// default handling does.
		if (dispatchToKeyListeners(keyCode, evt)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isCoursePanelVisible()) {
				hideCoursePanel();
				return true;
			} else {
				showDisconnectDialog();
				return true;
			}
        }
		if (canvas.processKeyEvent(keyCode, evt)) {
			return true;
		}
		return super.onKeyDown(keyCode, evt);		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		// Back is consumed on release as it is on press, so the default handling never sees it.
		// The canvas gets the other key releases.
		if (dispatchToKeyListeners(keyCode, evt)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (canvas.processKeyEvent(keyCode, evt)) {
			return true;
		}
		return super.onKeyUp(keyCode, evt);
	}

	/**
	 * 远程连接状态事件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showVncMessage(VNCMessage vncMessage) {
		// Messages that arrive while the activity is finishing are dropped.
		if (vncMessage != null && !isFinishing()) {
			if (vncMessage.getType() == VNCMessage.TYPE_INIT) {
				// A repeated init message shows the existing dialog again without updating its
				// info or tip.
				if (waitDialog == null) {
					waitDialog = new VncLoadingDialog(VncCanvasActivity.this);
					waitDialog.setInfo(vncMessage.getBarName(), vncMessage.getHostWanIp(), getIntent().getStringExtra("typename"));
					waitDialog.setLoadingTip(vncMessage.getTipMessage());
				}
				waitDialog.show();
			} else if (vncMessage.getType() == VNCMessage.TYPE_END) {
				// Only an end message that dismisses a showing dialog reveals the mouse overlay
				// and decides the course panel, so a repeated end message does nothing. The panel
				// is shown when the stored course setting equals disabled and hidden otherwise.
				if (waitDialog != null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
						if (mouseContainer != null) {
							mouseContainer.setVisibility(View.VISIBLE);
						}
						if (AppSettings.getInstance().getVncCourseState() == VncConstants.FLAG_DISABLED) {
							showCoursePanel(true);
						} else {
							hideCoursePanel();
						}
					}
				}
			} else if (vncMessage.getType() == VNCMessage.TYPE_CONTENT) {
				// A progress message before any init message is ignored, because there is no
				// dialog to update yet.
				if (waitDialog != null) {
					waitDialog.setLoadingTip(vncMessage.getTipMessage());
				}
			} else if (vncMessage.getType() == VNCMessage.TYPE_ERROR) {
				// An error ends the screen through a finish dialog, whatever state the loading
				// dialog is in.
				showFinishDialog("远程控制", vncMessage.getTipMessage());
			}
		}
	}

	/**
	 * A posted scaler is applied to the canvas on the main thread. A failure ends the screen with
	 * a dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void initZoomScaler(ZoomScaler vncCanvasScaler)  {
		if (vncCanvasScaler != null) {
			try {
				vncCanvasScaler.apply(canvas);
			} catch (Exception e) {
				showFinishDialog("vnc远程", "设置缩放模式时出错：" + e.getMessage());
			}
		}
	}

}
