/*
 * A chip that shows a two-digit value beside the input that edits it; TextFormatter copies each
 * edit into the chip.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChipTextInputComboView extends LinearLayout {

    /** The chip that shows the value. */
    public final TextView chip;
    public final EditText editText;

    public ChipTextInputComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chip = new TextView(context);
        editText = new EditText(context);
        addView(editText);
        addView(chip);
        editText.addTextChangedListener(new TextFormatter(this));
    }

    /** The text as a two-digit number in the view's locale, or null when it isn't a number. */
    public static String formatText(ChipTextInputComboView view, CharSequence text) {
        try {
            return String.format(view.getResources().getConfiguration().getLocales().get(0), "%02d", Integer.parseInt(text.toString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
