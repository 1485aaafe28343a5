// Stand-in for the maker's helper library (not served): a yes/no question.
package com.adoisstudio.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class MessageBox {

    public interface OnYesNoListener {
        void onYesNo(boolean yes);
    }

    public static void showYesNoMessage(Context context, String title, String message, String yes, String no,
                                        final OnYesNoListener listener) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesNo(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, answer)
                .setNegativeButton(no, answer)
                .show();
    }
}
