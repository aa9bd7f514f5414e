/*
 * Turns the analysed measurement series in a DebugLog into the HTML text of a room-acoustics
 * advice report, using DeviceDiagnostics.chooseStringByLocale and Android string resources for
 * English or German wording. buildReport runs the sections in a fixed order: placement comes
 * first, because the AbsorberAdvice it derives supplies the first key character for the three
 * buildAbsorberAdvice calls (broadband absorbers, Helmholtz absorbers and electronic correction).
 * Placement and absorber advice each build a short code per entry and map it to a text code
 * through lookupByColumns decision tables. Entries whose codes match share one text, with their
 * labels gathered in insertion order. Several builders catch exceptions, log them through
 * FileStorage under tag and return a short fallback string.
 */
package com.calvirio.hifiapps;

import android.app.Activity;

import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import app.core.GradientStop;
import dsp.Measurement;
import dsp.MeasurementSeries;
import dsp.RoomConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds no fields. buildReport and buildPlacementResult are instance methods, so callers need an
 * instance made through the package-private constructor; the other builders are static.
 */
public class ReportBuilder {

	ReportBuilder() {}
	
	/**
	 * buildAbsorberAdvice turns these into the characters y, n and u, the first character of its
	 * three-character table key.
	 */
	public enum AbsorberAdvice {
		PRA_NO  			, // placement needs no absorbers
		PRA_YES  			, // placement needs absorbers
		PRA_ABS_CAN_HELP	  // absorbers may help
	}


	/**
	 * Filled by buildPlacementResult: text holds the grouped placement HTML, and absorberAdvice
	 * holds the summary that buildReport passes on to every absorber section.
	 */
	public static class PlacementResult {
		
		AbsorberAdvice absorberAdvice;
		
		StringBuilder text=new StringBuilder();
		
		/**
		 * Maps a placement, dependency or hint code to its localized sentence, and returns an
		 * empty string for any character not listed. 'O', 'A' and 'm' yield a sentence only when
		 * the log has more than two entries, so with one or two series those codes add no text.
		 */
		public static String describeCode(DebugLog log, char code) {
			int resId=0;
			switch(code) {
			case 'O':
				if (log.entries.size()>2) {
					resId=R.string.recommendation_placement_no_absorbers_always_ok;				  
				}
				break;
			case 'A':
				if (log.entries.size()>2) {
					resId=R.string.recommendation_placement_no_absorbers_exits_ok_position;				  
				}
				break;
			case 'D':
				resId=R.string.recommendation_placement_need_absorbers;
				break;
			case 'C':
				resId=R.string.recommendation_placement_clear_inspite_few_measurements;
				break;
			case 'g':
				resId=R.string.recommendation_placement_carefull_if_new_places;
				break;
			case 'X':
				resId=R.string.recommendation_placement_need_more_measurement;
				break;
			case 'r':
				resId=R.string.comment_placement_sp_few_shifts_significant_dependency;	
				break;
			case '1':
				resId=R.string.comment_placement_lp_significant_dependency;	
				break;
			case '0':
				resId=R.string.comment_placement_lp_no_dependency;	
				break;
			case 's':
				resId=R.string.comment_placement_sp_significant_dependency;	
				break;
			case '2':
				resId=R.string.comment_placement_lp_few_shifts_significant_dependency;	
				break;
			case 'n':
				resId=R.string.comment_placement_sp_no_dependency;	
				break;
				
			case 'm':
				if (log.entries.size()>2)  {
					resId=R.string.comment_placement_sp_few_shifts_no_dependency;	
				}
				break;
				
			case 'u':
				resId=R.string.comment_placement_sp_unknown;	
				break;
			case 'U':
				resId=R.string.comment_placement_lp_unknown;	
				break;
			case 'N':
				resId=R.string.comment_placement_1_lp_or_few_shifts_no_dependency;
				break;
			}
			
			// resId stays 0 both for unmapped codes and for the guarded codes with too few
			// entries, and both cases return "".
			return resId==0 ? "" : log.activity.getString(resId);
		}		

	}
	
	
	/**
	 * Finds the position at which the characters of all columns spell the key
	 * and returns the character of the result at that position.
	 */
	static char lookupByColumns(String key, String result, String ... columns) {
		// Scans position by position. With key "nYU", the columns "yyyyyy nnnnnn uuuuuu", "YYYNNN
		// YYYNNN YYYNNN" and "YNUYNU YNUYNU YNUYNU" first spell "nYU" at index 9, so the result
		// string's ninth character is returned. The spaces at the separator positions only match a
		// key made of spaces.
		for(int column0=0;column0<columns[0].length();column0++) {
			StringBuilder _KEY=new StringBuilder();
			for(int i=0;i<columns.length;i++)
				_KEY.append(columns[i].charAt(column0));
			// The first matching position wins, so a key that appears twice in the tables always
			// takes its earlier result.
			if (_KEY.toString().equals(key))
				return result.charAt(column0);
		}
		// A key that matches no position ends in this exception, which reaches the caller unless
		// the caller catches it.
		throw new ArrayIndexOutOfBoundsException("34532 _RESULT="+result+" _YYY="+key);
	}

	/**
	 * Tag passed to FileStorage.logError by every builder in this class.
	 */
	static final private String tag="a0";

