// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// only the members MIDITest calls.
package com.leff.midi.event;

public class NoteOff extends MidiEvent {
    private int channel;
    private int noteValue;
    private int velocity;

    public NoteOff(long tick, int channel, int noteValue, int velocity) {
        super(tick);
        this.channel = channel;
        this.noteValue = noteValue;
        this.velocity = velocity;
    }

    public int getNoteValue() {
        return noteValue;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return "NoteOff note " + noteValue + " (velocity " + velocity + ", channel " + channel + ") at tick " + getTick();
    }
}
