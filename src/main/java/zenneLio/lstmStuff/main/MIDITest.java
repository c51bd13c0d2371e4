/*
 * Reads each file in a folder whose name contains easy as a MIDI file, pairs its note events into
 * notes track by track, and collects the file's distinct note durations after rescaling ticks. For
 * each file it then sorts the durations, prints each one as a multiple of the shortest, and prints
 * the shortest itself. connectNotes does the pairing, sort is an in-place insertion sort, and any
 * exception prints its trace and exits with code 1.
 */
package zenneLio.lstmStuff.main;

import com.leff.midi.MidiFile;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MIDITest {

	public static void main(String[] args) {
		try{
			File midiFolder = new File("E:\\midis\\playables");
			
			long shortest = Long.MAX_VALUE;
			
			List<List<Long>> noteLengths = new ArrayList<List<Long>>();
			
			for(File f : midiFolder.listFiles()){
				if(f.getName().contains("easy")){
					MidiFile midi = new MidiFile(f);
					
					// Rescales ticks to a 960 ticks-per-quarter basis: at resolution 480, mul is
					// 2. The cast below truncates toward zero.
					double mul = (960d / midi.getResolution());
					
					// One list per file; all of its tracks add into it, and the contains check
					// keeps each rescaled length once.
					noteLengths.add(new ArrayList<Long>());
					
					for(int track = 0; track < midi.getTrackCount(); track++){
						List<MidiEvent> noteEvents = new ArrayList<MidiEvent>();
						
						for(MidiEvent e : midi.getTrack(track).getEvents()){
							if(e instanceof NoteOn || e instanceof NoteOff){
								noteEvents.add(e);
							}
						}
						
						// connectNotes returns null for a track without note events, which is then
						// skipped.
						List<Note> notes = connectNotes(noteEvents);
						
						if(notes != null){
							for(Note n : notes){
								long s = (long) ((mul*n.getEnd().getTick()) - (mul*n.getStart().getTick()));
								
								if(!noteLengths.get(noteLengths.size()-1).contains(s)){
									noteLengths.get(noteLengths.size()-1).add(s);
								}
							}
						}
					}
				}
			}
			
			for(List<Long> ll : noteLengths){
				// After sorting, shortest is the first element; for an empty list it stays
				// Long.MAX_VALUE and only the Shortest line prints.
				shortest = Long.MAX_VALUE;
				
				ll = sort(ll);
				
				for(Long l : ll){
					if(l < shortest){
						shortest = l;
					}
				}
				
				for(Long l : ll){
					// Example: lengths 240, 480 and 720 print 1.0, 2.0 and 3.0.
					System.out.println(Double.toString((double) l / shortest));
				}
				
				System.out.println("Shortest: " + Long.toString(shortest));
				System.out.println("-------------------------------------------------------");
			}
		}catch(Exception e){
			System.err.println("Error:");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Sorts ascending by changing the given list and returns that same list.
	 */
	public static List<Long> sort(List<Long> list){

	    for (int i = 1; i < list.size(); i++){
	        long event = list.get(i);
	        int j = i;
	        while (j > 0 && list.get(j-1) > event){
	            list.set(j, list.get(j-1));
	            j--;
	        }
	        list.set(j, event);
	    }
	    return list;
	}
	
	/**
	 * For each pitch from 0 to 127 it scans every event in order: a NoteOn opens a note, and a
	 * NoteOff closes the newest open note of that pitch on the same channel that started at an
	 * earlier tick. Notes left open, or whose end is not after their start, are dropped, and the
	 * buffer is cleared per pitch, so the results come grouped by pitch; null or empty input
	 * returns null.
	 */
	private static List<Note> connectNotes(List<MidiEvent> events){
		if(events == null) return null;
		if(events.isEmpty()) return null;
		
		List<Note> returnnotes = new ArrayList<Note>();
		List<Note> tempNotes = new ArrayList<Note>();
		
		//loop through every pitch...
		for(int noteValue = 0; noteValue < 128; noteValue++){
			for(int eventIndex = 0; eventIndex < events.size(); eventIndex++){
				MidiEvent event = events.get(eventIndex);
				
				//if event is a note on, make new note in current channel...
				if(event instanceof NoteOn && ((NoteOn)event).getNoteValue() == noteValue){
					tempNotes.add(new Note((NoteOn) event, null));
				}
				//if event is a note off, add it to matching note...
				if(event instanceof NoteOff && ((NoteOff)event).getNoteValue() == noteValue){
					if(!tempNotes.isEmpty()){
						//work through note sequence in reverse
						int start = tempNotes.size();
						if(start != 0) start--;
						for(int noteIndex = start; noteIndex > -1; noteIndex--){
							Note currentNote = tempNotes.get(noteIndex);
							
							if(currentNote.getEnd() == null && currentNote.getStart().getTick() < event.getTick() && currentNote.getStart().getChannel() == ((NoteOff)event).getChannel()){
								currentNote.setEnd((NoteOff) event);
								break;
							}
						}
					}
				}
			}

			if(!tempNotes.isEmpty()){
				for(Note n : tempNotes){
					if(n.getStart() != null && n.getEnd() != null){
						if(n.getEnd().getTick() > n.getStart().getTick()){
							returnnotes.add(n);
						}
					}
				}
				
				tempNotes.clear();
			}
		}
		
		return returnnotes;
	}
	
	/**
	 * Holds a NoteOn and its matching NoteOff; end stays null until a match is found.
	 */
	private static class Note{
		private NoteOn start;
		private NoteOff end;
		
		public Note(NoteOn start, NoteOff end){
			this.start = start;
			this.end = end;
		}

		public NoteOn getStart() {
			return start;
		}

		public NoteOff getEnd() {
			return end;
		}

		public void setEnd(NoteOff end) {
			this.end = end;
		}
		
		public String toString(){
			return "Start: " + this.start.toString() + ", end: " + this.end.toString();
		}
		
	}

}
