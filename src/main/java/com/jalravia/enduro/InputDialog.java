package com.jalravia.enduro;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Text-input dialog with autocomplete suggestions. OK runs the validator on the text: a non-empty
 * result is shown as the field's error and the dialog stays; otherwise it closes and onOk gets
 * the text.
 */
public class InputDialog {
    public static void show(Activity activity, int title, CharSequence message, CharSequence hint, List<String> suggestions,
                            Function2<TextView, String, String> validator, String initial, Function1<String, Unit> onOk) {
        View view = activity.getLayoutInflater().inflate(R.layout.etn_input_dialog, null);
        AutoCompleteTextView input = view.findViewById(R.id.input_text);
        input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, suggestions));
        input.setHint(hint);
        input.setText(initial);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show() so that an error keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString();
            String error = validator.invoke(input, text);
            if (!error.isEmpty()) {
                input.setError(error);
                return;
            }
            dialog.dismiss();
            onOk.invoke(text);
        });
    }
}
