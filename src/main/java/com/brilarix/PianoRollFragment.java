/*
 * Runs the piano-roll editing screen: it hands its InstrumentsComposerView to the host activity
 * and offers popup menus that set the view's snap code and chord index. The snap and chord button
 * labels are always rebuilt from the composer view's current values, so the view is the single
 * holder of both settings. A single MediaPlayer, created in onAttach and released in onDetach,
 * plays either the temp.mid file from storage through the play/stop button, or a one-note
 * keyboard.mid that playKeyboardNote writes on demand. The host must implement PianoRollListener,
 * because view setup, the menus and playback all call it.
 */
package com.brilarix;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brilarix.full.R;

import java.io.File;
import java.io.IOException;

public class PianoRollFragment extends Fragment {

    // objects
    private InstrumentsComposerView composerView;
    /**
     * Shared by full playback and single-note preview, so starting either one resets whatever the
     * other was playing; null before onAttach and after onDetach.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Loaded in onCreate; an entry's position doubles as the chord menu item id and as the
     * composer view's chord index.
     */
    private String[] chordNames;

    // settings
    private String firstArg;
    private String secondArg;
    /**
     * Host activity, set in onAttach and cleared in onDetach; beat subdivision, instrument index
     * and permission to play are all read through it.
     */
    private PianoRollListener listener;

