/*
 * Dialog for choosing auto, 16-bit or 32-bit picture quality for either the wide-area connection
 * (type 1) or the local one (type 2). setQualityType must be called before the dialog is shown,
 * because onCreateView picks the layout from it and every later step reads it. onActivityCreated
 * marks the stored choice through the same select methods a click uses. Those methods can also
 * write AppSettings and notify the listener. A click then closes the dialog.
 */
package com.weldenex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.maintenancemaster.R;
import com.weldenex.AppSettings;
import com.weldenex.dialog.LifeCycleDialog;

/**
 * @ClassName: PictureQualitySelectDialog
 * @Description:图片质量选择
 */
public class PictureQualitySelectDialog extends LifeCycleDialog implements View.OnClickListener
{
	// 链接类型，本地、广域网
	private int qualityType;

	private View autoView;
	private View bit16View;
	private View bit32View;

	/**
	 * Optional; notifyQualityChanged does nothing while it is null.
	 */
	private OnPictureQualityChangeListener qualityChangeListener;

	private TextView autoNameText;
	private TextView bit16NameText;
	private TextView bit32NameText;

	private ImageView autoIcon;
	private ImageView bit16Icon;
	private ImageView bit32Icon;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v;
		// Type 2 uses the local layout, which may have no auto row. Any other value uses the
		// wide-area layout, including the default 0 when setQualityType was never called.
		if (qualityType == 2)
		{
			v = inflater.inflate(R.layout.fmt_local_picture_quality, container, false);
		}
		else
		{
			v = inflater.inflate(R.layout.fmt_picture_quality, container, false);
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		autoView = view.findViewById(R.id.picture_quality_auto);
		bit16View = view.findViewById(R.id.picture_quality_16bit);
		bit32View = view.findViewById(R.id.picture_quality_32bit);
		autoNameText = (TextView) view.findViewById(R.id.picture_quality_name_auto_txv);
		bit16NameText = (TextView) view.findViewById(R.id.picture_quality_name_16bit_txv);
		bit32NameText = (TextView) view.findViewById(R.id.picture_quality_name_32bit_txv);
		autoIcon = (ImageView) view.findViewById(R.id.picture_quality_icon_auto_imv);
		bit16Icon = (ImageView) view.findViewById(R.id.picture_quality_icon_16bit_imv);
		bit32Icon = (ImageView) view.findViewById(R.id.picture_quality_icon_32bit_imv);

		// 布局中可能没有自动选项
		if (autoView != null)
		{
			autoView.setOnClickListener(this);
		}

		// Unlike the auto row, these two are assumed to be present in both layouts.
		bit16View.setOnClickListener(this);
		bit32View.setOnClickListener(this);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		int pictureQuality;
		if (qualityType == 2)
		{
			pictureQuality = AppSettings.getInstance().getLocalPictureQuality();
		}
		else
		{
			pictureQuality = AppSettings.getInstance().getWanPictureQuality();
		}

		// Stored values map as 0 auto, 1 16-bit and 2 32-bit; an unknown value leaves every row
		// unmarked.
		switch (pictureQuality)
		{
		case 0:
			selectAutoQuality();
			break;
		case 1:
			select16BitQuality();
			break;
		case 2:
			select32BitQuality();
			break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each choice is saved and reported before dismiss, so the listener sees the new value
		// while the dialog is still attached.
		switch (v.getId())
		{
		case R.id.picture_quality_auto:
			selectAutoQuality();
			dismiss();
			break;
		case R.id.picture_quality_16bit:
			select16BitQuality();
			dismiss();
			break;
		case R.id.picture_quality_32bit:
			select32BitQuality();
			dismiss();
			break;

		default:
			break;
		}
	}

	public void setQualityType(int type)
	{
		qualityType = type;
	}

	private void selectAutoQuality()
	{
		// Marks only this row and never clears the others; this is enough because a click
		// dismisses the dialog right away.
		autoNameText.setTextColor(getResources().getColor(R.color.minor_indicator));
		autoIcon.setVisibility(View.VISIBLE);

		AppSettings appSettings = AppSettings.getInstance();
		// Auto is saved only for the wide-area setting; for type 2 the row is marked but nothing
		// is saved or reported.
		if (qualityType == 1)
		{
			appSettings.setWanPictureQuality(0);
			notifyQualityChanged(appSettings.getWanPictureQualityName(), appSettings.getWanPictureQuality());
		}
	}

	private void select16BitQuality()
	{
		bit16NameText.setTextColor(getResources().getColor(R.color.minor_indicator));
		bit16Icon.setVisibility(View.VISIBLE);

		AppSettings appSettings = AppSettings.getInstance();
		// Writes the choice, then reads the name and value back from AppSettings so the listener
		// gets what was stored. For example, type 2 stores 1 and reports the local name with 1.
		// Any other type only marks the row.
		switch (qualityType)
		{
		case 1:
			appSettings.setWanPictureQuality(1);
			notifyQualityChanged(appSettings.getWanPictureQualityName(), appSettings.getWanPictureQuality());
			break;
		case 2:
			appSettings.setLocalPictureQuality(1);
			notifyQualityChanged(appSettings.getLocalPictureQualityName(), appSettings.getLocalPictureQuality());
			break;
		default:
			break;
		}
	}

	private void select32BitQuality()
	{
		bit32NameText.setTextColor(getResources().getColor(R.color.minor_indicator));
		bit32Icon.setVisibility(View.VISIBLE);

		AppSettings appSettings = AppSettings.getInstance();
		switch (qualityType)
		{
		case 1:
			appSettings.setWanPictureQuality(2);
			notifyQualityChanged(appSettings.getWanPictureQualityName(), appSettings.getWanPictureQuality());
			break;
		case 2:
			appSettings.setLocalPictureQuality(2);
			notifyQualityChanged(appSettings.getLocalPictureQualityName(), appSettings.getLocalPictureQuality());
			break;
		default:
			break;
		}

	}

	public void setOnPictureQualityChangeListener(OnPictureQualityChangeListener listener)
	{
		qualityChangeListener = listener;
	}

	/**
	 * Public so callers can also trigger a report; it is a no-op without a listener.
	 */
	public void notifyQualityChanged(String text, int quality)
	{
		if (qualityChangeListener != null)
		{
			qualityChangeListener.onQualityChanged(text, quality);
		}
	}

	public interface OnPictureQualityChangeListener
	{
		void onQualityChanged(String text, int quality);
	}

}