	/**
	 * Creates advice regarding absorbers and electronic correction.
	 *
	 * The key is built from the placement advice (y/n/u), isolated room modes (Y/N)
	 * and the ripple of the bass response (Y/N/U); each column yields one bass text code.
	 */
	public static String buildAbsorberAdvice(DebugLog log, boolean verbose, AbsorberAdvice pra, String ... columns) {
		// Any exception in the body is logged in the catch below, and the method then returns a
		// single "<br/>".
		try {
		// Both maps share keys, either the per-entry code string or an error key. LinkedHashMap
		// keeps first-insertion order, which becomes the order of the report.
		LinkedHashMap<String, String> textBySituation = new LinkedHashMap<String, String>();
		LinkedHashMap<String, String> labelBySituation = new LinkedHashMap<String, String>();

		// Error entries use "IMPOSSIBLE", "IMPOSSIBLE#" and so on as keys. These cannot collide
		// with the code strings, which are built from single table characters.
		String lastKey="IMPOSSIBLE";
		String remembered="<br/> \n"+DeviceDiagnostics.chooseStringByLocale("Suggestions for improvement are unfortunately not possible: ", "Verbesserungsvorschl&auml;sge sind leider nicht m&ouml;glich: ");

		// With no entries the method returns a prompt to select a measurement instead of an empty
		// section.
		if (log.entries.size()==0) {
			return log.activity.getString(R.string.please_select_at_least_1_m)+"<br/>";
		}
		boolean needsHelmholtzNote=false;
		for(String label:log.entries.keySet()) {
			DebugLog.MeasurementEntry entry=log.entries.get(label);
				double xxxx=0;
				for(int i=0;i<6;i++) {
					char channel;
					switch(i) {
					case 0:	channel='L';break;
					case 1: channel='R';break;
					default:channel=(char)('1'+i-2); break;
					}
					xxxx=Math.max(xxxx,RoomConfig.maxDistance(true,channel,log.activity,entry.measurements));
				}

			// Labels are shown only when the report covers more than one entry.
			String label_appended=log.entries.size()==1 ? "" : entry.label();

			// NO MODES FOUND
			if (entry.logAnalysis.modeResult.errorMessage!=null) {
			    // The sentence that says improvement suggestions are impossible is followed by the
			    // mode analysis error, and the entry gets no table lookup.
			    textBySituation.put(lastKey, remembered+entry.logAnalysis.modeResult.errorMessage+"<br/> \n");
			    labelBySituation.put(lastKey, label_appended);
			    lastKey+="#"; // keeps multiple remarks apart
			    continue;
			}

			// Largest distance from RoomConfig.maxDistance with false and a blank channel, divided
			// by 1000 so it prints as metres in the DIST_RM placeholder.
			double xmode=RoomConfig.maxDistance(false,' ',log.activity,entry.measurements)/1000;
		    // One eighth of the wavelength of the deepest room mode, clamped at zero. For example,
		    // with speedOfSound 343 and a 43 Hz mode this is 343/43/8 ≈ 1.00, which is printed as
		    // the DIST_PL value.
		    double xmax=Math.max(0, SetupPreferenceActivity.speedOfSound/entry.logAnalysis.modeResult.deepest.freq)/8;

			// Maps the placement advice onto the first table row: PRA_YES gives 'y', PRA_NO gives
			// 'n', and PRA_ABS_CAN_HELP gives 'u'.
			int placementMark= pra==AbsorberAdvice.PRA_YES ? 'y' : pra==AbsorberAdvice.PRA_NO ? 'n' : 'u';

			char modesMark=entry.logAnalysis.mainMark();
			char correctionCode=entry.correction.recipe.dominantCode(entry.measurements);
			char u= entry.logAnalysis.rippleMark();
			// A dominant correction code 'R' forces the ripple mark to 'Y', whatever rippleMark
			// reported.
			u = correctionCode=='R' ? 'Y' : u;

			// Builds the three-character key of placement, isolated modes and ripple, for example
			// "nYU".
			String _KEY="";
			_KEY+=(char)placementMark;
			_KEY+=(char)modesMark;
			_KEY+=(char)u;

			// one code character per column
			String repeated="";
			// Each column string is one decision table, so the code string has one character per
			// column. Continuing the "nYU" example, index 9 of "BCCBCC BCCBCC BCCBCC" is 'C', and
			// of "EEEFFE EEEEFE EEEEFE" it is 'E'.
			for(String col:columns) {
				repeated+= lookupByColumns(_KEY,col,
										"yyyyyy nnnnnn uuuuuu",//placement advice
										"YYYNNN YYYNNN YYYNNN",//isolated modes
										"YNUYNU YNUYNU YNUYNU" // ripple
									);
			}
	
				   
			// entries with the same codes share one text
			if (labelBySituation.get(repeated)==null) {
				// The first entry with this code string starts the label list and builds the text.
				// Later entries with the same codes only append their label in the else branch.
				labelBySituation.put(repeated,  label_appended.length()==0 ? "" : label_appended+"<br/>");

				StringBuffer text = new StringBuffer();
				for(int j=0;j<repeated.length();j++) {
					// Each code character becomes one BassText sentence. Its DIST_RM and DIST_PL
					// placeholders are filled with the entry label and the distances computed
					// above.
					String bassText=BassText.getBassText(repeated.charAt(j),log.activity);
					bassText = bassText.replace("DIST_RM", String.format(Locale.ENGLISH, label_appended+": %.2f m", xmode));
					bassText = bassText.replace("DIST_PL", String.format(Locale.ENGLISH, label_appended+": %.2f m", xmax));
					if (verbose) {
						// Since repeated.charAt(j) comes from columns[j], comparing columns[j] to
						// the Helmholtz table tells whether this sentence came from that table.
						// buildReport passes verbose as false, so this flag is set only by other
						// callers.
						if ("HHHIII HHHIII HHHIII".equals(columns[j])) {
							needsHelmholtzNote=true;
						}
					}
					text.append(bassText+"<br/> \n");
				}
				// Verbose output explains the three key inputs in words: placement dependency from
				// pra, isolated modes from modesMark, and ripple from u, where any value other
				// than 'N' reads as rippled.
				if (verbose) {
					text.append(DeviceDiagnostics.chooseStringByLocale("The following facts were taken into account: ", "Folgende Fakten wurden ber&uuml;cksichtigt: "));
					String current=null;
					if(pra==AbsorberAdvice.PRA_YES) {
						current=DeviceDiagnostics.chooseStringByLocale(" depends ", " ");
					} else if(pra==AbsorberAdvice.PRA_NO) {
						current=DeviceDiagnostics.chooseStringByLocale(" does not depend  ", " nicht ");
					} else {
						current=DeviceDiagnostics.chooseStringByLocale(" depends possibly ", " m&ouml;glicherweise ");
					}
					
					text.append("1. "+DeviceDiagnostics.chooseStringByLocale(" The frequency response "+current+" on the placement. ", " Der Frequenzgang hängt "+current+" von der Plazierung ab. "));
					String finding;
					if(modesMark=='Y') {
						current=DeviceDiagnostics.chooseStringByLocale("Isolated ", " isolierte ");
					} else {
						current=DeviceDiagnostics.chooseStringByLocale("No isolated ", " keine isolierten ");
					}
					text.append("2. "+DeviceDiagnostics.chooseStringByLocale(current+" room modes were found. ","  Es wurden "+current+"  Raummoden gefunden "));
                    
					if (u=='N') {
						finding=DeviceDiagnostics.chooseStringByLocale(" not very uneven. ", " nicht sehr wellig. "); 
					} else {
						finding=DeviceDiagnostics.chooseStringByLocale("  relatively  rippled. ", "  relativ wellig. ");
					}
					text.append("3. "+DeviceDiagnostics.chooseStringByLocale(" The frequency response in the bass range is  "+finding, " Der Frequenzgang im Bassbereich ist "+finding));
					
				}
				textBySituation.put(repeated, text.toString());
			} else {
				// Adds a later label to the group, so the output shows "first<br/> second<br/>"
				// above a single shared text.
				labelBySituation.put(repeated,  labelBySituation.get(repeated)+(label_appended.length()==0 ? "" : " "+label_appended+"<br/>"));					
			}
		}
		
		
		
		StringBuilder reportText= new StringBuilder();
				
		// Emits each group once, in insertion order: the bold label list if there is one, then the
		// text, then a break. Error entries appear where they occurred in the loop.
		for(String label_:labelBySituation.keySet()) {
			String label=labelBySituation.get(label_);
			reportText.append(label.length()==0 ? "" : "<b>"+label+"</b>\n");
			reportText.append(textBySituation.get(label_));
			reportText.append("<br/>");		
		}

		// The general Helmholtz sentence is placed once, ahead of all groups, rather than being
		// repeated per entry.
		if (needsHelmholtzNote) {
			reportText.insert(0, log.activity.getString(R.string.helmholz_general)+" ");	
		}
		
		return reportText.toString();
		
		} catch(Exception e) {
			FileStorage.logError(log.activity, tag, "36547 ", e);	
		}
		return "<br/>";
	}