    // widgets
    private Button snapButton;
    private Button chordButton;
    /**
     * Its icon mirrors the player: stop while temp.mid plays, and play again after completion, a
     * stop press, a failed start, a note preview or detach.
     */
    private FloatingActionButton playButton;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PianoRollFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }

        // chord names
        Resources res = getResources();
        // Loaded here because onCreateView's chord label indexes into this array, and onCreate
        // runs first.
        chordNames = res.getStringArray(R.array.chord_names);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instruments_piano_roll, container, false);

        // the composer view
        composerView = view.findViewById(R.id.instruments_composer_view);
        // Handed to the host before the snap and chord labels below query the view.
        listener.attachComposerView(composerView);

        // play stop toggle FAB
        playButton = view.findViewById(R.id.instruments_play_stop);
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePlayback();
                    }
                });

        // handler for snap menu
        snapButton = view.findViewById(R.id.snap_button);
        snapButton.setText(buildSnapLabel());
        snapButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Create the PopupMenu to adjust snap mode
                        final PopupMenu snapMenu = new PopupMenu(getActivity(),snapButton);
                        // add menu options based on beat type (1 beat = 1/4 or 1/8)
                        String beat_text = getResources().getString(R.string.instruments_beat);
                        String note_text = getResources().getString(R.string.instruments_note);
                        // The leading fraction is the snap size in beats; the note value depends
                        // on the subdivision. With 4 a beat is a quarter note, so "1/4 beat = 1/16
                        // note"; otherwise a beat is an eighth, "1/4 beat = 1/32 note", and the
                        // list has no 1/16-beat option.
                        if (listener.getBeatSubdivision() == 4){
                            snapMenu.getMenu().add("1 " + beat_text   + " = 1/4 " + note_text);
                            snapMenu.getMenu().add("1/2 " + beat_text + " = 1/8 " + note_text);
                            snapMenu.getMenu().add("1/3 " + beat_text + " = 1/12 " + note_text);
                            snapMenu.getMenu().add("1/4 " + beat_text + " = 1/16 " + note_text);
                            snapMenu.getMenu().add("1/8 " + beat_text + " = 1/32 " + note_text);
                            snapMenu.getMenu().add("1/16 " + beat_text + " = 1/64 " + note_text);
                        } else {
                            snapMenu.getMenu().add("1 " + beat_text   + " = 1/8 " + note_text);
                            snapMenu.getMenu().add("1/2 " + beat_text + " = 1/16 " + note_text);
                            snapMenu.getMenu().add("1/3 " + beat_text + " = 1/24 " + note_text);
                            snapMenu.getMenu().add("1/4 " + beat_text + " = 1/32 " + note_text);
                            snapMenu.getMenu().add("1/8 " + beat_text + " = 1/64 " + note_text);
                        }
                        // Setup menu item selection
                        snapMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // The chosen title is turned back into a code by its leading
                                // fraction, e.g. "1/3 beat = 1/12 note" gives 3; the label is then
                                // rebuilt from the view.
                                composerView.setSnapCode(snapCodeFromLabel((String) item.getTitle()));
                                snapButton.setText(buildSnapLabel());
                                return true;
                            }
                        });
                        // Show menu
                        snapMenu.show();
                    }
                });

        // handler for chord menu
        chordButton = view.findViewById(R.id.chord_button);
        chordButton.setText(buildChordLabel());
        chordButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Create the PopupMenu and set the menu layout
                        PopupMenu popup = new PopupMenu(getActivity(), chordButton);
                        // The item id is set to the array index so a selection yields the chord
                        // index directly.
                        for ( int i = 0; i < chordNames.length; i++) {
                            popup.getMenu().add(0,i,0,chordNames[i]);
                        }
                        // Setup menu item selection
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                composerView.setChordIndex(item.getItemId());
                                chordButton.setText(buildChordLabel());
                                // Any chord but index 0 switches chord mode on; choosing index 0
                                // only changes the index and leaves the mode as it was.
                                if (item.getItemId()!=0)
                                    listener.enableChordMode(true);
                                return true;
                            }
                        });
                        // Show menu
                        popup.show();
                    }
                });

        return view;
    }

    /**
     * For the host to call after changing the snap code elsewhere; needs the view to have been
     * created.
     */
    public void updateSnapText() {
        snapButton.setText(buildSnapLabel());
    }

    /**
     * Maps snap codes 1 to 6 to beat fractions, the inverse of snapCodeFromLabel; any other code
     * is shown as "1". Code 5, for example, gives the snap title, a newline, then "1/8 " and the
     * beat word.
     */
    private String buildSnapLabel() {
        int snapCode = composerView.getSnapCode();
        String snapVal = "";
        String snapText = "";

        switch (snapCode) {
            case 1: snapVal = "1 "; break;
            case 2: snapVal = "1/2 "; break;
            case 3: snapVal = "1/3 "; break;
            case 4: snapVal = "1/4 "; break;
            case 5: snapVal = "1/8 "; break;
            case 6: snapVal = "1/16 "; break;
            default: snapVal = "1 ";
        }

        Resources res = getResources();
        snapText = snapVal + res.getString(R.string.instruments_beat);
        return res.getString(R.string.instruments_snap) + "\n" + snapText;
    }

    /**
     * The composer view's chord index must lie within chordNames, or the array lookup throws.
     */
    private String buildChordLabel() {
        int chord = composerView.getChordIndex();
        String chordText = chordNames[chord];
        return getResources().getString(R.string.instruments_chord) + "\n" + chordText;
    }

    /**
     * The trailing space in each prefix keeps "1 " from matching labels such as "1/2 "; unmatched
     * labels fall back to code 1.
     */
    private int snapCodeFromLabel(String label) {
        if (label.startsWith("1 ")) return 1;
        else if (label.startsWith("1/2 ")) return 2;
        else if (label.startsWith("1/3 ")) return 3;
        else if (label.startsWith("1/4 ")) return 4;
        else if (label.startsWith("1/8 ")) return 5;
        else if (label.startsWith("1/16 ")) return 6;
        else return 1;
    }

    /**
     * When playing, this stops by reset, deletes temp.mid and restores the play icon. Otherwise it
     * starts only if the host allows it (passing false for isPlaylist), then plays temp.mid from
     * the storage path.
     */
    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            File f = new File(BrilarixActivity.getStoragePath() + "temp.mid");
            if (f.exists()) {
                f.delete();
            }
            playButton.setImageResource(R.drawable.ic_play_white);
        } else if (listener.canStartPlayback(false)) {
            playButton.setImageResource(R.drawable.ic_stop_white);
            // Reset puts the player back in its idle state, which setDataSource requires whatever
            // was played before.
            mediaPlayer.reset();

            // set the data source
            try {
                mediaPlayer.setDataSource(BrilarixActivity.getStoragePath() + "temp.mid");
                mediaPlayer.prepare();

                // play the note
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed load leaves the player silent, so the icon goes back to play.
                playButton.setImageResource(R.drawable.ic_play_white);
            }
        }
    }

    /**
     * Writes keyboard.mid with a program change to the host's instrument and a note-on/note-off
     * pair for the given note, then plays it. Any running playback is interrupted, so the button
     * is shown as play.
     */
    public void playKeyboardNote(int note) {
        // write a midi file and play
        final MidiFileWriter midiWriter = new MidiFileWriter(BrilarixActivity.getStoragePath() + "keyboard.mid",120, 480);

        // write note on and note off
        midiWriter.open();
        midiWriter.programChange(0, listener.getInstrumentIndex());
        midiWriter.noteOn(0, 0, note, 80);
        midiWriter.noteOff(480, 0, note);
        midiWriter.close();

        // Stops any current sound and returns the player to idle before loading the new file.
        mediaPlayer.reset();
        playButton.setImageResource(R.drawable.ic_play_white);

        // set the data source
        try {
            mediaPlayer.setDataSource(BrilarixActivity.getStoragePath() + "keyboard.mid");
            mediaPlayer.prepare();

            // play the note
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PianoRollListener) {
            this.listener = (PianoRollListener) activity;

            // media player
            mediaPlayer = new MediaPlayer();
            // At the end of a file the player is reset and the icon restored, so the next press
            // starts a new playback rather than trying to stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.reset();
                    playButton.setImageResource(R.drawable.ic_play_white);
                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } else {
            // A host without the interface is rejected at once, since later calls cast nothing and
            // use the listener directly.
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Release frees the player's native resources; the field is nulled so the released player
        // is never reused.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Only the keyboard preview file is removed here; temp.mid is deleted by a stop press in
        // togglePlayback.
        File f = new File(BrilarixActivity.getStoragePath() + "keyboard.mid");
        if (f.exists()) {
            f.delete();
        }

        playButton.setImageResource(R.drawable.ic_play_white);
        this.listener = null;
    }

    /**
     * Contract the host activity must implement; canStartPlayback is always called with false from
     * this class.
     */
    public interface PianoRollListener {
        void attachComposerView(InstrumentsComposerView composerView);
        boolean enableChordMode(boolean enabled);
        boolean canStartPlayback(boolean isPlaylist);
        int getBeatSubdivision();
        int getInstrumentIndex();
    }
}
