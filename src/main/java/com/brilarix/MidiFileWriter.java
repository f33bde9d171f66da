/*
 * Writes a single-track, format 0 Standard MIDI File through a RandomAccessFile. open() writes the
 * header chunk, the track chunk header with a zero length placeholder, and a tempo meta event.
 * programChange, noteOn and noteOff then append events, each adding its byte count to trackLength.
 * close() appends end-of-track, seeks back to patch in the real length, and closes the file. If
 * the file cannot be created, file stays null and the later calls return without writing.
 */
package com.brilarix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MidiFileWriter {
  private RandomAccessFile file;
  private int microsecondsPerBeat;
  private int ticksPerBeat;
  private int trackLength;
  private int trackLengthOffset;
  private String fileName;
  
  public MidiFileWriter(String fileName, int tempo, int ticksPerBeat) {
    this.fileName = fileName; 
    
    // Converts beats per minute to microseconds per beat, rounded to nearest; for example, tempo
    // 120 gives 60 / 120 * 1e6 = 500000.
    this.microsecondsPerBeat = (int)(60.0f / tempo * 1e6f + 0.5f);
    this.ticksPerBeat = ticksPerBeat;
  }
  
  public void open() {
    try {
      new File(fileName).delete();
      file = new RandomAccessFile(fileName, "rw");
   
      // 29 bytes are the 14-byte header chunk, the 8-byte track chunk header and the 7-byte tempo
      // event.
      ByteBuffer headerBlock = ByteBuffer.allocate(29);
      headerBlock.order(ByteOrder.BIG_ENDIAN);
  
      headerBlock.putInt(0x4D546864);  // MThd
      headerBlock.putInt(6);           // header length
      headerBlock.putShort((short)0);  // Format 0 
      headerBlock.putShort((short)1);  // One track
      headerBlock.putShort((short)ticksPerBeat);
      headerBlock.putInt(0x4D54726B);  // MTrk
      headerBlock.putInt(0);           // track length, to be modified later
   
      // meta event:
      // delta time 0
      // meta event marker, FF
      // type 51, tempo change
      // length 3
      // tempo, microseconds per beat
      // body: FF 51 03 microsecondsPerBeat
  
      headerBlock.putInt(0x00FF5103);
      // Only the low 24 bits are written, because the tempo field holds three bytes.
      headerBlock.put((byte)((microsecondsPerBeat >>> 16) & 0xff));
      headerBlock.put((byte)((microsecondsPerBeat >>> 8) & 0xff));
      headerBlock.put((byte)(microsecondsPerBeat & 0xff));
  
      // 14 header-chunk bytes plus the 4-byte MTrk tag put the length field at offset 18.
      trackLengthOffset = 18;
      // The MIDI track length counts only bytes after its own length field, so it starts with just
      // the tempo event.
      trackLength = 7;  // tempo meta event: 4 bytes + 3 tempo bytes
  
      try {
        file.write(headerBlock.array());
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  public void programChange(int channel, int program) {
    if (file == null) return;  // open() failed
    byte[] programChange = new byte[3];
    // Delta time zero fits in a single byte, so no variable-length encoding is needed.
    programChange[0] = 0x00;
    programChange[1] = (byte)(0xc0 | (channel & 0x0f));
    programChange[2] = (byte)(program);
    
    try {
      file.write(programChange);
      trackLength += 3;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void noteOn(int deltaTime, int channel, int note, int velocity) {
    if (file == null) return;  // open() failed
    // Indexes up to 5 take the right-aligned delta and 6 to 8 the status and data bytes; index 9
    // is never written.
    byte[] noteDown = new byte[10];
    
    int first = writeVarLength(deltaTime, noteDown);

    noteDown[6] = (byte)(0x90 | (channel & 0x0f));
    noteDown[7] = (byte)note;
    noteDown[8] = (byte)velocity;
    
    try {
      // The write runs from the first delta byte through index 8; a delta of 200 gives first = 4,
      // so 5 bytes are written.
      file.write(noteDown, first, 9 - first);
      trackLength += (9 - first);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void noteOff(int deltaTime, int channel, int note) {
    if (file == null) return;  // open() failed
    byte[] noteUp = new byte[10];
    
    int first = writeVarLength(deltaTime, noteUp);
    noteUp[6] = (byte)(0x80 | (channel & 0x0f));
    noteUp[7] = (byte)note;
    // The release velocity is always written as zero.
    noteUp[8] = 0;
    
    try {
      file.write(noteUp, first, 9 - first);
      trackLength += (9 - first);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void close() {
    if (file == null) return;  // open() failed
    ByteBuffer endOfTrack = ByteBuffer.allocate(4);
    endOfTrack.order(ByteOrder.BIG_ENDIAN);    
    try {
      // always put an end-of-track meta-event
      // meta event, FF
      // type 0x2F
      // length 0
      endOfTrack.putInt(0x00FF2F00);
      file.write(endOfTrack.array());
      trackLength += 4; 
      
      // The rewind lets the same buffer, and its backing array, carry the final length.
      endOfTrack.rewind();
      endOfTrack.putInt(trackLength);
      file.seek(trackLengthOffset);
      file.write(endOfTrack.array());
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  // Writes delta as a MIDI variable-length quantity ending at index 5; returns the index of its first byte
  private int writeVarLength(int delta, byte[] bytes) {
    // Tracing delta 200: bytes[5] = 0x48, then delta becomes 1 and bytes[4] = 0x81, giving index
    // 4.
    int first = 5;
    bytes[5] = (byte)(delta & 0x7f);
    // Earlier bytes get the 0x80 continuation flag; a 32-bit value needs at most four more bytes,
    // so first never drops below 1.
    while ((delta & 0xffffff80) != 0) {
      delta >>>= 7;
      --first;
      bytes[first] = (byte)(0x80 | (delta & 0x7f));
    }
    return first;
  }
}