	/**
	 * Rates left/right channel equality per entry and puts the collected ratings where the marker
	 * "xxx. yyy" sits in the localized template. This method has no catch, so exceptions reach the
	 * caller.
	 */
	public static String buildChannelEquality(DebugLog log) {
		String template=DeviceDiagnostics.chooseStringByLocale(
			"The channel equality is rated as xxx. yyy <br/>Anyway: For Improvements it should first be examined whether differences are caused by the room or by the inequality of the speakers. For this purpose, the speakers should first be placed directly next to each other and checked (eg. with white noise), if still differences are audible. Only if not, the cause is to be found in the room. If the asymmetry of the room can not be removed, the speakers can be placed closer together for a better stereo image.",
			"Die Kanalgleichheit wurde bewertet mit xxx. yyy<br/>Wie auch immer: F&uuml;r weitere Verbesserungen muss herausgefunden werden, ob die Unterschiede durch den Raum oder die Lautsprecher selber verursacht werden. R&uuml;cken Sie zu diesem Zweck die Lautsprecher direkt nebeneinander und spielen dann abwechselnd rechts und links ein Testsignal (z.B. Rauschen). Nur wenn jetzt kein Unterschied mehr auftritt, sollte der Raum untersucht werden. Wenn sich die Asymmetrie nicht in den Griff bekommen l&auml;sst, k&ouml;nnen die Lautsprecher f&uuml;r ein besseres Stereo Klangbild dichter zusammen ger&uuml;ckt werden.");
		String ratings="";
		for(String label_:log.entries.keySet()) {
			DebugLog.MeasurementEntry entry=log.entries.get(label_);
			String label=log.entries.size()==1 ? "" : "<b>"+entry.label()+"</b>";
			DebugLog.ChannelEquality equality=entry.channelEquality;
			MeasurementSeries.PairComparison deviation=equality.result;
			// fall back to the raw deviation if no refined one is available
			double value=Double.isNaN(deviation.minDeviation) ? deviation.meanDiff : deviation.minDeviation;
			// A NaN in both minDeviation and meanDiff leaves the entry rated as UNDEFINED.
			if (Double.isNaN(value)) {
				ratings+=label+": UNDEFINED. ";
				continue;
			}
			// Without the add-on features the entry gets the add-on hint instead of a rating, and
			// no gradient check runs for it.
			if (!ApplicationHifiApps.appState.features.checkAccess(log.activity, false, null, "sp_setup.eq_lev_prec", "ra_meter.eq_t60")) {
				ratings+=label+" 0. Rating "+log.activity.getString(R.string.needs_addon)
					+"  <span style=\"color:red;\"><b>Equalizer, Listening Precision, Stage, LEV Details</b></span>.<br />"
					+DebugLog.ADDON_HINT;
				continue;
			}
			// The gradient stop '4' is checked before '0'. Whichever matches first chooses the
			// appended sentence, and a value that matches neither gets only the rating text.
			if (GradientStop.matchesValueInverted(log.activity, value, null, null, DebugLog.KEY_CHANNEL_RATING, '4')) {
				ratings+=label+": "+equality.rating(222).text
					+DeviceDiagnostics.chooseStringByLocale(" - The cause must be eliminated. ", " - Die Ursache sollte beseitigt werden.");
				continue;
			}
			if (GradientStop.matchesValueInverted(log.activity, value, null, null, DebugLog.KEY_CHANNEL_RATING, '0')) {
				ratings+=label+": "+equality.rating(222).text
					+DeviceDiagnostics.chooseStringByLocale(" Corrections do not seem necessary. ", " Korrekturen sind also nicht zwingend erforderlich.");
				continue;
			}
			ratings+=label+": "+equality.rating(222).text+" ";
		}
		// Only the marker is replaced, so the advice that follows it in the template appears after
		// all ratings.
		return template.replace("xxx. yyy", ratings);
	}

