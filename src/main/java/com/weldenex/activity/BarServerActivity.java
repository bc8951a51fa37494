/*
 * Shows one bar's routers, servers and client summary in a sliding panel, loaded from a remote
 * service using the bar id and name from the launching Intent. initialize binds the views and
 * calls loadBarServices. On success, the response is flattened into entries as header rows (type
 * 1) followed by router (2), server (3) and client-summary (4) rows, passed to the adapter, and a
 * Handler message slides the panel in. onEntityClicked routes taps: routers fetch access info and
 * open a web page, servers go through VncConnectHelper, and the client summary opens
 * BarClientActivity. The animating flag stops a new slide from starting while one is running.
 */
package com.weldenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.adapter.BarServerAdapter;
import com.weldenex.model.BarChildEntity;
import com.weldenex.model.BarChildModel;
import com.weldenex.model.BarClientSum;
import com.weldenex.model.Route;
import com.weldenex.model.RouteHost;
import com.weldenex.model.RouterAccessInfo;
import com.weldenex.model.UserModel;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.util.UrlUtils;
import com.weldenex.util.UserCache;
import com.weldenex.util.VncConnectHelper;
import com.weldenex.view.BarServerContentContainer;
import com.weldenex.view.ItemDecorationMargin;

import java.util.LinkedList;
import java.util.List;

/**
 * 服务区页面
 * <p>
 * 1.路由
 * 2.服务器
 * 3.客户机
 */
public class BarServerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BarServerAdapter.OnEntityClickListener, BarServerContentContainer.OnCompleteScrollListener {


    /**
     * Panel that slides in and out; initViews pads its left edge by a quarter of the screen width.
     */
    private BarServerContentContainer contentContainer;
    private TextView barNameView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    /**
     * Reused for every load: cleared and refilled on each successful response, and this same list
     * instance is handed to the adapter.
     */
    private final List<BarChildEntity> entries = new LinkedList<>();
    /**
     * Set when a slide starts. Only slideIn's own end listener clears it; the listeners given to
     * slideOut leave it set, so after any slide-out begins no further slide in or out runs.
     */
    private boolean animating;

    @Override
    protected int layoutResId() {
        return R.layout.aty_barserver;
    }

    @Override
    protected boolean hasStatusBarColor() {
        // Returning false skips BaseActivity's status-bar colour branch, so it falls through to
        // hasStatusBarView (default true), giving a translucent status bar with the status_bar
        // view padded.
        return false;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // Views must exist first, because the load callbacks use listView and refreshLayout.
        initViews();
        // 请求远程接口
        loadBarServices(getIntent().getStringExtra("barid"));
    }

    @Override
    public void onStartReached() {
    }

    @Override
    protected void onDestroy() {
        // Pending slide messages are dropped before the activity is torn down, so none can start
        // an animation afterwards.
        releaseHandler();
        super.onDestroy();
    }

    private void initViews() {
        contentContainer = (BarServerContentContainer) findViewById(R.id.barserver_content);
        // For example, a 1080 px wide screen gives 270 px of left padding on the container.
        int quarterScreenWidth = getResources().getDisplayMetrics().widthPixels / 4;
        contentContainer.setPadding(quarterScreenWidth, 0, 0, 0);
        contentContainer.setOnCompleteScrollListener(this);

        barNameView = (TextView) findViewById(R.id.barserver_bar_name_txv);
        // Shows "--" when the launching Intent carries no bar name.
        barNameView.setText(textOrDash(getIntent().getStringExtra("barname")));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.barserver_refresh_srl);
        refreshLayout.setColorSchemeResources(R.color.minor_indicator);
        refreshLayout.setOnRefreshListener(this);

