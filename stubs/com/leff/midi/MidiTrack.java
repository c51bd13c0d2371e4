// Replacement for the outside MIDI file library com.leff.midi, which no registry here serves:
// only the members MIDITest calls, reading through the JDK's javax.sound.midi.
package com.leff.midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;

public class MidiTrack {
    private List<MidiEvent> events = new ArrayList<MidiEvent>();

    /**
     * Keeps the NOTE_ON and NOTE_OFF messages; a Track holds its events in tick order.
     */
    MidiTrack(Track track) {
        for (int i = 0; i < track.size(); i++) {
            javax.sound.midi.MidiEvent e = track.get(i);
            // Drops all but note events, unlike com.leff.midi, which keeps every event.
            if (e.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) e.getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON) {
                    events.add(new NoteOn(e.getTick(), m.getChannel(), m.getData1(), m.getData2()));
                } else if (m.getCommand() == ShortMessage.NOTE_OFF) {
                    events.add(new NoteOff(e.getTick(), m.getChannel(), m.getData1(), m.getData2()));
                }
            }
        }
    }

    public List<MidiEvent> getEvents() {
        return events;
    }
}
