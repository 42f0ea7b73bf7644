/*
 * Shared constants for dialog fonts, sizes and colours. Each colour is a four-element RGBA array
 * with components from 0 to 1.
 */
package com.brisalio.autour;

/**
 * Provides a common style for fonts, colors, etc. in the Autour UI.
 *
 */
public class Style
{
	public static final int DIALOG_BUTTON_FONT_SIZE = 14;
	/**
	 * For example, the disabled grey uses 0.8 on each channel and is fully opaque.
	 */
	public static final float[] DIALOG_BUTTON_FONT_COLOR_DISABLED = { 0.8f, 0.8f, 0.8f, 1.0f };
	public static final float[] IOS_STATUS_BAR_COLOR = { 1.0f, 1.0f, 1.0f, 1.0f };
	public static final float[] DIALOG_BUTTON_FONT_COLOR_ENABLED = { 0.0f, 0.0f, 0.0f, 1.0f };
	public static final String DIALOG_BUTTON_FONT_FACE = "Helvetica-Bold";
	/**
	 * Black at about two-thirds opacity, so the content behind the dialog stays partly visible.
	 */
	public static final float[] DIALOG_BACKGROUND = { 0.0f, 0.0f, 0.0f, 0.666667f };
	public static final float[] DIALOG_BUTTON_BACKGROUND = { 1.0f, 1.0f, 1.0f, 1.0f };
	public static final float[] DIALOG_BUTTON_BACKGROUND_SELECTED = { 0.8f, 0.8f, 0.8f, 1.0f };
	public static final String DIALOG_TEXT_FACE = "Helvetica-Bold";
	public static final int DIALOG_TEXT_SIZE = 14;
	public static final float[] DIALOG_TEXT_COLOR = { 1.0f, 1.0f, 1.0f, 1.0f };
}