        listView = (RecyclerView) findViewById(R.id.barserver_list_rcv);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new ItemDecorationMargin(0, 5, 0, 0));
        // The adapter starts with no items; updateAdapter fills it after the first successful
        // load, and this activity receives row clicks.
        listView.setAdapter(new BarServerAdapter(null, this));
    }

    /**
     * Makes the container visible and translates it from one container width to the right into
     * place over 150 ms. fillAfter keeps the final position, and the call is ignored while another
     * slide runs.
     */
    private void slideIn() {
        if (!animating) {
            contentContainer.setVisibility(View.VISIBLE);
            animating = true;
            TranslateAnimation enterAnim = new TranslateAnimation(contentContainer.getWidth(), 0, 0, 0);
            enterAnim.setInterpolator(new LinearInterpolator());
            enterAnim.setFillAfter(true);
            enterAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
            enterAnim.setDuration(150);
            contentContainer.startAnimation(enterAnim);
        }
    }

    /**
     * Moves the container from its place to one width to the right over 200 ms and keeps it there.
     * The caller's listener performs the follow-up action in onAnimationEnd; the call is ignored
     * while animating is set.
     */
    private void slideOut(Animation.AnimationListener listener) {
        if (!animating) {
            animating = true;
            TranslateAnimation exitAnim = new TranslateAnimation(0, contentContainer.getWidth(), 0, 0);
            exitAnim.setInterpolator(new LinearInterpolator());
            exitAnim.setFillAfter(true);
            exitAnim.setAnimationListener(listener);
            exitAnim.setDuration(200);
            contentContainer.startAnimation(exitAnim);
        }
    }

    /**
     * Used by the back key (message 2): the activity is left only after the panel has finished
     * sliding out.
     */
    private void slideOutAndExit() {
        slideOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 退出界面
                onBackPressed();
            }
        });
    }

    /**
     * The end listener does nothing, so the panel just slides out and stays hidden.
     */
    private void slideOutEmpty(String barId, String barName, String wanip, String wanPort) {
        slideOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Opens the router web page only after the exit slide ends (message 4).
     */
    private void slideOutThenOpenRouter(final RouterAccessInfo info) {
        slideOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openRouterPage(info);
            }
        });
    }

    /**
     * Opens the VNC view for the model only after the exit slide ends (message 5).
     */
    private void slideOutThenShowModel(final BarChildModel model) {
        slideOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showModelDetail(model);
            }
        });
    }

    /**
     * Message codes: 1 slides in, 2 slides out and exits, 3 slides out with bar data in a Bundle,
     * 4 slides out then opens a RouterAccessInfo in obj, 5 slides out then opens a BarChildModel
     * in obj. releaseHandler sets this field to null, which is why the post helpers check it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    slideIn();
                    break;
                case 2:
                    slideOutAndExit();
                    break;
                case 3: {
                    Bundle data = msg.getData();
                    // All four keys must be present in the Bundle, because toString is called on
                    // each value.
                    slideOutEmpty(data.get("barid").toString(),
                            data.get("barname").toString(),
                            data.get("wanip").toString(),
                            data.get("wanport").toString());
                }
                break;
                case 4:
                    slideOutThenOpenRouter((RouterAccessInfo) msg.obj);
                    break;
                case 5:
                    slideOutThenShowModel((BarChildModel) msg.obj);
                    break;
            }
        }
    };

    /**
     * 延迟显示内容区域
     */
    private void postShowDelayed(int mill) {
        if (handler != null) {
            // Silently does nothing once the handler has been released.
            handler.sendEmptyMessageDelayed(1, mill);
        }
    }

    private void postExitDelayed(int mill) {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(2, mill);
        }
    }

    private void releaseHandler() {
        if (handler != null) {
            // A null token removes every pending message and callback; nulling the field then
            // makes later posts no-ops, so repeat calls are harmless.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // 移除所有待处理的消息
        releaseHandler();
        // Pending messages are cleared first, so a queued slide cannot start after leaving. The
        // fade transition replaces the default exit animation.
        super.onBackPressed();
        // 播放退出动画
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onRefresh() {
        // Reloads with the same bar id as the first load; without an id, the spinner is just
        // stopped and no dialog is shown.
        String id = getIntent().getStringExtra("barid");
        if (id != null) {
            loadBarServices(id);
        } else {
            stopRefreshing();
        }
    }

    private void stopRefreshing() {
        // Only touches the spinner if it is actually showing.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    private void loadBarServices(String barId) {
        // 检测网吧ID是否合法
        if (barId == null || barId.trim().length() == 0) {
            // A blank id shows a dialog that cannot be dismissed, and its OK button finishes the
            // activity; no request is sent.
            showFinishDialog("维护大师", "网吧ID为空！");
            return;
        }
        UserModel user = UserCache.getUser(this);
        // Tagging with this activity lets BaseActivity.onDestroy cancel the request; credentials
        // come from the cached user.
        RequestManager.getInstance().newBuilder()
                .tag(this)
                .url("getBarServiceListByBarId")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("flag", user.getFlag())
                .param("barId", barId)
                .execute(new EntityResultParser<RouteHost>() {

                    @Override
                    public void onSuccess(RouteHost data) {
                        // Rebuilt in a fixed order: routers, then servers, then client summary.
                        // Each section adds its header only when it has data.
                        entries.clear();
                        addRouterEntries(data, entries);
                        addServerEntries(data, entries);
                        addClientEntries(data, entries);
                        updateAdapter(entries);
                        // On pull-to-refresh the panel is already showing, so only the spinner
                        // stops. On the first load the panel slides in after 50 ms.
                        if (isRefreshing()) {
                            stopRefreshing();
                        } else {
                            postShowDelayed(50);
                        }
                    }

                    @Override
                    public void onError(String message, int code) {
                        // Errors with code 401 start relogin and others show a toast; the page is
                        // then left, and this happens during a refresh too.
                        handleError(message, code);
                        stopRefreshing();
                        onBackPressed();
                    }
                });
    }

    /**
     * Fetches remote access info for one router and opens the web page directly, without the
     * slide-out messages.
     */
    private void loadRouterAccess(String barId, final Route route) {
        UserModel user = UserCache.getUser(this);
        RequestManager.getInstance().newBuilder()
                .tag(this)
                .activity(this)
                .message("正在登录，请稍后...")
                .url("getRemotingRouteInfo")
                .param("username", user.getPassportName())
                .param("sessionKey", user.getSessionKey())
                .param("autoRemotingConfigId", String.valueOf(route.getAutoRemotingConfigId()))
                .param("barId", barId)
                .execute(new EntityResultParser<RouterAccessInfo>() {
                    @Override
                    public void onSuccess(RouterAccessInfo routerAccessInfo) {
                        // The route's name is copied onto the result so openRouterPage can pass it
                        // as RouterName.
                        routerAccessInfo.setRouterName(route.getRemotingName());
                        openRouterPage(routerAccessInfo);
                    }

                    @Override
                    public void onError(String message, int code) {
                        handleError(message, code);
                    }
                });
    }

    private void updateAdapter(List<BarChildEntity> childList) {
        // The cast holds because initViews installs a BarServerAdapter.
        BarServerAdapter adapter = (BarServerAdapter) listView.getAdapter();
        adapter.setItems(childList);
    }

    private void addClientEntries(RouteHost host, List<BarChildEntity> entryList) {
        // Adds a header plus a single type-4 row, and only when the client summary is non-null.
        if (host != null && host.getBcInfo() != null) {
            // 客户机
            entryList.add(new BarChildEntity(1, "客户机"));
            entryList.add(new BarChildEntity(4, host.getBcInfo()));
        }
    }

    private void addServerEntries(RouteHost host, List<BarChildEntity> entryList) {
        // A null or empty server list adds nothing, not even the header; otherwise one type-3 row
        // is added per server.
        if (host != null && host.getListAppbsinfo() != null && host.getListAppbsinfo().size() > 0) {
            entryList.add(new BarChildEntity(1, "服务器"));
            for (BarChildModel model : host.getListAppbsinfo()) {
                entryList.add(new BarChildEntity(3, model));
            }
        }
    }

    private void addRouterEntries(RouteHost host, List<BarChildEntity> entryList) {
        if (host != null && host.getListAppRemoting() != null && host.getListAppRemoting().size() > 0) {
            entryList.add(new BarChildEntity(1, "路由器"));
            // The first server's WAN IP becomes the host fallback for routes that have no IP of
            // their own; with no servers it stays null.
            String wanip = null;
            if (host.getListAppbsinfo() != null && host.getListAppbsinfo().size() > 0) {
                wanip = host.getListAppbsinfo().get(0).getWanIp();
            }
            for (Route route : host.getListAppRemoting()) {
                // The row is added inside the try after the URL is built, so a route whose URL or
                // authority throws is left out and the rest still load.
                try {
                    route.setUrl(buildUrl(route, wanip));
                    if (route.getUrl() != null) {
                        route.setAuthority(UrlUtils.getUrlAuthority(route.getUrl()));
                    }
                    entryList.add(new BarChildEntity(2, route));
                } catch (Exception e) {
                }
            }
        }
    }

    public String buildUrl(Route route, String wanip) {
        if (route != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(route.getProtocolValue() == null ? "" : route.getProtocolValue().trim());
            sb.append("://");

            if (route.getIp() != null && !"".equals(route.getIp().trim())) {
                sb.append(route.getIp().trim());
            } else if (route.getStatus() != 0) {
                if (wanip != null && !"".equals(wanip.trim())) {
                    sb.append(wanip.trim());
                }
            }

            if (route.getPort() != null && !"".equals(route.getPort().trim())) {
                sb.append(":");
                sb.append(route.getPort().trim());
            }

            sb.append(route.getHiddenValue() == null ? "" : route.getHiddenValue().trim());
            return sb.toString();
        } else {
            return "";
        }
    }

    @Override
    public void onEntityClicked(final BarChildEntity entity) {
        // Header rows (type 1) fall through with no action.
        switch (entity.getType()) {
            case 2:
                loadRouterAccess(getIntent().getStringExtra("barid"), (Route) entity.getData());
                break;
            case 3:
                // onStatus writes a changed online state back into the row's model and redraws the
                // whole list only when the value differs; onDone opens the VNC view.
                VncConnectHelper.connectBar(this, (BarChildModel) entity.getData(), new VncConnectHelper.ConnectCallback() {
                    @Override
                    public void onStatus(Integer status) {
                        BarChildModel model = (BarChildModel) entity.getData();
                        if (model.getOnline() != status) {
                            model.setOnline(status);
                            listView.getAdapter().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDone() {
                        showModelDetail((BarChildModel) entity.getData());
                    }
                });
                break;
            case 4:
                BarClientSum clientSum = (BarClientSum) entity.getData();
                // The flag, WAN IP and port come from the client summary; the bar id and name come
                // from this activity's Intent.
                openClientActivity(
                        clientSum.getFlag(),
                        getIntent().getStringExtra("barid"),
                        getIntent().getStringExtra("barname"),
                        clientSum.getWanIp(),
                        clientSum.getPport());
                break;
        }
    }

    private void openClientActivity(String serverFlag, String barId, String barName, String wanip,
                                    String wanPort) {
        Intent intent = new Intent(this, BarClientActivity.class);
        intent.putExtra("barid", barId);
        intent.putExtra("barname", barName);
        intent.putExtra("barwanip", wanip);
        intent.putExtra("barwanport", wanPort);
        intent.putExtra("barserverflag", serverFlag);
        startActivity(intent);
    }

    private void openRouterPage(RouterAccessInfo info) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Type 1 loads a URL; any other type passes the JavaScript string under the same LoadData
        // key. Cookies and the router name are passed in every case.
        if (info.getType() == 1) {
            intent.putExtra("LoadData", info.getUrl());
        } else {
            intent.putExtra("LoadData", info.getJs());
        }

        intent.putExtra("cookies", info.getCookies());
        intent.putExtra("RouterName", info.getRouterName());
        startActivity(intent);
    }

    private void showModelDetail(BarChildModel model) {
        VncConnectHelper.openVnc(this, model);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It posts message 2 with no delay, which slides the
        // panel out and then calls onBackPressed; once the handler is released, the key does
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 退出动画
            postExitDelayed(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEndReached() {
        // When the container reports it has scrolled to its end, the activity is left at once,
        // without a slide.
        onBackPressed();
    }

    private String textOrDash(String optString) {
        return optString == null ? "--" : optString;
    }
}
