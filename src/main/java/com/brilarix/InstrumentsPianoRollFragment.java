/*
 * Hosts a piano roll composer view with a play/stop button, a snap-resolution menu and a chord
 * menu. onAttach requires the host to implement ComposerListener and creates the MediaPlayer;
 * onCreateView then hands the composer view to the host and wires the buttons. Both hooks run
 * before any button can be pressed, so the handlers can use the listener and player. Play/stop
 * asks the host to build a sequence, then plays temp.mid from the storage path. Tapping a key
 * writes keyboard.mid with one note in the host's instrument and plays it on the same player.
 * onDestroy deletes keyboard.mid.
 */
package com.brilarix;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v7.widget.PopupMenu;
import android.support.v4.app.Fragment;

import com.brilarix.full.R;
import android.support.design.widget.FloatingActionButton;

import java.io.File;
import java.io.IOException;

public class InstrumentsPianoRollFragment extends Fragment {

    private ComposerListener listener;
    private InstrumentsComposerView composerView;
    private FloatingActionButton playStopButton;
    private Button snapButton;
    private Button chordButton;
    private String[] chordNames;
    private MediaPlayer player;

    /**
     * The composer's chord index must be a valid index into chordNames, or the lookup throws.
     */
    private String getChordLabel() {
        String content = chordNames[composerView.getChordIndex()];
        return getResources().getString(R.string.instruments_chord) + "\n" + content;
    }

    /**
     * Snap codes 2 to 6 map to beat fractions and any other code shows a whole beat; for example
     * code 5 gives the snap string, a newline, then "1/8 " and the beat string.
     */
    private String getSnapLabel() {
        String content;
        switch (composerView.getSnapCode()) {
            case 2:
                content = "1/2 ";
                break;
            case 3:
                content = "1/3 ";
                break;
            case 4:
                content = "1/4 ";
                break;
            case 5:
                content = "1/8 ";
                break;
            case 6:
                content = "1/16 ";
                break;
            default:
                content = "1 ";
        }
        content += getResources().getString(R.string.instruments_beat);
        return getResources().getString(R.string.instruments_snap) + "\n" + content;
    }

    /**
     * While playing, reset stops playback and temp.mid is deleted. Otherwise, playback starts only
     * if the host's buildSequence(false) returns true.
     */
    private void togglePlayback() {
        if (player.isPlaying()) {
            player.reset();
            File tempFile = new File(BrilarixActivity.getStoragePath() + "temp.mid");
            if (tempFile.exists())
                tempFile.delete();
            playStopButton.setImageResource(R.drawable.ic_play_white);
        }
        else {
            if (listener.buildSequence(false)) {
                // The stop icon is set before preparing, so an IOException has to put the play
                // icon back.
                playStopButton.setImageResource(R.drawable.ic_stop_white);
                // The player may still hold keyboard.mid or a finished source, and setDataSource
                // needs the idle state that reset gives.
                player.reset();
                try {
                    player.setDataSource(BrilarixActivity.getStoragePath() + "temp.mid");
                    player.prepare();
                    player.start();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    playStopButton.setImageResource(R.drawable.ic_play_white);
                }
            }
        }
    }

    /**
     * Releases the player, deletes the one-note keyboard file and drops the host reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        File keyboard = new File(BrilarixActivity.getStoragePath() + "keyboard.mid");
        if (keyboard.exists())
            keyboard.delete();
        playStopButton.setImageResource(R.drawable.ic_play_white);
        listener = null;
    }

    public void updateSnapButton() {
        snapButton.setText(getSnapLabel());
    }

    /**
     * Reverses the prefixes used in the snap menu titles; the trailing space keeps "1/2 " apart
     * from "1/16 ". For example "1/3 beat = 1/12 note" gives 3, and "1 beat = 1/4 note" matches no
     * prefix and gives 1.
     */
    private int parseSnapCode(String label) {
        if (label.startsWith("1/2 ")) // 2
            return 2;
        if (label.startsWith("1/3 ")) // 3
            return 3;
        if (label.startsWith("1/4 ")) // 4
            return 4;
        if (label.startsWith("1/8 ")) // 5
            return 5;
        if (label.startsWith("1/16 ")) // 6
            return 6;
        return 1; // default: one whole beat
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Loaded here so getChordLabel works when onCreateView sets the chord button text.
        chordNames = getResources().getStringArray(R.array.chord_names);
    }

