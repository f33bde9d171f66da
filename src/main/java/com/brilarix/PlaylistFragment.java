/*
 * Keeps an ordered playlist of entries, each a "patternIndex:repetitions" string, saved one per
 * line to file "p" in the host's storage directory. Three parallel lists, entries, entryLabels and
 * durationLabels, must stay aligned; the adapter shows the last two by reference, and
 * rebuildLabels regenerates them from entries, dropping entries whose pattern no longer has a
 * name. Bar counts for the duration labels come from a "numbars" file of alternating pattern index
 * and bar count lines. Adding and editing go through a pattern chooser and then a repetition
 * picker, while drags and swipes arrive through the PlaylistItemListener callbacks. The host
 * activity must implement PlaylistHost.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A fragment representing a list of Items.
 */
public class PlaylistFragment
        extends Fragment
        implements PlaylistAdapter.PlaylistItemListener {

    // objects
    private PlaylistAdapter adapter;

    // settings
    private String firstArg;
    private String secondArg;
    private PlaylistHost listener;
    /**
     * Each item is "patternIndex:repetitions", e.g. "3:2"; this is the list saved to and loaded
     * from file "p".
     */
    private ArrayList<String> entries = new ArrayList<String>();
    /**
     * Passed to the adapter by reference, so rebuildLabels clears and refills it rather than
     * replacing it.
     */
    private ArrayList<String> entryLabels = new ArrayList<>();
    private ArrayList<String> durationLabels = new ArrayList<>();

    // widgets
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FloatingActionButton addButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlaylistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_instruments_playlist, container, false);

        // instructions for empty playlist state
        emptyView = view.findViewById(R.id.textview_playlist_empty);

        // recycler view and adapter setup
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reads the label lists themselves, so any change to them is visible after a
        // notify call.
        adapter = new PlaylistAdapter(getActivity(),entryLabels, durationLabels);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // add swipe to reorder and remove
        ReorderTouchCallback touchCallback = new ReorderTouchCallback(adapter);
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // load and display item list
        loadEntries();
        rebuildLabels();

        // add item button
        addButton = view.findViewById(R.id.instruments_playlist_add);
        addButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // add an item
                        showPatternDialog(false, 0);
                    }
                });

        // return view
        return view;
    }


    /**
     * Position comes from the row holder's adapter position, so it still indexes the lists after
     * drags.
     */
    @Override
    public void onItemClicked(View view, int position) {

        // edit existing entry
        final int index = position;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(entryLabels.get(index))
                .setPositiveButton(R.string.instruments_edit_item, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showPatternDialog(true, index);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    // swipe and drag support
    @Override
    public void onItemMoved(int fromIndex, int toIndex) {
        // All three lists are swapped together, so labels stay aligned without a rebuild. The file
        // is saved on every adjacent swap, so a move across n rows writes it n times.
        Collections.swap(entries, fromIndex, toIndex);
        Collections.swap(entryLabels, fromIndex, toIndex);
        Collections.swap(durationLabels, fromIndex, toIndex);
        saveEntries();
    }

    @Override
    public void onItemRemoved(int index) {
        // The same index is removed from all three lists; the rebuild then also resizes the
        // empty-state text.
        entries.remove(index);
        entryLabels.remove(index);
        durationLabels.remove(index);
        saveEntries();
        rebuildLabels();
    }

    public int getEntryCount() {
        return entries.size();
    }

    public String getEntry(int index) {
        return entries.get(index);
    }

    // rebuild labels, entries could change if a pattern is deleted
    public void rebuildLabels() {

        // array of bar counts read from numbars
        Integer bars[] = null;
        // Read once per rebuild; null when the file is missing, empty or unreadable.
        bars = readBarCounts();

        // clear the existing label groups
        entryLabels.clear();
        durationLabels.clear();

        // pattern names and lengths
        int bar_len = 0;
        String name = "";
        // len is cached, so when an entry is dropped both i and len step back to revisit the same
        // index.
        for (int i = 0, len = entries.size(); i < len; i++ ) {
            // labels for this entry
            String[] splitEntry = entries.get(i).split(":");
            // The first field is the pattern index; a null name means the pattern no longer
            // exists.
            name = listener.getPatternName(Integer.parseInt(splitEntry[0]));

            // handle removed patterns by removing their entries
            if (name == null) {
                // No labels were added yet for this index, so removing only from entries keeps the
                // lists aligned.
                entries.remove(i);
                saveEntries();
                i--;
                len--;
            } else {
                int reps = Integer.parseInt(splitEntry[1]);
                // For "3:2" where pattern 3 has 4 bars, the title is "2x name" and the duration
                // reads "2x 4 bars = 8 bars", with the bar words taken from resources.
                bar_len = lookupBarCount(Integer.parseInt(splitEntry[0]), bars, reps); // number of bars per repetition
                entryLabels.add(splitEntry[1] + "x " + name);
                String durationLabel = "";
                // A negative count means unknown and gets a blank line; zero means the pattern
                // holds nothing.
                if (bar_len < 0) {
                    durationLabels.add("");                                // failed to get the duration
                } else if (bar_len == 0) {
                    durationLabels.add("- " + getResources().getString(R.string.instruments_pattern_is_empty) + " -");   // pattern is empty
                } else {
                    durationLabel = splitEntry[1] + "x " + bar_len + " ";
                    durationLabel += (bar_len == 1)  ? getResources().getString(R.string.instruments_bar_singular) + " = " : getResources().getString(R.string.instruments_bar_plural) + " = ";
                    durationLabel += (bar_len * reps) + " ";
                    durationLabel += (bar_len * reps == 1) ? getResources().getString(R.string.instruments_bar_singular) : getResources().getString(R.string.instruments_bar_plural);
                    durationLabels.add(durationLabel);
                }
            }
        }

        if (entries.size()==0) {
            // With no entries the instruction text gets room for 20 lines; otherwise it is
            // collapsed to zero height.
            emptyView.setHeight(emptyView.getLineHeight() * 20);
        } else {
            emptyView.setHeight(0);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Pattern 0 reports one bar per repetition. Other patterns are looked up in bars, which holds
     * index and count pairs in turn. -1 means unknown.
     */
    private int lookupBarCount(int index, Integer bars[], int reps) {
        // In bars [5, 4, 7, 2], index 7 is checked against bars[0] = 5, then bars[2] = 7, and
        // bars[3] = 2 is returned.
        if (index==0)
            return 1;
        else {
            if (bars==null) return -1;
            for( int i = 0, len = bars.length; i < len-1; i = i + 2)
                if (bars[i]==index)
                    return bars[++i];
        }
        return -1; //failed to get the bar length
    }

    /**
     * Reads the whole numbars file, splits it on newlines and parses each line as an integer. It
     * returns null if the file is absent, empty or failed to read; the char buffer is sized at
     * twice the file's byte length.
     */
    private Integer[] readBarCounts() {
        File file = new File(listener.getStorageDir() + "numbars");
        String s[] = null;
        if (file.exists()) {
            if (file.length() != 0) {
                char[] inchars = new char[(int) (file.length() * 2)];
                FileInputStream in = null;
                InputStreamReader r = null;
                try {
                    in = new FileInputStream(file);
                    r = new InputStreamReader(in);
                    r.read(inchars);
                    s = new String(inchars).split("\n");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        r.close();
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (s == null) {
                    return null;
                } else {
                    Integer[] patlen = new Integer[s.length];
                    for (int i = 0, len = s.length; i < len - 1; i++) {
                        patlen[i] = Integer.parseInt(s[i]);
                    }
                    return patlen;
                }
            }
        }
        return null;
    }

    /**
     * Builds the choice list from the host's names and ids with pattern 0 appended last. After a
     * pattern is picked, a repetition count from 1 to 99 (default 1) is asked for. OK then writes
     * "id:reps" over the entry at itemIndex when editing, or appends it, and saves and rebuilds.
     */
    private void showPatternDialog(boolean editItem, int itemIndex) {
        final boolean edit = editItem;
        final int index = itemIndex;
        CharSequence[] patternNames = listener.getPatternNames();
        Integer[] patternIds = listener.getPatternIds();
        CharSequence[] names = new CharSequence[patternNames.length+1];
        Integer[] ids = new Integer[patternIds.length+1];
        for (int i = 0; i < patternNames.length; i++) {
            names[i] = patternNames[i];
            ids[i] = patternIds[i];
        }
        // Pattern 0 is offered as the last choice, with its name fetched by index 0.
        names[patternNames.length] = listener.getPatternName(0);
        ids[patternIds.length] = 0;
        // choiceIds[i] turns the chosen position in the dialog back into a pattern index, which is stored
        // as the entry's first field.
        final Integer[] choiceIds = ids;

        // popup pattern choices
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.instruments_select_pattern)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int i) {
                        // pattern selected
                        // prompt for reps of the piece (number picker)
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.single_numberpicker, null);
                        NumberPicker numberPicker = dialogView.findViewById(R.id.numberPicker);
                        numberPicker.setMinValue(1);
                        numberPicker.setMaxValue(99);
                        numberPicker.setValue(1);

                        // creates a wrap-around picker
                        numberPicker.setWrapSelectorWheel(true);
                        // Blocking descendant focus keeps the picker's text field from opening the
                        // soft keyboard, so values are chosen by scrolling.
                        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                        // display picker
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.instruments_number_repetitions)
                                .setView(dialogView)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // pattern selected and repetition count specified
                                        String addition = (Integer.toString(choiceIds[i]) + ":" + Integer.toString(numberPicker.getValue()));
                                        if (edit) {
                                            entries.set(index, addition);
                                        } else {
                                            entries.add(addition);
                                        }
                                        PlaylistFragment.this.saveEntries();
                                        PlaylistFragment.this.rebuildLabels();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .setCancelable(true)
                                .show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PlaylistHost) {
            this.listener = (PlaylistHost) activity;

            // make sure the array of indexes and names is up to date
            listener.refreshPatterns();

        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Overwrites the file with each entry plus a newline. An empty playlist deletes an existing
     * file instead; if no file exists yet, an empty file is written.
     */
    private void saveEntries() {
        FileOutputStream out = null;
        OutputStreamWriter w = null;
        File file = new File(listener.getStorageDir() + "p");

        if (entries.size() == 0 && file.exists()){
            file.delete();
            return;
        }
        try {
            out = new FileOutputStream(file);
            w = new OutputStreamWriter(out);
            for (int i = 0, len = entries.size(); i < len; i++) {
                w.write(entries.get(i) + "\n");
            }
            w.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                w.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces entries with the lines of file "p" and leaves the label lists untouched, so
     * rebuildLabels must follow. Files under 3 bytes are deleted and treated as empty.
     */
    public void loadEntries() {
        // instantiate an empty playlist
        entries.clear();

        // read saved playlist into entries array list if any
        File file = new File(listener.getStorageDir() + "p");
        if (file.exists()) {
            if (file.length() < 3) {     // 3 is very small size - can never be a valid one pattern playlist
                file.delete();
            } else {
                char[] inchars = new char[(int) file.length()];
                String s = null;
                FileInputStream in = null;
                InputStreamReader r = null;

                try {
                    in = new FileInputStream(file);
                    r = new InputStreamReader(in);
                    r.read(inchars);
                    s = new String(inchars);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        r.close();
                        in.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // split drops trailing empty strings, so the newline saveEntries writes after the
                // last entry adds no blank entry.
                String[] lines = s.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    entries.add(lines[i]);
                }
            }
        }
    }

    /**
     * File names are appended directly to getStorageDir, so it is expected to end with a path
     * separator. getPatternName returns null for a pattern that no longer exists, which
     * rebuildLabels uses to drop entries.
     */
    public interface PlaylistHost {
        String getStorageDir();
        void refreshPatterns();
        CharSequence[] getPatternNames();
        Integer[] getPatternIds();
        String getPatternName(int index);
    }
}
