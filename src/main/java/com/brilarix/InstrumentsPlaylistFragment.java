/*
 * Shows an editable, reorderable playlist whose entries are "patternId:repeatCount" lines kept in
 * a text file at the listener's directory plus "p". Creating the view loads that file into
 * `playlist`, then updateViews fills the parallel `labels` and `details` lists shown by the
 * adapter, using pattern names from the listener and bar counts from a "numbars" file. Move and
 * remove callbacks from the adapter edit all three lists in step and write the file back. Adding
 * or editing opens a chain of dialogs whose listeners change `playlist` directly, then call
 * savePlaylist and updateViews. The listener must be attached first, since every file path comes
 * from it.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import android.support.design.widget.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A playlist fragment for instrument patterns.
 */
public class InstrumentsPlaylistFragment extends Fragment implements PlaylistAdapter.PlaylistItemListener {

    /**
     * Set in onAttach and cleared in onDetach; loading, saving and the dialogs all dereference it,
     * so they only work while the fragment is attached.
     */
    private FragmentListener listener;

    private TextView emptyView;
    private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;

    private FloatingActionButton addButton;

    /**
     * Package-private so RepeatConfirmListener can set or append entries; each element looks like
     * "3:2", pattern id 3 repeated twice.
     */
    ArrayList<String> playlist = new ArrayList<String>();
    /**
     * Along with details, indexed in parallel with playlist and passed by reference to the
     * adapter, so these lists are cleared and refilled, never replaced.
     */
    private ArrayList<String> labels = new ArrayList<String>();
    private ArrayList<String> details = new ArrayList<String>();

