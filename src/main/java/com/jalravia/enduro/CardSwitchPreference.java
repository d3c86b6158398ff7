/*
 * A switch preference that always uses the preference_card_item layout and keeps a card position
 * string, "single" by default. setCardPosition changes it and calls notifyChanged so the
 * preference list redraws the item.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceViewHolder;

import unnamed.Layouts;

public class CardSwitchPreference extends SwitchPreferenceCompat  {
    private String cardPosition = "single";

    public CardSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        // Passes 0 as the default style resource. Every constructor sets the same layout, so the
        // look does not depend on which one inflation picks.
        super(context, attrs, defStyle, 0);
        setLayoutResource(Layouts.preference_card_item);
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        throw null;
    }
    public void setCardPosition(String position) {
        this.cardPosition = position;
        notifyChanged();
    }

    public CardSwitchPreference(Context context) {
        // Null attributes mean all defaults, for creating the preference from code.
        super(context, null);
        setLayoutResource(Layouts.preference_card_item);
    }

    public CardSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(Layouts.preference_card_item);
    }

    public CardSwitchPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setLayoutResource(Layouts.preference_card_item);
    }
}
