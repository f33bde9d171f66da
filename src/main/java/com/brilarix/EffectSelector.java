/*
 * Lets the user pick one effect for a single track and toggle delay, then either save or roll back
 * those edits. onCreate reads the track index from the launching intent and loads the track's
 * current effect and delay state through static Effects calls. It keeps both as working copies and
 * as originals to compare against. Radio clicks and the per-effect settings buttons update
 * selectedEffect, and each settings button also opens the Effects screen for that type and track.
 * The OK menu item runs applyChanges, while back and the toolbar up button run cancelEditing;
 * saving or confirming a cancel finishes the activity with a result.
 */
package com.brilarix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brilarix.full.R;

public class EffectSelector extends AppCompatActivity {
  /**
   * The activity itself, used as the context for the confirmation dialog in cancelEditing.
   */
  private final Context context = this;
  private int trackIndex;
  /**
   * Effect loaded at creation. It is compared with selectedEffect to decide whether to save or
   * prompt, and is passed to Effects.discardChanges on cancel.
   */
  private int originalEffect;
  /**
   * Working choice, changed by the radio listener and selectEffect; it reaches Effects only
   * through applyChanges.
   */
  private int selectedEffect;
  private boolean delayEnabled;
  /**
   * Delay state at creation, paired with delayEnabled the same way originalEffect is paired with
   * selectedEffect.
   */
  private boolean originalDelay;
  /**
   * Indexed by radio position, not by effect value; effectToRadioIndex and radioIndexToEffect
   * convert between the two.
   */
  private AppCompatRadioButton[] effectRadios;
  private AppCompatCheckBox delayCheckBox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.effect_selector);

    Bundle extras = getIntent().getExtras();
    // The launching intent must carry extras; getInt yields 0 if the "track" key is absent.
    trackIndex = extras.getInt("track");

    Toolbar effectSelectorToolbar = findViewById(R.id.effect_selector_toolbar);
    setSupportActionBar(effectSelectorToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      getSupportActionBar().setTitle(getResources().getString(R.string.effects) + " - " + BrilarixActivity.getTrackName(trackIndex));
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Working copies start equal to the loaded originals, so any later difference counts as an
    // edit.
    originalEffect = Effects.loadTrackEffect(trackIndex);
    selectedEffect = originalEffect;
    originalDelay = Effects.wasDelayEnabled();
    delayEnabled = originalDelay;

    effectRadios = new AppCompatRadioButton[7];
    effectRadios[0] = findViewById(R.id.radio_no_effect);
    effectRadios[1] = findViewById(R.id.radio_reverb);
    effectRadios[2] = findViewById(R.id.radio_chorus);
    effectRadios[3] = findViewById(R.id.radio_distortion);
    effectRadios[4] = findViewById(R.id.radio_flanger);
    effectRadios[5] = findViewById(R.id.radio_tremolo);
    effectRadios[6] = findViewById(R.id.radio_walkie_talkie);

    // An effect value outside the mapped set checks radio 0 through the default case.
    AppCompatRadioButton selectedRadio = effectRadios[effectToRadioIndex(originalEffect)];
    selectedRadio.setChecked(true);

    // Enforces single selection by hand: the clicked radio's position becomes selectedEffect and
    // every other radio is unchecked.
    View.OnClickListener radioListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for (int i = 0; i < 7; i++) {
          if (v == effectRadios[i]) {
            selectedEffect = radioIndexToEffect(i);
          } else {
            effectRadios[i].setChecked(false);
          }
        }
      }
    };

    for (int i = 0; i < 7; i++) {
      effectRadios[i].setOnClickListener(radioListener);
    }

    delayCheckBox = findViewById(R.id.checkbox_delay);
    delayCheckBox.setChecked(originalDelay);
    delayCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Read after the click has toggled the box, so delayEnabled mirrors what is shown.
        delayEnabled = delayCheckBox.isChecked();
      }
    });

    final Bitmap bitmapConfig = AppUtils.drawableToBitmap(this, R.drawable.ic_settings_white);
    // Buttons are twice the settings icon's size in each dimension, for example a 48 by 48 bitmap
    // gives 96 by 96. One LayoutParams object is shared by all settings buttons and the
    // placeholder.
    final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(bitmapConfig.getWidth() * 2, bitmapConfig.getHeight() * 2);

    ImageButton reverbButton = findViewById(R.id.settings_reverb);
    reverbButton.setLayoutParams(buttonLayoutParams);
    reverbButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Selecting the effect before opening its settings makes the radio match what is being
        // edited, so OK applies that effect.
        selectEffect(Effects.TYPE_REVERB);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_REVERB);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton chorusButton = findViewById(R.id.settings_chorus);
    chorusButton.setLayoutParams(buttonLayoutParams);
    chorusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectEffect(Effects.TYPE_CHORUS);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_CHORUS);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton distortionButton = findViewById(R.id.settings_distortion);
    distortionButton.setLayoutParams(buttonLayoutParams);
    distortionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectEffect(Effects.TYPE_DISTORTION);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_DISTORTION);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton flangerButton = findViewById(R.id.settings_flanger);
    flangerButton.setLayoutParams(buttonLayoutParams);
    flangerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectEffect(Effects.TYPE_FLANGER);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_FLANGER);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton tremoloButton = findViewById(R.id.settings_tremolo);
    tremoloButton.setLayoutParams(buttonLayoutParams);
    tremoloButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectEffect(Effects.TYPE_TREMOLO);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_TREMOLO);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton walkieTalkieButton = findViewById(R.id.settings_walkie_talkie);
    walkieTalkieButton.setLayoutParams(buttonLayoutParams);
    walkieTalkieButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectEffect(Effects.TYPE_WALKIE_TALKIE);
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_WALKIE_TALKIE);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    ImageButton delayButton = findViewById(R.id.settings_delay);
    delayButton.setLayoutParams(buttonLayoutParams);
    delayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Delay has no radio, so this button leaves selectedEffect alone and only opens the
        // settings screen.
        Intent effectsIntent = new Intent(EffectSelector.this, Effects.class);
        effectsIntent.putExtra("type", Effects.TYPE_DELAY);
        effectsIntent.putExtra("track", trackIndex);
        startActivity(effectsIntent);
      }
    });

    LinearLayout placeholder = findViewById(R.id.placeholder);
    placeholder.setLayoutParams(buttonLayoutParams);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed so it always goes through cancelEditing and its confirmation rather than
    // closing the screen directly.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      cancelEditing();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.ok_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.ok_menu_ok) {
      applyChanges();
      return true;
    }
    if (item.getItemId() == android.R.id.home) {
      // toolbar up button
      cancelEditing();
      return true;
    }

    // Unrecognised items are left for other handlers.
    return false;
  }

  /**
   * Unchecks every radio, then checks the one mapped from effect. An unmapped effect checks radio
   * 0, but selectedEffect still stores the value as given.
   */
  private void selectEffect(final int effect) {
    for (int i = 0; i < 7; i++) {
      effectRadios[i].setChecked(false);
    }
    effectRadios[effectToRadioIndex(effect)].setChecked(true);
    selectedEffect = effect;
  }

  /**
   * A changed effect, or pending changes for the selected effect, marks an offline effect change
   * and a save. Pending changes anywhere on the track, or a toggled delay, only force a save.
   * Example: same effect, no pending changes, delay toggled on. Then saveTrack is true and
   * offlineEffectChanged is false, so the track is saved and the result is RESULT_CANCELED with
   * the "offlineEffectChanged" extra set to true, taken from delayChanged.
   */
  private void applyChanges() {
    boolean delayChanged = false;
    boolean offlineEffectChanged = false;
    boolean saveTrack = false;

    if (selectedEffect != originalEffect) {
      saveTrack = true;
      offlineEffectChanged = true;
    }
    if (Effects.hasChangesFor(trackIndex, selectedEffect)) {
      offlineEffectChanged = true;
      saveTrack = true;
    }
    if (Effects.hasAnyChanges(trackIndex)) {
      saveTrack = true;
    }
    if (delayEnabled != originalDelay) {
      delayChanged = true;
      saveTrack = true;
    }

    if (saveTrack) {
      // Applied effect and delay are set before saveTrack so the save writes the edited values.
      Effects.setAppliedEffect(selectedEffect);
      Effects.setDelayEnabled(delayEnabled);
      Effects.saveTrack(trackIndex);
    }

    // RESULT_OK carries no extras; only the canceled result reports delayChanged.
    if (offlineEffectChanged) {
      setResult(Activity.RESULT_OK, new Intent());
      finish();
    }
    else {
      Intent output = new Intent();
      output.putExtra("offlineEffectChanged", delayChanged);
      setResult(Activity.RESULT_CANCELED, output);
      finish();
    }
  }

  /**
   * With no effect change, no pending Effects changes and delay unchanged, it finishes at once
   * with RESULT_CANCELED. Otherwise it asks first: only Yes discards and finishes, while No or
   * dismissing the dialog leaves the screen open with edits intact.
   */
  private void cancelEditing() {
    if (selectedEffect == originalEffect && !Effects.hasAnyChanges(trackIndex) && delayEnabled == originalDelay) {
      Intent output = new Intent();
      output.putExtra("offlineEffectChanged", false);
      setResult(Activity.RESULT_CANCELED, output);
      finish();
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setTitle(R.string.cancel)
        .setMessage(R.string.confirm_cancel)
        .setCancelable(true)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Rolls the track back to originalEffect through Effects before reporting that nothing
            // changed.
            Effects.discardChanges(trackIndex, originalEffect);

            Intent output = new Intent();
            output.putExtra("offlineEffectChanged", false);
            setResult(Activity.RESULT_CANCELED, output);
            finish();
          }
        })
        .setNegativeButton(R.string.no, null);

    builder.show();
  }

  /**
   * Effects 0 to 4 map to the same position, 6 maps to 5 and 7 maps to 6. Effect 5 and any other
   * value fall back to position 0; for example, effect 7 gives radio 6.
   */
  private int effectToRadioIndex(int effect) {
    switch (effect) {
      case 0: return 0;
      case 1: return 1;
      case 2: return 2;
      case 3: return 3;
      case 4: return 4;
      case 6: return 5;
      case 7: return 6;
      default: return 0;
    }
  }

  /**
   * Inverse of effectToRadioIndex for positions 0 to 6: position 5 gives effect 6 and position 6
   * gives effect 7, so effect 5 is never produced. Positions out of range give 0.
   */
  private int radioIndexToEffect(int index) {
    switch (index) {
      case 0: return 0;
      case 1: return 1;
      case 2: return 2;
      case 3: return 3;
      case 4: return 4;
      case 5: return 6;
      case 6: return 7;
      default: return 0;
    }
  }
}
