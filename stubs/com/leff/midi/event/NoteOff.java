// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// only the members MIDITest calls.
package com.leff.midi.event;

public class NoteOff extends ChannelEvent {
    public NoteOff(long tick, int channel, int noteValue, int velocity) {
        super(tick, channel, noteValue, velocity);
    }
}
