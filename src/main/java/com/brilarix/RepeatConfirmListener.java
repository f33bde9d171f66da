/*
 * Builds a "patternId:count" entry from the chosen row and the picker's value when OK is pressed,
 * then stores it in the fragment's playlist, saves and refreshes.
 */
package com.brilarix;

import android.content.DialogInterface;
import android.widget.NumberPicker;

class RepeatConfirmListener implements DialogInterface.OnClickListener {

    final PatternPickerListener patternListener;
    final int index;
    final NumberPicker picker;

    RepeatConfirmListener(PatternPickerListener patternListener, int which, NumberPicker picker) {
        this.patternListener = patternListener;
        index = which;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row index 2 mapping to pattern id 5 with the picker at 3 gives "5:3".
        String entry = Integer.toString(patternListener.patternIds[index]) + ":" + Integer.toString(picker.getValue());
        // Replace overwrites the entry chosen in onItemClicked; otherwise the entry is appended at
        // the end.
        if (patternListener.replace) {
            patternListener.fragment.playlist.set(patternListener.position, entry);
        } else {
            patternListener.fragment.playlist.add(entry);
        }

        patternListener.fragment.savePlaylist();
        patternListener.fragment.updateViews();
    }
}
