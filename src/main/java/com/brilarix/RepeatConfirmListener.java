package com.brilarix;

import android.content.DialogInterface;
import android.widget.NumberPicker;

class RepeatConfirmListener implements DialogInterface.OnClickListener {

    final PatternPickerListener outer;
    final int index;
    final NumberPicker picker;

    RepeatConfirmListener(PatternPickerListener outer, int which, NumberPicker picker) {
        this.outer = outer;
        index = which;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Builds an entry in the "patternId:repeatTimes" form that loadPlaylist and updateViews
        // parse.
        String saved = Integer.toString(outer.values[index]) + ":" + Integer.toString(picker.getValue());
        if (outer.replace) {
            outer.fragment.playlist.set(outer.position, saved);
        } else {
            outer.fragment.playlist.add(saved);
        }

        // Saved before the rebuild so an entry with a deleted pattern is dropped from both file
        // and views.
        outer.fragment.savePlaylist();
        outer.fragment.updateViews();
    }
}
