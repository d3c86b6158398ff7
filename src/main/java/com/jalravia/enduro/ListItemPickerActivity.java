/*
 * Shows a string list from the intent's items extra in a curved wearable list, titled from the
 * title extra. The row at the selected index is flagged. Tapping a row puts its position into the
 * launching intent as result, sets RESULT_OK and finishes. The close button finishes without
 * setting a result. ScaledLayoutCallback shrinks and fades each row by its distance from the
 * vertical centre.
 */
package com.jalravia.enduro;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CurvedTextView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ListItemPickerActivity extends AppCompatActivity {
    private WearableRecyclerView wearableRecyclerView;

    public void closeBtnClick (View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_item_picker);

        CurvedTextView curvedTextView = findViewById(R.id.curvedTextView);
        curvedTextView.setText(getIntent().getStringExtra("title"));


        wearableRecyclerView = findViewById(R.id.recycler_launcher_view);

        // Edge item centering lets the first and last rows scroll up to the screen centre.
        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        ScaledLayoutCallback callback = new ScaledLayoutCallback();
        wearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, callback));


        String[] arr = getIntent().getStringArrayExtra("items");
        int selected = getIntent().getIntExtra("selected", 0);

        int index = 0;
        List<PickerItem> items = new ArrayList<>();
        for (String item: arr) {
            // Only the row whose index equals selected is flagged; the default 0 flags the first
            // row, and an index outside the array flags none.
            items.add(new PickerItem(item, index == selected));
            index++;
        }

        wearableRecyclerView.setAdapter(new PickerAdapter(this, items,
                new PickerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(Integer position) {
                        // The result is written into the intent that started this activity, and
                        // that same intent is returned to the caller.
                        getIntent().putExtra("result", position);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }));


        wearableRecyclerView.requestFocus();
    }

    /**
     * Runs after each child is laid out. It turns the child's centre position into a distance from
     * the parent's middle, capped at MAX_PROGRESS, and sets scale and alpha from that distance.
     */
    public static class ScaledLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {
        private static final float MAX_PROGRESS = 0.65f;

        @Override
        public void onLayoutFinished(View child, RecyclerView parent) {
            // Figure out % progress from top to bottom
            final float centerOffset = ((float) child.getHeight() / 2.0f) / (float) parent.getHeight();
            // Example with parent height 400 and child height 100: at y 150 the centre is at 0.5,
            // so distance 0, scale 1, alpha 1; at y 0 it is 0.125, so distance 0.375, scale about
            // 0.82 and alpha 0.475.
            final float yRelativeToCenterOffset = (child.getY() / parent.getHeight()) + centerOffset;

            // Normalize for center
            float progressToCenter = Math.abs(0.5f - yRelativeToCenterOffset);
            // Adjust to the maximum scale
            progressToCenter = Math.min(progressToCenter, MAX_PROGRESS);

            // Shrink items along a circular curve towards the edges
            float scale = (float) Math.sqrt(1.0 - Math.pow(progressToCenter / MAX_PROGRESS, 2.0));
            // A parent height of 0 can make the ratio NaN, and NaN survives Math.min, so the row
            // is then hidden with scale 0.
            if (Float.isNaN(scale)) {
                scale = 0.0f;
            }

            child.setScaleX(scale);
            child.setScaleY(scale);
            // Alpha falls 1.4 per unit of distance, so at the 0.65 cap it is 1 - 0.91 = 0.09.
            child.setAlpha(1 - progressToCenter * 1.4f);
        }
    }

}
