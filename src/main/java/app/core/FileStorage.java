/*
 * Wraps the app's file and log I/O. It writes text and XML files at paths resolved through
 * WavWriter, and copies between local files and Storage Access Framework document URIs. It also
 * reads files and raw resources, lists and sorts directory contents, and deletes or renames
 * entries. Most file operations catch their exceptions and pass them to logError, so callers see
 * failure only as a null, false or message result, or as nothing happening. XML travels as a flat
 * Vector of XmlEntry key/value pairs: writeXmlFile serializes them and parseXmlNode produces them.
 * All logging shares the static logFile, which appendLog creates lazily on first use.
 */
package app.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.SetupPreferenceActivity.TestConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * All members are static; the only mutable state is logFile, which is created and written inside
 * the synchronized appendLog.
 */
public class FileStorage {

	/**
	 * Two-level relative path built with File.separator, so it can be passed as a nested
	 * subdirectory argument.
	 */
	public static final String logSweepsDir = "measurements" + File.separator + "logsweeps";
	
	private static final String tag = "j";

	public static void writeStringToUri(
			ContentResolver _cr,
			Uri _baseUri,
			Activity _parentActivity,
			String _s,
			String _fname) {
		try {
			Uri uriFile = DocumentsContract.createDocument(_cr, _baseUri, "*/*", _fname);
			ParcelFileDescriptor pfd = _cr.openFileDescriptor(uriFile, "w");	
			ParcelFileDescriptor.AutoCloseOutputStream fout2 = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			// getBytes() without a charset uses the platform default, which is UTF-8 on Android.
			fout2.write(_s.getBytes());
			fout2.close();
			pfd.close();	
		} catch(Exception _e) {
			FileStorage.logError(_parentActivity, tag, "57847 ", _e);
		}	
	}
	
