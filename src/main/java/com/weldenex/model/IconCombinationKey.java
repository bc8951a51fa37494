/*
 * Extends the shortcut model with an icon resource id and a description colour resource id. Both
 * constructors assign the inherited protected fields directly and never set keycode or modifier.
 */
package com.weldenex.model;

/**
 * 带icon的快捷键
 */
public class IconCombinationKey extends CombinationKey {
	private int iconRes;
	private int descriptionColorRes;

	/**
	 * The implicit no-arg super constructor runs first, so keycode and modifier stay 0.
	 */
	public IconCombinationKey(String keyName, String description, int iconRes, int descriptionColorRes) {
		this.keyName = keyName;
		this.description = description;
		this.iconRes = iconRes;
		this.descriptionColorRes = descriptionColorRes;
	}

	/**
	 * Leaves description null, and leaves descriptionColorRes, keycode and modifier all at 0.
	 */
	public IconCombinationKey(String keyName, int iconRes) {
		this.keyName = keyName;
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getDescriptionColorRes() {
		return descriptionColorRes;
	}

	public void setDescriptionColorRes(int descriptionColorRes) {
		this.descriptionColorRes = descriptionColorRes;
	}
}
