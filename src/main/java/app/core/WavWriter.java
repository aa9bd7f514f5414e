/*
 * Writes 16-bit PCM WAV files and reads WAV files back into sample arrays. Constructing a writer
 * fills a 44-byte header whose size fields start at zero. open then creates the file and writes
 * that header, writeSamples appends little-endian samples and counts them, and finish closes the
 * stream and patches the real sizes into the header. The static readers pull 5001-frame blocks
 * through WavReader into a vector and then flatten them into one array. writeMonoFileDouble chains
 * normalization, directory setup, open, writeSamples and finish.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Vector;

public class WavWriter {
	
	/**
	 * IF_GT_1 scales only when the peak magnitude exceeds 1, IF_GT_1__LOG_ERROR does the same and
	 * also logs it, and TO_1 always scales the peak to just under 1.
	 */
	public enum NormalizeMode {
		IF_GT_1,
		IF_GT_1__LOG_ERROR,
		TO_1
		,
	}

	private final static String	logTag						= "l";

	private File				file;
	private OutputStream				stream;

	private String				status;

	/**
	 * Written once by open with zero sizes; finish later overwrites bytes 4..7 and 40..43 in the
	 * file.
	 */
	private final byte[] header= new byte [44];
	/**
	 * Reused across writeSamples calls while the input array keeps the same length.
	 */
	byte[] byteBuffer;
	private int channels=1;
	
	/**
	 * riffSize and dataSize stay zero until finish computes them; samplesWritten sums every len
	 * passed to writeSamples.
	 */
	private int 
	riffSize= 0,
	dataSize= 0,
	samplesWritten= 0
	;

	private final int
	byteRate;
	
	public WavWriter(
	int sampleRateInHz, int channelConfig
	){
		// 12 is the stereo channel mask
this.channels=channelConfig==12 ?2:1;
		// Bytes per second at two bytes per sample, e.g. 44100 Hz stereo gives 44100*2*2 = 176400.
		byteRate= sampleRateInHz * 16/8 * channels;
		header[0]= 'R';       // RIFF/WAVE header
		header[1]= 'I';
		header[2]= 'F';
		header[3]= 'F';
		// Little-endian, lowest byte first; these sizes are zero here and fixed later.
		header[4]= (byte)((riffSize>>0) & 0xff);
		header[5]= (byte)((riffSize>>8) & 0xff);
		header[6]= (byte)((riffSize>>16)& 0xff);
		header[7]= (byte)((riffSize>>24)& 0xff);
		header[8]= 'W';
		header[9]= 'A';
		header[10]='V';
		header[11]='E';
		header[12]='f';				// 'fmt ' chunk
		header[13]='m';
		header[14]='t';
		header[15]=' ';
		header[16]= 16;				// 4 bytes: size of 'fmt ' chunk
		header[17]= 0;
		header[18]= 0;
		header[19]= 0;
		header[20]= 1;				// format = 1 (PCM)
		header[21]= 0;
		header[22]= (byte) channels;			// channels=2 or 1
		header[23]= 0;
		header[24]= (byte) (sampleRateInHz & 0xff);
		header[25]= (byte)((sampleRateInHz>>8) & 0xff);
		header[26]= (byte)((sampleRateInHz>>16) & 0xff);
		header[27]= (byte)((sampleRateInHz>>24) & 0xff);
		header[28]= (byte) (byteRate& 0xff);
		header[29]= (byte)((byteRate>>8) & 0xff);
		header[30]= (byte)((byteRate>>16) & 0xff);
		header[31]= (byte)((byteRate>>24) & 0xff);
		// Block align is bytes per frame: 2 for mono, 4 for stereo.
		header[32]= (byte) (channels*16/8);
		header[33]= 0;
		header[34]=16;				// bits per sample
		header[35]=0;
		header[36]='d';
		header[37]='a';
		header[38]='t';
		header[39]='a';
		header[40]=(byte)((dataSize>>0) & 0xff);
		header[41]=(byte)((dataSize>>8) & 0xff);
		header[42]=(byte)((dataSize>>16)& 0xff);
		header[43]=(byte)((dataSize>>24)& 0xff);
}

	/**
	 * Builds <storage>/hifiapps/<subDir>/<fileName>, or <storage>/hifiapps/<fileName> when subDir
	 * is null.
	 */
	public static File resolveWavFile(Context ctx, String subDir, String fileName) {
		final File base = SetupPreferenceActivity.getStorageDir(ctx);
		final File hifi = new File(base + File.separator + "hifiapps");
		return subDir != null
				? new File(hifi + File.separator + subDir, fileName)
				: new File(hifi, fileName);
	}
	/**
	 * Same as resolveWavFile but rooted at <storage>/hifiapps/measurements.
	 */
	public static File resolveMeasurementFile(Context ctx, String subDir, String fileName) {
		final File base = SetupPreferenceActivity.getStorageDir(ctx);
		final File meas = new File(base + File.separator + "hifiapps"
				+ File.separator + "measurements");
		return subDir != null
				? new File(meas + File.separator + subDir, fileName)
				: new File(meas, fileName);
	}

