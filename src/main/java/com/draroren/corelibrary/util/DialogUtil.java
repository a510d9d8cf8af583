package com.draroren.corelibrary.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * Builds the dialogs of the screens. The screens call these methods from onCreateDialog, and the
 * activity shows the dialog it gets back.
 */
public class DialogUtil {

    /**
     * Shows an indeterminate, not cancelable progress dialog. It stays up until the caller
     * dismisses it.
     * 
     * @param context
     *            the context of the dialog.
     * @param title
     *            the title, may be null.
     * @param message
     *            the message.
     * @return the dialog, already shown.
     */
    public static Dialog showProgressDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * Creates a not cancelable alert dialog, so the user must press a button. A button is added
     * only when its listener is not null.
     * 
     * @param context
     *            the context of the dialog.
     * @param title
     *            the title, may be null.
     * @param message
     *            the message.
     * @param positiveText
     *            the positive button label.
     * @param negativeText
     *            the negative button label.
     * @param positive
     *            the positive button listener.
     * @param negative
     *            the negative button listener.
     * @return the dialog.
     */
    public static Dialog showAlertDialog(Context context, String title, String message,
            String positiveText, String negativeText, DialogInterface.OnClickListener positive,
            DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title).setMessage(message).setCancelable(false);
        if (positive != null)
            builder.setPositiveButton(positiveText, positive);
        if (negative != null)
            builder.setNegativeButton(negativeText, negative);

        return builder.create();
    }

    /**
     * Creates an alert dialog with positive, negative and neutral buttons. A button is added only
     * when its listener is not null.
     * 
     * @param context
     *            the context of the dialog.
     * @param title
     *            the title, may be null.
     * @param message
     *            the message.
     * @param icon
     *            the title icon, may be null.
     * @param positiveText
     *            the positive button label.
     * @param negativeText
     *            the negative button label.
     * @param neutralText
     *            the neutral button label.
     * @param positive
     *            the positive button listener.
     * @param negative
     *            the negative button listener.
     * @param neutral
     *            the neutral button listener.
     * @param cancelable
     *            whether the back key closes the dialog.
     * @return the dialog.
     */
    public static Dialog createDialogWithNeutral(Context context, String title, String message,
            Drawable icon, String positiveText, String negativeText, String neutralText,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
            DialogInterface.OnClickListener neutral, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title).setMessage(message).setCancelable(cancelable);
        if (icon != null)
            builder.setIcon(icon);
        if (positive != null)
            builder.setPositiveButton(positiveText, positive);
        if (negative != null)
            builder.setNegativeButton(negativeText, negative);
        if (neutral != null)
            builder.setNeutralButton(neutralText, neutral);

        return builder.create();
    }
}