    /**
     * Writes a single-note MIDI file that uses the host's current instrument, then plays it at
     * once. Any sequence playback is replaced, so the icon goes back to play.
     */
    public void playKeyboard(int note) {
        MidiFileWriter mf = new MidiFileWriter(BrilarixActivity.getStoragePath() + "keyboard.mid", 120, 480);
        mf.open();
        mf.programChange(0, listener.getInstrument());
        mf.noteOn(0, 0, note, 80);
        mf.noteOff(480, 0, note);
        mf.close();
        player.reset();
        playStopButton.setImageResource(R.drawable.ic_play_white);
        try {
            player.setDataSource(BrilarixActivity.getStoragePath() + "keyboard.mid");
            player.prepare();
            player.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_instruments_piano_roll, container, false);
        composerView = view.findViewById(R.id.instruments_composer_view);
        // The listener was set in onAttach, which runs before this.
        listener.bindComposerView(composerView);
        playStopButton = view.findViewById(R.id.instruments_play_stop);
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        snapButton = view.findViewById(R.id.snap_button);
        snapButton.setText(getSnapLabel());
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), snapButton);
                String beat = getResources().getString(R.string.instruments_beat);
                String note = getResources().getString(R.string.instruments_note);
                // With a meter of 4, a beat is a quarter note; otherwise it is an eighth note, and
                // the list stops at 1/8 beat. Each title starts with the fraction that
                // parseSnapCode reads.
                if (listener.getMeter() == 4) {
                    popup.getMenu().add("1 " + beat + " = 1/4 " + note);
                    popup.getMenu().add("1/2 " + beat + " = 1/8 " + note);
                    popup.getMenu().add("1/3 " + beat + " = 1/12 " + note);
                    popup.getMenu().add("1/4 " + beat + " = 1/16 " + note);
                    popup.getMenu().add("1/8 " + beat + " = 1/32 " + note);
                    popup.getMenu().add("1/16 " + beat + " = 1/64 " + note);
                }
                else {
                    popup.getMenu().add("1 " + beat + " = 1/8 " + note);
                    popup.getMenu().add("1/2 " + beat + " = 1/16 " + note);
                    popup.getMenu().add("1/3 " + beat + " = 1/24 " + note);
                    popup.getMenu().add("1/4 " + beat + " = 1/32 " + note);
                    popup.getMenu().add("1/8 " + beat + " = 1/64 " + note);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The snap code is taken from the item title's leading fraction, not from
                        // an item id.
                        composerView.setSnapCode(parseSnapCode((String) item.getTitle()));
                        snapButton.setText(getSnapLabel());
                        return true;
                    }
                });
                popup.show();
            }
        });
        chordButton = view.findViewById(R.id.chord_button);
        chordButton.setText(getChordLabel());
        chordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), chordButton);
                // The item id is the index into chordNames, so it can go straight into
                // setChordIndex.
                for (int i = 0; i < chordNames.length; ++i)
                    popup.getMenu().add(0, i, 0, chordNames[i]);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        composerView.setChordIndex(item.getItemId());
                        chordButton.setText(getChordLabel());
                        // Choosing item 0 sets the chord but does not call refreshPlayback; any
                        // other choice calls refreshPlayback(true).
                        if (item.getItemId() != 0)
                            listener.refreshPlayback(true);
                        return true;
                    }
                });
                popup.show();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ComposerListener makes attach fail with a
        // RuntimeException.
        if (context instanceof ComposerListener)
            listener = (ComposerListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        player = new MediaPlayer();
        // When a file finishes playing, the player is reset and the button shows play again,
        // matching a manual stop.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.reset();
                playStopButton.setImageResource(R.drawable.ic_play_white);
            }
        });
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Callbacks the host activity gives this fragment: binding the composer view, building the
     * sequence and refreshing playback, and reporting the meter and instrument.
     */
    public interface ComposerListener {
        void bindComposerView(InstrumentsComposerView composerView);
        boolean refreshPlayback(boolean fast);
        boolean buildSequence(boolean isLoop);
        int getMeter();
        int getInstrument();
    }

}
