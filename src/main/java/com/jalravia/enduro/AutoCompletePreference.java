/*
 * Turns an EditTextPreference into a text field that suggests group names as the user types.
 * Static lists hold the names, split by Utils.isGroupPablic into GROUPS and PUBLICGROUPS with
 * duplicates dropped, and UpdateAllGroups merges them into ALLGROUPS. When the dialog binds, the
 * listener set in the two-argument constructor hides the stock field and adds an
 * AutoCompleteEditText fed from ALLGROUPS, so the lists must be filled before the dialog opens for
 * its suggestions to be current.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import com.jalravia.enduro.lib.Utils;

import java.util.ArrayList;
import java.util.List;

public class AutoCompletePreference extends EditTextPreference {
    public static List<String> GROUPS=new ArrayList<>();
    public static List<String> ALLGROUPS=new ArrayList<>();
    public static List<String> PUBLICGROUPS=new ArrayList<>();
    private String latestText="";
    private AutoCompleteTextView mACTV=null;

    /**
     * Rebuilds both lists from one input. For example, ["A","A"] with A not public gives
     * GROUPS=["A"] and leaves PUBLICGROUPS empty.
     */
    public static void SetGroups(List<String> grps){
        GROUPS.clear();
        PUBLICGROUPS.clear();
        for(String grp:grps){
            if(Utils.isGroupPablic(grp)) { if(!PUBLICGROUPS.contains(grp)) PUBLICGROUPS.add(grp); }
            else if(!GROUPS.contains(grp)) GROUPS.add(grp);
        }
    }

    /**
     * Replaces only the public list and leaves GROUPS unchanged.
     */
    public static void SetPublicGroups(List<String> grps){
        PUBLICGROUPS.clear();
        for(String grp:grps){
            if(!PUBLICGROUPS.contains(grp)) PUBLICGROUPS.add(grp);
        }
    }

    /**
     * Private names come first. A name held in both lists appears twice, because nothing checks
     * for duplicates across the two lists.
     */
    public static void UpdateAllGroups(){
        ALLGROUPS.clear();
        ALLGROUPS.addAll(GROUPS);
        ALLGROUPS.addAll(PUBLICGROUPS);
    }

    /**
     * The stored text is used at the next bind when it is non-empty, and it also updates an
     * existing field at once.
     */
    public void SetText(String txt){
        latestText=txt;
        if(mACTV!=null) mACTV.setText(latestText);
    }

    /**
     * Returns null until the bind listener has run, and only the two-argument constructor
     * registers that listener.
     */
    public EditText getEditText(){
        return mACTV;
    }

    public AutoCompletePreference(Context context) {
        super(context);
    }

    public AutoCompletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnBindEditTextListener(editText -> {
            ViewGroup.LayoutParams params = editText.getLayoutParams();
            ViewGroup parent = (ViewGroup) editText.getParent();
            String text = editText.getText().toString();
            // An empty latestText means SetText was never called with text, so the stock field's
            // text is kept.
            if (!latestText.isEmpty()) text=latestText;
            editText.setVisibility(View.GONE);
            mACTV = new AutoCompleteEditText(getContext());
            mACTV.setLayoutParams(params);
            mACTV.setId(android.R.id.edit);
            mACTV.setText(text);
            mACTV.setSingleLine();
            mACTV.setSelectAllOnFocus(true);
            // A threshold of 1 shows suggestions after a single typed character.
            mACTV.setThreshold(1);
            // toArray makes a copy, so the adapter only sees the lists as they are at this bind.
            UpdateAllGroups();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, ALLGROUPS.toArray(new String[ALLGROUPS.size()]));
            mACTV.setAdapter(adapter);
            mACTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mACTV.selectAll();

            // The new field is added at the end of the parent, after the hidden stock field.
            parent.addView(mACTV);
        });
    }

    public AutoCompletePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
