/*
 * Static helpers with no shared mutable state, used mostly to build diagnostic text and to parse
 * user input forgivingly. Memory reports query the ActivityManager through getMemoryInfo and the
 * Java heap through Runtime. Numeric parsers return a caller-supplied default instead of throwing.
 * Signal helpers treat a double array either as plain samples or as interleaved real and imaginary
 * pairs. Stats summarises a list of integers for printing.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calvirio.hifiapps.SetupPreferenceActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class DeviceDiagnostics {

    private static final String LOG_TAG = "i";

    /**
     * Receives a table of device attributes, then a separate finished notification.
     */
    public interface Callback {
        void onResult(Hashtable<String, String> deviceAttribs);
        void onFinished();
    }

    /**
     * Fields stay NaN when there is too little data: an empty or null list leaves all three NaN,
     * and a single value sets only mean. For [2,4,6], mean is 4 and the population variance is
     * (4+0+4)/3, so stdDev is about 1.633 and stdErr is stdDev/sqrt(3), about 0.943.
     */
    public static class Stats {
        public double mean=Double.NaN;
        public double stdDev=Double.NaN;
        public double stdErr=Double.NaN;
        public Stats(Vector<Integer> numbers) {
            if (numbers==null || numbers.size()==0) {
                return;
            }
            mean=0;
            for (int n:numbers) {
                mean+=n;
            }
            mean=mean/numbers.size();
            if (numbers.size()<2) {
                return;
            }
            stdDev=0;
            for (int n:numbers) {
                stdDev+=square(n-mean);
            }
            // Divides by n, not n-1, so this is the population deviation.
            stdDev=Math.sqrt(stdDev/numbers.size());
            stdErr=stdDev/Math.sqrt(numbers.size());
        }
        @Override
        public String toString() {
            // Both values are rounded to whole numbers, so the example above prints " 4 +/-1".
            return String.format(Locale.ENGLISH," %.0f +/-%.0f",mean,stdErr);
        }
    }

    public static void check(boolean result, String message) throws Exception {
        if (!result) {
            throw new Exception("assert2 failed "+message);
        }
    }

    /**
     * For "10...20" this returns 10. Without "..." indexOf gives -1, substring throws and the
     * default is returned, as it is for a non-numeric or null string.
     */
    public static int parseRangeMin(String rangeStr, int def) {
        try {
            return Integer.parseInt(rangeStr.substring(0, rangeStr.indexOf("...")));
        } catch(Exception e) {
            return def;
        }
    }
    public static int parseRangeMax(String rangeStr, int def) {
        try {
            int sep=rangeStr.indexOf("...");
            if (sep<0) {
                return def;
            }
            // Skips the three separator characters, so "10...20" yields 20.
            return Integer.parseInt(rangeStr.substring(sep+3));
        } catch(Exception e) {
            return def;
        }
    }

    public static String describeDevice(Activity activity) {
        String deviceDesc  = android.os.Build.BRAND+" "+android.os.Build.MODEL
                + " Release: "+ Build.VERSION.RELEASE;
        File file=WavWriter.resolveWavFile(activity,"microphones",SetupPreferenceActivity.deviceCorrectionFileName);
        // The response counts as corrected only when the correction file exists on disk.
        deviceDesc+=" | Device fequency response "+(!(file.exists())?"not " : "")+"corrected.";
        return deviceDesc;
    }

    public static double square(double x) {
        return x*x;
    }

    /**
     * For "a/b/c" with "/" this returns "c". If the string has no tokens, such as an empty string
     * or one made only of delimiters, the input itself is returned.
     */
    public static String lastToken(String string, String delims) {
        StringTokenizer st=new StringTokenizer(string,delims);
        String ret=string;
        while(st.hasMoreTokens()) {
            ret=st.nextToken();
        }
        return ret;
    }

    public static String timestampString() {
        // Dashes and an underscore instead of colons or spaces keep the result usable in file
        // names. The pattern also sorts in time order.
        SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
        Date date = new Date();
        fileNameDateFormat.setTimeZone(TimeZone.getDefault());
        String timestamp=fileNameDateFormat.format(date);
        return timestamp;
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imngr=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // With no focused view, a fresh View stands in so that a window token can still be
            // requested.
            if(view == null) {
                view = new View(activity);
            }
            imngr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            FileStorage.logError(activity,LOG_TAG,"40812",e);
        }
    }

    /**
     * Scans (data[i], data[i+1]) pairs starting at even indices and returns the even index of the
     * pair with the largest squared magnitude. It returns -1 if the range is empty or every pair
     * is zero. Ties keep the first pair, because the comparison is strict.
     */
    public static int findPeakIndex(double data[], int min, int max) {
        // Rounds min down to even so pairs stay aligned, for example 5 becomes 4.
        min=min/2*2;
        // Clamps max to the array, and the loop stops at max-1 so i+1 stays in bounds.
        max=Math.min(data.length,max);
        double powMax=0;
        int imax=-1;
        for (int i=min;i<max-1;i+=2) {
            double pow=square(data[i])+square(data[i+1]);
            if (pow > powMax) {
                powMax=pow;
                imax=i;
            }
        }
        return imax;
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager acman = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo meminfo=new ActivityManager.MemoryInfo();
        acman.getMemoryInfo(meminfo);
        return meminfo;
    }

    // Percentage of the maximum heap that is still free.
    public static double getHeapUsagePercent(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, truncated to whole megabytes. With a 256 MB maximum
        // and 64 MB used, the result is 75.0.
        long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
        return  (maxHeapSizeInMB-usedMemInMB)*100.0/maxHeapSizeInMB;
    }

    public static String describeMemory(Context context) {
        ActivityManager.MemoryInfo meminfo=getMemoryInfo(context);
        // The long division happens before widening to double, so megabytes are truncated.
        double availablerMB=meminfo.availMem /1048576L;
        double availPercent=100.0*meminfo.availMem/meminfo.totalMem;
        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
        double availableHeapMB=(maxHeapSizeInMB-usedMemInMB);
        double availHeapPercent=100.0*availableHeapMB/maxHeapSizeInMB;
        return String.format(Locale.ENGLISH,"Free memory: %.0f M (%.0f PROZENT)\nAvail. heap: %.0f M (%.0f PROZENT)",availablerMB,availPercent,availableHeapMB,availHeapPercent).replace("PROZENT","%");
    }

    /**
     * Each part is appended only when its free amount falls below its threshold. The method
     * returns null rather than an empty string when neither threshold is crossed.
     */
    public static String memoryWarning(int minHeap_MB, int minMemory_MB,Context context) {
        String ret="";
        ActivityManager.MemoryInfo meminfo=getMemoryInfo(context);
        double availablerMB=meminfo.availMem /1048576L;
        double availPercent=100.0*meminfo.availMem/meminfo.totalMem;
        if (availablerMB<minMemory_MB) {
            ret+=String.format(Locale.ENGLISH,"Memory: %.0f M (%.0f PROZENT) ",availablerMB,availPercent).replace("PROZENT","%");
        }
        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB=(runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSizeInMB=runtime.maxMemory() / 1048576L;
        double availableHeapMB=(maxHeapSizeInMB-usedMemInMB);
        double availHeapPercent=100.0*availableHeapMB/maxHeapSizeInMB;
        if (availableHeapMB<minHeap_MB) {
            ret+=String.format(Locale.ENGLISH,"Heap: %.0f M (%.0f PROZENT)",availableHeapMB,availHeapPercent).replace("PROZENT","%");
        }
        return ret.length()==0 ? null : ret;
    }

    /**
     * Maps min..max onto 0..1 and clamps the result, so 15 in 10..20 gives 0.5 and 25 gives 1.0.
     * With max equal to min, a value above min becomes +Infinity and clamps to 1. A value below
     * becomes 0, and min itself gives NaN, which passes both comparisons unchanged.
     */
    public static double normalize(double x, double min, double max) {
        double ret=(x-min)/(max-min);
        ret=ret<0.0 ? 0 : ret;
        ret=ret>1.0 ? 1.0 : ret;
        return ret;
    }

    public static double parseDoubleSafe(String s,double default_val) {
        double ret=default_val;
        try  {
            ret = Double.parseDouble(s);
        } catch (Exception e) {
            try {
                // A decimal comma is retried as a dot, so "3,5" parses to 3.5.
                if (s.indexOf(',')>-1) {
                    ret = Double.parseDouble(s.replace(',', '.'));
                } else if (s.indexOf('.')>-1) {
                    ret = Double.parseDouble(s.replace('.', ','));
                }
            } catch (Exception e1) {
            }
        }
        return ret;
    }

    public static int parseIntOrDefault(String s,int default_val) {
        int ret=default_val;
        try  {
            ret = Integer.parseInt(s);
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Both bounds are inclusive. A value that parses but falls outside them still yields the
     * default.
     */
    public static int parseIntInRange(String s, int default_val, int lowerinc, int upperinc) {
        int ret=default_val;
        try {
            int r= Integer.parseInt(s);
            if (r>=lowerinc && r<=upperinc) {
                ret=r;
            }
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Keeps only ASCII digits, so "a1b2" gives "12". Input with no digits returns def.
     */
    public static String extractDigits(String s, String def) {
        String ret="";
        for (char c:s.toCharArray()) {
            ret+= (c<'0' || c>'9') ? "" : ""+c;
        }
        return ret.length()==0 ? def : ret;
    }

    public static int chooseIntByLocale(int defIfEnglish, int defIfGerman) {
        Locale locale = Locale.getDefault();
        String language=nullToEmpty(locale.getLanguage());
        // Any language code starting with "de" selects the second value. All other languages,
        // including an empty code, select the first.
        return  language.startsWith("de") ? defIfGerman : defIfEnglish;
    }

    public static String chooseStringByLocale(String defIfEnglish, String defIfGerman) {
        Locale locale = Locale.getDefault();
        String language=nullToEmpty(locale.getLanguage());
        return  language.startsWith("de") ? defIfGerman : defIfEnglish;
    }

    public static String nullToEmpty(String s) {
        return s==null ? "" : s;
    }

    /**
     * An interrupt ends the sleep early and the method returns normally.
     */
    public static void sleepQuietly(long time_millis) {
        try {
            Thread.sleep(time_millis);
        } catch (InterruptedException e) {
        }
    }

    // Summary of a sample array: range, a coarse text plot of the magnitude and zero-crossing based frequency.
    public static String describeSamples(double x[], int samplerate, boolean imag_real_interleaved, String header) {
        StringBuffer sb=new StringBuffer();
        try {
            sb.append(x==null ? " double[]: input==null" : "double["+(imag_real_interleaved ? "" + (x.length / 2) + "Re,Imag Pairs (="+x.length+")" : "" + x.length) + "] ");
            // One pass for plain data, or two passes for interleaved data: c=0 reads even indices
            // and c=1 reads odd ones, both stepping by len.
            for (int c=0;c<(imag_real_interleaved ? 2 : 1); c++) {
                double min=Double.MAX_VALUE;
                double max=-9.99e52;
                int imax=-1;
                int len=(imag_real_interleaved ? 2 : 1);
                // About twenty plot characters are produced per pass, whatever the array length.
                int plotstepi=Math.max(1,x.length/20);
                for (int i=c;i<x.length;i+=len) {
                    min=Math.min(min,x[i]);
                    if (x[i]>max) {
                        max=x[i];
                        imax=i;
                    }
                }
                sb.append((imag_real_interleaved ?  ( c==0 ? " REALTEIL " : " IMAGINAERTEIL ") : "") +" min...max["+imax+(imag_real_interleaved ? "=Re,Im:2*"+imax/2+")" : "")+"]=" + String.format(Locale.ENGLISH, "%.2e...%.2e", min, max));

                // The floor of 1e-50 avoids dividing by zero for an all-zero signal.
                double plotmax=Math.max(Math.max(Math.abs(max),Math.abs(min)),1e-50);
                double plotmaxi=0;
                double plotprev=0;
                double zerocrossings=0;
                for (int i=c;i<x.length;i+=len) {
                    double plotf=x[i]/plotmax;
                    plotmaxi=Math.max(plotmaxi,Math.abs(plotf));
                    // A crossing is counted when the sign changes from the previous scaled sample.
                    // A sample landing exactly on zero counts once, coming from either side.
                    if ((plotprev<0 && plotf >=0) || (plotprev>0 && plotf <=0)) {
                        zerocrossings++;
                    }
                    if ((i-c+2)%plotstepi==0) {
                        sb.append(plotmaxi==0 ? "_" : (plotmaxi<0.01) ? "." : (plotmaxi<0.01) ? "-" : (plotmaxi<0.1) ? "^" : "#");
                        plotmaxi=0;
                    }
                    plotprev=plotf;
                }
                // Interleaved arrays hold two values per time step, so their duration is half the
                // array length over the sample rate.
                double duration=imag_real_interleaved ? 0.5*x.length/samplerate : 1.0*x.length/samplerate;
                // Each period has two zero crossings, hence the division by 2·duration. A 1 kHz
                // sine lasting 1 s gives about 2000 crossings, which prints 1.000 kHz. With
                // samplerate 0 the timing text is left out.
                sb.append(samplerate==0 ? "" : " duration="+String.format(Locale.ENGLISH,"%.3f",duration)+" s. avg_f="+String.format(Locale.ENGLISH,"%.3f kHz.",zerocrossings/(2.0*duration)/1000.0));
            }
        } catch (Exception e) {
            sb.append(" 38464 "+e.getMessage());
        }
        return sb.toString();
    }


}
