/*
 * Picks between two drum tab layouts from the fragment's numeric tag, which it parses when the
 * view is built. A negative tag inflates the sequencer layout and, once the view exists, asks the
 * host activity to set up sequencer controls; any other value inflates the composer layout and
 * selects that pattern on the host. The host activity must be a Drums.
 */
package com.brilarix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

import com.brilarix.full.R;

public class DrumsFragmentTab extends Fragment {

    // Pattern index taken from the tag; a negative value selects the sequencer layout.
    private int pattern;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tag must be an integer string; a null or non-numeric tag makes parseInt throw.
        pattern = Integer.parseInt(getTag());
        if (pattern < 0)
            return inflater.inflate(R.layout.drums_sequencer, container, false);
        else
            return inflater.inflate(R.layout.drums_composer, container, false);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast fails unless the hosting activity is a Drums.
        Drums drums = (Drums) getActivity();
        if (pattern < 0)
            drums.setupSequencerControls();
        else
            drums.selectPattern(pattern);
    }


}
