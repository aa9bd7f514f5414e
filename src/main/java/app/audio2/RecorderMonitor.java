/*
 * Watches a recording thread's input buffers for silence, equal stereo channels, buffer overruns
 * and sample-rate drift, and keeps the findings in a bounded error list. The recording loop calls
 * start() once and then checkBuffer for each buffer. checkBuffer updates lastCallTime, which a
 * background WatcherTask polls every 200 ms to flag a stalled loop and show the newest entry
 * through recorder.showError. reportErrors passes the list to FileStorage diagnostics and clears
 * it.
 */
package app.audio2;

import android.content.Context;
import android.os.SystemClock;

import com.calvirio.lt_delay.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import app.audio.AudioRecordMgr;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;

public class RecorderMonitor {
	

	/**
	 * RECORDER_OK is stored as an entry so that the newest entry can tell the watcher the recorder
	 * is healthy again.
	 */
	public enum RecorderError{
		ERROR_NOT_LOOPING, ERROR_NOT_CONNECTING,ERROR_NOT_PERMISSION, WARNING_SIGNAL_0, WARNING_MAX_SHORT_REACED,
		WARNING_BUFFER_OVERRUN, WARNING_STEREO_BUT_R_EQ_L, RECORDER_OK;
	}
	private static final String TAG = RecorderMonitor.class.getSimpleName();
	int bufferSize=0;
	int channels;
	AudioRecordMgr.RecordingThread recorder;
	public long lastCheckTime;
	public 	long startTime;
	long samplesRead= 0;
	double measuredRate;
	public	long lastCallTime;
	boolean overrunning =false;
			
	/**
	 * Ordered oldest to newest. addError drops the oldest entry once there are more than 10, so
	 * the list holds at most 11.
	 */
	public Vector<ErrorEntry>errors=new Vector<ErrorEntry>();
	
	public RecorderMonitor(int _bufferSize,int _channels,AudioRecordMgr.RecordingThread _recorder){
		bufferSize=_bufferSize;
		recorder=_recorder;
		channels=_channels;
		
	}
	

	public boolean isOverrunning() {
		return overrunning;
	}
	
	/**give the errors to the reporting mechanism.
	 * and then delete the Vector */
	public synchronized void reportErrors(){
    	long now=SystemClock.uptimeMillis();
    	for (ErrorEntry e:errors){
    		// Every entry goes to the same diagnostic key, tagged with its age relative to one
    		// shared now.
    		FileStorage.setCrashlyticsSetting(
    						recorder.activity,
    						true,
    						TAG,
    						FileStorage.DiagnosticKey.Last_recording_error,
    						e.code+"("+(now-e.time)+" ms ago): "+e.message
    					);
     	}
    	errors.clear();
	}
	
	public static class ErrorEntry{
		long time=SystemClock.uptimeMillis();
		String message;
		RecorderError code;
		ErrorEntry(RecorderError code,String message){
			this.message=message;
			this.code=code;
		}
	}
	/**
	 * Skips a code equal to the newest entry's, and skips RECORDER_OK on an empty list, so
	 * repeated per-buffer results add one entry per change of state.
	 */
	public synchronized void addError(RecorderError code,String message){
		int size=errors.size();
		if (
				((size>0)&&(errors.get(size-1).code==code))//deduplicate the last error.
				||((size==0)&&(code==RecorderError.RECORDER_OK))//do not start with RECORDER_OK
				) {
		}	else {
		if (size>10)
			errors.removeElementAt(0);
		errors.add(new ErrorEntry(code,message));
		}
	}
	long lastOverrunTime;

	public void start(){
		samplesRead= 0;
		lastOverrunTime=0;
		long now=SystemClock.uptimeMillis();
		// All three timestamps start together, so the first rate check is due 2 s later.
		lastCallTime=lastCheckTime=startTime=now;
		// Starts at the nominal rate; checkBuffer smooths it toward the measured rate.
		measuredRate=recorder.sampleRate;
		
		WatcherTask task2=new WatcherTask ();
		new Thread(task2).start();
	}
	/**
	 * Checks the buffer, errors are reported to errors
	 * 
	 * @param _bufferSize
	 * @param buffer
	 *            samples interleaved, number from less than buffersize
	 * @return true - if the periodic sample rate check was done, false if it
	 *         is not yet due
	 * 
	 */

