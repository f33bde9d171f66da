/*
 * Keeps the state of eight fixed track slots in static arrays that every instance shares. It keeps
 * that state in step with files in the working directory: TrackN.wav, TrackN.env, TrackN.pef and a
 * "muted" list, with N from 1 to 8. Loading checks each WAV header and sets aside files that fail.
 * For each good file it builds or reads a min/max peak envelope, and the level and dB figures come
 * from that envelope. Selection only ever lands on a missing slot. deleteTrack and restoreTrack
 * move a track's files and a positional "values" file to and from a ProjectFolder. Run the
 * constructor first: until it does, the dB caches hold 0 instead of NaN, and originalPeakDb then
 * never reads its files.
 */
package com.brilarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TrackBank {
    /**
     * True for a slot whose WAV is absent or failed validation; loadTrack, discardBadWav and
     * deleteTrack set it, and restoreTrack clears it.
     */
    private static boolean[] missing = new boolean[8];
    /**
     * Muted flags, persisted through saveMuted and loadMuted; maxScale and isPlayable both skip
     * muted slots.
     */
    private static boolean[] muted = new boolean[8];
    /**
     * False only for the currently selected missing slot; select clears every other slot's flag
     * back to true, and reselect sets them all true when nothing is missing.
     */
    private static boolean[] available = new boolean[8];

    /**
     * Per-sample envelope peaks, indexed [track][sample]; they start as one-element arrays so that
     * element 0 always exists for the extreme-value scans.
     */
    public static short[][] maxPeaks = new short[8][1];
    public static short[][] minPeaks = new short[8][1];
    /**
     * Envelope scale from TrackEnvelope for each slot, or -1 when the slot is missing; maxScale
     * never picks a -1 because it starts from 1.
     */
    private static int[] scales = new int[8];
    /**
     * Largest and smallest envelope peak over the whole track, found at the end of loadTrack and
     * used by peakDb.
     */
    private static short[] maxLevel = new short[8];
    private static short[] minLevel = new short[8];

    // private
    private static float[] cachedMaxDb = new float[8];
    /**
     * Despite the names, these hold raw peak sample values (as floats) read from the Original
     * envelope, not decibels; NaN means not yet read, which is what originalPeakDb tests for.
     */
    private static float[] cachedMinDb = new float[8];
    /**
     * Number of envelope points per track, which is also the length of that track's minPeaks and
     * maxPeaks arrays.
     */
    private static int[] sampleCounts = new int[8];

    /**
     * Written only by isValidWav, so it holds the rate of the last header that reached that check,
     * even if a later check rejected the file; -1 until then.
     */
    private static int sampleRate = -1;

    // Currently selected track; selected = -1 means no track selected
    private static int selected = -1;


    /**
     * Resets the dB caches to NaN so originalPeakDb re-reads them, and marks every slot available
     * before loading, so the later selection starts from a clean set of flags.
     */
    public TrackBank() {
        for (int n = 0; n < 8; n++) {
            cachedMaxDb[n] = Float.NaN;  // we will have to re-read everything
            cachedMinDb[n] = Float.NaN;  // we will have to re-read everything
            available[n] = true;
        }
        // Muted flags are loaded before the tracks because discardBadWav calls setMuted, which
        // saves all eight flags; loaded first, the saved list reflects the real file instead of
        // stale static values.
        loadAll();

        // select the first missing track, if there is one
        selected = firstMissing();
        // Marking the chosen slot unavailable here does the same as select, without select's check
        // that the slot is still available.
        if (selected >= 0)
            available[selected] = false;
    }

    public void loadAll() {
        // Order matters here, as explained in the constructor.
        loadMuted();

        for (int trackNum = 0; trackNum < 8; trackNum++) {
            loadTrack(trackNum);
        }
    }

    /**
     * Treats any non-positive rate as unknown; for example, with no valid header read yet,
     * rateOrDefault(44100) returns 44100.
     */
    public int rateOrDefault(int defaultRate) {
        if (sampleRate <= 0) return defaultRate; else return sampleRate;
    }

    /**
     * Builds the value from the last byte backwards, shifting each earlier byte in below it; bytes
     * 10 00 00 00 with size 4 give 0x10 = 16.
     */
    private static long readLittleEndian(byte[] buff, int start, int size) {
        int pos = start + size - 1;
        long value = buff[pos] & 0xFF;
        for (int n = 0; n < size - 1; n++) {
            pos--;
            value = (value << 8) + (buff[pos] & 0xFF);
        }
        return value;
    }

    /**
     * Walks the RIFF chunks instead of assuming a fixed 44-byte header, so it accepts mono or
     * stereo 16-bit PCM with extra chunks before "data". It returns true only once a data chunk
     * follows a valid fmt chunk. The local sampleRate hides the static field, so this method never
     * changes rateOrDefault's result.
     */
    public static boolean readWavInfo(File file, int[] result) {
        // result[0] is sample rate
        // result[1] is channel count
        // result[2] is sample count
        // result[3] is the "junk" value (header size)

        FileInputStream rawStream;
        try {
            rawStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return false;
        }
        // Sixteen bytes is enough for the largest single read, the fixed part of the fmt chunk.
        byte[] buff = new byte[16];

        long fileLength = file.length();
        int bytesRead;
        try {
            bytesRead = rawStream.read(buff, 0, 8);
        } catch(IOException e) {
            try {
                rawStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        if (bytesRead != 8) {
            try {
                rawStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        // remSize counts the bytes after the current read position; it is later turned into the
        // header size returned in result[3].
        long remSize = fileLength - 8;

        // The same RIFF signature constant that isValidWav checks.
        long riffId = readLittleEndian(buff, 0, 4);
        if (riffId != 1179011410) {
            try {
                rawStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        long chunkSize = readLittleEndian(buff, 4, 4);

        try {
            bytesRead = rawStream.read(buff, 0, 4);
        } catch(IOException e) {
            try {
                rawStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        if (bytesRead != 4) {
            try {
                rawStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        remSize -= 4;
        long fileFormat = readLittleEndian(buff, 0, 4);
        if (fileFormat != 1163280727) { // WAVE in little endian
            try {
                rawStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        // formatChunkIsValid must already be true when the data chunk is reached, so a data chunk
        // that comes before fmt ends the scan as invalid.
        boolean formatChunkIsValid = false;
        boolean valid = false;
        int audioFormat = 0;
        int channels = 0;
        int sampleRate = 0;
        long bitrate, dataChunkSize = 0;

        while (true) {
            try {
                if (rawStream.read(buff, 0, 8) != 8) {
                    valid = false;
                    break;
                }
            } catch(IOException e) {
                valid = false;
                break;
            }
            // Each chunk header is 8 bytes, a 4-byte id followed by a 4-byte size.
            remSize -= 8;
            long chunkId = readLittleEndian(buff, 0, 4);
            chunkSize = readLittleEndian(buff, 4, 4);

            try {
                if (chunkId == 544501094) { // fmt in little endian
                    // The checks below require byte rate = rate × 2 × channels, block align = 2 ×
                    // channels and 16 bits; for 44100 Hz stereo that is 176400, 4 and 16.
                    if (chunkSize >= 16) {
                        if (rawStream.read(buff, 0, 16) != 16) {
                            valid = false;
                            break;
                        }
                        remSize -= 16;

                        audioFormat = (int) readLittleEndian(buff, 0, 2);
                        if (audioFormat != 1) {
                            valid = false;
                            break;
                        }
                        channels = (int) readLittleEndian(buff, 2, 2);
                        if (channels != 1 && channels != 2) {
                            valid = false;
                            break;
                        }
                        sampleRate = (int) readLittleEndian(buff, 4, 4);

                        bitrate = (int) readLittleEndian(buff, 8, 4);
                        if (bitrate != sampleRate * 2 * channels) {
                            valid = false;
                            break;
                        }
                        bitrate = readLittleEndian(buff, 12, 2);
                        if (bitrate != 2 * channels) {
                            valid = false;
                            break;
                        }
                        bitrate = readLittleEndian(buff, 14, 2);
                        if (bitrate != 16) {
                            valid = false;
                            break;
                        }
                        // Skips any fmt bytes beyond the 16 just parsed, so longer fmt chunks are
                        // still accepted.
                        if (chunkSize - 16 > 0) {
                            if ((int) rawStream.skip(chunkSize - 16) != chunkSize - 16) {
                                valid = false;
                                break;
                            }
                            remSize -= chunkSize - 16;
                        }
                        formatChunkIsValid = true;
                        continue;
                    }
                } else if (chunkId == 1635017060) { // data in little endian
                    // The data size must fit in what is left of the file; the data bytes are never
                    // read.
                    if (chunkSize <= remSize && formatChunkIsValid) {
                        valid = true;
                        dataChunkSize = chunkSize;
                        break;
                    }
                } else {
                    // Any other chunk is skipped whole by its declared size.
                    if ((int) rawStream.skip(chunkSize) != chunkSize) {
                        valid = false;
                        break;
                    }
                    remSize -= chunkSize;
                    continue;
                }
            } catch (IOException e) {
                valid = false;
                break;
            }
            // a short fmt chunk or an unusable data chunk ends the scan
            valid = false;
            break;
        }
        try {
            rawStream.close();
        } catch (IOException e) {
            return false;
        }
        if (valid) {
            result[0] = sampleRate;
            result[1] = channels;
            // Converts bytes to frames: 16-bit samples take 2 bytes per channel, so 88200 data
            // bytes in stereo give 22050.
            result[2] = (int) (dataChunkSize / 2 / channels);
            // file length minus the bytes after the data header is the offset where samples begin;
            // a canonical file of length L leaves remSize = L − 44, which gives 44.
            result[3] = (int)(file.length() - remSize);
            return true;
        } else
            return false;
    }

    /**
     * Stricter than readWavInfo: it requires the canonical 44-byte layout, mono, 16-bit PCM, fmt
     * size 16, data straight after fmt, and both size fields exactly matching the file length. Any
     * failure also sends the file through discardBadWav.
     */
    private static boolean isValidWav(File file) {
        if (!file.exists()) return false;

        // The buffer is zeroed, so a file shorter than 44 bytes reads as zeros past its end and
        // fails the signature or size checks.
        byte[] buff = new byte[44];
        Arrays.fill(buff, (byte)0);
        try {
            FileInputStream stream = new FileInputStream(file);
            stream.read(buff, 0, 44);
            stream.close();
        } catch (Exception e) {
            discardBadWav(file);
            return false;
        }

        ByteBuffer wrapped = ByteBuffer.wrap(buff);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        int fileChunkSize;
        // For a 1044-byte file the RIFF size field must be 1036 and the data size 1000.
        fileChunkSize = (int)file.length();

        if (wrapped.getInt(0) != 1179011410) { // check RIFF signature
            discardBadWav(file);
            return false;
        }
        if (wrapped.getInt(4) != fileChunkSize - 8) { // check file size
            discardBadWav(file);
            return false;
        }
        if (wrapped.getInt(8) != 1163280727) { // check WAVE signature
            discardBadWav(file);
            return false;
        }
        if (wrapped.getInt(12) != 544501094) { // check fmt signature
            discardBadWav(file);
            return false;
        }
        // expects even-sized chunk and no junk chunk.

        if (wrapped.getInt(16) != 16) { // check subchunk1Size
            discardBadWav(file);
            return false;
        }
        if (wrapped.getShort(20) != 1) { // check audio format
            discardBadWav(file);
            return false;
        }
        if (wrapped.getShort(22) != 1) { // check channels
            discardBadWav(file);
            return false;
        }
        // Stored before the byte-rate check, so even a file rejected by the checks below leaves
        // its rate in the static field.
        sampleRate = wrapped.getInt(24);
        // Mono 16-bit means 2 bytes per sample, so 44100 Hz needs a byte rate of 88200.
        if (wrapped.getInt(28) != sampleRate * 2) {
            discardBadWav(file);
            return false;
        }
        if (wrapped.getShort(32) != 2) {
            discardBadWav(file);
            return false;
        }
        if (wrapped.getShort(34) != 16) {
            discardBadWav(file);
            return false;
        }
        if (wrapped.getInt(36) != 1635017060) { // data chunk
            discardBadWav(file);
            return false;
        }

        if (wrapped.getInt(40) != fileChunkSize - 44) { // chunk size
            discardBadWav(file);
            return false;
        }
        return true;
    }

    /**
     * Renames the bad file aside, drops its stale envelope, and marks the slot missing and
     * unmuted. Persisting the unmuted state rewrites the whole muted file.
     */
    private static void discardBadWav(File file) {
        String path= file.getPath();
        // Takes the track number from the last character before the 4-character extension:
        // ".../Track3.wav" gives basePath ".../Track3", digit "3" and trackNum 2. Only
        // single-digit names work.
        String basePath = path.substring(0, path.length() - 4);
        String number = basePath.substring(basePath.length() - 1, basePath.length());
        int trackNum = Integer.parseInt(number) - 1;

        // The bad file keeps its full name plus ".qua", e.g. Track3.wav.qua, and any earlier copy
        // with that name is deleted first.
        File badFile = new File(path + ".qua");
        if (badFile.exists()) badFile.delete();
        file.renameTo(badFile);

        File badEnv = new File(basePath + ".env");
        if (badEnv.exists()) badEnv.delete();

        setMuted(trackNum, false);
        scales[trackNum] = -1;
        missing[trackNum] = true;
    }

    /**
     * Validates TrackN.wav (N = trackNum + 1). For a good file it sets the scale and fills the
     * peak arrays, building TrackN.env when that file is absent or too short, and otherwise
     * reading it. It ends by finding the track's extreme levels. An invalid file returns early and
     * leaves the old peaks and levels in place.
     */
    public static void loadTrack(int trackNum) {
        File newFile;

        if (isValidWav(newFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".wav"))) {
            missing[trackNum] = false;
        } else {
            missing[trackNum] = true;
            scales[trackNum] = -1;
            return;
        }


        // The second argument is passed as false; its meaning is not shown here.
        TrackEnvelope newEnvelope = new TrackEnvelope(trackNum, false);
        scales[trackNum] = newEnvelope.getScale();

        File envFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".env");

        // Files of 3 bytes or less are rebuilt, so the reading branch always gets at least 4
        // bytes, one point, and element 0 exists for the scan below.
        if (!envFile.exists() || envFile.length() <= 3) {
            // One point more than getLength() is kept, so even a zero length gives a one-element
            // array.
            sampleCounts[trackNum] = newEnvelope.getLength() + 1;
            minPeaks[trackNum] = new short[sampleCounts[trackNum]];
            maxPeaks[trackNum] = new short[sampleCounts[trackNum]];

            newEnvelope.fillPeaks(minPeaks[trackNum], maxPeaks[trackNum]);

            // The .env layout is all min peaks then all max peaks, each as little-endian shorts,
            // so the file is 4 × sampleCount bytes; the reading branch depends on this.
            byte[] wholeEnvelope = new byte[sampleCounts[trackNum] * 2];
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(envFile);
            } catch (Exception e) {
                e.printStackTrace();
                stream = null;
            }
            // As in the reading branch, a stream that could not be opened only leaves the file
            // unwritten; the peaks are kept in memory.
            // One buffer is reused for both blocks, so the min block must be written before the
            // buffer is refilled with the max peaks.
            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(minPeaks[trackNum]);
            try {
                stream.write(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(maxPeaks[trackNum]);
            try {
                stream.write(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Inverts the layout written above: a 4000-byte file gives 1000 points and two
            // 2000-byte blocks.
            sampleCounts[trackNum] = (int) envFile.length() / 4; // 2 for each 16bit LE number.
            minPeaks[trackNum] = new short[sampleCounts[trackNum]];
            maxPeaks[trackNum] = new short[sampleCounts[trackNum]];

            // The buffer holds one block and is reused, so the min block is decoded before the
            // second read overwrites it with the max block.
            byte[] wholeEnvelope = new byte[sampleCounts[trackNum] * 2];
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(envFile);
                stream.read(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(minPeaks[trackNum]);
            try {
                stream.read(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(maxPeaks[trackNum]);
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Scans every point for the overall extremes; both arrays have the same length, so one
        // loop covers both.
        short maxp = maxPeaks[trackNum][0];
        short minp = minPeaks[trackNum][0];
        for (int n = 1; n < maxPeaks[trackNum].length; n++) {
            if (maxPeaks[trackNum][n] > maxp) maxp = maxPeaks[trackNum][n];
            if (minPeaks[trackNum][n] < minp) minp = minPeaks[trackNum][n];
        }
        maxLevel[trackNum] = maxp;
        minLevel[trackNum] = minp;
    }

    /**
     * Returns the track's peak in dBFS: 20 × log10(max(|maxLevel|, |minLevel|, 1) / 32767). Full
     * scale gives about 0 dB, and silence is clamped to 1, giving about −90.3 dB instead of
     * −infinity.
     */
    public static float peakDb(int trackNum) {
        return (float) Math.log10(
                Math.max(
                        Math.max(
                                Math.abs((float)maxLevel[trackNum]),
                                Math.abs((float)minLevel[trackNum])
                        )
                        , 1
                ) / 32767.0f
        ) * 20.0f;
    }

    /**
     * Gives 1.0 when TrackN.pef does not exist and 0.0 when it cannot be read; otherwise it parses
     * the first line, which writeGain writes as a float followed by a newline.
     */
    public static float readGain(int trackNum) {
        File pef = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".pef");
        if (! pef.exists()) return 1.0f;

        // Twice the byte length in chars leaves room for the whole text; unused chars stay '\0'
        // and end up after the first line, so parsing lines[0] is unaffected.
        char[] buffer = new char[(int) (pef.length() * 2)];
        FileInputStream stream = null;
        InputStreamReader reader = null;
        String whole;
        try {
            stream = new FileInputStream(pef);
            reader = new InputStreamReader(stream);
            reader.read(buffer);
            whole = new String(buffer);
        } catch (Exception e) {
            return 0.0f;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String[] lines = whole.split("\n");
        return Float.parseFloat(lines[0]);
    }

    /**
     * Replaces TrackN.pef with one line holding Float.toString(gain), the form readGain parses
     * back.
     */
    public static void writeGain(int trackNum, float gain) {
        File pef = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".pef");
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            stream = new FileOutputStream(pef);
            writer = new OutputStreamWriter(stream);
            writer.write(Float.toString(gain) + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the peak in dBFS of the backed-up Original/TrackN.env, using the same formula as
     * peakDb. The raw extremes are read once and cached; deleteTrack resets the cache to NaN and
     * restoreTrack can fill it from the values file.
     */
    public static float originalPeakDb(int trackNum) {
        // Float.compare treats NaN as equal to NaN, so this is true exactly while the cache is
        // unset.
        if (Float.compare(cachedMaxDb[trackNum], Float.NaN) == 0) {
            File envFile = new File(BrilarixActivity.getWorkingDir() + "Original/Track" + Integer.toString(trackNum + 1) + ".env");
            // The file uses the same min-block-then-max-block layout as loadTrack writes.
            int sampleCount = (int) envFile.length() / 4; // 2 for each 16bit LE number.
            // A missing or tiny (under 4 bytes) file gives −1000 as a marker and is not cached, so
            // it is checked again on the next call.
            if (sampleCount == 0) return -1000.0f;
            short[] minPeaks0 = new short[sampleCount];
            short[] maxPeaks0 = new short[sampleCount];

            byte[] wholeEnvelope = new byte[sampleCount * 2];
            FileInputStream fileStream = null;
            try {
                fileStream = new FileInputStream(envFile);
                fileStream.read(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(minPeaks0);
            try {
                fileStream.read(wholeEnvelope, 0, wholeEnvelope.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ByteBuffer.wrap(wholeEnvelope).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(maxPeaks0);
            try {
                fileStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            short maxp = maxPeaks0[0];
            short minp = minPeaks0[0];
            for (int n = 1; n < maxPeaks0.length; n++) {
                if (maxPeaks0[n] > maxp) maxp = maxPeaks0[n];
                if (minPeaks0[n] < minp) minp = minPeaks0[n];
            }
            // The raw sample extremes go into the cache, not decibels; the conversion happens on
            // every return below.
            cachedMaxDb[trackNum] = (float) maxp;
            cachedMinDb[trackNum] = (float) minp;
        }
        return (float) Math.log10(
                Math.max(
                        Math.max(
                                Math.abs(cachedMaxDb[trackNum]),
                                Math.abs(cachedMinDb[trackNum])
                        ), 1
                ) / 32767.0f
        ) * 20.0f;
    }

    /**
     * Only meaningful after loadTrack has run for that slot; otherwise it is 0.
     */
    public int getSampleCount(int track) {
        return sampleCounts[track];
    }

    /**
     * Largest scale among unmuted slots, never below 1; missing slots hold −1 and so never win.
     */
    public static int maxScale() {
        int largest = 1;
        for (int n = 0; n < 8; n++) {
            if (scales[n] > largest && !muted[n]) largest = scales[n];
        }
        return largest;
    }

    /**
     * Playable means present and not muted.
     */
    public static boolean isPlayable(int trackNum) {
        return !missing[trackNum] && !muted[trackNum];
    }

    /**
     * Lowest-numbered missing slot, or −1 when all eight are present; this drives every default
     * selection.
     */
    private static int firstMissing() {
        for (int n = 0; n < 8; n++) {
            if (missing[n]) return n;
        }
        return -1;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Points the selection at the first missing slot. When none is missing, selected becomes −1
     * and every slot is marked available.
     */
    public static void reselect() {
        selected = firstMissing();
        // When a slot is missing, select may do nothing if that slot is already marked
        // unavailable, but selected was already set on the line above.
        if (selected < 0) {
            for (int n = 0; n < 8; n++) {
                available[n] = true;
            }
        } else {
            select(selected);
        }
    }

    public static boolean isMissing(int trackNum) {
        return missing[trackNum];
    }

    public static boolean isMuted(int trackNum) {
        return muted[trackNum];
    }

    public static boolean isAvailable(int trackNum) {
        return available[trackNum];
    }

    /**
     * Persists the new flag at once and redraws that track's view.
     */
    public void toggleMute(int trackNum) {
        muted[trackNum] = !muted[trackNum];
        saveMuted();
        BrilarixActivity.trackGuis[trackNum].refresh();
    }

    /**
     * Ignored for negative indexes, for slots already marked unavailable, and for slots that are
     * present. Only a missing slot can become selected, and it alone is then flagged unavailable.
     */
    public static void select(int track) {
        if (track < 0) return;
        if (!available[track]) return;
        if (missing[track]) {
            for (int n = 0; n < 8; n++) {
                if (n == track) continue;
                available[n] = true;
            }
            available[track] = false;
            selected = track;
        }
    }

    /**
     * Every change rewrites the whole muted file, so the other seven flags must already hold their
     * loaded values.
     */
    public static void setMuted(int trackNum, boolean muteState) {
        muted[trackNum] = muteState;
        saveMuted();
    }

    /**
     * Returns −1 for a missing slot.
     */
    public static int getScale(int trackNum) {
        return scales[trackNum];
    }

    /**
     * Keeps the first copy of TrackN.wav and TrackN.env under Original/. An existing backup is
     * never replaced, so later edits do not overwrite it.
     */
    public static void backupOriginal(int trackNum) throws IOException {
        // try to create the original directory
        File directoryFile = new File(BrilarixActivity.getWorkingDir() + "Original");
        if (!directoryFile.exists())
            directoryFile.mkdir();

        // make copies of the release track
        File trackFile;
        if ((trackFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".wav")).exists()) {
            File originalFile;
            if (!(originalFile = new File(BrilarixActivity.getWorkingDir() + "Original/Track" + Integer.toString(trackNum + 1) + ".wav")).exists()) {
                BrilarixActivity.copyFile(trackFile, originalFile);
            }
        }

        // make a copy of the env file
        if ((trackFile = new File(BrilarixActivity.getWorkingDir() + "Track" + Integer.toString(trackNum + 1) + ".env")).exists()) {
            File originalFile;
            if (!(originalFile = new File(BrilarixActivity.getWorkingDir() + "Original/Track" + Integer.toString(trackNum + 1) + ".env")).exists()) {
                BrilarixActivity.copyFile(trackFile, originalFile);
            }
        }
    }

    /**
     * Removes a slot's WAV and envelope, first passing each to the project folder when one is
     * given. With update set it also saves per-track values, removes the .lev, .tsh and Original
     * files, and marks the slot missing and unmuted. The levels are always zeroed and the view
     * refreshed.
     */
    public static void deleteTrack(int trackNum, boolean update, ProjectFolder theProject) {

        // if we are in the context of a project
        File envFile, wavFile;

        if ((wavFile =
                new File(BrilarixActivity.getWorkingDir()
                        + "Track" + Integer.toString(trackNum + 1) + ".wav")).exists()) {
            if (theProject != null) {
                AppUtils.copyRecursive(wavFile, new File(theProject.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".wav"));
            }
            wavFile.delete();
        }

        if ((envFile =
                new File(BrilarixActivity.getWorkingDir()
                        + "Track" + Integer.toString(trackNum + 1) + ".env")).exists()) {
            if (theProject != null) {
                AppUtils.copyRecursive(envFile, new File(theProject.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".env"));
            }
            envFile.delete();
        }

        // Without update, only the WAV and env files go and the levels are zeroed; missing, scale
        // and muted are left as they were.
        if (update) {
            int oldPan = 0;
            if (theProject != null) {
                // The old pan is saved into the values file, and the live pan for this slot is
                // reset to 0.
                int[] pans = new int[8];
                Mixer.loadPans(pans);
                oldPan = pans[trackNum];
                pans[trackNum] = 0;
                Mixer.savePans(pans);

                // Eight lines in fixed order: maxLevel, minLevel, the two cached extremes, scale,
                // muted, selected, pan. restoreTrack reads them back by index, so both methods
                // must keep the same order. An unread cache is written as "NaN", which
                // Float.parseFloat reads back as NaN.
                File valuesFile = new File(theProject.getPath() + "values");
                FileOutputStream stream = null;
                OutputStreamWriter writer = null;
                try {
                    stream = new FileOutputStream(valuesFile);
                    writer = new OutputStreamWriter(stream);
                    // Written before the state below is reset, so the file records the track as it
                    // was, including the selection before the deletion.
                    writer.write(Short.toString(maxLevel[trackNum]) + "\n");
                    writer.write(Short.toString(minLevel[trackNum]) + "\n");
                    writer.write(Float.toString(cachedMaxDb[trackNum]) + "\n");
                    writer.write(Float.toString(cachedMinDb[trackNum]) + "\n");
                    writer.write(Integer.toString(scales[trackNum]) + "\n");
                    writer.write(Boolean.toString(muted[trackNum]) + "\n");
                    writer.write(Integer.toString(selected) + "\n");
                    writer.write(Integer.toString(oldPan) + "\n");
                    writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        writer.close();
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            if ((envFile =
                    new File(BrilarixActivity.getWorkingDir() + "Track"
                            + Integer.toString(trackNum + 1) + ".lev")).exists()) {
                if (theProject != null) {
                    AppUtils.copyRecursive(envFile, new File(theProject.getPath() + "Track"
                            + Integer.toString(trackNum + 1) + ".lev"));
                }
                envFile.delete();
            }

            if ((envFile =
                    new File(BrilarixActivity.getWorkingDir() + "Track"
                            + Integer.toString(trackNum + 1) + ".tsh")).exists()) {
                if (theProject != null) {
                    AppUtils.copyRecursive(envFile, new File(theProject.getPath() + "Track"
                            + Integer.toString(trackNum + 1) + ".tsh"));
                }
                envFile.delete();
            }


            if ((envFile =
                    new File(BrilarixActivity.getWorkingDir() + "Original/Track"
                            + Integer.toString(trackNum + 1) + ".wav")).exists()) {
                if (theProject != null) {
                    AppUtils.copyRecursive(envFile, new File(theProject.getPath()
                            + "Original/Track" + Integer.toString(trackNum + 1) + ".wav"));
                }
                envFile.delete();
            }

            if ((envFile =
                    new File(BrilarixActivity.getWorkingDir() + "Original/Track"
                            + Integer.toString(trackNum + 1) + ".env")).exists()) {
                if (theProject != null) {
                    AppUtils.copyRecursive(envFile, new File(theProject.getPath() + "Original/Track"
                            + Integer.toString(trackNum + 1) + ".env"));
                }

                envFile.delete();
            }
            // Reset so originalPeakDb reads the files again once a new Original backup exists.
            cachedMaxDb[trackNum] = Float.NaN;
            cachedMinDb[trackNum] = Float.NaN;
            Effects.moveTrackFile(trackNum, theProject);
            scales[trackNum] = -1;
            missing[trackNum] = true;
            setMuted(trackNum, false);
            // Selects the freed slot only when nothing else is selected; missing is already true
            // above, which select requires.
            if (selected < 0) {
                selected = trackNum;
                select(selected);
            }
        }
        // Zeroed in every case, so peakDb then reports the −90.3 dB floor.
        maxLevel[trackNum] = 0;
        minLevel[trackNum] = 0;

        BrilarixActivity.trackGuis[trackNum].refresh();
    }

    /**
     * Inverse of deleteTrack for a project folder: it brings the files back, restores the values
     * file and pan, then reloads the track. A null folder does nothing.
     */
    public static void restoreTrack(int trackNum, ProjectFolder directory) {

        if (directory == null) return;

        File envFile, wavFile;

        if ((wavFile =
                new File(directory.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".wav")).exists()) {
            AppUtils.copyRecursive(wavFile, new File(BrilarixActivity.getWorkingDir()
                    + "Track" + Integer.toString(trackNum + 1) + ".wav"));
        }

        if ((envFile =
                new File(directory.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".env")).exists()) {
            AppUtils.copyRecursive(envFile, new File(BrilarixActivity.getWorkingDir()
                    + "Track" + Integer.toString(trackNum + 1) + ".env"));
        }

        if ((envFile =
                new File(directory.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".lev")).exists()) {
            AppUtils.copyRecursive(envFile, new File(BrilarixActivity.getWorkingDir()
                    + "Track" + Integer.toString(trackNum + 1) + ".lev"));
        }

        if ((envFile =
                new File(directory.getPath()
                        + "Track" + Integer.toString(trackNum + 1) + ".tsh")).exists()) {
            AppUtils.copyRecursive(envFile, new File(BrilarixActivity.getWorkingDir()
                    + "Track" + Integer.toString(trackNum + 1) + ".tsh"));
        }

        if ((wavFile =
                new File(directory.getPath()
                        + "Original/Track" + Integer.toString(trackNum + 1) + ".wav")).exists()) {
            AppUtils.copyRecursive(wavFile, new File(BrilarixActivity.getWorkingDir()
                    + "Original/Track" + Integer.toString(trackNum + 1) + ".wav"));
        }

        if ((envFile =
                new File(directory.getPath()
                        + "Original/Track" + Integer.toString(trackNum + 1) + ".env")).exists()) {
            AppUtils.copyRecursive(envFile, new File(BrilarixActivity.getWorkingDir()
                    + "Original/Track" + Integer.toString(trackNum + 1) + ".env"));
        }

        // Effects.importTrackFile pairs with the Effects.moveTrackFile call in deleteTrack.
        Effects.importTrackFile(trackNum, directory);

        int pan = 0;

        // Indices match the order deleteTrack writes; without a values file the pan stays 0 and
        // the other fields keep their current values.
        if ((envFile =
                new File(directory.getPath() + "values")).exists()) {
            String[] values = BrilarixActivity.readLines(envFile);
            maxLevel[trackNum] = Short.parseShort(values[0]);
            minLevel[trackNum] = Short.parseShort(values[1]);
            cachedMaxDb[trackNum] = Float.parseFloat(values[2]);
            cachedMinDb[trackNum] = Float.parseFloat(values[3]);
            scales[trackNum] = Integer.parseInt(values[4]);
            muted[trackNum] = Boolean.parseBoolean(values[5]);
            // This is the selection from before the deletion, passed to select below.
            selected = Integer.parseInt(values[6]);
            pan = Integer.parseInt(values[7]);
        }

        // loadTrack below re-validates the WAV and sets missing again on failure; it also
        // recomputes the scale, the levels and the peaks from the files, replacing values just
        // read.
        missing[trackNum] = false;
        int[] pans = new int[8];
        Mixer.loadPans(pans);
        pans[trackNum] = pan;
        Mixer.savePans(pans);
        // The restored slot is no longer missing, so select cannot choose it; only a still-missing
        // saved selection takes effect.
        select(selected);
        loadTrack(trackNum);
        BrilarixActivity.trackGuis[trackNum].refresh();
    }

    /**
     * Writes one decimal index per line for each muted slot, e.g. slots 1 and 4 give "1\n4\n";
     * loadMuted parses this format.
     */
    private static void saveMuted() {
        File muteFile = new File(BrilarixActivity.getWorkingDir() + "muted");
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            stream = new FileOutputStream(muteFile);
            writer = new OutputStreamWriter(stream);
            for (int o = 0; o < 8; o++) {
                if (muted[o]) {
                    writer.write(Integer.toString(o) + "\n");
                }
            }
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears all flags first, so a missing or unreadable file leaves every slot unmuted.
     */
    private void loadMuted() {
        File muteFile = new File(BrilarixActivity.getWorkingDir() + "muted");
        // As in readGain, the char buffer is larger than the text, so the unused tail stays '\0'.
        char[] buffer = new char[(int) (muteFile.length() * 2)];
        for (int n = 0; n < 8; n++) muted[n] = false;

        FileInputStream stream = null;
        InputStreamReader reader = null;
        String whole;
        try {
            stream = new FileInputStream(muteFile);
            reader = new InputStreamReader(stream);
            reader.read(buffer);
            whole = new String(buffer);
        } catch (Exception e) {
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String[] lines = whole.split("\n");
        // The last element after splitting holds whatever follows the final newline (the '\0'
        // padding), so it is skipped; an empty file splits to one element and sets nothing.
        for (int m = 0; m < lines.length - 1; m++) {
            muted[Integer.decode(lines[m])] = true;
        }
    }
}
