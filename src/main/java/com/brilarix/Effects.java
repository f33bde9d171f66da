/*
 * An Android activity that shows the knob screen of one effect for one track, together with static
 * state and routines shared with playback and rendering. Each track's effect settings live in a
 * "Track<index+1>.fx" text file in the working directory, made of tag and value line pairs;
 * readTrack and saveTrack move them between that file and the static fields. loadTrackEffect also
 * copies the values into the saved* fields, so hasChangesFor, hasAnyChanges and discardChanges can
 * compare against them or restore them. Knob listeners change the static fields within fixed
 * ranges while the screen is open. The sample routines need their setup call first: startChorus or
 * startFlanger before processChorus or processFlanger (these share one delay buffer, two read taps
 * and one LFO), setDistortionGainDb before processDistortion, and drainDelayBuffer afterwards for
 * the delayed tail.
 */
package com.brilarix;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilarix.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * Provides the variables (settings of the effects) and functions (for setup and processing of
 * the effects) used during playback and rendering.
 */
public class Effects extends AppCompatActivity
{
    // **************************************
    // Public Constants
    // **************************************
    public static final int TYPE_REVERB = 1;
    /**
     * Together with TYPE_REVERB, these values reach onCreate as the "type" intent extra. They are
     * also what isStandardEffect compares against the applied effect read from a track's
     * [AppliedEffect] entry.
     */
    public static final int TYPE_CHORUS = 2;
    public static final int TYPE_DISTORTION = 3;
    public static final int TYPE_FLANGER = 4;
    public static final int TYPE_DELAY = 5;
    public static final int TYPE_TREMOLO = 6;
    public static final int TYPE_WALKIE_TALKIE = 7;

    /**
     * No TYPE_ constant uses 0, so a track whose applied effect is NONE never counts as a standard
     * effect.
     */
    public static final int APPLIED_EFFECT_NONE = 0;

    /**
     * Granule of the delay buffer length and the starting gap between the write position and the
     * end of the buffer. processChorus and processFlanger copy each input block at writePos
     * without wrapping and wrap only afterwards. A block must therefore fit between writePos and
     * the end of the buffer. Blocks of exactly BUFFER_SIZE samples keep writePos on multiples of
     * BUFFER_SIZE, so it lands on the end exactly and wraps to 0.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * These are floats, so the room size listener compares the integer roomSize / 10 with 10.0 and
     * 1.0. Starting from the default 50 in steps of 10, roomSize stays between 10 and 100. For
     * example, at 100 the check 10 < 10.0 fails and no further step is taken.
     */
    private static final float ROOM_SIZE_MIN = 10.0f;
    private static final float ROOM_SIZE_MAX = 100.0f;

    /**
     * Used like the room size bounds: damping moves in steps of 10 between 10 and 100.
     */
    private static final float DAMPING_MIN = 10.0f;
    private static final float DAMPING_MAX = 100.0f;

    /**
     * Shared by reverbGain and walkieGain, in whole dB with a step of 1 per swipe.
     */
    private static final int GAIN_MIN = -20;
    private static final int GAIN_MAX = 20;

    /**
     * Reverb weight in percent, stepped by 10. From the default 50 this gives 10, 20, ... 90.
     */
    private static final int WEIGHT_MIN = 10;
    private static final int WEIGHT_MAX = 90;

    /**
     * Chorus delay range in ms, one ms per swipe.
     */
    private static final int DELAY_MIN = 10;
    private static final int DELAY_MAX = 60;

    /**
     * Range of distortionDegree. setDistortionGainDb divides by degree + 1, so the smallest
     * divisor is 2.
     */
    private static final int DISTORTION_MIN = 1;
    private static final int DISTORTION_MAX = 50;

    /**
     * Flanger maximum delay in tenths of a millisecond: 5 to 50 means 0.5 to 5.0 ms, as
     * startFlanger divides by 10.
     */
    private static final int FLANGER_MAX_DELAY_MIN = 5;
    private static final int FLANGER_MAX_DELAY_MAX = 50;

    /**
     * Flanger LFO period in ms, stepped by 100 per swipe.
     */
    private static final int FLANGER_PERIOD_MIN = 500;
    private static final int FLANGER_PERIOD_MAX = 5000;

    /**
     * Tremolo frequency in tenths of Hz: 10 to 100 is shown as 1.0 to 10.0.
     */
    private static final int TREMOLO_FREQUENCY_MIN = 10;
    private static final int TREMOLO_FREQUENCY_MAX = 100;

    private static final int TREMOLO_MODULATION_MIN = 1;
    private static final int TREMOLO_MODULATION_MAX = 100;

    /**
     * Delay effect time in ms, one ms per swipe.
     */
    private static final int DELAY_TIME_MIN = 50;
    private static final int DELAY_TIME_MAX = 500;

    /**
     * Lowest value of the lower corner. Both corners move in 100 Hz steps.
     */
    private static final int WALKIE_LOWER_CORNER_MIN = 200;
    private static final int WALKIE_LOWER_CORNER_SPACING = 100;

    private static final int WALKIE_UPPER_CORNER_MAX = 5000;
    private static final int WALKIE_UPPER_CORNER_SPACING = 100;

    /**
     * Smallest gap the corner listeners keep between the lower and upper corner. Both listeners
     * move both corners together rather than shrink the gap below this.
     */
    private static final int WALKIE_MIN_FREQ_DISTANCE = 200;

    // **************************************
    // Public class variables
    // **************************************

    public static int effectType; // effect category as set by caller of the activity
    public static int trackIndex; // track index (0 - 7)

    // current values of the effect parameters
    public static int roomSize;
    /**
     * Values are held in the units named by the .fx tags in saveTrack: percent, dB, ms, tenths of
     * ms or Hz, and Hz.
     */
    public static int damping;
    public static int reverbGain;
    public static int reverbWeight;
    private static int chorusDelay;
    private static int distortionDegree;
    private static int flangerMaxDelay;
    private static int flangerPeriod;
    public static int tremoloFrequency;
    public static int tremoloModulation;
    public static int lowerCorner;
    public static int upperCorner;
    public static int walkieGain;
    /**
     * No knob on these screens changes this flag. It is set through setDelayEnabled or readTrack,
     * and hasChangesFor and hasAnyChanges do not compare it.
     */
    private static boolean delayEnabled;
    private static int delayTime;
    private static boolean pingPong;

    // **************************************
    // Private class variables
    // **************************************

    private static int appliedEffect;
    /**
     * Copy taken by loadTrackEffect, restored by discardChanges and compared by the change checks.
     * appliedEffect has no copy; discardChanges receives it as a parameter.
     */
    private static int savedRoomSize;
    private static int savedDamping;
    private static int savedReverbGain;
    private static int savedReverbWeight;
    private static int savedChorusDelay;
    private static int savedDistortion;
    private static int savedFlangerMaxDelay;
    private static int savedFlangerPeriod;
    private static int savedTremoloFrequency;
    private static int savedTremoloModulation;
    private static int savedLowerCorner;
    private static int savedUpperCorner;
    private static int savedWalkieGain;
    private static boolean savedDelayEnabled;
    private static int savedDelayTime;
    private static boolean savedPingPong;

