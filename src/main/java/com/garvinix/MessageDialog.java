/*
 * Builds an alert from values set through the setters before the dialog is shown. It always has
 * the title, the message and an OK button that only dismisses. When packageName is set, an OPEN
 * STORE button opens that package's store page, first in the store app and otherwise on the web.
 * onCreateDialog does not read dialogType or loginExtra.
 */
package com.garvinix;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with a title; when a package name is given, a button opens its store page.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Plain fields read when the dialog is built, so set them before showing it.
     */
    String title;
    String message;
    String dialogType;
    String loginExtra;
    String packageName;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDialogType(String dialogType) {
        this.dialogType = dialogType;
    }

    public void setLoginExtra(String loginExtra) {
        this.loginExtra = loginExtra;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("OK", null);
        // Without a package name there is no store button.
        if (packageName != null) {
            builder.setPositiveButton("OPEN STORE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        // Without a store app the first start throws ActivityNotFoundException,
                        // and the same page is opened in a browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            });
        }
        return builder.create();
    }
}
