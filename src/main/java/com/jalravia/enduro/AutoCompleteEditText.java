package com.jalravia.enduro;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/**
 * The group name field that AutoCompletePreference puts into its dialog.
 */
public class AutoCompleteEditText extends AutoCompleteTextView {
    public AutoCompleteEditText(Context context) {
        super(context);
    }
}
