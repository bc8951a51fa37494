/*
 * Provides the control overlay for a remote desktop session. It has a slide-away bottom toolbar, a
 * top bar with an assist text field and modifier checkboxes, a KeyboardView with a normal and a
 * function layout, and grids of combination and convenience keys. Text typed in the assist field
 * is diffed against the previous text and sent as delete key events plus appended text through
 * VncCanvasActivity. KeyboardView keys and shortcut clicks reach the host activity as KeyEvents
 * carrying a modifier bitmask. A global layout listener measures the soft keyboard, or whichever
 * key panel is covering the screen, and feeds updateKeyboardOffset, which moves the top bar and
 * reports the offset to a listener. modifierState, keyboardMode, keyboardHeight and lastText are
 * the state these paths share.
 */
package com.weldenex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.adapter.CombinationKeyAdapter;
import com.weldenex.dialog.TouchModeDialog;
import com.weldenex.util.StatusBarUtils;
import com.weldenex.vnc.VncCanvasActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that acts as its own listener for clicks, checkbox changes, layout passes, KeyboardView
 * actions, adapter key clicks and touch-mode changes, so most callbacks below are dispatched by
 * view id.
 */
public class KeyboardFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, CompoundButton.OnCheckedChangeListener,
        KeyboardView.OnKeyboardActionListener, View.OnClickListener, CombinationKeyAdapter.OnKeyClickListener, TouchModeDialog.OnTouchModeChangeListener {

    private View rootView;

    // 协助输入的键盘
    private KeyboardView keyboardView;
    /**
     * Which KeyboardView layout is on screen. restoreKeyboard re-applies it after a configuration
     * change, and hideKeyboardView resets it to KEYBOARD_MODE_NONE.
     */
    private int keyboardMode = KEYBOARD_MODE_NONE;
    /**
     * Keyboards built on demand and kept by a key of mode prefix plus orientation suffix, for
     * example "normal_portrait", so each combination is created at most once.
     */
    private Map<String, Keyboard> keyboardCache = new HashMap<>();
    private static final int KEYBOARD_MODE_NONE = 0;
    private static final int KEYBOARD_MODE_NORMAL = 1;
    private static final int KEYBOARD_MODE_FUNC = 2;
    /**
     * Aliases of the Configuration values, so getOrientation returns numbers that getKeyboard can
     * compare directly.
     */
    private static final int ORIENTATION_PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    private static final int ORIENTATION_LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;

    private View exitImv;
    private View convenientImv;
    private View hideKeyboardIv;
    private View touchTypeMenuIv;
    private View keyboardToggleIv;

    private EditText assistTextInput; // 协助输入editText
    /**
     * Assist field text as last seen by the text watcher; it is the base of the diff. It is set to
     * "" before the field is cleared, so the clearing itself produces no remote deletes.
     */
    private String lastText = "";

    private RecyclerView combinationKeyList;
    private RecyclerView convenientKeyList;
    private View operationBlock; // 远程鼠标操作提示
    private View combinationBlock;
    private View screenSwitchStateBlock;
    private TextView screenSwitchStateText;
    private View screenOperationBlock;
    private View combinationBlockPackup;

    // 显示在键盘之上的常用键
    private View topBar;

    private View bottomBar;
    private View bottomBarTool;

    private CheckBox combinationCheckBox;
    private CheckBox ctrlCheckBox;
    private CheckBox shiftCheckBox;
    private CheckBox altCheckBox;
    private CheckBox winCheckBox;
    private CheckBox moreCheckBox;

    private View keyboardBarDown;
    private View keyboardBarUp;
    private View turnAndLockScreen;

    /**
     * Bitmask as set by the checkboxes: shift 1, alt 2, ctrl 4, win 8. sendKeyEvent passes it as
     * the meta state of every event it builds.
     */
    private int modifierState;
    private ModifierChangeListener modifierChangeListener;

    /**
     * Last offset reported to keyboardOffsetListener; updateKeyboardOffset acts only when a new
     * value differs from this.
     */
    private int keyboardHeight;
    private KeyboardOffsetListener keyboardOffsetListener;

    /**
     * Created lazily by showTouchMenu on its first use and reused afterwards.
     */
    private TouchModeDialog touchMenuDialog;
    private TouchModeChangeListener touchModeChangeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned before bindViews runs, because setupAssistInput reads the
        // field rather than the parameter.
        rootView = inflater.inflate(R.layout.fmt_keyboard, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        // 键盘
        keyboardView = (KeyboardView) rootView.findViewById(R.id.kbv_keyboard_kv);

        exitImv = rootView.findViewById(R.id.kbv_exit_imv);
        hideKeyboardIv = rootView.findViewById(R.id.kbv_hide_keyboard_iv);
        touchTypeMenuIv = rootView.findViewById(R.id.kbv_touch_type_menu_iv);
        keyboardToggleIv = rootView.findViewById(R.id.kbv_keyboard_toogle_iv);
        convenientImv = rootView.findViewById(R.id.kbv_convenient_imv);

        topBar = rootView.findViewById(R.id.kbv_top_bar);

        bottomBar = rootView.findViewById(R.id.kbv_bottom_bar);
        bottomBarTool = rootView.findViewById(R.id.kbv_bottom_bar_tool);

        // 组合键
        combinationCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_comination_cb);
        ctrlCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_ctrl_cb);
        shiftCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_shift_cb);
        altCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_alt_cb);
        winCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_win_cb);
        moreCheckBox = (CheckBox) rootView.findViewById(R.id.kbv_more_cb);

        operationBlock = rootView.findViewById(R.id.kbv_operation_block);
        screenOperationBlock = rootView.findViewById(R.id.kbv_screen_operation_block);
        combinationBlockPackup = rootView.findViewById(R.id.kbv_combination_block_packup);

        exitImv.setOnClickListener(this);
        hideKeyboardIv.setOnClickListener(this);
        touchTypeMenuIv.setOnClickListener(this);
        keyboardToggleIv.setOnClickListener(this);
        convenientImv.setOnClickListener(this);
        operationBlock.setOnClickListener(this);
        combinationBlockPackup.setOnClickListener(this);

        keyboardBarDown = rootView.findViewById(R.id.kbv_keyboard_bar_down);
        keyboardBarDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slides the whole bottom bar down by the height of its tool row, leaving only the
                // part above it on screen.
                int height = bottomBarTool.getHeight();

                ObjectAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", height);
                animator.setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The restore button appears only after the slide finishes, so it cannot
                        // be tapped while the bar is still moving.
                        keyboardBarUp.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        });

        keyboardBarUp = rootView.findViewById(R.id.kbv_keyboard_bar_up);
        keyboardBarUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at once, so the button cannot be tapped again while the bar slides back
                // to translation 0.
                keyboardBarUp.setVisibility(View.INVISIBLE);

                ValueAnimator animator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0);
                animator.setDuration(300);
                animator.start();
            }
        });

        // 旋转屏幕
        turnAndLockScreen = rootView.findViewById(R.id.kbv_turn_and_lock_screen);
        turnAndLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                // Width greater than height means the screen is landscape now, so portrait is
                // requested; otherwise landscape is requested, which includes a square display.
                if (width > height) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });


        combinationCheckBox.setOnCheckedChangeListener(this);
        moreCheckBox.setOnCheckedChangeListener(this);
        ctrlCheckBox.setOnCheckedChangeListener(this);
        shiftCheckBox.setOnCheckedChangeListener(this);
        altCheckBox.setOnCheckedChangeListener(this);
        winCheckBox.setOnCheckedChangeListener(this);

        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the bottom bar, so taps on its empty areas do not fall
                // through to the views beneath it.
                return true;
            }
        });

        // Needs rootView, because the assist field is looked up from it.
        setupAssistInput();


        combinationKeyList = (RecyclerView) rootView.findViewById(R.id.kbv_comination_key_list_rcv);

        combinationBlock = rootView.findViewById(R.id.kbv_combination_block);
        screenSwitchStateBlock = rootView.findViewById(R.id.kbv_screen_switch_state_block);
        screenSwitchStateBlock.setOnClickListener(this);
        screenSwitchStateText = (TextView) rootView.findViewById(R.id.kbv_screen_switch_state_txv);
        operationBlock = rootView.findViewById(R.id.kbv_operation_block);
        convenientKeyList = (RecyclerView) rootView.findViewById(R.id.kbv_convenient_comination_key_list_rcv);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 组合键
        CombinationKeyAdapter adapter = new CombinationKeyAdapter(this, false);
        // Combination list in four columns, built with the adapter flag false; landscape
        // convenience keys use true.
        combinationKeyList.setAdapter(adapter);
        combinationKeyList.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        // 设置屏幕切换状态
        updateScreenSwitchState(AppSettings.getInstance().getScreenOnState() != 0);
    }

    /**
     * 设置好宫格布局
     */
    public void setupConvenientKeys() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Rebuilt each time the panel opens, so it follows the current orientation. Landscape
        // hides the screen operation block and uses seven columns with adapter flag true; portrait
        // shows the block and uses four columns with flag false.
        if (width > height) {
            screenOperationBlock.setVisibility(View.GONE);
            CombinationKeyAdapter convenientKeyAdapter = new CombinationKeyAdapter(this, true);
            convenientKeyList.setAdapter(convenientKeyAdapter);
            convenientKeyList.setLayoutManager(new GridLayoutManager(getActivity(), 7));
        } else {
            screenOperationBlock.setVisibility(View.VISIBLE);
            CombinationKeyAdapter convenientKeyAdapter = new CombinationKeyAdapter(this, false);
            convenientKeyList.setAdapter(convenientKeyAdapter);
            convenientKeyList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        }
    }

    private void updateScreenSwitchState(boolean on) {
        if (on) {
            // The label and color pair toggles between the on and off look.
            screenSwitchStateText.setText("常亮");
            screenSwitchStateText.setTextColor(getResources().getColor(R.color.minor_switch));
        } else {
            screenSwitchStateText.setText("不常亮");
            screenSwitchStateText.setTextColor(getResources().getColor(R.color.text_hint));
        }
    }


    private void setupAssistInput() {
        assistTextInput = (EditText) rootView.findViewById(R.id.kbv_assist_textInput);

        // 处理 delete append enter 事件
        assistTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // delete
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        lastText = "";
                        assistTextInput.setText("");
                        sendDeleteAndText(1, null);
                    }
                    return true;
                }

                // append
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // The newline enters through the text watcher and goes to the remote side as
                    // appended text.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        assistTextInput.append("\n");
                    }
                    return true;
                }

                return false;
            }
        });

        assistTextInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Finds the first differing position, deletes everything after it remotely, then
                // sends the rest of the new text. For example, "hello" to "help" gives startPos 3,
                // two deletes, append "p". "ab" to "abc" gives startPos 2, no deletes, append "c".
                // "abc" to "ab" gives startPos 2, one delete, append null. When lastText is empty
                // the loop does not run, so the whole new text is appended.
                if (!lastText.equals(s.toString())) {
                    String newText = s.toString();

                    // 寻找出不同的地方
                    int startPos = 0;
                    for (int i = 0; i < lastText.length(); i++) {
                        if (i < newText.length() && lastText.charAt(i) == newText.charAt(i)) {
                            if (i == lastText.length() - 1) startPos = i + 1;
                        } else {
                            startPos = i;
                            break;
                        }
                    }
                    // 先发送删除指令
                    // 计算出需要删除的字符个数
                    int deleteCharNum = lastText.length() - startPos;
                    // 计算末尾增加的内容
                    String append = newText.length() > startPos ? newText.substring(startPos) : null;
                    sendDeleteAndText(deleteCharNum, append);
                }
                // Updated on every change, including the equal case, so the next diff always
                // starts from what the field holds.
                lastText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void sendDeleteAndText(int deleteCharNum, String text) {
        // Each delete is a down and up pair of KEYCODE_DEL. The deletes go out before the text, so
        // the remote side removes the old tail before the new tail arrives.
        for (int i = 0; i < deleteCharNum; i++) {
            sendKeyEvent(KeyEvent.KEYCODE_DEL, true);
            sendKeyEvent(KeyEvent.KEYCODE_DEL, false);
        }

        if (text != null) {
            ((VncCanvasActivity) getActivity()).sendTextToVnc(text);
        }
    }

    private void removeLayoutListener() {
        // Called from onGlobalLayout once nothing needs an offset and the top bar is hidden.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    private void addLayoutListener() {
        // Added when the top bar is shown, so soft keyboard appearance can be tracked.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // restore keyboard
        restoreKeyboard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kbv_exit_imv:
                // Synthesizes a back key-down and hands it straight to the activity, reusing its
                // back handling to leave.
                getActivity().onKeyDown(
                        KeyEvent.KEYCODE_BACK,
                        new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_BACK, 0, 0));
                break;
            case R.id.kbv_hide_keyboard_iv:
                showBottomBar();
                break;
            case R.id.kbv_touch_type_menu_iv:
                // 弹出触控方式的菜单
                showTouchMenu();
                break;
            case R.id.kbv_keyboard_toogle_iv:
                showTopBar();
                break;
            case R.id.kbv_convenient_imv:
                showConvenientPanel();
                break;
            case R.id.kbv_operation_block:
                // 远程鼠标操作提示
                setRemoteCursorMode();
                hideConvenientPanel();
                break;
            case R.id.kbv_screen_switch_state_block:
                hideConvenientPanel();
                break;
            case R.id.kbv_combination_block_packup:
                hideConvenientPanel();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            // Checking the combination box first unchecks every modifier box and then shows the
            // list. The early return skips the keyboard refresh below.
            case R.id.kbv_comination_cb:
                // 组合键
                if (isChecked) {
                    clearModifierBoxes();
                    showCombinationList();
                } else {
                    hideCombinationList();
                }
                return;
            case R.id.kbv_ctrl_cb:
                // Each modifier box sets or clears its own bit, leaving the others intact.
                modifierState = isChecked ? modifierState | 4 : modifierState & ~4;
                break;
            case R.id.kbv_shift_cb:
                modifierState = isChecked ? modifierState | 1 : modifierState & ~1;
                break;
            case R.id.kbv_alt_cb:
                modifierState = isChecked ? modifierState | 2 : modifierState & ~2;
                break;
            case R.id.kbv_win_cb:
                modifierState = isChecked ? modifierState | 8 : modifierState & ~8;

                // The win box additionally sends KEYCODE_FUNCTION, down when checked and up when
                // unchecked, but only while the top bar is showing.
                if (isTopBarVisible()) {
                    sendKeyEvent(KeyEvent.KEYCODE_FUNCTION, isChecked);
                }
                break;
        }

        // 只要改变任何一个组合键就自动将组合键开关置恢复为未选
        if (isChecked) {
            // Checking any modifier unchecks the combination box. That re-enters this method with
            // isChecked false and hides the combination list.
            combinationCheckBox.setChecked(false);
        }

        // 修改组合键
        if (modifierChangeListener != null) {
            // Only the shift, alt and ctrl bits (mask 7) reach the listener; the win bit 8 is
            // dropped.
            modifierChangeListener.onModifierChanged(modifierState & 7);
        }

        // 重新显示键盘
        if (moreCheckBox.isChecked()) {
            // The function layout wins whenever "more" is checked. Otherwise any modifier bit
            // shows the normal layout. With no modifiers the KeyboardView is hidden and a fake tap
            // refocuses the assist field.
            showFuncKeyboard();
        } else if (modifierState != 0) {
            showNormalKeyboard();
        } else {
            hideKeyboardView();
            if (isTopBarVisible()) sendFakeTap();
        }
    }

    public void clearModifierBoxes() {
        // Each uncheck that changes state fires onCheckedChanged and clears its bit. "More" is
        // unchecked last, so the final callback sees no modifiers and hides the KeyboardView.
        shiftCheckBox.setChecked(false);
        ctrlCheckBox.setChecked(false);
        altCheckBox.setChecked(false);
        winCheckBox.setChecked(false);
        moreCheckBox.setChecked(false);
    }

    public void showCombinationList() {

        // The list is kept INVISIBLE rather than GONE, so it still has a measured height to use as
        // the offset before it is shown.
        int keyboardHeight = combinationKeyList.getHeight();
        updateKeyboardOffset(keyboardHeight);
        combinationKeyList.setVisibility(View.VISIBLE);

        hideSoftInput();
    }

    public void hideCombinationList() {
        combinationKeyList.setVisibility(View.INVISIBLE);
        // Refocuses the assist field only when no modifier keyboard is taking its place.
        if (modifierState == 0) sendFakeTap();
    }

    public void showConvenientPanel() {
        setupConvenientKeys();
        combinationBlock.setVisibility(View.VISIBLE);
    }

    public void hideConvenientPanel() {
        combinationBlock.setVisibility(View.INVISIBLE);
    }

    private void setRemoteCursorMode() {
        ((VncCanvasActivity) getActivity()).showCoursePanel(false);
    }

    private void sendKeyEvent(int keyCode, boolean down) {

        // Events carry time 0, repeat 0 and modifierState as meta state. They go directly to the
        // activity's key handlers rather than through the view hierarchy.
        if (down)
            getActivity().onKeyDown(
                    keyCode,
                    new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, modifierState));
        else
            getActivity().onKeyUp(
                    keyCode,
                    new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, modifierState));
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {

        // Back first collapses the top bar, then closes the convenience panel. Returning false
        // lets the caller handle back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && topBar.getVisibility() == View.VISIBLE) {
            showBottomBar();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && combinationBlock.getVisibility() == View.VISIBLE) {
            hideConvenientPanel();
            return true;
        }
        return false;
    }

    private void hideKeyboardView() {
        keyboardView.setVisibility(View.GONE);
        // Resetting the mode makes restoreKeyboard a no-op until a layout is shown again.
        keyboardMode = KEYBOARD_MODE_NONE;
    }

    /**
     * 屏幕旋转时恢复键盘
     */
    private void restoreKeyboard() {
        switch (keyboardMode) {
            case KEYBOARD_MODE_NONE:
                break;
            case KEYBOARD_MODE_NORMAL:
                showNormalKeyboard();
                break;
            case KEYBOARD_MODE_FUNC:
                showFuncKeyboard();
                break;
        }
    }

    private Keyboard getKeyboard(int keyboardMode, int orientation) {
        // No keyboard exists for the none mode or an undefined orientation. Function mode in
        // landscape yields the key "func_landscap".
        if (keyboardMode == KEYBOARD_MODE_NONE || orientation == Configuration.ORIENTATION_UNDEFINED)
            return null;

        String kbCacheKey = keyboardMode == KEYBOARD_MODE_NORMAL ? "normal_" : "func_";
        kbCacheKey += orientation == ORIENTATION_LANDSCAPE ? "landscap" : "portrait";
        Keyboard kb = keyboardCache.get(kbCacheKey);
        if (kb == null) {
            kb = createKeyboard(kbCacheKey);
            keyboardCache.put(kbCacheKey, kb);
        }

        return kb;
    }

    /**
     * 创建对应的键盘
     */
    private Keyboard createKeyboard(String kbCacheKey) {
        // Both orientations of a mode load the same XML, but are kept as separate cache entries.
        // An unknown key yields null.
        Keyboard kb = null;

        if ("normal_landscap".equals(kbCacheKey) || "normal_portrait".equals(kbCacheKey)) {

            kb = new Keyboard(getActivity(), R.xml.keyboard_normal);

        } else if ("func_landscap".equals(kbCacheKey) || "func_portrait".equals(kbCacheKey)) {

            kb = new Keyboard(getActivity(), R.xml.keyboard_func);
        }

        return kb;
    }

    /**
     * 获取当前屏幕的方向
     */
    private int getOrientation() {
        Resources resources = getResources();
        int w = resources.getDisplayMetrics().widthPixels;
        int h = resources.getDisplayMetrics().heightPixels;

        // Taken from the display metrics rather than the configuration; equal width and height
        // count as landscape.
        return w < h ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
    }

    private void showNormalKeyboard() {
        // The mode is set before the lookup so getKeyboard picks the normal layout. This fragment
        // becomes the action listener, which forwards keys to the remote side. The system soft
        // keyboard is hidden so it does not cover the KeyboardView.
        keyboardMode = KEYBOARD_MODE_NORMAL;

        Keyboard keyboard = getKeyboard(keyboardMode, getOrientation());
        keyboardView.setPreviewEnabled(false);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setVisibility(View.VISIBLE);

        hideSoftInput();
    }

    /**
     * 万能键盘
     */
    private void showFuncKeyboard() {
        // Same sequence as showNormalKeyboard, with the function layout.
        keyboardMode = KEYBOARD_MODE_FUNC;

        Keyboard keyboard = getKeyboard(keyboardMode, getOrientation());
        keyboardView.setPreviewEnabled(false);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setVisibility(View.VISIBLE);

        // 隐藏软键盘
        hideSoftInput();
    }


    private void showTopBar() {
        topBar.setVisibility(View.VISIBLE);
        // Starts the layout listener so the top bar can follow the soft keyboard. The fake tap
        // gives the assist field focus for typing.
        bottomBar.setVisibility(View.GONE);
        // 键盘的偏移量
        addLayoutListener();

        // 激活触屏通知焦点
        sendFakeTap();
    }

    private void showBottomBar() {

        // Unchecking the boxes fires onCheckedChanged for each one that changes. That clears
        // modifierState, hides the KeyboardView and hides the combination list.
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        combinationCheckBox.setChecked(false);
        ctrlCheckBox.setChecked(false);
        shiftCheckBox.setChecked(false);
        altCheckBox.setChecked(false);
        winCheckBox.setChecked(false);
        moreCheckBox.setChecked(false);
        hideSoftInput();
    }

    private boolean isTopBarVisible() {
        return topBar.getVisibility() == View.VISIBLE;
    }

    private void sendFakeTap() {
        // Builds a down and up pair at the assist field's position and dispatches both straight to
        // the field, to make it take focus.
        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                assistTextInput.getX(),
                assistTextInput.getY(),
                0
        );

        MotionEvent motionEvent2 = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                assistTextInput.getX(),
                assistTextInput.getY(),
                0
        );

        assistTextInput.dispatchTouchEvent(motionEvent);

        assistTextInput.dispatchTouchEvent(motionEvent2);
    }


    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's window token is needed to dismiss the soft keyboard; when there is
        // none, the call is skipped.
        if (imm != null && getActivity() != null) {
            IBinder binder = getActivity().getWindow().getDecorView().getWindowToken();
            if (binder != null) imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    /**
     * 设置修改组合键状态的监听器
     */
    public void setModifierChangeListener(ModifierChangeListener listener) {
        this.modifierChangeListener = listener;
    }

    /**
     * 设置软键盘弹开时的监听器
     */
    public void setKeyboardChangeListener(KeyboardOffsetListener listener) {
        this.keyboardOffsetListener = listener;
    }

    public void setOnTouchModeChangeListener(TouchModeChangeListener listener) {
        this.touchModeChangeListener = listener;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
        // The key-up carries the modifiers, and they are cleared only afterwards, so a checked
        // modifier applies to exactly one key.
        sendKeyEvent(primaryCode, false);
        clearModifierBoxes();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The key-down is sent here rather than in onPress, which does nothing.
        sendKeyEvent(primaryCode, true);
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    private void animateTopBar(float start) {
        // Animates from the current translation to the target over 200 ms. updateKeyboardOffset
        // passes negative heights, which move the bar up.
        ObjectAnimator animator = ObjectAnimator.ofFloat(topBar, "translationY", topBar.getTranslationY(), start);
        animator.setDuration(200);
        animator.start();
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();

        // The frame gives the area the window can see; the root view's height stands for the full
        // screen. For example, with screenHeight 1920, keypadHeight 0, r.top 0 and r.bottom 1000,
        // keyboardHeight is 920.
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - rootView.getHeight();
        int keyboardHeight = screenHeight - r.top - r.bottom - keypadHeight;

        // 920 exceeds 1920 / 3 = 640, so that example counts as a soft keyboard. A status-bar-only
        // difference stays below the threshold.
        boolean keypadShown = keyboardHeight > screenHeight / 3;

        if (keypadShown) {
            // 软键盘弹开的时候
            updateKeyboardOffset(keyboardHeight);
        } else {
            // 软键盘收起的时候
            if (combinationKeyList.getVisibility() == View.VISIBLE) {
                updateKeyboardOffset(combinationKeyList.getHeight());
            } else if (keyboardView.getVisibility() == View.VISIBLE) {
                updateKeyboardOffset(keyboardView.getHeight());
            } else {
                updateKeyboardOffset(0);

                // The listener is kept while the top bar is visible, so a later soft keyboard is
                // still noticed.
                if (!isTopBarVisible()) removeLayoutListener();
            }
        }

        if (!keypadShown) {
            // Full screen is restored only while no soft keyboard is shown.
            StatusBarUtils.setFullScreen(getActivity());
        }

        // Every layout pass clears the assist field. lastText is reset first, so the watcher
        // treats the clearing as no change and sends nothing.
        lastText = "";

        // clear text
        if (assistTextInput != null)
            assistTextInput.setText(null);
    }

    private void updateKeyboardOffset(int keyboardHeight) {

        // Does nothing when the height is unchanged or no listener is set; in that case the new
        // height is not stored either.
        if (this.keyboardHeight != keyboardHeight && keyboardOffsetListener != null) {

            this.keyboardHeight = keyboardHeight;

            animateTopBar(-keyboardHeight);
            keyboardOffsetListener.onKeyboardOffsetChanged(
                    0,
                    topBar.getVisibility() == View.VISIBLE ? this.keyboardHeight + topBar.getHeight() : this.keyboardHeight);
        }
    }

    @Override
    public void onShortcutClicked(int key, int modifierMask) {
        // Sends a down and up pair with the adapter's own modifier mask, not modifierState.
        getActivity().onKeyDown(
                key,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, modifierMask));

        getActivity().onKeyUp(
                key,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, modifierMask));

        // A shortcut click closes the convenience panel while the operation block is visible.
        if (operationBlock.getVisibility() == View.VISIBLE) {
            hideConvenientPanel();
        }
    }

    @Override
    public void onCustomKeyClicked(String keyName) {
        // Custom keys are matched by their label text: one is matched by containment, the other by
        // exact equality.
        if (keyName.contains("常亮开关")) {
            hideConvenientPanel();
        } else if (keyName.equals("操作提示")) {
            setRemoteCursorMode();
            hideConvenientPanel();
        }
    }

    @Override
    public void onTouchModeChanged(int mode) {
        // Forwards the dialog's choice only if a listener has been set.
        if (touchModeChangeListener != null)
            touchModeChangeListener.onTouchModeChanged(mode);
    }

    public void showTouchMenu() {
        // Resets the bars first, which also clears the modifiers. The dialog is created once with
        // this fragment as its mode listener. The bottom bar stays hidden while the dialog is up
        // and reappears when it is dismissed.
        showBottomBar();

        if (touchMenuDialog == null) {
            touchMenuDialog = new TouchModeDialog(getContext());
            touchMenuDialog.setOnTouchModeChangeListener(this);
            touchMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });
        }

        touchMenuDialog.show();
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses an open dialog so it does not outlive the fragment's views.
        if (touchMenuDialog != null && touchMenuDialog.isShowing())
            touchMenuDialog.dismiss();
    }

    /**
     * 组合键变化监听器
     */
    public interface ModifierChangeListener {
        /**
         * Receives only the shift, alt and ctrl bits (1, 2, 4).
         */
        void onModifierChanged(int modifier);
    }

    /**
     * 键盘偏移监听器
     */
    public interface KeyboardOffsetListener {
        /**
         * This fragment always reports offsetX as 0 and offsetY as the covered height.
         */
        void onKeyboardOffsetChanged(int offsetX, int offsetY);
    }

    public interface TouchModeChangeListener {
        /**
         * Receives the mode chosen in TouchModeDialog.
         */
        void onTouchModeChanged(int mode);
    }
}