/** Returns the "hifiapps" directory below the app's storage directory.
 * */
	public static File getHifiAppsDir(Activity ctx) {
		final File base = SetupPreferenceActivity.getStorageDir(ctx);
		return new File(base + File.separator + "hifiapps");
	}

/**
 * Reads the real-part file completely. With no imaginary file it returns those samples scaled by
 * 1/32767; otherwise it interleaves real and imaginary parts. It returns null on failure, with
 * _OUTErr.error set either by WavReader.open or in the catch block.
 */
public static double[] readWavFileDoubles(Context activity,
	    String _dirSub_orNull, String _fnRE, String _fnIMAG_orNull,
	    		XmlEntry _OUTErr) {
	StringBuffer dbg= new StringBuffer ("_dirSub="+_dirSub_orNull+" _fnRE="+_fnRE
			+" _fnIMAG_orNull="+_fnIMAG_orNull+" ");
	WavReader readWavFile_RE= null, readWavFile_IM= null;
	try {
		Vector<int[]> vecIMP1A= new Vector<int[]> ();

		readWavFile_RE=
				WavReader.open(activity,
						resolveWavFile(activity, _dirSub_orNull, _fnRE), _OUTErr);
		// WavReader.open reports failure through _OUTErr.error instead of throwing, so a non-empty
		// message ends the read here.
		if (_OUTErr.error.length () >0) {
			FileStorage.logError (activity, logTag, "98341 "+"dbg="+dbg+" _OUTErr="+_OUTErr.error, null);
			return null;
		}
		else 
		dbg.append ("... openWavFile(f_RE) passed "+readWavFile_RE+" ")
		;

		// The header, then the format, must be read before seeking to the sample data.
		readWavFile_RE.readHeader();

		final int muss1Det2=
				readWavFile_RE.getChannels();
		readWavFile_RE.readFormat();

		readWavFile_RE.seekToData();

					int readXSamples=-12356789;

					int _nbrPositionsSoFar= 0;
			do {
				// Read frames into buffer
				int[] p= new int[muss1Det2* 5001];
						readXSamples= readWavFile_RE.readSamples(p,
						5001);
				_nbrPositionsSoFar+= readXSamples;
				vecIMP1A.add(p);
			} while (readXSamples != 0);
			readWavFile_RE.close();
			// Clearing the reference keeps the catch block from closing this reader a second time.
			readWavFile_RE= null;

		dbg.append ("... pos  readWavFile_RE.close() ");

if (_fnIMAG_orNull==null) {
  	double[] RETURN= new double[_nbrPositionsSoFar];
	int done=0;
	for (final Iterator<int[]>	iterator= vecIMP1A.iterator ();
			iterator.hasNext (); ) {
		for (int aToDetBufferRound :iterator.next ()) {
			// Copying stops at the frame total, e.g. 16384 becomes about 0.5 and 32767 becomes
			// 1.0.
			if (done<RETURN.length)
				RETURN[done++]=aToDetBufferRound/32767d;
		}
	}

	return RETURN;
}

Vector<int[]> vecIMP2B= new Vector<int[]> ();

readWavFile_IM=
		WavReader.open(activity,
				resolveWavFile(activity, _dirSub_orNull, _fnIMAG_orNull), _OUTErr);
if (_OUTErr.error.length () >0) {
	FileStorage.logError (activity, logTag, "98342 "+"dbg="+dbg+" _OUTErr="+_OUTErr.error, null);
	return null;
}
else 
dbg.append ("... " +
		"WavFile.openWavFile"
		+"(" +
				"f_IM"
				+")" +
				" passed: " +
				"readWavFile_IM"	+"=" + readWavFile_IM+" ")
;

		final int muss1Det2IM=
			readWavFile_IM.getChannels();

	int nbrPositionsIMPrelim= 0;

			int readXSamplesIM=-6543999;
			do {
				// Read frames into buffer
				int[] p= new int[muss1Det2IM* 5001];
								readXSamplesIM= readWavFile_IM.readSamples(p,
								5001);
				nbrPositionsIMPrelim+= readXSamplesIM;
				vecIMP2B.add(p);
			} while (readXSamplesIM != 0);
			readWavFile_IM.close();

// real parts go to even, imaginary parts to odd indices
double[] RETURN= new double[
                           (int)2*Math.min (
                        		   _nbrPositionsSoFar,
                        		   nbrPositionsIMPrelim)
                            ];
// The length is twice the shorter count. For example, 1000 real and 900 imaginary frames give 1800
// slots, with real values at 0, 2 … 1798, so the last 100 real values are dropped.
int done=0;
for (final Iterator<int[]>	iterator= vecIMP1A.iterator ();
		iterator.hasNext (); ) {
	for (int aToDetBufferRound :iterator.next ()) {
		if (done<RETURN.length) {
			RETURN[done]=aToDetBufferRound/32767d;
			done+=2;
		}
	}
}

Iterator<int[]> iterator= vecIMP2B.iterator ();
// Imaginary values fill the odd slots 1, 3, 5 …, stepping by two like the real pass.
done=1;
for (; iterator.hasNext (); ) {
	for (int aToDetBufferRound :iterator.next ()) {
                    if (done<RETURN.length) {
		RETURN[done]=aToDetBufferRound/32767d;
		done+=2;
                    }
	}
}

return RETURN;

}
catch (Exception e) {
	// Any exception is logged, its message is copied into _OUTErr.error, and whichever readers are
	// still open are closed.
	FileStorage.logError (activity, logTag, "98346 "+"dbg="+dbg, e);
	_OUTErr.error= e.getLocalizedMessage ();
	if (readWavFile_RE != null)
		readWavFile_RE.close();
	if (readWavFile_IM != null)
		readWavFile_IM.close();
return null;
}

}

