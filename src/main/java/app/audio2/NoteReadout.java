/*
 * Formats cursor, peak and RMS readings as fixed-width text and sets it on a TextView. Each show
 * method builds a StringBuilder and appends frequency and level through NumberWriter. appendNote
 * turns a frequency into the nearest equal-tempered note name, its octave and a signed cents
 * offset.
 */
package app.audio2;

import android.widget.TextView;

public class NoteReadout {
	static final String[] NOTE_NAMES = {"C ", "C#", "D ", "D#", "E ", "F ",
		"F#", "G ", "G#", "A ", "A#", "B "};

	private static void appendNote(StringBuilder sb, double frequency) {
		if (frequency<=0||Double.isNaN(frequency)||Double.isInfinite(frequency)){
			// Blanks stand in for the note when the frequency is not positive and finite.
			sb.append("      ");
			return;
		}
		final int length=sb.length();
		// Fractional note number with A at 440 Hz as 69 and 12 steps per octave, e.g. 880 Hz gives
		// 12*1+69 = 81.
		final double semitones=12f*Math.log(frequency/440f)/Math.log(2f)+69f;
		final int noteNumber=(int)Math.round(semitones); 
		// Floor division keeps the name index in 0..11. For example, note 69 gives octave 5, index
		// 9 ("A ") and printed octave 4.
		final int octave=(int)Math.floor(noteNumber/12.0); 
		sb.append(NOTE_NAMES[noteNumber-octave*12]
		                	 +String.format("%2d",octave-1));
		// Cents from the rounded note, within ±50.
		NumberWriter.appendFixedWithSign(sb, Math.round((semitones-noteNumber)*100), 2, 0);
		while (sb.length()-length<6){
			sb.append(" ");
		}
	}

	public static void showCursor(TextView textView,double frequency){
		StringBuilder sb=new StringBuilder("Cursor ");
		NumberWriter.appendFixed(sb, frequency, 5, 1);
		sb.append(" Hz (");
		appendNote(sb,frequency);
		sb.append(") ");
		textView.setText(sb);
	}

	public static void showPeak(TextView textView,double peakFrequency,double peakLevel,boolean aWeighting){
		StringBuilder sb=new StringBuilder("Peak   ");
		NumberWriter.appendFixed(sb, peakFrequency, 5, 1);
		sb.append(" Hz (");
		appendNote(sb, peakFrequency);
		sb.append(") ");
		NumberWriter.appendFixedSigned(sb, peakLevel, 3, 1);
		sb.append(aWeighting?"dBA":" dB ");
		textView.setText(sb);
		textView.invalidate();
	}

	public static void showRms(TextView textView, double dd, boolean aWeighting){
		StringBuilder sb=new StringBuilder("RMS                         ");
		// Amplitude to dB: 1 gives 0 dB and 0.1 gives -20 dB.
		NumberWriter.appendFixedSigned(sb, Math.log10(dd)*20, 3, 1);
		sb.append(aWeighting?"dBA":" dB ");
		textView.setText(sb);
		textView.invalidate();
	}
}