	/**
	 * Resolves the single-character codes produced by the decision tables in buildAbsorberAdvice
	 * into localized recommendation sentences.
	 */
	public static class BassText {
		/**
		 * Covers the codes I, B, H, C, E, M, X, R, F and S. Any other character leaves stringId at
		 * 0 before getString is called.
		 */
		static private String getBassText(char k, ResponseActivity activity) {
				int stringId=0;
			  String res=null;			    
			  switch(k) {
			  case 'I': stringId=R.string.recommendation_bass_no_helmholz; 			  break;
			  case 'B': stringId=R.string.recommendation_bass_broadband;   			  break;
			  case 'H': stringId=R.string.recommendation_bass_helmholz; 	break;
			  case 'C': stringId=R.string.recommendation_bass_no_broadband;  		  break;
			  case 'E': stringId=R.string.recommendation_bass_eq;  		  break;
			  case 'M': stringId=R.string.recommendation_bass_place_need_more;    		  break;
			  case 'X': stringId=R.string.recommendation_bass_excellent;  		  break;
			  case 'R': stringId=R.string.recommendation_bass_strong_deviation;  		  break;
			  case 'F': stringId=R.string.recommendation_bass_no_eq;  				  break;
			  case 'S': stringId=R.string.recommendation_bass_seat2seat;  				  break;
			  }
			  
			  // A null result is logged with the offending code and replaced by "", so the
			  // caller's placeholder replacements always work on a string.
			  res=activity.getString(stringId);
			  if (res==null) {
					FileStorage.logError(activity, tag, "40912 char2string("+k+")", null);	
				    res="";
				}
			  return res;
		}
	}