public static double[] readMeasurementDoubles(Context activity,
	    String _dirSub_orNull, String _fnRE, String _fnIMAG_orNull,
	    		XmlEntry _OUTErr) {

	// Prefixes the subdirectory so the file resolves under hifiapps/measurements/<sub>.
	return readWavFileDoubles(activity, "measurements"+File.separator+_dirSub_orNull, _fnRE, _fnIMAG_orNull, _OUTErr);

}

/**
 * Reads a WAV packaged as a raw resource and returns its unscaled integer samples. It returns null
 * on an open error, on a non-mono file or on any exception.
 */
public static int[] readRawMonoSamples(int _rawResId, Activity activity,XmlEntry _OUTErr) {
	InputStream inputStream= null;
	WavReader readWavFile_IM= null;
	try {

inputStream=activity.getResources ()
			.openRawResource (
				_rawResId
			);

			 readWavFile_IM=
					 WavReader.openStream(inputStream, _OUTErr);
		// The reader was not created, so only the resource stream needs closing.
		if (_OUTErr.error.length () >0) {
			inputStream.close();
			return null;
		}

		readWavFile_IM.seekToData();

		final int
				nChannels=
		readWavFile_IM.getChannels();
		// Reaches the catch block, which logs the error, closes the reader and stream, and returns
		// null.
		if (nChannels!=1) throw new NoSuchMethodException("24526 numChannels="+nChannels+" muss 1 sein.");

		Vector<int[]>vecIT= new Vector<int[]> ();
		int loadedSampleCount=0, nbrPositionsIMPrelim=-23456099;
		
		do {
			int[] loadTargetLin= new int[nChannels*
				5001
			];
				nbrPositionsIMPrelim= readWavFile_IM.readSamples(
						loadTargetLin,
						5001);
				if (loadedSampleCount==0) {
					StringBuffer append= new StringBuffer ("0..300 ");
					for (int i= 0; i<300; i++)
						append.append (	(0 == i % 8 ? i+")" : "")
								+loadTargetLin[i]+" ");
				}

				loadedSampleCount+=nbrPositionsIMPrelim;
			  vecIT.add(loadTargetLin);
		} while (nbrPositionsIMPrelim != 0);
		readWavFile_IM.close();

int[] RETURN= new int[loadedSampleCount];
int done=0;
for (final Iterator<int[]>	iterator= vecIT.iterator ();
		iterator.hasNext (); ) {
				for (int aToDetBufferRound :iterator.next ()) {
		if (done<RETURN.length)
			RETURN[done++]=aToDetBufferRound;
	}
}
	return RETURN;
	 
	}
		catch (Exception e) {
			FileStorage.logError (activity, logTag, "11531 "+"", e);
			if (readWavFile_IM != null)
				readWavFile_IM.close();
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException ignored) { }
			return null;
		}
}