	public static void copyUriToFile(ContentResolver _cr, Uri _fromUri, String _dirMeasurement, Activity _parentActivity) {
		try {
			// Keeping only the last path component turns a display name such as "a/b/c.txt" into
			// "c.txt", so the target is always a single entry name inside _dirMeasurement.
			String fn = new File(DocumentFile.fromSingleUri(_parentActivity, _fromUri).getName()).getName();
			if (fn.isEmpty() || fn.equals(".") || fn.equals("..")) {
				throw new IOException("Invalid file name: " + fn);
			}
			try (InputStream fis = _cr.openInputStream(_fromUri)) {
			File toFile = WavWriter.resolveMeasurementFile(_parentActivity, _dirMeasurement, fn); 
			// If the file already exists, createNewFile returns false and the FileOutputStream
			// below truncates it, so an existing copy is overwritten.
			toFile.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(toFile)) {
		    // Each pass writes only the len bytes actually read, because the last read usually
		    // fills the buffer partly; a 40000-byte stream is read as 16384, 16384 and 7232 bytes.
		    byte[] buffer = new byte[16384];
		    int len;
		    while ((len = fis.read(buffer)) != -1) {
		        fos.write(buffer, 0, len);
		    }		    
			fos.close();
			}
			fis.close();
			}
		} catch(Exception e) {
			logError(_parentActivity, tag, "54867 ", e);
		}
	}
	
	/**
	 * Creates a document named after _fromFile in the directory _toDestDirUri and copies the bytes
	 * channel to channel. A missing source file returns at once, and below Lollipop nothing is
	 * copied.
	 */
	public static void copyFileToUri(ContentResolver _cr, File _fromFile, Uri _toDestDirUri, Activity _parentActivity) {
		try {
			if (!_fromFile.exists()) {
				return;
			}
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				ParcelFileDescriptor pfd = null;
			    FileChannel inChannel = null;
			    FileChannel outChannel = null;
			    try {
			    	inChannel = new FileInputStream(_fromFile).getChannel();
					Uri cDoc = DocumentsContract.createDocument(_cr, _toDestDirUri, "*/*", _fromFile.getName());
					pfd = _cr.openFileDescriptor(cDoc, "w");
					outChannel = new FileOutputStream(pfd.getFileDescriptor()).getChannel();
			        // 128 MiB, i.e. 134,217,728 bytes per transferFrom call.
			        final long maxChunkSize = 128 * 1048576;
			        if (inChannel.size()>maxChunkSize) {
			        	// large files are transferred in chunks
			        	long chunkPos = 0;
			        	while (true) {
			        		// The position argument is the write offset in the destination, while
			        		// the source channel advances by itself. For a 300 MiB file the calls
			        		// move 128, 128 and 44 MiB, and the fourth call returns 0 and ends the
			        		// loop.
			        		long sz = outChannel.transferFrom(inChannel, chunkPos, maxChunkSize);
			        		if (sz<=0) {
			        			break;
			        		}
			        		chunkPos = chunkPos + maxChunkSize;
			        	}
			        } else {
			        	long s = outChannel.transferFrom(inChannel, 0, inChannel.size());
				        // transferFrom may move fewer bytes than requested, so a short count
				        // becomes an IOException, which the outer catch logs.
				        if (s != inChannel.size()) {
				        	throw new IOException(String.format(Locale.ENGLISH, "Error: only %d out of %d bytes copied", s, inChannel.size()));
				        }
			        }
			        outChannel.close();
			        pfd.close();
			    } finally {
			        if (inChannel!=null) {
			        	inChannel.close();
			        }
			        if (outChannel!=null) {
			        	outChannel.close();
			        }
			    }
			    return;
			}
		} catch(Exception e) {
			logError(_parentActivity, tag, "57846 ", e);
		}
	}
	
	/**
	 * Writes text to _shortFileName in the app cache directory, or in an "export" folder under the
	 * storage directory when getCacheDir returns null; in that case a Toast shows the path. On an
	 * IOException the user also sees a Toast, and the method still returns shareFile, which may
	 * already be set.
	 */
	public static File writeTempFile(Context context, String _fileContents, String _shortFileName) {
	    File shareFile = null;
	    try {
			File tmpDir = context.getCacheDir();
			if (tmpDir!=null) {
				shareFile = new File(tmpDir, _shortFileName);
			} else {
				File exportDir = new File(SetupPreferenceActivity.getStorageDir(context), "export");
				if (!exportDir.exists()) {
					// mkdir creates only this last level, so the storage directory itself must
					// already exist.
					exportDir.mkdir();
				}
				shareFile = new File(exportDir, _shortFileName);
				Toast.makeText(context, "Saved in: " + shareFile.getPath(), Toast.LENGTH_LONG).show();
			}
			try (FileWriter out = new FileWriter(shareFile)) {
			out.write(_fileContents);
			out.close();
			}
	    } catch (IOException e) {
	    	String s = "Unable create temp file. Check logcat for stackTrace";
			android.widget.Toast.makeText(context, s, android.widget.Toast.LENGTH_LONG).show();
	        logError(context, tag, s , e);
	        
	    }
	    return shareFile;
	}	

	/**
	 * Set once, by the first appendLog call, and reused afterwards, so every entry of a run goes
	 * to the file named for the day the run first logged.
	 */
	static File logFile;
	
	/**
	 * Ensures the subdirectory, writes _content with the default charset and returns the file, or
	 * null on any exception. The result of ensureDirectories is not checked: if the folder is
	 * missing, the FileOutputStream constructor throws and the method returns null.
	 */
	public static File writeTextFile(Context _ctx, String _dirSub, String _fn, String _content) {		
		File file = null;
		try {
			FileStorage.ensureDirectories(_ctx, _dirSub, "writeFile_DIR_HA with _subDirOrNull=" + _dirSub + " and _fn=" + _fn);
			file = WavWriter.resolveWavFile(_ctx, _dirSub, _fn);
			FileOutputStream fOut = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(fOut);
			pw.print(_content);
			pw.flush();
			pw.close();
			fOut.close();
			if (_ctx!=null) {
				// Registers the new file with the media scanner only on API levels below the
				// scoped-storage threshold.
				if (android.os.Build.VERSION.SDK_INT < SetupPreferenceActivity.minApiForScopedStorage) {
					MediaScannerConnection.scanFile(_ctx, new String[] { file.toString() }, null, null);
				}
			}			
		} catch(Exception e) {			
			logError(_ctx, tag, "27126 _subDirOrNull=" + _dirSub + " _fn=" + _fn, e);
			return null;
		}
		return file;
	} 

	/**
	 * Same write sequence as writeTextFile, but the path is resolved as a measurement file and the
	 * directory is created only when _dirMeasurement is non-null. Nothing is returned; failures
	 * are only logged.
	 */
	public static void writeMeasurementFile(Context _ctx, String _dirMeasurement, String _fn, String _content) {		
		try {
			if (_dirMeasurement!=null) {
				ensureMeasurementDir(_ctx, _dirMeasurement, "writeFile_DIR_HA_MEAS");
			}						
			File file = WavWriter.resolveMeasurementFile(_ctx, _dirMeasurement, _fn);
			FileOutputStream fOut = new FileOutputStream(file);
			PrintWriter pw = new PrintWriter(fOut);
			pw.print(_content);
			pw.flush();
			pw.close();
			fOut.close();
			if (_ctx!=null) {
				if (android.os.Build.VERSION.SDK_INT < SetupPreferenceActivity.minApiForScopedStorage) {
					MediaScannerConnection.scanFile(_ctx, new String[] { file.toString() }, null, null);
				}
			}			
		} catch(Exception e) {			
			logError(_ctx, tag, "27420 ", e);
		}
	} 	
	
	/**
	 * Serializes _contentXml under _rootNode into memory as indented UTF-8 and opens the file only
	 * after serialization finished, so an exception while building the document leaves an existing
	 * file untouched. Returns null on success or the exception's message.
	 */
	public static String writeXmlFile(Context context, String _subDirs, String _fn, String _rootNode, Vector<XmlEntry> _contentXml) {		
		try {						
			File file = WavWriter.resolveWavFile(context, _subDirs, _fn);
			FileStorage.ensureDirectories(context, _subDirs, "writeXmlFile_DIR_HA with _dirSub=" + _subDirs + " _fn=" + _fn);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			org.xmlpull.v1.XmlSerializer serializer = android.util.Xml.newSerializer();
			serializer.setOutput(baos, "UTF-8");
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			String tag;
			// Entries keyed "@name" are buffered here and written on the next plain value element,
			// not on a START_TAG. For example, (@unit,"dB") followed by (gain,"3") gives <gain
			// unit="dB">3</gain>.
			Vector<XmlEntry> attrs = new Vector<XmlEntry>(); 
			serializer.startTag(null, _rootNode);
			for(int i=0; i<_contentXml.size(); i++) {
				XmlEntry x = _contentXml.get(i);
				// START_TAG and END_TAG entries open and close container elements named by their
				// value.
				if (x.key.equals("START_TAG")) {
					serializer.startTag(null, x.value);
				} else if (x.key.equals("END_TAG")) {
					serializer.endTag(null, x.value);
				} else if (x.key.startsWith("@")) {
					attrs.add(new XmlEntry(x.key.substring(1), x.value));
				} else {
					// A "CDATA_" prefix (6 characters) selects a CDATA section: the key
					// "CDATA_notes" becomes the element <notes> with its value as CDATA.
					boolean useCDATA = x.key.startsWith("CDATA_");
					tag = useCDATA ? x.key.substring(6) : x.key;
					// Overwrites the caller's XmlEntry key with the stripped element name.
					x.key = tag;
					serializer.startTag(null, x.key);
					for(XmlEntry a : attrs) {
						serializer.attribute(null, a.key, a.value);
					}
					attrs.clear();
					if (useCDATA) {
						serializer.cdsect(DeviceDiagnostics.nullToEmpty(x.value));
					} else {
						serializer.text(DeviceDiagnostics.nullToEmpty(x.value));						
					}
					serializer.endTag(null, x.key);
				}
			}
			serializer.endTag(null, _rootNode);
			serializer.endDocument();
			serializer.flush();
			try (FileOutputStream fos = new FileOutputStream (file)) {
			fos.write(baos.toByteArray());
			fos.close();
			}
			return null;
		}  catch(Exception e) {
			logError(context, tag, "36534 ", e);
			return e.getMessage();
		}
	}

	/**
	 * Delegates to writeXmlFile with the path placed under the "measurements" folder.
	 */
	public static String writeMeasurementXmlFile(Context context, String _subDirs, String _fn, String _rootNode, Vector<XmlEntry> _contentXml) {		
		return writeXmlFile(context, "measurements" + File.separator + _subDirs, _fn, _rootNode, _contentXml);
	}

	/**
	 * synchronized, so the lazy creation of logFile and the appends from different threads do not
	 * interleave. The file is named "logs" plus month and day in MM-dd form plus ".log".
	 */
	static private synchronized void appendLog(Context context, String text) {
		SimpleDateFormat fmtSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		if (logFile == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
			String fname = "logs" + sdf.format(new Date()) + ".log";
			logFile = WavWriter.resolveWavFile(context, null, fname);
			// create file: 
			if (!logFile.exists()) {
				try {
					String logFilePath = logFile.getParent();
					File logFileDir = new File(logFilePath);
					if (!logFileDir.exists()) {
						logFileDir.mkdirs(); 
					}
					// remove old logs in release builds outside of tests
					TestConfig tc = SetupPreferenceActivity.getTestConfig(context);
					// In release builds outside the all_test mode, before a new day's file is
					// created, every file in the root listing whose name starts with "logs" is
					// deleted. This keeps only the current day's log.
					if (
							(tc.buildType == TestConfig.BuildType.release) && 
							!EnumSet.of(TestConfig.TestMode.all_test).contains(tc.testMode)
						) {
						for(String fn: listSortedFiles(context, "", SortOrder.SORT_DATE, 2)) {
							if (fn.startsWith("logs")) {
								WavWriter.resolveWavFile(context, null, fn).delete();
							}
						}
					} 
				} catch(Exception _e) {
					// ignored on purpose						
				}
				try {
				    // A failure here is ignored because FileWriter in append mode creates the file
				    // anyway.
				    logFile.createNewFile();
				} catch (Exception e) {					
				}
			}					
			// logFile is already assigned at this point. The nested appendLog calls therefore skip
			// this branch, and Java's reentrant lock lets them run on the same thread.
			logDeviceInfo(context);
		}
		// true: append to the file
		try {
			// Each entry is appended with a millisecond timestamp and CRLF line ending.
			FileWriter fw = new FileWriter(logFile, true);	
			fw.append(fmtSdf.format(new Date()) + " : " + text + "\r\n");
			fw.close();					
		} catch (IOException e) { 
				// Not routed through logError, which would call appendLog again.
				e.printStackTrace();
		}
	}    

	/**
	 * Splits each name into its digit characters and its other characters, compares the digits as
	 * one integer, and compares the rest lexicographically only on a tie. For example, "L10R1"
	 * gives 101 and "L2R1" gives 21, so it is greater. "L1R12" and "L11R2" both give 112 and fall
	 * back to the letters.
	 */
	static public boolean isNameGreaterNumeric(String _name1, String _name2) {
		boolean greater = false;
		String n1num = "";
		String n1alph = "";
		for(int i=0; i<_name1.length(); i++) {
			char c = _name1.charAt(i);
			// Only ASCII '0' to '9' count as digits; every other character goes into the
			// alphabetic part.
			if ((c == '0') || ((c >= '1') && (c <= '9'))) {
				n1num += c;
			} else {
				n1alph += c;
			}
		}
		String n2num = "";
		String n2alph = "";
		for(int i=0; i<_name2.length(); i++) {
			char c = _name2.charAt(i);
			if ((c == '0') || ((c >= '1') && (c <= '9'))) {
				n2num += c;
			} else {
				n2alph += c;
			}
		}
		int i1 = DeviceDiagnostics.parseIntOrDefault(n1num, 0);
		int i2 = DeviceDiagnostics.parseIntOrDefault(n2num, 0);
		if (i1 == i2) {
			greater = n1alph.compareTo(n2alph) > 0;
		} else {
			greater = i1 > i2;
		}	
		return greater;
	}
	
	/**
	 * Lists the resolved directory, sorts it ascending by order, then filters by _searchMode: 1
	 * keeps directories, 2 keeps files, 3 keeps files with a size suffix, and any other value
	 * gives an empty list. A missing directory makes listFiles return null and yields an empty
	 * list.
	 */
	static public Vector<String> listSortedFiles(Context context, String _subDirs, SortOrder order, int _searchMode) {		
		Vector<String> ret = new Vector<String>();
		File[] fileList = null;
		File dir = WavWriter.resolveWavFile(context, null, _subDirs);
		if (dir != null) {
			fileList = dir.listFiles();
		}
	    
	    // Bubble sort: n passes of adjacent compare-and-swap, O(n²) comparisons. With SORT_DATE
	    // the oldest entry ends up first.
	    for (int i = 0; fileList!=null && i < fileList.length; i ++)
	    {
	        for (int j = 0; j < fileList.length - 1; j ++)
	        {	        	
	        	boolean comp = false;
	        	switch(order) {
	        	case SORT_DATE: {
	        		File a = fileList[j];
	        		File b = fileList[j + 1];
	        		comp = a.lastModified() > b.lastModified();
	        		break;
	        	}
		        case SORT_ABCD:	         
	        		comp = fileList[j].getName().compareTo(fileList[j + 1].getName()) > 0;	        		
		            break;
		        case SORT_L1R1_L2R2:				
					comp = isNameGreaterNumeric(fileList[j].getName(), fileList[j + 1].getName());
		        }		        
	            if (comp)
	            {
	                File file = fileList[j];
	                fileList[j] = fileList[j + 1];
	                fileList[j + 1] = file;
	            }
	        }
	    }
	    
	    for (int i = 0; fileList!=null && i < fileList.length; i ++)
	    {
	    	boolean isDir = fileList[i].isDirectory();
	        if ((_searchMode==1) && isDir) {
	        	ret.add(fileList[i].getName());
	        } else if ((_searchMode==2) && !isDir) {
	        	ret.add(fileList[i].getName());
	        } else if ((_searchMode==3) && !isDir) {
	        	// Sizes up to 9999 bytes show as raw bytes, larger ones as whole KiB: 9999 gives
	        	// "(9999)", and 20480 gives "(20k )".
	        	String size = "(" + (fileList[i].length() > 9999 ? (fileList[i].length() / 1024) + "k " : fileList[i].length()) + ")";	        	
	        	ret.add(fileList[i].getName() + size);
	        }
	    }
	    for(int i=0; i<ret.size(); i++) {
	    }
	    return ret;
	}

	/**
	 * SORT_ABCD uses case-sensitive String.compareTo, so uppercase names sort before lowercase.
	 * SORT_L1R1_L2R2 uses isNameGreaterNumeric.
	 */
	public enum SortOrder {
		SORT_DATE,
		SORT_ABCD, 
		SORT_L1R1_L2R2
	}
	
	/**
	 * Writes device identification at the head of each newly opened log; it is called only from
	 * appendLog while appendLog holds its lock.
	 */
	private static void logDeviceInfo(Context _ctx) {
		FileStorage.appendLog(_ctx, "Model : " + Build.MODEL);
		FileStorage.appendLog(_ctx, "Brand : " + Build.BRAND);
		FileStorage.appendLog(_ctx, "Product : " + Build.PRODUCT);
		FileStorage.appendLog(_ctx, "Device : " + Build.DEVICE);
		FileStorage.appendLog(_ctx, "Codename : " + Build.VERSION.CODENAME);
		FileStorage.appendLog(_ctx, "Release : " + Build.VERSION.RELEASE);
	}
	
	/**
	 * Sends one error to up to three places. It goes to the log file when context is non-null, and
	 * to logcat at error level when logging is enabled. It also goes to Crashlytics as a
	 * breadcrumb plus the recorded exception when useExternalStorageDefault is set. With error
	 * "copy failed " and IOException("x"), the logcat text is "copy failed  java.io.IOException:
	 * x".
	 */
	public static void logError(Context context, String tag, String error, Exception _e) {
		String errorMsg = "";
		if (_e==null) {
			errorMsg = " _e=NULL";
		} else {
			errorMsg = " " + _e.toString();
		}
		if (context!=null) {
			appendLog(context, tag + " : " + error + errorMsg);
		}
		if (isLoggingEnabled(context)) {
			Log.e(tag, error + errorMsg);
		}
		// Exceptions from Crashlytics are caught here so they do not reach the caller.
		try {
			if (SetupPreferenceActivity.useExternalStorageDefault) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log("Error:" + tag + " " + error + errorMsg);
				if (_e!=null) {
					crashlytics.recordException(_e);
				}
			}
		} catch(Exception _e2) {
			// ignore
		}		
	}	

	
	/**
	 * Writes to the log file and, when logging is enabled, to logcat at info level; nothing goes
	 * to Crashlytics.
	 */
	public static void logInfo(Context context, String tag, String info) {		
		if (context!=null) {
			appendLog(context, tag + " : " + info);
		}
		if (isLoggingEnabled(context)) {
			Log.i(tag, info);
		}
	}	

	/**
	 * Writes to the log file. After that, the message goes to Crashlytics when it is enabled, and
	 * otherwise to logcat at verbose level, never to both.
	 */
	public static void logDebug(Context context, String tag, String info) {		
		if (context!=null) {
			appendLog(context, tag + " : " + info);
		}
		boolean sentToCrashlytics = false;
		try {
			if (SetupPreferenceActivity.useExternalStorageDefault) {
				FirebaseCrashlytics.getInstance().log(tag + " " + info);
				sentToCrashlytics = true;
			}
		} catch(Exception _e2) {
			// ignore
		}
		if (isLoggingEnabled(context) && !sentToCrashlytics) {
			Log.v(tag, info);
		}
	}	

	/**
	 * Returns false both for a missing file and when resolving the path throws, the latter being
	 * logged.
	 */
	public static boolean fileExists(Context context, String _subDirs, String _fn) {	
		try {
			return WavWriter.resolveWavFile(context, _subDirs, _fn).exists();
		} catch(Exception _e) {
			FileStorage.logError(context, tag, "54982 ", _e);
		}
		return false;
	}

	/**
	 * Returns null when the directory exists, was created, or an exception was logged. A message,
	 * the directory name followed by a localized "could not be created" text, is returned only
	 * when mkdirs reports failure.
	 */
	public static String ensureMeasurementDir(Context context, String _dirMeas, String _caller)  {
		try {
			File dir = WavWriter.resolveMeasurementFile(context, null, _dirMeas);
			if (!dir.exists()) {
				FileStorage.logDebug(context, tag, "mkdir_DIR_HA_MEAS _caller=" + _caller + " _dirMeasurement=" + _dirMeas);
				if (!dir.mkdirs()) {
					return _dirMeas + DeviceDiagnostics.chooseStringByLocale(": Directory could not be created", ": Verzeichnis konnte nicht angelegt werden.");
	        	}				
			}
		}  catch(Exception _e) {
			FileStorage.logError(context, tag, "27982", _e);
		}				
		return null;
	}
	
	/**
	 * With null _subDirs it creates a "hifiapps" folder under the storage directory, otherwise the
	 * resolved subdirectory. mkdirs results are ignored, so true only means no exception occurred.
	 */
	public static boolean ensureDirectories(Context context, String _subDirs, String _caller) {
		try {
			if (_subDirs == null) {
				File exportDir = SetupPreferenceActivity.getStorageDir(context);
				new File(exportDir, "hifiapps").mkdirs();		
			} else {
				File dir = WavWriter.resolveWavFile(context, null, _subDirs);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			return true;
		}  catch(Exception _e) {
			FileStorage.logError(context, tag, "27957 _caller=" + _caller + " _subDirs=" + _subDirs, _e);
			return false;
		}
	}

	/**
	 * Reads the whole raw resource as text in 8192-char chunks using the default charset, and
	 * returns null on failure.
	 */
	public static String readRawResource(int _id, Activity _parentActivity) {
		try {
			InputStream is = _parentActivity.getResources().openRawResource(_id);
			InputStreamReader isr = new InputStreamReader(is);
			char[] buffer = new char[8192];
			StringBuilder sb = new StringBuilder();
			int n;
			while ((n = isr.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
			String ret = sb.toString();
			isr.close();
			is.close();		
			return ret;
		} catch(Exception _e) {			
			FileStorage.logError(_parentActivity, tag, "23531 ", _e);
		}			
		return null;
	}

	/**
	 * Keeps the blocks of the device language in a raw page and drops the other language's,
	 * which stand between <!--EN--> and <!--/EN--> or <!--DE--> and <!--/DE-->.
	 */
	public static String stripLanguageBlocks(String html) {
		if (html == null)
			return null;
		// (?s) lets "." match line breaks, so multi-line blocks are removed, and the lazy .*?
		// stops at the first closing marker. With other "DE", the input
		// "a<!--DE-->x<!--/DE-->b<!--DE-->y<!--/DE-->c" becomes "abc".
		String other = DeviceDiagnostics.chooseStringByLocale("DE", "EN");
		return html.replaceAll("(?s)<!--" + other + "-->.*?<!--/" + other + "-->", "");
	}

	/**
	 * Reads the entire file as UTF-8 into a buffer sized by file.length(). readFully throws
	 * EOFException if fewer bytes arrive, and any error, including a missing file, returns null.
	 */
	public static String readFile(Context context, String _subDirs, String _fn) {
		try {
			File file = WavWriter.resolveWavFile(context, _subDirs, _fn);
			FileInputStream fin = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fin);
			byte[] buffer = new byte[(int) file.length()];
			new java.io.DataInputStream(fin).readFully(buffer);
			String ret = new String(buffer, StandardCharsets.UTF_8);
			isr.close();
			fin.close();
			return ret;
		} catch(Exception _e) {			
			logError(context, tag, "54051 ", _e);
		}			
		return null;
	}


	/**
	 * Appends parsed entries to the caller's _contentXml without clearing it. A missing file
	 * returns silently and leaves the vector unchanged.
	 */
	public static void readXmlFile(Context context, String _subDirs, String _fn, Vector<XmlEntry> _contentXml, boolean _asFlatNodeList) {
		try {
			File file = WavWriter.resolveWavFile(context, _subDirs, _fn);
			if (!file.exists()) {
				return ;
			}
			FileInputStream fin = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fin);
			byte[] buffer = new byte[(int) file.length()];
			new java.io.DataInputStream(fin).readFully(buffer);
			String xml = new String(buffer, StandardCharsets.UTF_8);
			isr.close();
			fin.close();
			ByteArrayInputStream istr = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = documentBuilder.parse(istr);
			doc.getDocumentElement().normalize();
			String rootElementName = doc.getNodeName();
			parseXmlNode(context, doc.getChildNodes().item(0), _contentXml);
			// Drops the first and last entries, the START_TAG/END_TAG pair of the root, so the
			// list matches what writeXmlFile takes. <cfg><a>1</a><b>2</b></cfg> yields [START_TAG
			// cfg, (a,1), (b,2), END_TAG cfg] and then [(a,1), (b,2)].
			if (!_asFlatNodeList) {
				if (_contentXml.size() >= 2) {
					// remove extra tags:
					_contentXml.remove(0);
					_contentXml.remove(_contentXml.size() - 1);
				}
			}
		} catch(Exception _e) {			
			logError(context, tag, "32752 _fn=\"" + _fn + "\" ", _e);
		}			
	}

	public static void readMeasurementXmlFile(Context context, String _subDirs, String _fn, Vector<XmlEntry> _contentXml, boolean _asFlatNodeList) {
		readXmlFile(context, "measurements" + File.separator + _subDirs, _fn, _contentXml, _asFlatNodeList);
	}

	private static void parseXmlNode(Context context, Node _n, Vector<XmlEntry> _out) {
		try {
			short nodeType = _n.getNodeType();
			String nodeName = _n.getNodeName();	
			//nodeType: 1: openTag;
			// 2 - Attributs: key;  textContent: val
			// 3=Text
			// 4=CData
			// 8 = Comment
			NamedNodeMap atrs = _n.getAttributes();
			String textContent = _n.getTextContent();
			// Skips whitespace-only nodes whose names start with "#", such as "#text"; element
			// names never start with "#", so empty elements still pass.
			if ((DeviceDiagnostics.nullToEmpty(textContent).trim().length() == 0) && (nodeName==null || nodeName.startsWith("#"))) {
				// skip whitespace-only nodes:
				return;
			}
			for(int i=0; atrs!=null && i<atrs.getLength(); i++) {
				Node a = atrs.item(i);
				_out.add(new XmlEntry("@" + a.getNodeName(), a.getNodeValue()));
			}
			switch(nodeType) {
			case 1:
				Vector<XmlEntry> subList = new Vector<XmlEntry>();
				for(int i=0; i<_n.getChildNodes().getLength(); i++) {
					parseXmlNode(context, _n.getChildNodes().item(i), subList);
				}
				// Children yielding two or more entries are wrapped in START_TAG/END_TAG. A single
				// entry, such as (gain,"3") from <gain>3</gain>, is passed up unwrapped, and an
				// empty element adds nothing.
				if (subList.size() > 1) {
					_out.add(new XmlEntry("START_TAG", nodeName));
					_out.addAll(subList);
					_out.add(new XmlEntry("END_TAG", nodeName));			
				} else if (subList.size() == 1) {					
					_out.addAll(subList);			
				}
				break;
			case 3:
				_out.add(new XmlEntry(_n.getParentNode().getNodeName(), textContent));
				break;
			case 4:
				_out.add(new XmlEntry(_n.getParentNode().getNodeName(), textContent));
				break;
			}
		} catch(Exception _e) {
			logError(context, tag, "36754 ", _e);
		}
	}
	
	/**
	 * The boolean from delete is ignored, so a missing file is not reported.
	 */
	public static void deleteFile(Context context, String  _subDirs, String _fn) {
		try {
			WavWriter.resolveWavFile(context, _subDirs, _fn).delete();
		} catch(Exception _e) {
			logError(context, tag, "54983 ", _e);
		}
	}
		
	/**
	 * Depth-first: children are deleted before their parent because File.delete removes only empty
	 * directories; listFiles returns null for plain files, which ends the recursion.
	 */
	private static void deleteRecursively(File _f) {
		File[] allContents = _f.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteRecursively(file);
			}
		}
		_f.delete();
	} 

	/**
	 * Both names are resolved as measurement entries; the result of renameTo is ignored.
	 */
	public static void renameFile(Context context, String _from, String _to) {
		try {
			File from = WavWriter.resolveMeasurementFile(context, null, _from);
			File to = WavWriter.resolveMeasurementFile(context, null, _to);
			from.renameTo(to);
		} catch(Exception _e) {
			logError(context, tag, "67411 ", _e);
		}
	}

	public static void deleteDirectory(Context context, String _subDirs) {
		try {
			deleteRecursively(WavWriter.resolveMeasurementFile(context, null, _subDirs));
		} catch(Exception _e) {
			logError(context, tag, "34731 ", _e);
		}
	}
	
	/**
	 * Constant names are used via name() as Crashlytics custom key names in setCrashlyticsSetting.
	 */
	public enum DiagnosticKey {
		last_UI_action,
		last_mark_UI_thread,
		last_mark_non_UI_thread,
		Measurements_in_scope,
		Last_recording_error
	}
	
	/**
	 * Sets a Crashlytics custom key only when useExternalStorageDefault is true, optionally
	 * echoing it through logDebug; all exceptions are ignored.
	 */
	public static void setCrashlyticsKey(Activity _parentActivity, boolean _show, String _dbgTag, String _key, String _value) {
		try {
			if (SetupPreferenceActivity.useExternalStorageDefault) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.setCustomKey(_key, _value);
				if (_show)  {
					logDebug(_parentActivity, _dbgTag, "setting " + _key + "=" + _value);
				}
			}
		} catch(Exception _e) {
			// ignored
		}
	}
	
	public static void setCrashlyticsSetting(Activity _parentActivity, boolean _show, String _tag, DiagnosticKey _key, String _value) {
		try {
			if (SetupPreferenceActivity.useExternalStorageDefault) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH); 
				// The time is appended directly after the value with no separator: tag "rec" and
				// value "start" give "rec: start" followed by HH:mm:ss.SSS.
				crashlytics.setCustomKey(_key.name(), _tag + ": " + _value + sdf.format(new Date()));
				if (_show)  {
					logDebug(_parentActivity, _tag, "setting " + _key.name() + "=" + _value);
				}
			}
		} catch(Exception _e) {
			// ignored
		}
	}
	
	/**
	 * Logcat output is enabled only in the all_test mode or debug builds, and is always off for a
	 * null context.
	 */
	private static boolean isLoggingEnabled(Context context) {
		boolean ret = false;
		if (context!=null) {
			TestConfig tc = SetupPreferenceActivity.getTestConfig(context);
			ret = 
					EnumSet.of(TestConfig.TestMode.all_test).contains(tc.testMode) || 
					EnumSet.of(TestConfig.BuildType.debug).contains(tc.buildType);
		}
		return ret;
	}
}
