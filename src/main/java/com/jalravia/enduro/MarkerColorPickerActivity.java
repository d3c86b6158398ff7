/*
 * Lets the user pick a marker colour from a ChipGroup. The chip at the index given by the value
 * extra starts checked. The first checked-state change stores the checked chip's position in the
 * launching intent as result, sets RESULT_OK and closes. The close button closes without a result.
 */
package com.jalravia.enduro;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.wear.widget.CurvedTextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public class MarkerColorPickerActivity extends AppCompatActivity {
    private ChipGroup chipGroup;


    /**
     * The result is the chip's position among the group's children, not its view id; when no chip
     * is checked, no id matches and 0 is returned.
     */
    private int GetCheckedChipIndex() {
        int checkedId = chipGroup.getCheckedChipId();

        for (int i = 0; i < chipGroup.getChildCount(); i++){
            Chip chip=(Chip)chipGroup.getChildAt(i);
            if (chip != null && chip.getId() == checkedId) {
                return i;
            }
        }

        return 0;
    }

    /**
     * getChildAt returns null for an index out of range, so a bad value extra leaves all chips
     * unchecked.
     */
    private void SetCheckedChip (int checkedIndex) {
        Chip chip = (Chip) chipGroup.getChildAt(checkedIndex);
        if (chip != null) {
            chip.setChecked(true);
        }
    }

    public void closeBtnClick (View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marker_color_picker);

        chipGroup = findViewById(R.id.chipGroup);

        CurvedTextView curvedTextView = findViewById(R.id.curvedTextView);
        curvedTextView.setText(getIntent().getStringExtra("title"));
        // The initial chip is checked before the listener is attached, so preselecting does not
        // close the screen at once.
        SetCheckedChip(getIntent().getIntExtra("value", 0));

        // Any change closes the picker, including one that leaves no chip checked, which returns
        // index 0.
        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            getIntent().putExtra("result", GetCheckedChipIndex());
            setResult(RESULT_OK, getIntent());
            finish();
        });
    }
}
