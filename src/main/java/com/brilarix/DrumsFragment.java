/*
 * Inflates one of two drum layouts from the fragment's tag and then hands setup to the hosting
 * Drums activity. A negative tag value gives the sequencer layout and controls, and any other
 * value gives the composer layout with that pattern selected. onCreateView must run before
 * onViewCreated, because it stores the parsed value in trackNo.
 */
package com.brilarix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilarix.full.R;

public class DrumsFragment extends Fragment {
	private int trackNo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }    
    
    // ************************************************************
    // inflates the sequencer or the composer layout depending on the tag
    // ************************************************************     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String tag = getTag();

        View view;
        // Integer.parseInt throws NumberFormatException when the tag is null or not numeric.
        trackNo = Integer.parseInt(tag);
        if (trackNo < 0) {
        	view = inflater.inflate(R.layout.drums_sequencer, container, false);  
        } 
        else {
            view = inflater.inflate(R.layout.drums_composer, container, false);
        }
        return view;
    }
    
	//===================================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The cast fails unless the host activity is a Drums.
		Drums drums = (Drums) getActivity();
		if (trackNo < 0) {
			drums.setupSequencerControls();
		} else
			drums.selectPattern(trackNo);
	}
}