	public boolean checkBuffer(Context context, int _bufferSize, short[] buffer) {
		boolean ok=true;
		// 12 is the stereo input channel configuration
		boolean twochannelsbutnodifference=channels==12;
		// Channel config 12 is stereo, so interleaved shorts are halved to samples per channel,
		// e.g. 4096 becomes 2048.
		_bufferSize/=(channels==12)?2:1;
		// warn if there is no signal at all
		boolean sin0=true;
		for (short b:buffer) 
			if (b != 0) { 
				sin0 = false; 
				break; 
			}
		if (sin0) {
			ok=false;
			addError(RecorderError.WARNING_SIGNAL_0, " Mic on? "
					+ _bufferSize + " samples without any signal");
		} else if (twochannelsbutnodifference)// check stereo in twochannelmode
			for (int m = 0; m < buffer.length; m += 2) {
				// Compares each interleaved L,R pair; one differing pair clears the warning.
				if (buffer[m] != buffer[m + 1]) {
					twochannelsbutnodifference = false;
					break;
				}
			}
		if (twochannelsbutnodifference && !sin0){
			ok=false;
			addError(RecorderError.WARNING_STEREO_BUT_R_EQ_L, " Stereo mic selected, but input L = R");
		}

		// check sample rate and overruns

		long now = SystemClock.uptimeMillis();
		lastCallTime = now;
		if (samplesRead == 0)
			startTime = now - _bufferSize * 1000 / recorder.sampleRate;
		samplesRead += _bufferSize;

		// Checks run at most every 2 s. lastCheckTime advances by 2000 to keep a fixed schedule
		// but jumps to now when more than one interval was missed, so skipped checks do not run
		// back to back.
		if ((lastCheckTime + 2000) > now) {
			return false;
		}
		else {lastCheckTime += 2000;
		if ((lastCheckTime + 2000) > now) {
			;
		}
		else {
			lastCheckTime = now;
		}}
		// Expected samples per channel, e.g. 10000 ms at 44100 Hz gives 441000.
		long samplesShouldBeRead = (long) ((now - startTime) * measuredRate / 1000);
		// Tolerance is one full configured buffer per channel.
		long maxDiff =bufferSize/((channels==12)?2:1);
		// check for Overrun

		if (samplesShouldBeRead > (maxDiff + samplesRead)) {
			String message=
					"\n should read " + samplesShouldBeRead
					+ ", actual read per Channel " + samplesRead
					+ " \n diff " + (samplesShouldBeRead - samplesRead)
					+ " \n sampleRate = "
					+ Math.round(measuredRate * 100) / 100.
					+ "\n Overrun counter reseted.";
			ok=false;
			addError(RecorderError.WARNING_BUFFER_OVERRUN, "Buffer Overrun ");
			FileStorage.logDebug(context, TAG,"Buffer Overrun " + message);
			lastOverrunTime=now;
			samplesRead = 0;

		} else {// -- check for sample frequency
			// Only after more than 10 s of samples is measuredRate moved 10% toward the rate
			// observed since startTime. A gap above 1.45% of the setpoint (about 639 Hz at 44100)
			// is reported and counting restarts.
			if ((samplesRead > recorder.sampleRate * 10)
					&&(
							Math.abs((measuredRate
							= 0.9 * measuredRate + 0.1
							* (samplesRead * 1000. / (now - startTime))) - recorder.sampleRate) > recorder.sampleRate *   0.0145
							)) {
				String message= "Sample rate setpoint: " + recorder.sampleRate
							+ " reading:"
							+ Math.round(measuredRate * 100) / 100. + ". Hardware problem?\n", message2=
							" should read " + samplesShouldBeRead
							+ " actual read per channel " + samplesRead
							+ "\n diff " + (samplesShouldBeRead - samplesRead)
							+ "\n Overrun counter reseted.";
				ok=false;
				addError(RecorderError.WARNING_BUFFER_OVERRUN,	message);

				FileStorage.logDebug(context, TAG, message + message2);
				samplesRead = 0;
			}

		}
		// Only a call with no warning records RECORDER_OK.
		if (ok)
		addError(RecorderError.RECORDER_OK,"");
		
		// Set only by the check that found an overrun; it stays until the next periodic check.
		overrunning=lastOverrunTime==now;
		return true;
	}

	class WatcherTask implements Runnable
	{

		@Override
		public void run() {
			Thread.currentThread().setName("RecorderWatcher");
			long now,lastTime;
			String msg;
			String sorry=recorder.activity.getString(R.string.sorry_not_responding);
			while (recorder.running){
				DeviceDiagnostics.sleepQuietly(200);
				// Whole seconds since the last checkBuffer; any gap of 1 s or more counts as not
				// looping.
				lastTime = (now=SystemClock.uptimeMillis()-lastCallTime)/1000;
				if ((recorder==null)||(!recorder.running)) 
					break;
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS",Locale.ENGLISH);
				if (lastTime > 0) {
					// The resource text carries "xxx" where the seconds go.
					msg = sorry.replace("xxx", "" + lastTime);
					addError(RecorderError.ERROR_NOT_LOOPING, msg);
				} 
				int size=errors.size();
				if (size==0)
					continue;
				// RECORDER_OK as newest entry clears the display. Otherwise the timestamped
				// message is shown and held an extra 1.5 s.
				if (errors.get(size-1).code==RecorderError.RECORDER_OK)
					recorder.showError("");
				else{
					recorder.showError(df.format(new Date())
    							+":"+	errors.get(size-1).message);
					DeviceDiagnostics.sleepQuietly(1500);
				}
					
			}
			recorder.showError("Done");
		}
	}
	
	
}
