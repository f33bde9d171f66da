/*
 * Stands in for the device's audio output behind android.media.AudioTrack when 16-bit samples are
 * written from a short[] (ToneSynth.playSample, the drum machine's Play). Robolectric's own
 * AudioTrack shadow takes byte[] and ByteBuffer writes only: a short[] write played nothing and the
 * playback head never moved, so the player waited forever. This passes each short[] write on as its
 * little-endian bytes, which moves the playback head and reaches ShadowAudioTrack's audio data
 * listeners like any other write.
 */
package com.brilarix.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class AudioTrackOutput extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		byte[] bytes = new byte[sizeInShorts * 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
		int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
		return written < 0 ? written : written / 2;
	}
}