    /**
     * The three distortion factors are computed by setDistortionGainDb from the gain and
     * distortionDegree. processDistortion uses them as they stood at the last call, so a later
     * change of distortionDegree affects processing only after setDistortionGainDb runs again.
     */
    private static float gainLinear; // distortion gain as linear factor
    private static float inputScale;
    private static float outputScale;

    /**
     * In the chorus and flanger code, index 0 is the undelayed tap and index 1 is the tap that
     * trails it by the LFO's current delay in samples. initDelayBuffer sets all four entries.
     */
    private static int[] readPositions = new int[4];

    /**
     * Built anew by startChorus and startFlanger from the parameter values at that moment. Knob
     * changes made later take effect only at the next start.
     */
    private static TriangleLfo lfo; // low frequency oscillator for chorus and flanger
    /**
     * Always the integer delay, in samples, by which readPositions[1] currently trails
     * readPositions[0]. It is kept in step so that only the change has to be applied per sample.
     */
    private static int lastOffset; // delay in samples applied last

    private static short[] delayBuffer; // delay buffer (chorus and flanger)
    private static int bufferLength;
    private static int writePos; // write position in the delay buffer

    // Form elements for the effect windows
    private static TextView roomSizeDisplay;
    private static TextView dampingDisplay;
    private static TextView gainDisplay;
    private static TextView weightDisplay;
    private static TextView chorusDisplay;
    private static TextView delayDisplay;
    private static TextView distortionDisplay;
    private static TextView flangerDepthDisplay;
    private static TextView flangerPeriodDisplay;
    private static TextView tremoloFrequencyDisplay;
    private static TextView tremoloModulationDisplay;
    private static TextView lowerCornerDisplay;
    private static TextView upperCornerDisplay;
    private static TextView walkieGainDisplay;
    private static AppCompatCheckBox pingPongBox;

    /**
     * Each screen assigns only the knobs and displays of its own effect. The others keep whatever
     * an earlier screen left, and dispatchTouchEvent touches only the knobs of the current
     * effectType.
     */
    private static RotaryKnobView roomSizeKnob = null;
    private static RotaryKnobView dampingKnob = null;
    private static RotaryKnobView gainKnob = null;
    private static RotaryKnobView weightKnob = null;
    private static RotaryKnobView chorusDelayKnob = null;
    private static RotaryKnobView delayKnob = null;
    private static RotaryKnobView distortionKnob = null;
    private static RotaryKnobView flangerDepthKnob = null;
    private static RotaryKnobView flangerPeriodKnob = null;
    private static RotaryKnobView tremoloFrequencyKnob = null;
    private static RotaryKnobView tremoloModulationKnob = null;
    private static RotaryKnobView lowerCornerKnob = null;
    private static RotaryKnobView upperCornerKnob = null;
    private static RotaryKnobView walkieGainKnob = null;

    /**
     * Assigned only when showsMiniPlayer is true. dispatchTouchEvent reads its position only in
     * the three cases that set that flag.
     */
    private MiniPlayer miniPlayer;
    private boolean showsMiniPlayer;

    // **************************************
    // Activity Methods
    // ***************************************

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream ( AudioManager.STREAM_MUSIC ) ;

        Bundle extras = getIntent().getExtras();
        // The track index is used both for the track name in the title and for the track the
        // caller loaded.
        effectType = extras.getInt("type");
        trackIndex = extras.getInt("track");
        // These three screens have a mini player, so dispatchTouchEvent must keep knob handling
        // away from the area it occupies.
        if (effectType == TYPE_REVERB || effectType == TYPE_TREMOLO || effectType == TYPE_WALKIE_TALKIE)
            showsMiniPlayer = true;
        else
            showsMiniPlayer = false;

        // Each case sets the effect name, which is later joined with the track name in the action
        // bar.
        String title = null;

