// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// the note fields that NoteOn and NoteOff share.
package com.leff.midi.event;

public abstract class ChannelEvent extends MidiEvent {
    private int channel;
    private int noteValue;
    private int velocity;

    protected ChannelEvent(long tick, int channel, int noteValue, int velocity) {
        super(tick);
        // Unmasked here; the library keeps four channel bits.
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
        return getClass().getSimpleName() + " note " + noteValue + " (velocity " + velocity + ", channel " + channel + ") at tick " + getTick();
    }
}