public static boolean writeMonoFileDouble(int sampleRate, 
		String subDir, String fn, Context ctx,
		double[] values,
		NormalizeMode normalizeMode) {
	// Channel config 4 is not 12, so the writer is mono.
	WavWriter wave= new WavWriter(
			sampleRate,
			4); // 4: mono

	// Peak absolute value over all samples.
	double max=0;
	for (double value : values) {
		if (value<0) value= -value;
	if (max<value) max= value;
}
	double normalize=1;
	// A zero peak keeps normalize at 1 and avoids dividing by zero in the branches below.
	if (max==0) ;else
	if (normalizeMode == WavWriter.NormalizeMode.IF_GT_1
			&& max>1) {
		// E.g. max 2.5 gives normalize about 0.4, so the peak maps to 0.9999999*32767 ≈ 32766.997,
		// which truncates to 32766 and stays within short range.
		normalize= 0.9999999/max;
	}
	else
		if (normalizeMode == 
		WavWriter.NormalizeMode.IF_GT_1__LOG_ERROR
				&& max>1) {
			normalize= 0.9999999/max;
			FileStorage.logError (ctx, logTag, ""+
		fn+" has max="+max+" and is normalized to 1",
				null);
		}
		else if (normalizeMode == WavWriter.NormalizeMode.TO_1) {
		normalize= 0.9999999/max;
	}

FileStorage.logDebug (ctx, logTag, ""+
fn+" has max="+max+" and is normalized to 1");

	// The measurements directory is ensured first, then the optional subdirectory beneath it.
	FileStorage.ensureDirectories (ctx, "measurements",
	    		    "writeMonoFileDouble_DIR_HA_MEAS" +
	    		     " _fn="+fn)
	;

		if (null==subDir) ;		else {
			 FileStorage.ensureMeasurementDir(ctx, subDir,
		    		    "writeMonoFileDouble_DIR_HA_MEAS"
		    		    				+" with _dirMeasurementOrNull="+subDir+" _fn="+fn)
		    		    		;
		}

	final File outFile= resolveMeasurementFile(ctx, subDir, fn);
	// On failure no samples are written and false is returned.
	boolean ok= wave.open(ctx, outFile);
	if (!ok)
		return ok;

	final int length = values.length;
	short[] recorded = new short[
			length
	];
	int ii= 0;
	for (; ii<values.length; ii++) {
		// The cast through int truncates toward zero, e.g. 0.5*32767 = 16383.5 becomes 16383.
		recorded[ii]= (short) (int) (
				values[ii]*normalize*32767d);
		}

	// finish must follow the write so the header gets the real sizes.
	wave.writeSamples (recorded, length)
	;wave.finish(ctx);
return ok;
}
	
	/**
	 * Writes the first len samples as 16-bit little-endian PCM.
	 */
	public void writeSamples(short[] arg0, int len) {
		// Does nothing before open, after a failed open, or after an earlier write error.
		if (stream == null)
			return;
		// The buffer is sized for the whole array, but only the first len samples are converted
		// and written.
		if (byteBuffer== null || byteBuffer.length != arg0.length*2)
			byteBuffer= new byte[arg0.length*2];

		int i= 0, n= len;
			for (; i < n; i++) {
				// Low byte first, e.g. -2 (0xFFFE) is stored as FE FF.
				byteBuffer[2*i]=   (byte) (arg0[i]&0xff);
				byteBuffer[2*i+1] = (byte) ((arg0[i]>>8) & 0xff);
			}
		
		samplesWritten += len;

		try {
			stream.write(byteBuffer, 0, len*2);
		} catch (IOException ioe) {
			// The stream is closed and nulled, so later writes and finish skip; samplesWritten has
			// already counted this batch.
			try { stream.close(); } catch (IOException ignored) { }
			stream= null; // stop writing
		}
	} // writeSamples
	
	/**
	 * Creates missing parent directories, then writes the 44-byte placeholder header. Returns
	 * false and leaves stream null if the file cannot be created or written.
	 */
	public boolean open(Context ctx, File outFile) {
		String p = outFile.getParent ();
		File out_dir = new File(p);
		if (! out_dir.exists ())
			out_dir.mkdirs();

		this.file= outFile;
		status="outPath="+file;
		try {
			stream= new FileOutputStream(file);
			stream.write(header, 0, 44);
		}
		catch (IOException ioe) {
			FileStorage.logError (ctx, logTag,
					  "34851 start(): Error writing "+file, ioe);
			status+=" 34851 "+ioe;
			if (stream != null)
				try { stream.close(); } catch (IOException ignored) { }
			
			stream = null;
			return false;
		}
		return true;
	}



	/**
	 * Reopens the closed file for random access to patch the sizes. It does nothing if the stream
	 * was never opened or has failed.
	 */
	public void finish(Context ctx) {
		if (stream == null)
			return;
		
		// clean up and write data size
		try {
			stream.close ();
		} catch (IOException ioe) {
			// continue
		}
		stream = null;

		try {
			int numChannels= channels;
			// E.g. 1000 mono samples give dataSize 2000 and riffSize 44+2000-8 = 2036.
			dataSize = samplesWritten *16/8 * numChannels;
			riffSize = header.length + dataSize - 8;

			// patch the RIFF and data chunk sizes into the header
			RandomAccessFile out = new RandomAccessFile(file,    "rw");
			try {
			// Offsets 4 and 40 match the RIFF and data size positions set up in the constructor.
			out.seek(4);
			out.write((byte)((riffSize>>0) & 0xff));
			out.write((byte)((riffSize>>8) & 0xff));
			out.write((byte)((riffSize>>16)& 0xff));
			out.write((byte)((riffSize>>24)& 0xff));
			out.seek(40);
			out.write((byte)((dataSize>>0) & 0xff));
			out.write((byte)((dataSize>>8) & 0xff));
			out.write((byte)((dataSize>>16)& 0xff));
			out.write((byte)((dataSize>>24)& 0xff));
			} finally {
			out.close();
			}
			// The media scan is requested only on SDK levels below the scoped-storage threshold.
			int sdk= Build.VERSION.SDK_INT;
			if (sdk < SetupPreferenceActivity.minApiForScopedStorage)
				MediaScannerConnection.scanFile(ctx,
					new String[]{file.toString()},
					null, null);
		} catch (IOException ioe) {
			FileStorage.logError (ctx, logTag, "stop(): Error modifying " + file, ioe);
		}
	}

}
