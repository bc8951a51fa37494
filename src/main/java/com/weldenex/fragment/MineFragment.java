/*
 * Shows the signed-in account's name and role icon, opens settings, support and version-info
 * screens, and asks before logging out. onCreateView wires the four rows to onClick, then
 * onActivityCreated fills the account info and starts a version request. The request runs again
 * each time setUserVisibleHint reports the page visible. The last reply is kept in latestVersion,
 * which drives both the new-version badge and the extra passed to the version screen.
 */
package com.weldenex.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.activity.BaseActivity;
import com.weldenex.activity.QQWebViewActivity;
import com.weldenex.activity.SettingsActivity;
import com.weldenex.activity.VersionInfoActivity;
import com.weldenex.net.EntityResultParser;
import com.weldenex.net.RequestManager;
import com.weldenex.dialog.LifeCycleDialogs;
import com.weldenex.util.AppContextProvider;
import com.weldenex.util.AppVersionUtils;
import com.weldenex.util.UserCache;
import com.weldenex.model.UserModel;
import com.weldenex.model.Version;

/**
 * @ClassName: MineFragment
 * @Description: 我的
 */
public class MineFragment extends BaseFragment implements View.OnClickListener
{
	private View settingView;
	private View jishuView;
	private View versionView;
	private View logoutView;

	private ImageView newVersionImage;
	private ImageView accountTypeImage;
	private TextView accountNameText;

	private Version latestVersion;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fmt_mine, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views found by initViews are already set when the
		// account info is filled in.
		updateAccountInfo(getActivity());
		requestLatestVersion();
	}

	/**
	 * The hint can arrive before the view exists, which is why onLatestVersionLoaded checks
	 * newVersionImage for null.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			requestLatestVersion();
		}
	}

	private void initViews(View v)
	{
		settingView = v.findViewById(R.id.mine_setting);
		jishuView = v.findViewById(R.id.mine_jishu);
		versionView = v.findViewById(R.id.mine_version);
		logoutView = v.findViewById(R.id.mine_logout);

		newVersionImage = (ImageView) v.findViewById(R.id.mine_version_newversion_imv);
		accountTypeImage = (ImageView) v.findViewById(R.id.mine_account_type_trig_imv);
		accountNameText = (TextView) v.findViewById(R.id.mine_account_txv);

		settingView.setOnClickListener(this);
		jishuView.setOnClickListener(this);
		versionView.setOnClickListener(this);
		logoutView.setOnClickListener(this);

	}

	private void updateAccountInfo(Context context)
	{
		UserModel user = UserCache.getUser(context);
		// Passport type 2 gets the staff icon, 3 the owner icon and 0 the main role icon; any
		// other value leaves the image as it was.
		switch (user.getPassportType())
		{
		case 2:
			accountTypeImage.setImageResource(R.drawable.staff);
			break;
		case 3:
			accountTypeImage.setImageResource(R.drawable.owner);
			break;
		case 0:
			accountTypeImage.setImageResource(R.drawable.roler_main);
			break;
		}
		accountNameText.setText(user.getPassportName());
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.mine_setting:// 设置
			openSettings();
			break;
		case R.id.mine_jishu: // 技术支持
			openTechSupport();
			break;
		case R.id.mine_version:// 版本信息
			// latestVersion stays null until a version reply has arrived, so the version screen
			// can receive a null extra under the key latestversion.
			openVersionInfo(latestVersion);
			break;
		case R.id.mine_logout:// 退出登录
			confirmLogout();
			break;
		}
	}

	/**
	 * 查看新版本
	 * 
	 * @param version
	 */
	private void openVersionInfo(Version version)
	{
		Intent intentToVersionInfo = new Intent(getActivity(), VersionInfoActivity.class);
		intentToVersionInfo.putExtra("latestversion", version);
		getActivity().startActivity(intentToVersionInfo);
	}

	/**
	 * 请求最新APP版本
	 */
	private void requestLatestVersion()
	{
		// Asks for app type 0, tagged with this fragment; a failed request leaves the badge and
		// latestVersion unchanged.
		RequestManager.getInstance().newBuilder()
				.tag(this)
				.url("searchLatestVersion")
				.param("appType", "0")
				.execute(new EntityResultParser<Version>()
				{
					@Override
					public void onSuccess(Version version)
					{
						onLatestVersionLoaded(version);
					}

					@Override
					public void onError(String msg, int type)
					{
						// TODO 如何处理没有获取成功的情况
					}
				});
	}

	private void onLatestVersionLoaded(Version version)
	{
		// Stored before the view check so a later click on the version row still passes this reply
		// even when the view is gone.
		this.latestVersion = version;
		if (newVersionImage != null)
		{
			// The badge shows only for a strictly higher server version code: server 12 against
			// installed 11 shows it, while 11 against 11 or a null reply hides it.
			if (version != null && version.getVersionCode() > AppVersionUtils.getVersionCode(AppContextProvider.get()))
			{
				newVersionImage.setVisibility(View.VISIBLE);
			}
			else
			{
				newVersionImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Description: 打开设置
	 */
	private void openSettings()
	{
		getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
		// Called right after startActivity so the fade pair replaces the default transition for
		// this launch.
		getActivity().overridePendingTransition(R.anim.fade_in_long, R.anim.fade_out_long);
	}

	/**
	 * @Description: 技术支持，打开QQ在线客服页面
	 */
	private void openTechSupport()
	{
		// The support page address is handed to the in-app web view under the key qidianqqurl.
		Intent dialIntent = new Intent(getActivity(), QQWebViewActivity.class);
		dialIntent.putExtra("qidianqqurl", "http://q.url.cn/YOUR_QIDIAN_ID?_type=wpa&qidian=true");
		getActivity().startActivity(dialIntent);
	}

	/**
	 * @Description: 退出登录
	 */
	private void confirmLogout()
	{
		// Only the positive button acts: it casts the host to BaseActivity, so this fragment must
		// live in one, and calls its logout. The negative button gets no listener.
		LifeCycleDialogs//
				.create(getActivity()).title("退出登录").message("你是否要退出当前通行证的登录状态？").//
				positiveButton("退出", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						((BaseActivity) getActivity()).logout();
					}
				}).negativeButton("不", null).show();
	}

}