	/**
	 * Reports floor reflections per entry from the placement items whose path-difference frequency
	 * lies in the configured floor range. Entries that end with the same sentence are grouped, and
	 * the smallest accuracies go into the intro text.
	 */
	public static String buildFloorBounce(DebugLog log) {
		Iterator<String> iterator=log.entries.keySet().iterator();
		// The floor range comes from the settings, with 80 and 220 passed as the values
		// parseRangeMin and parseRangeMax fall back to.
		double floorMinFrequency=DeviceDiagnostics.parseRangeMin(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_FLOOR_RANGE),80);
		double floorMaxFrequency=DeviceDiagnostics.parseRangeMax(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_FLOOR_RANGE),220);

		String accuracyFloorBounce="";
		LinkedHashMap<String /*_KEY*/,String> remembered=new LinkedHashMap<String,String>();

		double _max_distance=0;
		double _min_distance=99999;

		while(iterator.hasNext()){
			String label_=iterator.next();
			DebugLog.MeasurementEntry entry=log.entries.get(label_);
			String label=log.entries.size()==1 ? "" : "<b>"+entry.label()+" </b>";

			int _min_accuracy=99999;
			double _min_half_frequency=99999;
			double _min_frequency=99999;
			double _sum=0;
			int _totalStrength=0;
			int resultCount=0;
			for (MeasurementSeries.PlacementResult item : entry.placements.items) {
				if (item.status==MeasurementSeries.PlacementResult.PlacementStatus.OK) {
					// Frequency of the floor bounce from the difference between reflected and
					// direct path. For example, with speedOfSound 343 a 2 m difference gives 171.5
					// Hz.
					double frequency=SetupPreferenceActivity.speedOfSound/(item.reflectedPathM-item.directPathM);

					// Both bounds are inclusive, so with the range 80–220 a 171.5 Hz item is
					// counted and a 228.7 Hz item (1.5 m difference) is not.
					if (!(frequency < floorMinFrequency) && !(frequency > floorMaxFrequency)) {
						// Accuracy is a quarter of the path difference in centimetres, truncated,
						// so 2 m gives 50. The smallest value over the counted items is kept.
						_min_accuracy=Math.min(_min_accuracy, (int)((item.reflectedPathM-item.directPathM)*100/4));
						_min_half_frequency=Math.min(_min_half_frequency, 0.5*frequency);
						_min_frequency=Math.min(_min_frequency, frequency);
						_min_distance=Math.min(_min_distance, item.reflectedPathM-item.directPathM);
						_max_distance=Math.max(_max_distance, item.reflectedPathM-item.directPathM);
						resultCount++;

						// Only items with a positive score count as evidence of a floor reflection
						// and feed the average score.
						if (item.score>0) {
							_sum+=item.score;
							_totalStrength++;
						}
					}
				}
			}

			String _KEY;
			// The required count falls as the average positive score rises. An average of 2.5
			// gives 8-2 = 6; an average of 0 or no scores gives 8; an average of 4 or more gives
			// the floor of 4.
			if (resultCount < Math.min(8, Math.max(4, 8-(int) (_sum/(_totalStrength==0 ? 1 : _totalStrength))))) {
				_KEY=DeviceDiagnostics.chooseStringByLocale(
					" This measurement series includes too few measurements to reliably detect floor reflections. " +
					"Depending on the frequency response, up to "+8+" measurements are required.",
					" Diese Messreihe umfasst zu wenig Messungen um Bodenreflexionen sicher zu erkennen. Je nach " +
					"Ausprägung des Frequenzgangs sind bis zu "+8+" Messungen erforderlich.");	        			      	
			} else if (_totalStrength==resultCount) {
				_KEY=DeviceDiagnostics.chooseStringByLocale(
						"  In all measurements, indications of floor reflections were found. ",
						" In allen Messungen wurden Hinweise auf Bodenreflexionen gefunden. ");	        			      	

			} else if (_totalStrength>resultCount/2) {
				_KEY=DeviceDiagnostics.chooseStringByLocale(
						"  In more than half of the measurements, evidence of floor reflections was found. ",
						" In mehr als der Hälfte der Messungen wurden Hinweise auf Bodenreflexionen gefunden. ");	        			      	
			} else if (_totalStrength>0) {
				_KEY=DeviceDiagnostics.chooseStringByLocale(
						"  Indications of floor reflections were found, but in less than half of the measurements.",
						" Es wurden Hinweise auf Bodenreflexionen gefunden, allerdings in weniger als der Hälfte der Messungen. ");
			} else {
				_KEY=DeviceDiagnostics.chooseStringByLocale(
						" No evidence of floor reflections was found in the measurements. ",
						" In den Messungen wurden keine Hinweise auf Bodenreflexionen gefunden. ");	        			      	
			} 
			// The sentinel 99999 survives only when no item fell in the range, and it prints as
			// "undefined".
			accuracyFloorBounce+=label+(_min_accuracy==99999 ? " undefined " : _min_accuracy+" cm ");
			
			// The sentence itself is the map key, so entries that reach the same verdict are
			// listed together in front of one sentence.
			if (remembered.get(_KEY)!=null) {
				remembered.put(_KEY, remembered.get(_KEY)+(label.length()==0 ? "" : " "+label+" "));
			} else {
				remembered.put(_KEY, label.length()==0 ? "" : label+" ");			        
			}
		}
		
		// The per-entry accuracies replace the FLOORBOUNCE_ACCURACY_CM placeholder in the intro.
		// After that come the grouped verdicts in insertion order, then the how-to text.
		String buffer=(log.activity.getString(R.string.recommendation_floorbounce_intro)+" ").replace("FLOORBOUNCE_ACCURACY_CM", accuracyFloorBounce);
		for(String key_:remembered.keySet()) {
			String key=remembered.get(key_);
			buffer+=(key.length()==0 ? " " : " "+key+": ");
			buffer+=key_;
		}
		buffer+=" "+log.activity.getString(R.string.recommendation_floorbounce_howto)+" \n";
		return buffer;
	}

	/**
	 * Lists each entry's electronic correction summary, details and recommendations, followed by
	 * the notes those recommendations collect. Any exception is logged and yields an empty string.
	 */
	public static String buildResponseAdvice(DebugLog log) {
		Activity activity=log.activity;
		try {
			if (log.entries.size()==0) {
				return activity.getString(R.string.please_select_at_least_1_m)+"<br/>";
			}
			StringBuffer buffer=new StringBuffer();
			DeviceDiagnostics.parseRangeMin(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_MID_FREQUENCY_RANGE),220);
			DeviceDiagnostics.parseRangeMax(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_MID_FREQUENCY_RANGE),3000);
			// Level bounds come from the settings with -5 and -30 as fallbacks.
			int minLevel=DeviceDiagnostics.parseRangeMin(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_LEVEL_RANGE),-5);
			int maxLevel=DeviceDiagnostics.parseRangeMax(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_LEVEL_RANGE),-30);
			Iterator<String> iterator=log.entries.keySet().iterator();
			DebugLog.NoteCollector noteCollector=log.new NoteCollector();
			while(iterator.hasNext()) {
				String label=iterator.next();
				DebugLog.MeasurementEntry entry=log.entries.get(label);
				buffer.append(log.entries.size()==1 ? "" : "<b>"+entry.label()+"</b><br/>");
				for(Measurement measurement:entry.measurements) {
					// Bounds are passed as magnitudes with LEVEL_FLAG ORed in, so -5 becomes
					// 5|LEVEL_FLAG.
					Measurement.LevelStats stats=measurement.levelStats(log.activity,
						Math.abs(minLevel)|Measurement.LevelStats.LEVEL_FLAG,
						Math.abs(maxLevel)|Measurement.LevelStats.LEVEL_FLAG);
					double mean=stats.mean;
					if (stats.band(50,300)!=null) {
						double slope=stats.band(50,300).slope;
						int slopeTrend= slope<3.0 ? -1 : slope==3.0 ? 0 : 1;
					}
				}
				entry.measurements.size();
				double lowFrequency=DeviceDiagnostics.parseRangeMin(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_UPPER_FREQUENCY_RANGE),300);
				double highFrequency=DeviceDiagnostics.parseRangeMax(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_UPPER_FREQUENCY_RANGE),800);
				if (!(lowFrequency<100.0) && !(highFrequency<lowFrequency)) {
					int upperTrend= highFrequency>5000.0 ? 1 : highFrequency==5000.0 ? 0 : -1;
				}
				// recommendations adds its notes to the shared noteCollector, which is rendered
				// only once, after every entry has been processed.
				buffer.append(entry.correction.recipe.summary(entry.measurements)+" "
					+entry.correction.recipe.details(entry.measurements)+" "
					+entry.correction.recipe.recommendations(noteCollector, entry)+"<br/><br/>\n");
			}
			return buffer.append(noteCollector.render(false)).toString();
		} catch(Exception e) {
			FileStorage.logError(activity, tag, "38951 ", e);
			return "";
		}
	}

	/**
	 * Classifies the left-to-right speaker distance against the 2–4 m span of ITU-R BS1116-1 and
	 * appends fixed placement tips as an HTML list. After an exception it returns whatever had
	 * been appended by then, which can be empty.
	 */
	public static String buildSpeakerDistance(DebugLog log) {
		StringBuffer bufferSpeakerDistance=new StringBuffer();
		try {
			
        // Each template has the marker "xxx" where the formatted distances are inserted. The
        // unknown case has no marker.
        String sda_small=log.activity.getString(R.string.distance_of_speakers)+"xxx"+DeviceDiagnostics.chooseStringByLocale(
            " m, which is below the specifications of ITU-R BS1116-1." +
            " However,  a small distance can be justified if a high direct sound component is desired, e.g. in acoustically bad rooms.",
            " m, was unterhalb der Vorgaben von  ITU-R BS1116-1 liegt." +
                " Ein kleiner Abstand kann gerechtfertigt sein, wenn ein hoher Direktschall Anteil erw&uuml;scht ist, z.B. bei akustisch ung&uuml;stigen R&auml;men.");
        String sda_equi=log.activity.getString(R.string.distance_of_speakers)+"xxx"+DeviceDiagnostics.chooseStringByLocale(
                " m, which is within the range of", " m, also innerhalb der Vorgaben von")+
                " ITU-R BS1116-1.";
        String sda_large=log.activity.getString(R.string.distance_of_speakers)+"xxx"+DeviceDiagnostics.chooseStringByLocale(
            " m, which is above the specifications of ITU-R BS1116-1." +
                " A higher distance may be justified for very large speakers in large rooms. " +
                "The sound spectrum wins again in size and grandeur.",
            " m, was oberhalb der Vorgaben von  ITU-R BS1116-1 liegt." +
                " Ein gr&ouml;&szlig;erer Abstand kann gerechtfertigt sein f&uuml; gro&szlig;e Lautsprecher in gro&szlig;en R&auml;men: Der Klang gewinnt dadurch an Erhabenheit.");
        String sda_formula=log.activity.getString(R.string.distance_of_speakers)+DeviceDiagnostics.chooseStringByLocale(
            " depending on the measurement "+"xxx"+" m. "+"ITU-R BS1116-1 recommends 2 to 3 m, in special cases 4 m. ",
            " je nach Messung "+"xxx"+" m. ITU-R BS1116-1 empfiehlt 2 bis 3 (in speziellen F&auml;llen auch 4) m.");
        String sda_not_known=log.activity.getString(R.string.distance_of_speakers)+DeviceDiagnostics.chooseStringByLocale(" UNKNOWN.","NICHT BEKANNT.");

        // Holds the first non-zero distance found, or 0 if no entry had both an 'L' and an 'R'
        // speaker.
        double lastDistanceMm=0;

        // Collects every distance found, in metres with two decimals, whether or not it matches
        // the others.
        StringBuffer iii=new StringBuffer();
        boolean same=true;
        for(String label:log.entries.keySet()) {
            DebugLog.MeasurementEntry entry=log.entries.get(label);
            String label_appended=log.entries.size()==1 ? "" : entry.label();
            RoomConfig.SpatialPosition L=null;
            RoomConfig.Speaker R=null;
            // Searches all measurements of the entry and keeps the first speaker with channel 'L'
            // and the first with 'R'. Once found, neither is overwritten.
            for(Measurement m:entry.measurements) {
                for(RoomConfig.Speaker s:m.roomConfig.speakers) {
                    if (L==null) L = s.channelId=='L' ? s : null;
                    if (R==null) R = s.channelId=='R' ? s : null;
                }
            }
            if (L!=null && R!=null) {
                double distanceMm=L.distanceTo(R);
                // A distance that differs from the first one marks the set as mixed but leaves
                // lastDistanceMm at the first value.
                if (lastDistanceMm!=0 && distanceMm != lastDistanceMm) {
                    iii.append(String.format(Locale.ENGLISH, " %.2f ", distanceMm/1000));
                    same=false;
                } else {
                    iii.append(String.format(Locale.ENGLISH, " %.2f ", distanceMm / 1000));
                    lastDistanceMm = distanceMm;
                }					
            }
        }
        // A mixed set lists all distances in the formula text. Otherwise the single distance picks
        // the wording: 1800 mm is small, 2500 mm is within 2000–4000 inclusive, 4500 mm is large,
        // and 0 means unknown.
        String result=
            !same ? sda_formula.replace("xxx", iii)
                : 0 < lastDistanceMm && lastDistanceMm < 2000 ? sda_small.replace("xxx", iii)
                : 2000 <= lastDistanceMm && lastDistanceMm <= 4000 ? sda_equi.replace("xxx", iii)
                : 0 != lastDistanceMm ? sda_large.replace("xxx", iii)
                : sda_not_known;

        // The tips after the distance sentence are fixed and do not depend on the measurements.
        bufferSpeakerDistance.append("<ul><li>");
        bufferSpeakerDistance.append(result);
        bufferSpeakerDistance.append("</li>\n<li>");
        bufferSpeakerDistance.append(DeviceDiagnostics.chooseStringByLocale("Avoid placing items directly in front of your speakers.", "Vermeiden Sie es, Gegenst&auml;nde direkt vor Ihren Lautsprechern zu platzieren."));
        bufferSpeakerDistance.append("</li>\n<li>");
        bufferSpeakerDistance.append(DeviceDiagnostics.chooseStringByLocale("Most speakers are designed to sound best when they are in level with your ears.", "Die meisten Lautsprecher sind so konzipiert, dass sie am besten klingen, wenn sie auf gleicher H&ouml;he mit Ihren Ohren stehen."));
        bufferSpeakerDistance.append("</li>\n<li>");
        bufferSpeakerDistance.append(DeviceDiagnostics.chooseStringByLocale("Listening places should be placed nearer the middle of the room (not too close to the back wall).", "H&ouml;rpl&auml;tze sollten n&auml;her an der Mitte des Raumes (nicht zu nah an der R&uuml;ckwand) platziert werden."));
        bufferSpeakerDistance.append("</li>\n<li>");
        bufferSpeakerDistance.append(DeviceDiagnostics.chooseStringByLocale("Speakers on a desk or shelf should be placed on a layer absorptive material like foam.", "Lautsprecher auf einem Schreibtisch oder Regal sollten auf einer Schicht absorbierendem Material wie Schaumstoff platziert werden."));
        bufferSpeakerDistance.append("</li>\n</ul>\n");


		} catch(Exception e) {
			FileStorage.logError(log.activity, tag, "43805 ", e);
		}
		return bufferSpeakerDistance.toString();
		
	}

	/**
	 * Writes the section on absorbers above the bass range: per entry, the absorberRecipe summary
	 * and recommendations, then the collected notes. Any exception is logged and yields an empty
	 * string.
	 */
	public static String buildPorousAbsorber(DebugLog log) {
		try {
			if (log.entries.size()==0) {
				// Unlike the other builders, the empty case returns fixed English text rather than
				// a string resource.
				return "PLEASE SELECT AT LEAST ONE MEASUREMENT<br/>";
			}
			StringBuffer buffer=new StringBuffer(DeviceDiagnostics.chooseStringByLocale(
				"This section focuses on acoustic elements for frequencies above the bass range.<br/><br/>",
				"Dieser Abschnitt bezieht sich auf Akustikelemente f\u00fcr Frequenzen oberhalb des Bass-Bereiches.<br/><br/>"));
			Vector<Integer> firstColumn=new Vector<Integer>();
			Vector<Integer> secondColumn=new Vector<Integer>();
			try {
				// Reads two comma-separated integer lists from the settings. The porous absorber
				// placeholder is removed from the values list before tokenizing.
				StringTokenizer firstTokens=new StringTokenizer(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_POROUS_ABSORBERS), ",");
				StringTokenizer secondTokens=new StringTokenizer(ApplicationHifiApps.appState.settings.get(DebugLog.KEY_POROUS_ABSORBER_VALUES)
					.replace(","+DebugLog.POROUS_ABSORBER_PLACEHOLDER, "").replace(DebugLog.POROUS_ABSORBER_PLACEHOLDER, ""), ",");
				// Pairs tokens position by position and stops when the shorter list runs out, so
				// any extra tokens are ignored.
				while(firstTokens.hasMoreTokens() && secondTokens.hasMoreTokens()) {
					firstColumn.add(new Integer(firstTokens.nextToken()));
					secondColumn.add(new Integer(secondTokens.nextToken()));
				}
			} catch(Exception e) {
				buffer.append("<br/><br/>Error 10485 No data for porous absorber defined. Please go to CONF, section \"Porous Absorber\"<br/><br/>");
			}
			Iterator<String> iterator=log.entries.keySet().iterator();
			DebugLog.NoteCollector noteCollector=log.new NoteCollector();
			while(iterator.hasNext()) {
				String label=iterator.next();
				DebugLog.MeasurementEntry entry=log.entries.get(label);
				buffer.append(log.entries.size()==1 ? "" : "<b>"+entry.label()+"</b><br/>");
				StringBuilder summary=new StringBuilder(entry.absorberRecipe.summary(entry.measurements));
				// recommendations adds notes to the collector that is rendered once at the end.
				StringBuilder recommendations=new StringBuilder(entry.absorberRecipe.recommendations(noteCollector, entry));
				buffer.append(summary+" "+recommendations);
				buffer.append("<br/>");
				buffer.append("<br/>");
			}
			return buffer.append(noteCollector.render(false)).toString();
		} catch(Exception e) {
			FileStorage.logError(log.activity, tag, "38954 ", e);
			return "";
		}
	}
	
	/**
	 * Assembles the full report in fixed order: placement (P), porous absorbers (A), bass
	 * absorbers (B), Helmholtz absorbers (H), electronic correction (E), then a note summary. Each
	 * section is introduced by a lettered heading.
	 */
	public String buildReport (DebugLog log) {
		StringBuilder buffer=new StringBuilder("");

		// Both heading templates use "***" as the marker for the section letter and the localized
		// title.
		String HEADING="<span style=\"font-weight: bold; font-size: 24pt;background-color: #EEE;\">&#160;***&#160;</span>";
		String HEADING2="&#160;<span style=\"font-weight: 500; font-size: 14pt;\">***</span><br/>\n";

		buffer.append(HEADING.replace("***", "P")+(HEADING2.replace("***",DeviceDiagnostics.chooseStringByLocale(" Placement", " Platzierung"))));
			buffer.append( DeviceDiagnostics.chooseStringByLocale("The diagrams show which listening positions are in the recommended area. ", "Die Diagramme zeigen, welche Hörplätze sich im empfohlenen Bereich befinden. "));
			buffer.append("<br />\n");
			// Placement must run before the absorber sections, because its absorberAdvice is the
			// first character of their table key.
			PlacementResult placement=buildPlacementResult(log, false); 
			buffer.append(placement.text);
			buffer.append("<br />\n");
			
		buffer.append(HEADING.replace("***", "A")+(HEADING2.replace("***",DeviceDiagnostics.chooseStringByLocale(" Foam Absorber, Diffusors", " Schaumstoff Absorber, Diffusoren"))));
			buffer.append(buildPorousAbsorber(log));
			buffer.append("<br />\n");
		
		buffer.append(HEADING.replace("***", "B")+(HEADING2.replace("***",DeviceDiagnostics.chooseStringByLocale(" Bass Absorber", " Bass Absorber"))));
			// Broadband table: B where ripple is 'Y', C otherwise. For example, "yNY" at index 3
			// gives B and "yNN" gives C.
			buffer.append(ReportBuilder.buildAbsorberAdvice(log, false, placement.absorberAdvice, "BCCBCC BCCBCC BCCBCC"));
			buffer.append("<br />\n");

		buffer.append(HEADING.replace("***", "H")+(HEADING2.replace("***",DeviceDiagnostics.chooseStringByLocale(" Helmholz Absorber", " Helmholz Absorber"))));
			buffer.append(ReportBuilder.buildAbsorberAdvice(log, false, placement.absorberAdvice, "HHHIII HHHIII HHHIII"));
			buffer.append("<br />\n");
		
		buffer.append(HEADING.replace("***", "E")+(HEADING2.replace("***",DeviceDiagnostics.chooseStringByLocale(" Electronic Correction", " Electronische Korrektur"))));
			// Correction table: F (no EQ) for "yNY", "yNN", "nNN" and "uNN", and E for every other
			// key.
			buffer.append(ReportBuilder.buildAbsorberAdvice(log, false, placement.absorberAdvice, "EEEFFE EEEEFE EEEEFE"));
			buffer.append("<br />\n");

		DebugLog.NoteCollector noteCollector=log.new NoteCollector();
		buffer.append(noteCollector.renderSummary(false));
		buffer.append("<br />\n");
		
		String result=buffer.toString();
		
		return result;
	}
	
	/**
	 * Builds the placement section. Each entry gets a two-character code of placement code and
	 * dependency mark; the code picks its sentences through the decision tables, and entries with
	 * equal codes are grouped. The table results are also reduced to one AbsorberAdvice. This
	 * method has no catch, so exceptions reach the caller.
	 */
	public PlacementResult buildPlacementResult(DebugLog log, boolean verbose) {
		// remembered maps each key to its label list, and remembered_ maps the same key to its
		// text. Both keep first-insertion order for the output loop.
		LinkedHashMap<String /*_KEY*/,String> remembered=new LinkedHashMap<String,String>();
		LinkedHashMap<String /*_KEY*/,String> remembered_=new LinkedHashMap<String,String>();

		Iterator<String> entryIterator=log.entries.keySet().iterator();
    
    	String remembered_i="<br/> \n"+DeviceDiagnostics.chooseStringByLocale(
	        "Suggestions for improvement are unfortunately not possible: ", 
	        "Verbesserungsvorschl&auml;sge sind leider nicht m&ouml;glich: "); 
    		
    	// Entries whose mode analysis failed get their own keys "IMPOSSIBLE", "IMPOSSIBLE#" and so
    	// on, and skip the tables.
    	String lastKey="IMPOSSIBLE";
		    
		// Set when any table result is 'A', 'D' or 'O' respectively. Error entries leave all three
		// false.
		boolean M_not_nothing=false;
		boolean S_placement=false;
        boolean L_placement=false;
        
		while(entryIterator.hasNext()){
	        String label=entryIterator.next();
	        DebugLog.MeasurementEntry entry=log.entries.get(label);
	        
			// Largest maxDistance over the channels 'L', 'R' and '1' to '4'; the default case
			// turns i = 2..5 into '1'..'4'.
			double xxxx=0;
				for(int i=0;i<6;i++) {
					char channel;
					switch(i) {
					case 0:	channel='L';break;
					case 1: channel='R';break;
					default:channel=(char)('1'+i-2); break;
					}
					xxxx=Math.max(xxxx,RoomConfig.maxDistance(true,channel,log.activity,entry.measurements));
				}

	        String label_appended=log.entries.size()==1 ? "" : entry.label();

	        // NO MODES FOUND
	        if (entry.logAnalysis.modeResult.errorMessage!=null) {
	            remembered_.put(lastKey, remembered_i+entry.logAnalysis.modeResult.errorMessage+"<br/> \n");
	            remembered.put(lastKey, label_appended);
	            lastKey+="#";
	            continue;
	        }
	        // True when that distance exceeds a quarter wavelength of the deepest mode, taken
	        // ×1000. For example, with speedOfSound 343 and 43 Hz the limit is 7977/4 ≈ 1994.
	        boolean y= xxxx > Math.max(0, SetupPreferenceActivity.speedOfSound*1000/entry.logAnalysis.modeResult.deepest.freq)/4;

	        double xmode=RoomConfig.maxDistance(false,' ',log.activity,entry.measurements);
	        // Unlike in buildAbsorberAdvice, xmode is not divided by 1000 here and xmax is the
	        // full wavelength, not an eighth.
	        double xmax=Math.max(0, SetupPreferenceActivity.speedOfSound/entry.logAnalysis.modeResult.deepest.freq);

	        char iii=entry.logAnalysis.placementCode(xmode,xmax);
	        String placementText=PlacementResult.describeCode(log, iii);
		    
	        // Reset runs only after placementCode has been read for this entry.
	        entry.logAnalysis.reset();

		    // Placement codes '1' and '2' take dependency marks s or r; every other code takes n
		    // or m. In both cases the first letter is used when y holds.
		    char u= "21".indexOf(iii)>=0 ? (y ? 's' : 'r') : (y ? 'n' : 'm');
		    String dependencyText=PlacementResult.describeCode(log, u);
		    // Two-character key, for example "1s" or "Nm".
		    String _KEY_=""+iii+u; 

	        // Only the first entry with a key builds the text and runs the tables. Later ones just
	        // add their label.
	        if (remembered.get(_KEY_)!=null) {
	            remembered.put(_KEY_, remembered.get(_KEY_)+(label_appended.length()==0 ? "" : " "+label_appended+"<br/>"));
	        } else {
	            remembered.put(_KEY_, label_appended.length()==0 ? "" : label_appended+"<br/>");
	            StringBuffer text=new StringBuffer().append(placementText+"\n"+dependencyText+"\n").append("\n");
		        // Trace: "1s" sits at index 0 and gives D, "0n" at index 7 gives O, and "Nm" at
		        // index 21 gives A. A placement code outside 1, 0, 2, N and U matches no position
		        // and lookupByColumns throws.
		        char X=lookupByColumns(_KEY_,
		        		"DDDDD AOAOA DDDDD AOAAA DODOX", // D=need absorbers, A/O=no absorbers needed
		        		"11111 00000 22222 NNNNN UUUUU",
		        		"snrmu snrmu snrmu snrmu snrmu"
		        		);
                // Because the flags are set only for the first entry of each key, and equal keys
                // give the same result, duplicate entries do not change them.
                M_not_nothing|=X=='A';
                S_placement|=X=='D';
                L_placement|=X=='O';
                text.append(PlacementResult.describeCode(log, X));

                // Hint table: for example "2s" at index 12 gives C, "1m" at index 3 gives g, and
                // '_' positions give a character that describeCode turns into an empty string.
                char hint=lookupByColumns(_KEY_,
		        		"___gg _____ C_CCC g_ggg CgCgg", // C=confident, g=careful with new places
		        		"11111 00000 22222 NNNNN UUUUU",
		        		"snrmu snrmu snrmu snrmu snrmu"
		        		);
                String hintText="";
                // A space appears only at the separator positions, which a two-letter key cannot
                // match, so this test passes for every hint.
                if (hint!=' ') {
                    hintText=" "+PlacementResult.describeCode(log, hint);
                }
                remembered_.put(_KEY_, text.append(hintText).toString());
	        }
	    }
	    
	       Iterator<String> iterator=remembered.keySet().iterator();
	       
	       PlacementResult result=new PlacementResult();
	       
			// Only D results give PRA_YES. O results without D give PRA_NO. Any A, both D and O,
			// or no result at all (for example only error entries) gives PRA_ABS_CAN_HELP.
			result.absorberAdvice = 
			        !M_not_nothing && (!S_placement || !L_placement)
			        	? (S_placement && !L_placement ? AbsorberAdvice.PRA_YES
			        		: L_placement ? AbsorberAdvice.PRA_NO : AbsorberAdvice.PRA_ABS_CAN_HELP)
			        	: AbsorberAdvice.PRA_ABS_CAN_HELP;
	       
	        // Emits each group in insertion order: the bold label list if there is one, then the
	        // shared text, then two breaks.
	        while(iterator.hasNext()){
	            String _KEY=iterator.next();
	            String label=remembered.get(_KEY);
		        result.text.append(label.length()==0 ? "" : "<b>"+label+"</b>\n");
		        result.text.append(remembered_.get(_KEY));
		        result.text.append("<br /><br />\n");
	        }
		   return result;		
	}

}
