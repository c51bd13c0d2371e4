// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// only the members MIDITest calls, reading through the JDK's javax.sound.midi.
package com.leff.midi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

public class MidiFile {
    private int resolution;
    private List<MidiTrack> tracks = new ArrayList<MidiTrack>();

    public MidiFile(File file) throws IOException {
        Sequence sequence;
        try {
            sequence = MidiSystem.getSequence(file);
        } catch (InvalidMidiDataException e) {
            throw new IOException("Invalid MIDI file: " + file.getPath(), e);
        }
        resolution = sequence.getResolution();
        for (Track track : sequence.getTracks()) {
            tracks.add(new MidiTrack(track));
        }
    }

    /**
     * Ticks per quarter note.
     */
    public int getResolution() {
        return resolution;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public MidiTrack getTrack(int index) {
        return tracks.get(index);
    }
}
