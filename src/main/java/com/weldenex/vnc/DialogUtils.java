package com.weldenex.vnc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

/**
 * Generic Dialog Utils
 * 
 */
public class DialogUtils {

    private static int shownCount = 0;
    /**
     * Built once and shared by every openDocumentation call.
     */
    private static final Intent documentationIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://code.google.com/p/android-vnc-viewer/wiki/Documentation"));

    /**
     * Shows a confirmation dialog.
     */
    public static void showConfirmDialog(Context ctx, String title, String message,
            DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(message);
        // Not cancelable, so only Yes or No closes the dialog. A null listener still dismisses it.
        builder.setCancelable( false );
        builder.setPositiveButton("Yes", onYes);
        builder.setNegativeButton("No", onNo);
        builder.show();
    }

    /**
     * Retrieves the activity manager of the specified context.
     */
    public static ActivityManager getActivityManager(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Throws instead of returning null, so callers never receive a null manager.
        if (am == null)
            throw new UnsupportedOperationException("Could not retrieve ActivityManager");
        return am;
    }

    /**
     * Retrieves the memory info of the specified context.
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = getActivityManager(ctx);
        am.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Starts an activity to display the documentation.
     */
    static public void openDocumentation(Context ctx) {
        ctx.startActivity(documentationIntent);
    }

    static public void showErrorDialog(Context ctx, String message) {
        // Uses the alert icon and no listener, so confirming only dismisses.
        showAlertDialog(ctx, "错误!", message, android.R.drawable.ic_dialog_alert, null);
    }
    /**
     * Shows an alert dialog with a confirm button that contains the given message.
     * @param title Dialog title
     * @param iconId image to display in the dialog
     * @param onClick listener of the confirm button
     */
    static public void showAlertDialog(Context ctx, String title, String message, int iconId,
            DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        // The message is parsed as HTML, so literal < or & in plain text must be escaped.
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(false);
        builder.setPositiveButton("确认", onClick);
        builder.setIcon(iconId);
        builder.show();
    }
}
