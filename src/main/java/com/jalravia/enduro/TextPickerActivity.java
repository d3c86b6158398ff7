/*
 * Edits a single line of text, with the hint from the title extra, the starting text from value
 * and a length limit from maxLength (default 18). After each edit the full text goes into the
 * launching intent as result with RESULT_OK. The activity stays open until the close button
 * finishes it.
 */
package com.jalravia.enduro;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

public class TextPickerActivity extends AppCompatActivity {
    public void closeBtnClick (View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_picker);


        TextInputLayout textInputLayout = findViewById(R.id.textInputLayout);
        textInputLayout.setHint(getIntent().getStringExtra("title"));


        EditText groupTE = findViewById(R.id.groupTE);
        int maxLength = getIntent().getIntExtra("maxLength", 18);
        // The filter is set before setText, so a starting value longer than maxLength is cut to
        // that length when shown.
        groupTE.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        groupTE.setText(getIntent().getStringExtra("value"));

        // The watcher is added after the starting text is set, so if the user never edits, no
        // result is set and the caller gets the default RESULT_CANCELED.
        groupTE.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field returns an empty string as the result, not null.
                String result = editable.toString();
                getIntent().putExtra("result", result);
                setResult(RESULT_OK, getIntent());
            }
        });
    }
}
