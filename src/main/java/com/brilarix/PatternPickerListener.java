/*
 * Runs when a pattern is picked from the selection dialog and opens a second dialog asking for a
 * repeat count from 1 to 99. It keeps the fragment, the id array and the add-or-replace choice,
 * and passes the picked row index plus the number picker to RepeatConfirmListener, which reads
 * these fields to build the entry.
 */
package com.brilarix;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import android.support.v7.app.AlertDialog;

import com.brilarix.full.R;

/** Asks how many times the selected pattern is repeated. */
class PatternPickerListener implements DialogInterface.OnClickListener {

    final InstrumentsPlaylistFragment fragment;

    /**
     * Parallel to the rows of the selection dialog; the row index passed to onClick selects the
     * id.
     */
    final Integer[] patternIds;
    /**
     * True to overwrite the entry at position, false to append.
     */
    final boolean replace;
    final int position;

    PatternPickerListener(InstrumentsPlaylistFragment fragment, Integer[] patternIds, boolean replace, int position) {
        this.fragment = fragment;
        this.patternIds = patternIds;
        this.replace = replace;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.single_numberpicker, null);
        NumberPicker numberPicker = view.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(99);
        numberPicker.setValue(1);
        numberPicker.setWrapSelectorWheel(true);

        // Blocking focus on the picker's children stops its text field taking keyboard input, so
        // the value changes only through the wheel.
        numberPicker.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.instruments_number_repetitions);
        builder.setView(view);
        // Both the row index and the picker go along, so the count is read only when OK is
        // pressed.
        builder.setPositiveButton(R.string.ok, new RepeatConfirmListener(this, which, numberPicker));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }
}