        // Set up the effect screen w the appropriate controls and their listeners.
        switch (effectType)
        {

            // Reverb effect window with its controls
            case TYPE_REVERB:
                setContentView(R.layout.reverb);

                title = getResources().getString(R.string.reverb);

                roomSizeKnob = findViewById(R.id.reverb_knob_room_size);
                roomSizeDisplay = findViewById(R.id.reverb_display_room_size);
                dampingKnob = findViewById(R.id.reverb_knob_damping);
                dampingDisplay = findViewById(R.id.reverb_display_damping);
                gainKnob = findViewById(R.id.reverb_knob_gain);
                gainDisplay = findViewById(R.id.reverb_display_gain);
                weightKnob = findViewById(R.id.reverb_knob_weight);
                weightDisplay = findViewById(R.id.reverb_display_weight);

                // Filling the displays before the listeners are attached shows the values
                // currently in the static fields, for example those loaded by loadTrackEffect.
                updateRoomSizeDisplay();
                updateDampingDisplay();
                updateGainDisplay();
                updateWeightDisplay();

                // Example of a right swipe at the default 50: 50 / 10 = 5 is less than 10.0, so
                // roomSize becomes 60 and the display shows 6.
                roomSizeKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (roomSize / 10 < ROOM_SIZE_MAX / 10) {
                                roomSize += 10;
                                updateRoomSizeDisplay();
                            }
                        } else { // Left Swipe
                            if (roomSize / 10 > ROOM_SIZE_MIN / 10) {
                                roomSize -= 10;
                                updateRoomSizeDisplay();
                            }
                        }
                    }
                });

                dampingKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (damping / 10 < DAMPING_MAX / 10) {
                                damping += 10;
                                updateDampingDisplay();
                            }
                        } else { // Left Swipe
                            if (damping / 10 > DAMPING_MIN / 10) {
                                damping -= 10;
                                updateDampingDisplay();
                            }
                        }
                    }
                });

                // One dB per swipe between -20 and +20. updateGainDisplay adds a "+" for positive
                // values.
                gainKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (reverbGain < GAIN_MAX) {
                                reverbGain++;
                                updateGainDisplay();
                            }
                        } else { // Left Swipe
                            if (reverbGain > GAIN_MIN) {
                                reverbGain--;
                                updateGainDisplay();
                            }
                        }
                    }
                });

                // Ten percent per swipe. At 90 the check fails, so the weight cannot go beyond 90.
                weightKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (reverbWeight < WEIGHT_MAX) {
                                reverbWeight += 10;
                                updateWeightDisplay();
                            }
                        } else { // Left Swipe
                            if (reverbWeight > WEIGHT_MIN) {
                                reverbWeight -= 10;
                                updateWeightDisplay();
                            }
                        }
                    }

                });
                break;

            // Chorus effect window with its controls
            case TYPE_CHORUS:
                setContentView(R.layout.chorus);

                title = getResources().getString(R.string.chorus);

                TextView chorusTitle = findViewById(R.id.chorus_title_delay);
                chorusTitle.setText(R.string.delay);

                chorusDelayKnob = findViewById(R.id.chorus_knob_delay);
                chorusDisplay = findViewById(R.id.chorus_display_delay);
                updateChorusDisplay();
                // One ms per swipe. Changes made here reach the sound only after startChorus
                // rebuilds the LFO.
                chorusDelayKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (chorusDelay < DELAY_MAX) {
                                chorusDelay++;
                                updateChorusDisplay();
                            }
                        } else { // Left Swipe
                            if (chorusDelay > DELAY_MIN) {
                                chorusDelay--;
                                updateChorusDisplay();
                            }
                        }
                    }
                });
                break;

            // Distortion effect window with its controls
            case TYPE_DISTORTION:
                setContentView(R.layout.distortion);

                title = getResources().getString(R.string.distortion);

                TextView distortionTitle = findViewById(R.id.distortion_text_title);
                distortionTitle.setText(R.string.distortion_title);

                distortionKnob = findViewById(R.id.distortion_knob_degree);
                distortionDisplay = findViewById(R.id.distortion_display_degree);
                updateDistortionDisplay();
                // Changing the degree here reaches processDistortion only after
                // setDistortionGainDb recomputes the scaling factors.
                distortionKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (distortionDegree < DISTORTION_MAX) {
                                distortionDegree++;
                                updateDistortionDisplay();
                            }
                        } else { // Left Swipe
                            if (distortionDegree > DISTORTION_MIN) {
                                distortionDegree--;
                                updateDistortionDisplay();
                            }
                        }
                    }
                });

                break;

            // Flanger effect window with its controls
            case TYPE_FLANGER:
                setContentView(R.layout.flanger);

                title = getResources().getString(R.string.flanger);

                flangerDepthKnob = findViewById(R.id.flanger_knob_maxDelay);
                flangerPeriodKnob = findViewById(R.id.flanger_knob_period);
                flangerDepthDisplay = findViewById(R.id.flanger_display_depth);
                flangerPeriodDisplay = findViewById(R.id.flanger_display_period);

                updateFlangerDepthDisplay();
                updateFlangerPeriodDisplay();

                // One tenth of a millisecond per swipe. The display shows the value divided by 10,
                // for example 20 as "2.0".
                flangerDepthKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (flangerMaxDelay < FLANGER_MAX_DELAY_MAX) {
                                flangerMaxDelay++;
                                updateFlangerDepthDisplay();
                            }
                        } else { // Left Swipe
                            if (flangerMaxDelay > FLANGER_MAX_DELAY_MIN) {
                                flangerMaxDelay--;
                                updateFlangerDepthDisplay();
                            }
                        }
                    }

                });
                // 100 ms per swipe. The display shows seconds, for example 1000 as "1.0".
                flangerPeriodKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (flangerPeriod < FLANGER_PERIOD_MAX) {
                                flangerPeriod += 100;
                                updateFlangerPeriodDisplay();
                            }
                        } else { // Left Swipe
                            if (flangerPeriod > FLANGER_PERIOD_MIN) {
                                flangerPeriod -= 100;
                                updateFlangerPeriodDisplay();
                            }
                        }

                    }

                });
                break;

            // Delay effect window with its controls
            case TYPE_DELAY:
                setContentView(R.layout.delay);

                title = getResources().getString(R.string.delay_effect_name);

                TextView delayTitle = findViewById(R.id.delay_title_delay);
                delayTitle.setText(R.string.delay);

                delayKnob = findViewById(R.id.delay_knob_delay);
                delayDisplay = findViewById(R.id.delay_display_delay);
                pingPongBox = findViewById(R.id.checkbox_ping_pong);

                updateDelayDisplay();
                // The box starts in the stored pingPong state, and the click listener copies the
                // new state back after each tap.
                pingPongBox.setChecked(pingPong);

                // One ms per swipe across the 50 to 500 ms range.
                delayKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (delayTime < DELAY_TIME_MAX) {
                                delayTime++;
                                updateDelayDisplay();
                            }
                        } else { // Left Swipe
                            if (delayTime > DELAY_TIME_MIN) {
                                delayTime--;
                                updateDelayDisplay();
                            }
                        }
                    }
                });
                pingPongBox.setOnClickListener (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time onClick runs the box has already toggled, so isChecked
                        // returns the new state.
                        pingPong = pingPongBox.isChecked();
                    }
                });
                break;

            // Tremolo effect window with its controls
            case TYPE_TREMOLO:
                setContentView(R.layout.tremolo);

                title = getResources().getString(R.string.tremolo);

                tremoloFrequencyKnob = findViewById(R.id.tremolo_knob_frequency);
                tremoloModulationKnob = findViewById(R.id.tremolo_knob_modulation);
                tremoloFrequencyDisplay = findViewById(R.id.tremolo_display_frequency);
                tremoloModulationDisplay = findViewById(R.id.tremolo_display_modulation);

                updateTremoloFrequencyDisplay();
                updateTremoloModulationDisplay();

                // A tenth of a Hz per swipe. The default 60 is shown as "6.0".
                tremoloFrequencyKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (tremoloFrequency < TREMOLO_FREQUENCY_MAX) {
                                tremoloFrequency++;
                                updateTremoloFrequencyDisplay();
                            }
                        } else { // Left Swipe
                            if (tremoloFrequency > TREMOLO_FREQUENCY_MIN) {
                                tremoloFrequency--;
                                updateTremoloFrequencyDisplay();
                            }
                        }
                    }

                });
                tremoloModulationKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (tremoloModulation < TREMOLO_MODULATION_MAX) {
                                tremoloModulation++;
                                updateTremoloModulationDisplay();
                            }
                        } else { // Left Swipe
                            if (tremoloModulation > TREMOLO_MODULATION_MIN) {
                                tremoloModulation--;
                                updateTremoloModulationDisplay();
                            }
                        }

                    }

                });
                break;

            // Walkie Talkie effect window with its controls
            case TYPE_WALKIE_TALKIE:
                setContentView(R.layout.walkie_talkie);

                title = getResources().getString(R.string.walkie_talkie);

                lowerCornerKnob = findViewById(R.id.knob_lower_corner);
                upperCornerKnob = findViewById(R.id.knob_upper_corner);
                walkieGainKnob = findViewById(R.id.knob_gain);
                lowerCornerDisplay = findViewById(R.id.display_lower_corner);
                upperCornerDisplay = findViewById(R.id.display_upper_corner);
                walkieGainDisplay = findViewById(R.id.display_gain);

                // If the stored corners are closer than the minimum gap, or reversed, both are
                // reset to 2000 and 2500 Hz. The saved copies are set too, so this reset does not
                // show up as a change in hasChangesFor or hasAnyChanges.
                if (lowerCorner > upperCorner - WALKIE_MIN_FREQ_DISTANCE) {
                    lowerCorner = 2000; // 2000 Hz
                    upperCorner = 2500; // 2500 Hz
                    savedLowerCorner = lowerCorner;
                    savedUpperCorner = upperCorner;
                }

                updateLowerCornerDisplay();
                updateUpperCornerDisplay();
                updateWalkieGainDisplay();

                lowerCornerKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            // While the gap is above the minimum, only the lower corner rises.
                            // Example: lower 2200, upper 2500 gives 2200 < 2300, so lower becomes
                            // 2300.
                            if (lowerCorner < upperCorner - WALKIE_MIN_FREQ_DISTANCE) {
                                lowerCorner += WALKIE_LOWER_CORNER_SPACING;
                                updateLowerCornerDisplay();
                            }
                            else if (upperCorner < WALKIE_UPPER_CORNER_MAX) { // shift both corners up
                                lowerCorner += WALKIE_LOWER_CORNER_SPACING;
                                upperCorner += WALKIE_UPPER_CORNER_SPACING;
                                updateLowerCornerDisplay();
                                updateUpperCornerDisplay();
                            }
                        } else { // Left Swipe
                            // A left swipe only lowers the lower corner, which widens the gap,
                            // down to 200 Hz.
                            if (lowerCorner > WALKIE_LOWER_CORNER_MIN) {
                                lowerCorner -= WALKIE_LOWER_CORNER_SPACING;
                                updateLowerCornerDisplay();
                            }
                        }
                    }
                });

                upperCornerKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            if (upperCorner < WALKIE_UPPER_CORNER_MAX) {
                                upperCorner += WALKIE_UPPER_CORNER_SPACING;
                                updateUpperCornerDisplay();
                            }
                        } else { // Left Swipe
                            // The upper corner may only drop while the gap stays at least 200 Hz.
                            // Example: 2300/2600 drops to 2300/2500.
                            if (upperCorner > lowerCorner + WALKIE_MIN_FREQ_DISTANCE ) {
                                upperCorner -= WALKIE_UPPER_CORNER_SPACING;
                                updateUpperCornerDisplay();
                            }
                            else if (lowerCorner > WALKIE_LOWER_CORNER_MIN) { // shift both corners down
                                lowerCorner -= WALKIE_LOWER_CORNER_SPACING;
                                upperCorner -= WALKIE_UPPER_CORNER_SPACING;
                                updateLowerCornerDisplay();
                                updateUpperCornerDisplay();
                            }
                        }
                    }
                });

                walkieGainKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                    @Override
                    public void onKnobChanged(int direction) {
                        if (direction > 0) { // Right Swipe
                            // Same dB range and step as the reverb gain.
                            if (walkieGain < GAIN_MAX) {
                                walkieGain++;
                                updateWalkieGainDisplay();
                            }
                        } else { // Left Swipe
                            if (walkieGain > GAIN_MIN) {
                                walkieGain--;
                                updateWalkieGainDisplay();
                            }
                        }
                    }
                });
                break;
        }

        Toolbar toolbar = findViewById(R.id.effect_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The title is the effect name followed by the track name, separated by " - ".
            getSupportActionBar().setTitle(title + " - " + BrilarixActivity.getTrackName(trackIndex));
        }

        // Only the reverb, tremolo and walkie talkie screens have a mini player
        if (showsMiniPlayer)
            miniPlayer = findViewById(R.id.mini_player);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Home and Back also call advanceState before finish(). Finishing a resumed activity runs
        // onPause as well, so on those paths advanceState is called twice in a row.
        PlaybackState.advanceState();
    }

    // Handle the home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Handles the action bar's up arrow, enabled in onCreate, in the same way as the Back
            // key in onKeyDown.
            case android.R.id.home:
                PlaybackState.advanceState();
                this.finish();
                return true;
        }

        // Other menu items are reported as not handled.
        return false;
    }

    // Returns true if the track effect is any of the six standard effects (Reverb, Chorus,
    // Distortion, Flanger, Tremolo, or Walkie Talkie). Delay is not counted.
    public static boolean isStandardEffect (int trackIndex)
    {
        // readTrack first resets every static setting to its default and then loads this track's
        // file. After this check the static fields hold that track's values, not what they held
        // before.
        switch (readTrack( trackIndex ))
        {
            case TYPE_REVERB:
                return true;
            case TYPE_CHORUS:
                return true;
            case TYPE_DISTORTION:
                return true;
            case TYPE_FLANGER:
                return true;
            case TYPE_TREMOLO:
                return true;
            case TYPE_WALKIE_TALKIE:
                return true;
            // TYPE_DELAY, APPLIED_EFFECT_NONE and any other number fall through to false.
            default:; // Delay and no effect ignored
        }

        return false;
    }

    // Only applies to the six standard effects; delay is switched separately.

    public static void setAppliedEffect( int effect)
    {
        // Only stored. The value reaches the track's file with the next saveTrack.
        appliedEffect = effect;
    }

    public static void setDelayEnabled (boolean flag)
    {
        // Only stored. Unlike the other settings it is not compared by the change checks, and
        // wasDelayEnabled reports the saved copy instead.
        delayEnabled = flag;
    }

    // Reset the applied effect and all effect controls to the default values

    private static void resetDefaults()
    {
        // Every default lies inside its knob range and on its knob step. For example, roomSize 50
        // steps in tens and the corners 2000/2500 keep more than the 200 Hz gap.
        appliedEffect = APPLIED_EFFECT_NONE;
        roomSize = 50;
        damping = 50;
        reverbGain = 0;
        reverbWeight = 50;
        chorusDelay = 30;
        distortionDegree = 20;
        flangerMaxDelay = 20;
        flangerPeriod = 1000;
        tremoloFrequency = 60;
        tremoloModulation = 25;
        lowerCorner = 2000; // 2000 Hz
        upperCorner = 2500; // 2500 Hz
        walkieGain = 0;
        delayEnabled = false;
        delayTime = 100;
        pingPong = false;
    }

    // Loads the effect settings of a track and returns its applied effect.
    // If the track's .fx file does not exist, creates one with default values.

    public static int loadTrackEffect( int trackIndex )
    {
        // Index 0 maps to "Track1.fx". For a missing file the defaults are written out at once, so
        // later reads of this track find a file.
        if (!(new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackIndex + 1) + ".fx")).exists()) {
            resetDefaults();
            saveTrack( trackIndex );
        }
        else {
            readTrack (trackIndex);
        }

        // Save copy of all the values so that discardChanges can restore them
        savedRoomSize = roomSize;
        savedDamping = damping;
        savedReverbGain = reverbGain;
        savedReverbWeight = reverbWeight;
        savedChorusDelay = chorusDelay;
        savedDistortion = distortionDegree;
        savedFlangerMaxDelay = flangerMaxDelay;
        savedFlangerPeriod = flangerPeriod;
        savedTremoloFrequency = tremoloFrequency;
        savedTremoloModulation = tremoloModulation;
        savedLowerCorner = lowerCorner;
        savedUpperCorner = upperCorner;
        savedWalkieGain = walkieGain;
        savedDelayEnabled = delayEnabled;
        savedDelayTime = delayTime;
        savedPingPong = pingPong;

        // The applied effect is not part of the copy above. Callers get it here and pass it back
        // to discardChanges.
        return appliedEffect;
    }

    // Revert to saved effect parameter values and save them for the track

    public static void discardChanges (int track, int _appliedEffect )
    {
        // Restore last saved values of the appliedEffect and controls
        appliedEffect = _appliedEffect;
        // Every parameter, delayEnabled included, goes back to the values taken by the last
        // loadTrackEffect.
        roomSize = savedRoomSize;
        damping = savedDamping;
        reverbGain = savedReverbGain;
        reverbWeight = savedReverbWeight;
        chorusDelay = savedChorusDelay;
        distortionDegree = savedDistortion;
        flangerMaxDelay = savedFlangerMaxDelay;
        flangerPeriod = savedFlangerPeriod;
        tremoloFrequency = savedTremoloFrequency;
        tremoloModulation = savedTremoloModulation;
        lowerCorner = savedLowerCorner;
        upperCorner = savedUpperCorner;
        walkieGain = savedWalkieGain;
        delayEnabled = savedDelayEnabled;
        delayTime = savedDelayTime;
        pingPong = savedPingPong;

        // Writing right away makes the track's file match the restored values, together with the
        // given applied effect.
        saveTrack( track );
    }

    public static boolean wasDelayEnabled()
    {
        // Delay state as of the last loadTrackEffect, not the current flag changed by
        // setDelayEnabled.
        return savedDelayEnabled;
    }

    // Returns true if any of the controls for the specified effect category has been changed.

    public static boolean hasChangesFor (int track, int category)
    {
        // Each category compares only its own fields with the copy taken by loadTrackEffect. Delay
        // compares its time and ping-pong flag but not the on/off flag, and an unknown category
        // gives false.
        switch (category)
        {
            case TYPE_REVERB:
                if (savedRoomSize != roomSize)
                    return true;
                if (savedDamping != damping)
                    return true;
                if (savedReverbGain != reverbGain)
                    return true;
                if (savedReverbWeight != reverbWeight)
                    return true;
                break;

            case TYPE_CHORUS:
                if (savedChorusDelay != chorusDelay)
                    return true;
                break;


            case TYPE_DISTORTION:
                if (savedDistortion != distortionDegree)
                    return true;
                break;


            case TYPE_FLANGER:
                if (savedFlangerMaxDelay != flangerMaxDelay)
                    return true;
                if (savedFlangerPeriod != flangerPeriod)
                    return true;
                break;


            case TYPE_TREMOLO:
                if (savedTremoloFrequency != tremoloFrequency)
                    return true;
                if (savedTremoloModulation != tremoloModulation)
                    return true;
                break;

            case TYPE_DELAY:
                if (savedDelayTime != delayTime)
                    return true;
                if (savedPingPong != pingPong)
                    return true;
                break;

            case TYPE_WALKIE_TALKIE:
                if (savedLowerCorner != lowerCorner)
                    return true;
                if (savedUpperCorner != upperCorner)
                    return true;
                if (savedWalkieGain != walkieGain)
                    return true;
                break;

            default:;
        }

        return false;
    }

    // Returns true if any of the controls for any of the effect categories has been changed (except
    // for the delay on/off flag).

    public static boolean hasAnyChanges (int track)
    {
        // Checks all fifteen parameters whatever effect is shown. Neither delayEnabled nor
        // appliedEffect is compared.
        if (savedRoomSize != roomSize)
            return true;
        if (savedDamping != damping)
            return true;
        if (savedReverbGain != reverbGain)
            return true;
        if (savedReverbWeight != reverbWeight)
            return true;
        if (savedChorusDelay != chorusDelay)
            return true;
        if (savedDistortion != distortionDegree)
            return true;
        if (savedFlangerMaxDelay != flangerMaxDelay)
            return true;
        if (savedFlangerPeriod != flangerPeriod)
            return true;
        if (savedTremoloFrequency != tremoloFrequency)
            return true;
        if (savedTremoloModulation != tremoloModulation)
            return true;
        if (savedLowerCorner != lowerCorner)
            return true;
        if (savedUpperCorner != upperCorner)
            return true;
        if (savedWalkieGain != walkieGain)
            return true;
        if (savedDelayTime != delayTime)
            return true;
        if (savedPingPong != pingPong)
            return true;

        return false;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent event)
    {
        // Knobs see each raw event before the view hierarchy. The first knob that reports it as
        // handled ends dispatch, so later knobs and normal views do not get it.
        switch (effectType)
        {
            case TYPE_REVERB:
                // Don't respond to touch anywhere below the top of the miniplayer.
                if (event.getRawY() < miniPlayer.getYLocation()) {
                    if (roomSizeKnob.onTouchEvent(event))
                        return true;
                    if (dampingKnob.onTouchEvent(event))
                        return true;
                    if (gainKnob.onTouchEvent(event))
                        return true;
                    if (weightKnob.onTouchEvent(event))
                        return true;
                }
                break;

            case TYPE_CHORUS:
                if (chorusDelayKnob.onTouchEvent(event))
                    return true;
                break;

            case TYPE_DISTORTION:
                if (distortionKnob.onTouchEvent(event))
                    return true;
                break;

            case TYPE_FLANGER:
                if (flangerDepthKnob.onTouchEvent(event))
                    return true;
                if (flangerPeriodKnob.onTouchEvent(event))
                    return true;
                break;

            case TYPE_DELAY:
                if (delayKnob.onTouchEvent(event))
                    return true;
                break;

            case TYPE_TREMOLO:
                // Don't respond to touch anywhere below the top of the miniplayer.
                if (event.getRawY() < miniPlayer.getYLocation()) {
                    if (tremoloFrequencyKnob.onTouchEvent(event))
                        return true;
                    if (tremoloModulationKnob.onTouchEvent(event))
                        return true;
                }
                break;

            case TYPE_WALKIE_TALKIE:
                // Don't respond to touch anywhere below the top of the miniplayer.
                if (event.getRawY() < miniPlayer.getYLocation()) {
                    if (lowerCornerKnob.onTouchEvent(event))
                        return true;
                    if (upperCornerKnob.onTouchEvent(event))
                        return true;
                    if (walkieGainKnob.onTouchEvent(event))
                        return true;
                }
                break;

            default:;


        }
        // Events that no knob handled take the normal route to the views.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back advances the playback state and closes the screen itself, so the default
                // Back handling in super is never reached.
                PlaybackState.advanceState();
                Effects.this.finish();
                return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    // Update the room size display.
    private void updateRoomSizeDisplay()
    {
        // The stored 10 to 100 is shown as 1 to 10, for example 50 as "5".
        roomSizeDisplay.setText(Integer.toString(roomSize / 10));
    }

    // Update the damping display.
    private void updateDampingDisplay()
    {
        dampingDisplay.setText(Integer.toString(damping / 10));
    }

    // Update the gain display.
    private void updateGainDisplay()
    {
        // Positive values get a "+"; zero shows as "0 dB" and negatives keep their own "-".
        String plus = reverbGain > 0 ? "+" : "";
        gainDisplay.setText(plus + Integer.toString(reverbGain) + " dB");
    }

    // Update the weight display.
    private void updateWeightDisplay()
    {
        weightDisplay.setText(Integer.toString(reverbWeight) + " %");
    }

    // Update the chorus display.
    private void updateChorusDisplay()
    {
        // The non-breaking space keeps the number and the unit on one line.
        chorusDisplay.setText(Integer.toString(chorusDelay) + "\u00a0ms");
    }

    // Update the distortion display.
    private void updateDistortionDisplay()
    {
        distortionDisplay.setText(Integer.toString(distortionDegree));
    }

    // Update the flanger depth display.
    private void updateFlangerDepthDisplay()
    {
        // String.format uses the default locale, so the decimal separator may be a comma. Example:
        // 20 is shown as "2.0".
        flangerDepthDisplay.setText(String.format("%.1f", ((float) flangerMaxDelay / 10.0f)));
    }

    // Update the flanger period display.
    private void updateFlangerPeriodDisplay()
    {
        // Milliseconds are shown as seconds with one decimal, for example 1000 as "1.0".
        flangerPeriodDisplay.setText(String.format("%.1f", ((float) flangerPeriod / 1000.0f)));
    }

    // Update the tremolo frequency display.
    private void updateTremoloFrequencyDisplay()
    {
        // Tenths of Hz are shown as Hz, for example 60 as "6.0".
        tremoloFrequencyDisplay.setText(String.format("%.1f", ((float) tremoloFrequency / 10.0f)));
    }

    // Update the tremolo modulation display.
    private void updateTremoloModulationDisplay()
    {
        tremoloModulationDisplay.setText(Integer.toString(tremoloModulation));
    }

    // Update the lower corner display.
    private void updateLowerCornerDisplay()
    {
        lowerCornerDisplay.setText(Integer.toString(lowerCorner) + "\u00a0Hz");
    }

    // Update the upper corner display.
    private void updateUpperCornerDisplay()
    {
        upperCornerDisplay.setText(Integer.toString(upperCorner) + "\u00a0Hz");
    }

    // Update the walkieGain display.
    private void updateWalkieGainDisplay()
    {
        String plus = walkieGain > 0 ? "+" : "";
        // Same sign rule as the reverb gain display, with a non-breaking space before "dB".
        walkieGainDisplay.setText(plus + Integer.toString(walkieGain) + "\u00a0dB");
    }

    // Update the delay time display.
    private void updateDelayDisplay()
    {
        delayDisplay.setText(Integer.toString( delayTime) + "\u00a0ms");
    }

    // **************************************
    // Effect Processing Methods
    // **************************************

    // Initialize the delay buffer for the chorus and flanger effects with a length of a whole
    // multiple of BUFFER_SIZE that holds more than one second of samples. Fill the buffer with 0,
    // set the write position to BUFFER_SIZE before the end of the buffer and the read positions
    // equal to the write position.

    private static void initDelayBuffer ()
    {
        // Example at 44100 Hz: 44100 / 8192 = 5, plus 2 gives 7, times 8192 gives 57344 samples.
        // That is more than one second, so a delay of up to one second fits behind the write
        // position. writePos then starts at 49152, the last block.
        bufferLength = (BrilarixActivity.sampleRate / BUFFER_SIZE + 2) * BUFFER_SIZE;
        delayBuffer = new short [bufferLength];
        Arrays.fill( delayBuffer, (short) 0);
        writePos = bufferLength - BUFFER_SIZE;
        for (int i = 0; i < 4; i++) {
            // The reads start where the first block will be written. After one processing call,
            // tap 0 returns the block just copied in, with no latency.
            readPositions[i] = writePos;
        }
    }

    // Initialize a chorus effect.

    public static void startChorus()
    {
        initDelayBuffer ();
        // Triangle wave modulating the delay between chorusDelay and 1.25 times chorusDelay.
        lfo = new TriangleLfo (BrilarixActivity.sampleRate, chorusDelay, chorusDelay * 1.25f, 1000.0f );
        // Matches the LFO's starting value, 30 ms giving 1323 samples at 44100 Hz. The first
        // lfo.next() calls therefore produce no offset change.
        lastOffset = msToSamples (chorusDelay);
        // Tap 1 now trails tap 0 by the initial delay, for example 49152 - 1323 = 47829. Until the
        // buffer fills, it reads the zeros before the first block.
        readPositions[1] -= lastOffset; // delay the second read position by the initial offset
    }

    // Mix the input with its modulated delayed copy at half level.

    public static int processChorus(short[] in, int len, short[] out)
    {
        // Copy input into the buffer at the current position
        System.arraycopy(in, 0, delayBuffer, writePos, len);
        // Wrapping only when writePos reaches the end assumes each block ends exactly at or before
        // bufferLength, as described at BUFFER_SIZE.
        writePos += len;
        if (writePos >= bufferLength)
            writePos = 0;

        for (int cursor = 0; cursor < len; cursor++) {
            short sample = delayBuffer[readPositions[0]++];
            // The sum is clipped to the 16-bit range, so a loud input plus half of a loud delayed
            // sample does not wrap around.
            out[cursor] = (short) Math.max(-32768, Math.min(32767, sample + delayBuffer[readPositions[1]++] / 2));
            int delay = (int) lfo.next();
            // When the truncated LFO delay grows by one sample, tap 1 is moved back one extra
            // place. It then reads the same position again, which bends the pitch of the delayed
            // copy.
            int offsetInc = delay - lastOffset; // if the delay changed, compensate the read offset
            if (offsetInc != 0) {
                lastOffset = delay;
                readPositions[1] -= offsetInc;
            }

            // Ring control for the two read positions
            for (int i = 0; i < 2; i++) {
                if (readPositions[i] >= bufferLength)
                    readPositions[i] -= bufferLength;
                else if (readPositions[i] < 0)
                    readPositions[i] += bufferLength;
            }
        }

        // One output sample is produced per input sample, so the count returned always equals len.
        return len;
    }

    // Set overall gain and scaling factors for the curves when starting distortion, and each time
    // the distortion gain changes during playback.

    public static void setDistortionGainDb (float gain)
    {
        float clipLevel;

        // Converts dB to a linear factor, for example 0 dB to 1.0 and +6 dB to about 2.0.
        gainLinear = (float) Math.pow( 10.0, gain / 20.0);
        // Example at 0 dB with degree 20: inputScale = 32767 / 21, about 1560.3. A full-scale
        // input therefore maps to 21, well into the curved part.
        inputScale = gainLinear * 32767.0f / (float) (distortionDegree + 1);
        // 2 - 1/(d + 1) is the curve value for a full-scale input. Dividing by it makes a
        // full-scale input come out at 32767 * gainLinear. With degree 20 at 0 dB: 32767 / 1.952
        // is about 16783, and 1.952 * 16783 is about 32767.
        clipLevel = (float) (gainLinear * 32767.0f / (2.0 - 1.0 / (float) (distortionDegree + 1)));
        outputScale = clipLevel;
    }

    public static int processDistortion(short[] in, int len, short[] out)
    {
        for (int cursor = 0; cursor < len; cursor++) {
            // Continuing the degree 20, 0 dB example: an input of 3120 gives 2.0, the curve gives
            // 2 - 0.5 = 1.5, and the output is about 25174. An input of 780 stays linear at 0.5
            // and comes out at about 8392.
            float unscaledVal = in[cursor] / inputScale;
            float scaledVal;

            // Linear between -1 and +1; beyond that the curve 2 - 1/|x| keeps the sign and
            // approaches 2.
            if (Math.abs( unscaledVal) > 1.0f) {
                scaledVal = (float) (2.0 - 1.0 / Math.abs( unscaledVal));
                scaledVal *= Math.signum(unscaledVal);
            }
            else
                scaledVal = unscaledVal;

            out[cursor] = (short) (scaledVal * outputScale);
        }

        return len;
    }

    // Initialize a flanger effect.

    public static void startFlanger()
    {
        initDelayBuffer ();
        // The delay sweeps from 0 up to the depth, for example 20 tenths, which is 2.0 ms or 88.2
        // samples at 44100 Hz. As with the chorus, one full cycle lasts flangerPeriod ms.
        lfo = new TriangleLfo (BrilarixActivity.sampleRate, 0.0f, (float) flangerMaxDelay / 10.0f, (float) flangerPeriod);
        // With a starting delay of 0, tap 1 begins level with tap 0 and is not moved back here.
        lastOffset = 0;
    }

    // Mix the input and its modulated delayed copy, each at half level.

    public static int processFlanger(short[] in, int len, short[] out)
    {
        // Copy input into the buffer at the current position
        System.arraycopy(in, 0, delayBuffer, writePos, len);
        writePos += len;
        if (writePos >= bufferLength)
            writePos = 0;

        for (int cursor = 0; cursor < len; cursor++) {
            // Each tap is halved before the sum, so the result stays within 16 bits. Two samples
            // of 32767 give 16383 + 16383 = 32766.
            short sample = (short) (delayBuffer[readPositions[0]++] / 2 + delayBuffer[readPositions[1]++] / 2);

            out[cursor] = sample;

            // Truncating the LFO value means tap 1 moves by whole samples only, and only when the
            // integer part changes.
            int delay = (int) lfo.next();
            int offsetInc = delay - lastOffset;
            if (offsetInc != 0) {
                lastOffset = delay;
                readPositions[1] -= offsetInc;
            }

            // Ring control for the two read positions
            for (int i = 0; i < 2; i++) {
                if (readPositions[i] >= bufferLength)
                    readPositions[i] -= bufferLength;
                else if (readPositions[i] < 0)
                    readPositions[i] += bufferLength;
            }
        }

        return len;
    }

    // Writes the remaining delayed samples at half level to out and returns their count.

    public static int drainDelayBuffer (short[] out)
    {
        int count;
        // After a wrap of tap 0, tap 1 can hold the larger index even though it trails. Example
        // with bufferLength 57344: tap 0 at 100 and tap 1 at 57300 become 57444 and 57300, giving
        // 144 samples.
        if (readPositions[0] < readPositions[1]) // The ring control earlier can get read[1] ahead of read[0]
            readPositions[0] += bufferLength;
        // The count equals the lag between the taps, that is the delayed samples not yet output.
        // The out array must hold at least that many.
        count = readPositions[0] - readPositions[1];
        for (int i = 0; i < count; i++)
            out[i] = (short) (delayBuffer[readPositions[1]++ % bufferLength] / 2);

        return count;
    }

    private static int msToSamples (int delay)
    {
        // Example: 30 ms at 44100 Hz gives 1323 samples. The fraction is truncated.
        return (int) ((float) BrilarixActivity.sampleRate * (float) delay / 1000.0f);
    }

    // **************************************
    // Track I/O Methods
    // **************************************

    // Copy .fx file of specified track index to the destination folder, then delete it from the original folder.

    public static void moveTrackFile(int trackIndex, ProjectFolder destFolder )
    {
        // The file name uses the one-based track number, as in every other .fx path here.
        File originFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString (trackIndex + 1)  + ".fx" );

        if (originFile.exists()) {
            // With a null destination the file is only deleted.
            if (destFolder != null) { // without a destination the file is only deleted
                File destFile = new File(destFolder.getPath() + "Track" + Integer.toString (trackIndex + 1)  + ".fx");
                AppUtils.copyRecursive(originFile, destFile);
            }
            originFile.delete();
        }
    }

    // If the origin folder holds the .fx file of the specified track index, copy it to the
    // working directory.

    public static void importTrackFile(int trackIndex, ProjectFolder originFolder )
    {
        String trackFilename;

        // Nothing happens when the folder is null or holds no file for this track, and any file
        // already in the working directory stays as it is.
        if (originFolder != null) {
            trackFilename = "Track" + Integer.toString (trackIndex + 1)  + ".fx";
            File originFile = new File(originFolder.getPath() + trackFilename);
            if (originFile.exists()) {
                File destFile = new File(BrilarixActivity.getWorkingDir() + trackFilename);
                AppUtils.copyRecursive(originFile, destFile);
            }
        }
    }

    // Read the delay settings of all eight tracks.

    public static void loadTrackFlags( boolean[] flags, int[] delayTimes, boolean[] pingPongFlags )
    {
        // Eight tracks are read, so each array must hold at least eight entries. Because readTrack
        // resets and overwrites the static settings, they end up holding the values of track index
        // 7 (or the defaults if it has no file).
        for (int i = 0; i < 8; i++) {
            readTrack( i );
            flags[i] = delayEnabled;
            delayTimes[i] = delayTime;
            pingPongFlags[i] = pingPong;
        }
    }

    // Write all effect settings to the .fx file of the track.

    public static void saveTrack (int trackIndex)
    {

        // Each setting is written as a tag line followed by its value line. readTrack relies on
        // that pairing and accepts the pairs in any order.
        File outFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackIndex + 1) + ".fx");
        FileOutputStream fout = null;
        OutputStreamWriter outWriter = null;

        try {
            fout = new FileOutputStream(outFile);
            outWriter = new OutputStreamWriter(fout);
            outWriter.write("[AppliedEffect]\n");
            outWriter.write(Integer.toString(appliedEffect) + "\n");
            outWriter.write("[ReverbRoomSizeInPercent]\n");
            outWriter.write(Integer.toString(roomSize) + "\n");
            outWriter.write("[ReverbDampingInPercent]\n");
            outWriter.write(Integer.toString(damping) + "\n");
            outWriter.write("[ReverbGainIndB]\n");
            outWriter.write(Integer.toString(reverbGain) + "\n");
            outWriter.write("[ReverbWeightInPercent]\n");
            outWriter.write(Integer.toString(reverbWeight) + "\n");
            outWriter.write("[ChorusDelayInMs]\n");
            outWriter.write(Integer.toString(chorusDelay) + "\n");
            outWriter.write("[DistortionDegree]\n");
            outWriter.write(Integer.toString(distortionDegree) + "\n");
            outWriter.write("[FlangerMaxDelayInMsx10]\n");
            outWriter.write(Integer.toString(flangerMaxDelay) + "\n");
            outWriter.write("[FlangerPeriodInMs]\n");
            outWriter.write(Integer.toString(flangerPeriod) + "\n");
            outWriter.write("[TremoloFrequencyInHzx10]\n");
            outWriter.write(Integer.toString(tremoloFrequency) + "\n");
            outWriter.write("[TremoloModulationInPercent]\n");
            outWriter.write(Integer.toString(tremoloModulation) + "\n");
            outWriter.write("[WalkieTalkieLowerCornerInHz]\n");
            outWriter.write(Integer.toString(lowerCorner) + "\n");
            outWriter.write("[WalkieTalkieUpperCornerInHz]\n");
            outWriter.write(Integer.toString(upperCorner) + "\n");
            outWriter.write("[WalkieTalkieGainIndB]\n");
            outWriter.write(Integer.toString(walkieGain) + "\n");
            outWriter.write("[DelayEffect]\n");
            outWriter.write(Boolean.toString(delayEnabled) + "\n");
            outWriter.write("[DelayDelayInMs]\n");
            outWriter.write(Integer.toString(delayTime) + "\n");
            outWriter.write("[DelayEffectPingPong]\n");
            outWriter.write(Boolean.toString(pingPong) + "\n");
            outWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If opening the file failed, outWriter is still null. The resulting exception is
                // caught here as well and only printed.
                outWriter.close();
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Read the effect settings of the track from its .fx file and return the applied effect.

    public static int readTrack (int trackIndex)
    {
        // Reset all values to their defaults
        resetDefaults();

        File file = new File( BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackIndex + 1) + ".fx");

        if (!file.exists())
            return appliedEffect;

        // The buffer is sized at twice the file length in chars, so the whole file fits in one
        // read. Unused slots stay as '\0' chars and end up in the text after the last newline.
        char[] buffer = new char[(int) (file.length() * 2L)];
        FileInputStream fin = null;
        InputStreamReader inReader = null;
        String text = null;

        try {
            fin = new FileInputStream (file);
            inReader = new InputStreamReader( fin );
            inReader.read( buffer );
            text = new String (buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inReader.close();
                fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A file of seventeen pairs splits into 34 lines plus one trailing piece of '\0' chars.
        // The loop bound of length - 1 stops before that piece.
        String elements[] = text.split("\n");

        // Tags are checked only at even line indices, and unknown tags are skipped. A value that
        // is not a number makes Integer.parseInt throw NumberFormatException out of this method.
        for (int i = 0 ; i < elements.length - 1 ; i += 2) {
            if (elements[i].equals("[AppliedEffect]"))
                appliedEffect = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[ReverbRoomSizeInPercent]"))
                roomSize = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[ReverbDampingInPercent]"))
                damping = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[ReverbGainIndB]"))
                reverbGain = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[ReverbWeightInPercent]"))
                reverbWeight = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[ChorusDelayInMs]"))
                chorusDelay = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[DistortionDegree]"))
                distortionDegree = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[FlangerMaxDelayInMsx10]"))
                flangerMaxDelay = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[FlangerPeriodInMs]"))
                flangerPeriod = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[TremoloFrequencyInHzx10]"))
                tremoloFrequency = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[TremoloModulationInPercent]"))
                tremoloModulation = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[WalkieTalkieLowerCornerInHz]"))
                lowerCorner = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[WalkieTalkieUpperCornerInHz]"))
                upperCorner = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[WalkieTalkieGainIndB]"))
                walkieGain = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[DelayEffect]"))
                delayEnabled = Boolean.parseBoolean(elements[i + 1]);
            if (elements[i].equals("[DelayDelayInMs]"))
                delayTime = Integer.parseInt(elements[i + 1]);
            if (elements[i].equals("[DelayEffectPingPong]"))
                pingPong = Boolean.parseBoolean(elements[i + 1]);
        }

        // The applied effect is stored in the static field and also returned.
        return appliedEffect;
    }

    // **************************************
    // Local Class Definitions
    // **************************************

    private static class TriangleLfo {
        /**
         * Triangle wave, in samples, between the minimum and maximum delays. It advances one step
         * per next() call, so a call per audio sample gives one full cycle every nominalPeriod ms.
         */
        private float current;
        private final float minSamples;
        private final float maxSamples;
        private final float step;
        private boolean rising;

        public TriangleLfo (int sampleRate, float minDelay, float maxDelay, float nominalPeriod) {
            // Delays arrive in ms and are kept in samples, for example 2.0 ms at 44100 Hz as 88.2
            // samples.
            minSamples = sampleRate * minDelay / 1000.0f;
            maxSamples = sampleRate * maxDelay / 1000.0f;

            // The wave starts at the minimum and rises, which matches the lastOffset set by
            // startChorus and startFlanger.
            current = minSamples;
            // amount the delay changes per call
            step = (maxDelay - minDelay) * 2.0f / nominalPeriod;
            rising = true;
        }

        public float next()
        {
            // The value moves first and the direction flips once a bound is reached or passed. The
            // returned value can overshoot a bound by up to one step, and the first value returned
            // is the minimum plus one step.
            if (rising) {
                current += step;
                if (current >= maxSamples)
                    rising = !rising;
            }
            else {
                current -= step;
                if (current <= minSamples)
                    rising = !rising;
            }

            return current;
        }

    }
}
