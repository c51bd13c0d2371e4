// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// only the members MIDITest calls.
package com.leff.midi.event;

public abstract class MidiEvent {
    private long tick;

    /**
     * Tick only; the library also stores a delta.
     */
    protected MidiEvent(long tick) {
        this.tick = tick;
    }

    public long getTick() {
        return tick;
    }
}
