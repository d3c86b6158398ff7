/*
 * An AlertDialog whose content is inflated from layout_bs_progress_dialog. setMessage writes into
 * that layout's message TextView rather than into AlertDialog's own message area.
 */
package com.jalravia.enduro.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class BSProgressDialog extends AlertDialog {
private TextView messageTextView;

public BSProgressDialog(Context context) {
    super(context);
    // Inflate the custom layout
    View customProgressView =  LayoutInflater.from(context).inflate(R.layout.layout_bs_progress_dialog, null);
    messageTextView = customProgressView.findViewById(R.id.message);

    // Set the inflated view as the dialog's content
    setView(customProgressView);
}

/**
 * A String argument selects this overload; a non-String CharSequence still reaches AlertDialog's
 * own setMessage.
 */
public void setMessage(String message) {
    messageTextView.setText(message);
}
}