    /**
     * The callbacks that this Fragment uses.
     */
    public interface FragmentListener {
        void notifyAttached();
        String getDirectory();
        CharSequence[] getPatternNames();
        Integer[] getPatternIds();
        String getPatternName(int pttrnId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FragmentListener fails at once; notifyAttached runs only
        // after the field is set.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
            listener.notifyAttached();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both argument values are read and discarded.
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /** Return a single entry in the playlist
     *
     */
    public String getEntry(int n) {
        return playlist.get(n);
    }

    /** Returns the total number of entries in the playlist
     *
     */
     public int getEntryCount() {
        return playlist.size();
    }

    /**
     * Loads the playlist into memory.
     *
     */
    public void loadPlaylist() {
        playlist.clear();

        // The directory string gets "p" appended directly, with no separator inserted.
        File playlistFile = new File(listener.getDirectory() + "p");
        if (!playlistFile.exists()) {
            return;     // A new file might be created upon saving the playlist.
        }

        // A file shorter than three characters cannot hold even "0:1", so it is treated as an
        // empty playlist and removed.
        if (playlistFile.length() < 3) {
            playlistFile.delete();   // Empty playlist.
            return;
        }

        char[] inputBuffer = new char[(int) playlistFile.length()];

        FileInputStream inStream = null;
        InputStreamReader in = null;
        String inString = null;
        try {
            inStream = new FileInputStream(playlistFile);
            in = new InputStreamReader(inStream);
            in.read(inputBuffer);
            inString = new String(inputBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                inStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // String.split drops trailing empty strings, so the newline that savePlaylist writes after
        // the last entry adds no blank entry.
        String[] split = inString.split("\n");
        for (int i = 0; i < split.length; i++) {
            playlist.add(split[i]);
        }
    }

    /** Rebuilds the views from the list of entries and the bars length.
     * Entries of deleted patterns are removed from the playlist.
     */
    public void updateViews() {
        // Null when the bar-count file is missing or empty; lookupBarCount then reports unknown
        // counts.
        Integer[] singleBars = readBarCounts();

        labels.clear();
        details.clear();

        int playlistSize = playlist.size();

        for (int i = 0; i < playlistSize; i++) {
            String[] split = playlist.get(i).split(":");

            String patternName = listener.getPatternName(Integer.parseInt(split[0]));
            // A null name means the pattern was deleted: the entry is dropped and saved at once,
            // and the index and size step back so the entry that moves into slot i is still
            // checked.
            if (patternName == null) {
                // The selected pattern has been deleted.
                playlist.remove(i);
                savePlaylist();

                playlistSize--;
                i--;

                continue;
            }

            int repeatTimes = Integer.parseInt(split[1]);
            // For "7:2" with pattern 7 at 3 bars, barsNo is 3.
            int barsNo = lookupBarCount(Integer.parseInt(split[0]), singleBars, repeatTimes);

            String header = split[1] + "x " + patternName;
            String detailText;

            labels.add(header);

            // A negative count (unknown) gives no detail text; zero shows the empty-pattern
            // message; otherwise "7:2" at 3 bars reads "2x 3 bars = 6 bars", with the singular
            // word used when a count is exactly 1.
            if (barsNo < 0) {
                detailText = "";
            } else if (barsNo == 0) {
                detailText = "- " + getResources().getString(com.brilarix.full.R.string.instruments_pattern_is_empty) + " -";
            } else {
                detailText = split[1] + "x " + Integer.toString(barsNo) + " ";
                if (barsNo == 1) {
                    detailText += getResources().getString(com.brilarix.full.R.string.instruments_bar_singular) + " = ";
                } else {
                    detailText += getResources().getString(com.brilarix.full.R.string.instruments_bar_plural) + " = ";
                }

                detailText += Integer.toString(repeatTimes * barsNo) + " ";
                if (repeatTimes * barsNo == 1) {
                    detailText += getResources().getString(com.brilarix.full.R.string.instruments_bar_singular);
                } else {
                    detailText += getResources().getString(com.brilarix.full.R.string.instruments_bar_plural);
                }
            }

            details.add(detailText);
        }

        // The empty-playlist message is given a height of twenty lines only when nothing remains,
        // and collapsed otherwise.
        if (playlistSize == 0) {
            emptyView.setHeight(emptyView.getLineHeight() * 20);
        } else {
            emptyView.setHeight(0);
        }

        // The adapter reads the same labels and details lists, so one notification redraws every
        // row.
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(com.brilarix.full.R.layout.fragment_instruments_playlist, container, false);

        emptyView = view.findViewById(com.brilarix.full.R.id.textview_playlist_empty);
        recyclerView = view.findViewById(com.brilarix.full.R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        playlistAdapter = new PlaylistAdapter(getActivity(), labels, details);
        playlistAdapter.setListener(this);

        recyclerView.setAdapter(playlistAdapter);

        // Drag and swipe gestures on the list are handled by a ReorderTouchCallback built around
        // the adapter.
        ReorderTouchCallback callback = new ReorderTouchCallback(playlistAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Must come after the adapter and emptyView are set up, because updateViews uses both.
        loadPlaylist();
        updateViews();

        addButton = view.findViewById(com.brilarix.full.R.id.instruments_playlist_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false means append, so the position argument is ignored.
                showPatternDialog(false, 0);
            }
        });

        return view;
    }

    /**
     * Callback from PlaylistAdapter: offers to edit the given entry.
     *
     */
    @Override
    public void onItemClicked(View view, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // position indexes labels, which matches the same index in playlist.
        builder.setTitle(labels.get(position));
        builder.setPositiveButton(com.brilarix.full.R.string.instruments_edit_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showPatternDialog(true, position);
            }
        });
        builder.setNegativeButton(com.brilarix.full.R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Move the given item to a different position in the playlist.
     *
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // All three lists are swapped together so they stay aligned without a full rebuild;
        // Collections.swap exchanges only the two given slots.
        Collections.swap(playlist, fromPosition, toPosition);
        Collections.swap(labels, fromPosition, toPosition);
        Collections.swap(details, fromPosition, toPosition);

        savePlaylist();
    }

    /** Remove the given item from the playlist.
     */
    @Override
    public void onItemRemoved(int position) {
        // Removing from all three lists keeps indices aligned before saving and rebuilding.
        playlist.remove(position);
        labels.remove(position);
        details.remove(position);

        savePlaylist();
        updateViews();
    }

    /** Writes the modified playlist to the filesystem.
     *
     */
    final void savePlaylist() {
        File playlistFile = new File(listener.getDirectory() + "p");
        // An empty playlist deletes an existing file instead of writing one; if no file exists, an
        // empty file is written, which loadPlaylist then deletes as too short.
        if (playlist.size() == 0 && playlistFile.exists()) {
            playlistFile.delete();
            return;
        }
        FileOutputStream outStream = null;
        OutputStreamWriter out = null;
        try {
            outStream = new FileOutputStream(playlistFile);
            out = new OutputStreamWriter(outStream);
            for (int i = 0; i < playlist.size(); i++) {
                // One entry per line, each ending in a newline, the format loadPlaylist splits on.
                out.write(playlist.get(i) + "\n");
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
                outStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the numbers in the "numbars" file as a flat array alternating pattern id and bar
     * count, or null when the file is missing, empty or unreadable.
     */
    private Integer[] readBarCounts() {
        File barsFile = new File(listener.getDirectory() + "numbars");
        String[] singleBarsStr = null;
        if (barsFile.exists() && barsFile.length() != 0) {
            // The buffer holds twice the file's byte length, so its unread tail remains zero
            // characters.
            char[] inputBuffer = new char[(int) (2 * barsFile.length())];

            FileInputStream inStream = null;
            InputStreamReader in = null;
            try {
                inStream = new FileInputStream(barsFile);
                in = new InputStreamReader(inStream);
                in.read(inputBuffer);

                // Pattern ids and their bar counts alternate, one value per line.
                singleBarsStr = new String(inputBuffer).split("\n");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (singleBarsStr == null) {
            return null;
        }

        Integer[] singleBars = new Integer[singleBarsStr.length];
        // The last split element is skipped and its slot stays null; after the final newline it
        // holds the zero characters left in the oversized buffer.
        for (int i = 0; i < singleBarsStr.length - 1; i++) {
            singleBars[i] = Integer.parseInt(singleBarsStr[i]);
        }
        return singleBars;
    }

    /**
     * Pattern id 0 always counts as one bar; with no bar data, or an id not found, the result is
     * -1.
     */
    private int lookupBarCount(int pttrnId, Integer[] singleBars, int repeatTimes) {
        if (pttrnId == 0) {
            return 1;
        }
        if (singleBars == null) {
            return -1;
        }
        // Steps over id/count pairs; stopping at length - 1 keeps i + 1 in range. With [4, 2, 7,
        // 0, null], id 7 yields 0 and id 9 yields -1.
        for (int i = 0; i < singleBars.length - 1; i += 2) {
            // The Integer is unboxed here, so ids are compared by value.
            if (singleBars[i] == pttrnId) {
                return singleBars[i + 1];
            }
        }
        return -1;
    }

    /**
     * Lets the user pick a pattern to add, or to replace the entry at pos if edit is set.
     */
    private void showPatternDialog(boolean edit, int pos) {
        // Append the pattern with id 0 as an extra option.
        CharSequence[] namesOld = listener.getPatternNames();
        // Names and ids are used as parallel arrays, so the listener must return both in the same
        // order and length.
        Integer[] indexesOld = listener.getPatternIds();

        CharSequence[] names = new CharSequence[namesOld.length + 1];
        Integer[] indexes = new Integer[indexesOld.length + 1];
        for (int i = 0; i < namesOld.length; i++) {
            names[i] = namesOld[i];
            indexes[i] = indexesOld[i];
        }
        // Pattern 0 is added as the final choice, named by the listener.
        names[namesOld.length] = listener.getPatternName(0);
        indexes[indexesOld.length] = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(com.brilarix.full.R.string.instruments_select_pattern);

        // The tapped row index selects the matching id from indexes inside PatternPickerListener.
        builder.setItems(names, new PatternPickerListener(this, indexes, edit, pos));
        builder.setNegativeButton(com.brilarix.full.R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

}
