package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.calvirio.hifiapps.SetupPreferenceActivity;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapFormatter;
import com.calvirio.hifiapps.guihelper.heatmap.HeatMapRenderer;
import com.calvirio.hifiapps.guihelper.spectrogram.SpectrogramFormatter;

import java.util.Vector;

public class SpectrogramSeries implements XYSeries {

    private final int sampleRate;
    long tLastSystemTime;
    private int nCorrection; // on fast system some consecutive equal system ms times occur

    public int frSmoothing = 2;

    /**
     * Display parameters the bitmap was last built with; they start at -120..10 dB, 20..20000 Hz
     * and 0..5 s.
     */
    private static class UsedForBmp {
        HeatMapFormatter.COLOR_SCHEME cs;
        int fftLen;
        int canvasW;
        int canvasH;
        long tLastFill;

        // row filled last
        int iRowLastFill;
        // t (timestamp) of the spectrum used for the last filled row
        // used to avoid computing the same spectrum twice
        long lastUsedFFTData_t;

        // area filled with the spectrogram
        float top, left, btm, right;
        double zMax_dB;
        double zMin_dB;
        int frSmoothing;
        double xMin_Hz;
        double xMax_Hz;
        double tMin_s;
        double tMax_s;

        // derived fields
        double octPerPx;
        double smoothOctWidth;
        double bmpMsPerRow;

        UsedForBmp() {
            zMin_dB = -120;
            zMax_dB = 10;
            xMin_Hz = 20;
            xMax_Hz = 20000;
            tMin_s  = 0 ;
            tMax_s  = 5 ;
        }
    }
    UsedForBmp usedForBmp = new UsedForBmp();

    /** Copy of one spectrum with its timestamp.
     */
    private static class FFTData{
        double[] spectrumDBcopy;
        long t; //system millisecond time of (almost) generation of this record
        // (corrected if a fast system produces multiple addFFTData()
        // with identical times)
        long correction; //time correction
        FFTData(double[] copy, long time, long correction){
            t = time;
            this.correction = correction;
            spectrumDBcopy = copy;
        }
        public String toString() { return spectrumDBcopy==null ? "" : "["+spectrumDBcopy.length+"] t="+t+" c="+correction; }
    }

    /** Recorded spectra, newest at index 0.
     */
    private static class FFTDataMgr {
        /**
         * Sorted by t with the newest at index 0; getBitmap's searches rely on this order.
         */
        Vector<FFTData> vSpectrumDBcopy;
        long lastFFT_t;
        long lastIRow;
        FFTDataMgr() {
            vSpectrumDBcopy = new Vector<FFTData>();
            lastFFT_t = -1;
            lastIRow = -1;
        }
    }

    FFTDataMgr fftDataMgr = new FFTDataMgr();

    private int[] colors;
    protected String title;
    protected String seriesTag;

    public SpectrogramSeries(Context context, String t, String tag) {
        title = t;
        seriesTag = tag;
        sampleRate = SetupPreferenceActivity.getSampleRate(context);
    }

    /**
     * Stores the current display parameters and recalculates the derived values if any of them changed.
     *
     * @param g Canvas
     * @param f SpectrogramFormatter
     * @param rect
     * @param top   top edge of the filled area
     * @param left  left edge of the filled area
     * @param btm   bottom edge of the filled area
     * @param right right edge of the filled area
     * @return true if the display parameters changed
     */
    private boolean displayHasChanged(
            Canvas g, SpectrogramFormatter f, RectF rect,
            float top, float left, float btm, float right,
            double xMin_Hz, double xMax_Hz, double tMin_s, double tMax_s) {

        boolean dataChanged = false;

        // The if tests the running flag, so after any earlier change every later block also
        // re-copies its values, which are unchanged.
        if((dataChanged |= usedForBmp.cs!=f.colorScheme))    {usedForBmp.cs= f.colorScheme;}
        if((dataChanged |= (  usedForBmp.top!=top
                || usedForBmp.left!=left
                || usedForBmp.btm!=btm
                || usedForBmp.right!=right)))
        {   usedForBmp.top =top;
            usedForBmp.left=left;
            usedForBmp.btm =btm;
            usedForBmp.right=right;
        }
        if((dataChanged |= (usedForBmp.zMax_dB!= f.zMaxDb || usedForBmp.zMin_dB!=f.zMinDb)))
        {
            usedForBmp.zMax_dB = f.zMaxDb;
            usedForBmp.zMin_dB = f.zMinDb;
        }
        if((dataChanged |= usedForBmp.canvasH !=g.getHeight()
                || usedForBmp.canvasW !=g.getWidth()))
        {
            usedForBmp.canvasH =g.getHeight();
            usedForBmp.canvasW =g.getWidth();
        }
        if((dataChanged |= (f.smoothing!=usedForBmp.frSmoothing))) {usedForBmp.frSmoothing=f.smoothing;}
        if((dataChanged |= usedForBmp.xMin_Hz!=xMin_Hz || usedForBmp.xMax_Hz!=xMax_Hz
                || usedForBmp.tMin_s!=tMin_s || usedForBmp.tMax_s!=tMax_s))
        {usedForBmp.xMin_Hz=xMin_Hz; usedForBmp.xMax_Hz=xMax_Hz;
            usedForBmp.tMin_s=tMin_s; usedForBmp.tMax_s=tMax_s;}
        if(dataChanged) {
            // precalc octaves per pixel
            usedForBmp.octPerPx = (Math.log(right)-Math.log(left))/Math.log(2)/ usedForBmp.canvasW ;
            // smoothing width in octaves
            switch (f.smoothing) {
                case 2: usedForBmp.smoothOctWidth = 1.0/24; break;
                case 5: usedForBmp.smoothOctWidth = 3.0/24; break;
                case 6: usedForBmp.smoothOctWidth = 8.0/24; break;
                case 7: usedForBmp.smoothOctWidth = 24.0/24; break;
                default: usedForBmp.smoothOctWidth = 0; break;
            }
            // E.g. a 5 s range on a 500 px high canvas gives 10 ms per row.
            usedForBmp.bmpMsPerRow = (usedForBmp.tMax_s - usedForBmp.tMin_s) *1000 / g.getHeight();
            // Any change discards the old pixels; since dataChanged is returned, getBitmap then
            // does a full scan.
            colors = new int[usedForBmp.canvasW * usedForBmp.canvasH ];
        }
        return dataChanged;
    }

/**
 * Fills one row of the bitmap from one spectrum.
 * @param fftDataCopy spectrum to draw
 * @param fs sample rate
 * @param iRow row to fill
 * @param frSmoothing
     * @param xMin_Hz frequency at the left edge
     * @param xMax_Hz frequency at the right edge
 */

    private void fillBmpRow(
            FFTData fftDataCopy, int fs, int iRow, int frSmoothing,
            double xMin_Hz, double xMax_Hz) {

        final int bmpW = usedForBmp.canvasW;

        // Relies on every record having a distinct t, which addFFTData ensures by correcting equal
        // system times.
        if(usedForBmp.lastUsedFFTData_t==fftDataCopy.t) {
            // same spectrum as the last filled row:
            // copy that row and leave
            for(int i=0; i<bmpW; i++) {
                colors[iRow*bmpW +i] = colors[usedForBmp.iRowLastFill*bmpW +i];
            }
            return;
        }
        usedForBmp.lastUsedFFTData_t = fftDataCopy.t;

        int bmpRGBA, spRGBA;
        double fWidth_Hz;

        // E.g. fs 44100 and 4096 values give about 10.77 Hz per index.
        final double freqGrain_Hz  = (double) fs / fftDataCopy.spectrumDBcopy.length;
        final double xMinLog = Math.log10(xMin_Hz);
        final double xMaxLog = Math.log10(xMax_Hz);

        final double yMin = usedForBmp.zMin_dB, yMax = usedForBmp.zMax_dB;
        final double deltaDB = yMax-yMin;

        double avg, y;
        double freq_Hz;

        int nVEl;
        int xCenter, xHalfWidth;
        usedForBmp.iRowLastFill = iRow;
        for(int x_px=0; x_px<bmpW; x_px++ ) {
            bmpRGBA = iRow*bmpW +x_px;

            // from horizontal pixel coordinate find center frequency of display
            final double fHz = (double) x_px/bmpW; // x-pos in domain 0..1
            // Logarithmic mapping: with 20..20000 Hz the middle pixel gets about 632 Hz; xMax_Hz
            // itself is never reached because x_px < bmpW.
            freq_Hz = Math.pow(10, (1 - fHz)*xMinLog + fHz*xMaxLog);
            // Width of smoothOctWidth octaves above freq_Hz; one octave gives a width equal to
            // freq_Hz.
            fWidth_Hz = Math.pow(2, usedForBmp.smoothOctWidth) * freq_Hz - freq_Hz;

            // mapped to 'spectrum array index'
            xCenter = (int) Math.round(freq_Hz /freqGrain_Hz) *2;
            xHalfWidth = (int) Math.round(fWidth_Hz /freqGrain_Hz) *2;
            avg=0;
            nVEl=0;
            for(int idx = xCenter - xHalfWidth; idx<=xCenter + xHalfWidth; idx++) {
                // Index 0 is never averaged.
                if(idx>0 && idx<fftDataCopy.spectrumDBcopy.length) {
                    nVEl++;
                    avg += fftDataCopy.spectrumDBcopy[idx];
                }
            }
            if(nVEl==0) {
                // y 0 gives the color for the bottom of the dB range.
                y = 0.0; // no spectrum values in range
            }
            else {
                // avg contains sum of all Y-values now
                avg = avg/nVEl;

                // map dB range (yMin_dB ... yMax_dB) to 0 ... 1
                y = (avg - yMin) / deltaDB;

                y = Math.max(0.0, Math.min(1.0, y));
            }

            spRGBA = HeatMapRenderer.colorFor(y, usedForBmp.cs);

            colors[bmpRGBA] = spRGBA;
        }
    }

    public void addFFTData(double[] spectrumDB) {
        // Same monitor as the synchronized getBitmap, so the list and usedForBmp do not change
        // during a redraw.
        synchronized(this){
            long t = System.currentTimeMillis();
            // Only the last length is kept; getBitmap assumes all stored spectra have it.
            usedForBmp.fftLen = spectrumDB.length;
            long addOnTmillis = 0;
            // Equal ms times push t forward by nCorrection spacings so records stay ordered and
            // distinct. The list is not empty here because a matching time means an earlier call
            // added a record.
            if(t == tLastSystemTime) {
                nCorrection++;
                int fs = sampleRate;
                int fftLen = spectrumDB.length;
                // Multiplies before dividing to keep ms precision, e.g. 2048 values at 44100 Hz
                // give 46 ms.
                int   ms_fft = 1000  *fftLen/fs;
                boolean  avgSpacingClose = false;
                int fftHistSize = fftDataMgr.vSpectrumDBcopy.size();
                long avgSpacing =(
                        fftDataMgr.vSpectrumDBcopy.get(0).t
                                - fftDataMgr.vSpectrumDBcopy.get(fftHistSize -1).t
                )/ fftHistSize;
                // presume not more than this times the average spacing
                int maxSpacingDeviation_s_ms = 2;
                if (avgSpacing != 0) {
                    // Integer division: with ms_fft 46, spacings below 138 ms count as close.
                    if ((avgSpacing - ms_fft)/ ms_fft < maxSpacingDeviation_s_ms) {
                        avgSpacingClose = true;
                    }
                }
                t += nCorrection * (avgSpacingClose ? avgSpacing : ms_fft);
                // stored correction: average spacing, or negative FFT duration
                addOnTmillis = nCorrection * (avgSpacingClose ? avgSpacing : -ms_fft);
            } else {
                // we have a (new) valid time
                tLastSystemTime = t;
                nCorrection = 0;
            }
            // keep the list sorted and times distinct even after an earlier forward correction
            if (!fftDataMgr.vSpectrumDBcopy.isEmpty() && t <= fftDataMgr.vSpectrumDBcopy.get(0).t) {
                t = fftDataMgr.vSpectrumDBcopy.get(0).t + 1;
            }
            double[] spectrumDBcopy = new double[usedForBmp.fftLen];
            System.arraycopy(spectrumDB, 0, spectrumDBcopy, 0, usedForBmp.fftLen);
            fftDataMgr.vSpectrumDBcopy.insertElementAt(new FFTData(spectrumDBcopy, t,addOnTmillis),0);

            // drop spectra older than the displayed time range
            long tCutOffMillis = System.currentTimeMillis() - (long) (usedForBmp.tMax_s *1000);
            Vector<FFTData> vSpectrumDBcopy;
            vSpectrumDBcopy = fftDataMgr.vSpectrumDBcopy;
            // Stops at i>0 so the newest record always stays, and stops at the first recent record
            // because the list is sorted.
            for (int i = vSpectrumDBcopy.size()-1; i>0; i--) {
                if (vSpectrumDBcopy.get(i).t < tCutOffMillis) {
                    vSpectrumDBcopy.remove(i);
                } else {
                    // vector is sorted with newest at [0]
                    break;
                }
            }
        }
    }

    /**
     * Prepares the pixel colors of the spectrogram, one row per time step.
     *
     * @param   g Canvas - the drawing context to draw on
     * @param   f formatter with color scheme, dB range and smoothing
     * @param   rect
     * @return  pixel colors, row by row
     */
    public synchronized  int[] getBitmap(
            Canvas g, SpectrogramFormatter f, RectF rect,
            float top_px, float left_px, float btm_px, float right_px,
            double freqMin_Hz, double freqMax_Hz,
            double ageMin, double ageMax)
    {
        boolean dataChanged =
                displayHasChanged(g, f, rect, top_px, left_px, btm_px, right_px, freqMin_Hz, freqMax_Hz, ageMin, ageMax);

        long tNow = System.currentTimeMillis();

// calc ms between 2 fft recordings, assuming fftLen has not changed
        int vSizeOrg = fftDataMgr.vSpectrumDBcopy.size();

        // The added 99999999 ms keeps tElapsed above 2*timeFrame_ms unless records are more than
        // about 13.9 hours apart, so the full scan runs on nearly every call.
        long tElapsed = 99999999 + tNow - usedForBmp.tLastFill;
        int timeFrame_ms = usedForBmp.fftLen *1000 / sampleRate;
        if(vSizeOrg>=2) {
            // Average spacing between records, e.g. 11 records spanning 500 ms give 50 ms.
            timeFrame_ms = (int) ((fftDataMgr.vSpectrumDBcopy.get(0).t
                    - fftDataMgr.vSpectrumDBcopy.get(vSizeOrg-1).t)) /(vSizeOrg-1);
        }
        usedForBmp.tLastFill = tNow;
        // Without any spectrum recorded the previous pixels are returned unchanged.
        if(usedForBmp.fftLen == 0) {
            return colors;
        }

        if(dataChanged || tElapsed >=2L*timeFrame_ms ) {
            // scenario B full scan
            // for each row find the recorded spectrum closest to the row's time
            int i = vSizeOrg-1;
            for(int iRow = 0; iRow< usedForBmp.canvasH; iRow++) {
                // The bottom row is tNow; with 10 ms per row and 500 rows, row 0 is tNow - 4990
                // ms.
                long t = (long)
                        (tNow - (usedForBmp.canvasH-iRow-1)* usedForBmp.bmpMsPerRow);
                int iBestFull = -1;
                long  diff = 0;
                long bestDiff = 99999;
                int iBestDiff = i;
                for(; i >=0; i--) {
                    if(fftDataMgr.vSpectrumDBcopy.get(i).t < t){
                        iBestDiff = i;
                    }
                    // select record closest to correct age
                    diff = Math.abs(fftDataMgr.vSpectrumDBcopy.get(i).t -t);
                    // Only records within two frames qualify; a row without one keeps its previous
                    // pixels.
                    if(diff<2*timeFrame_ms && diff<bestDiff) {
                        bestDiff =  diff;
                        iBestFull = i;
                    }
                    // Sorted times mean the difference only grows from here.
                    if(iBestFull!=-1 && diff > bestDiff) {
                        break;
                    }
                }

                if(iBestFull!=-1) {
                    fillBmpRow(fftDataMgr.vSpectrumDBcopy.get(iBestFull), sampleRate, iRow,
                            frSmoothing, freqMin_Hz, freqMax_Hz);
                }
                // next row continues the search at the last record older than t
                i = iBestDiff;
            }
        } else {
            // scenario A partial scan
            // shift rows up and fill the freed rows
            int nRowsToShift = (int)
                    Math.round(tElapsed / usedForBmp.bmpMsPerRow);
            nRowsToShift = Math.min(nRowsToShift, usedForBmp.canvasH);
            if(nRowsToShift==0) {
                // elapsed time is too short to produce any shift
                return colors;
            }
            // shift rows up (copy [iRow + nRowsToShift] into [iRow])
            int rowTo;
            int rowFrom;
            for(int iRow = 0; iRow< usedForBmp.canvasH - nRowsToShift; iRow++) {
                rowTo   = iRow*usedForBmp.canvasW;
                rowFrom = (iRow + nRowsToShift) *usedForBmp.canvasW;
                for (int x = 0; x < usedForBmp.canvasW; x++) {
                    colors[rowTo+x] = colors[rowFrom+x];
                }
            }
            // fill the freed rows from the recorder
            int iLastFFTSpectrumInRecorder =
                    0;
            for(int iRow= usedForBmp.canvasH - nRowsToShift; iRow< usedForBmp.canvasH; iRow++) {
                fillBmpRow(fftDataMgr.vSpectrumDBcopy.get(iLastFFTSpectrumInRecorder),
                        sampleRate, iRow, frSmoothing,
                        freqMin_Hz, freqMax_Hz);
            }
        }
        return colors;
    }

    @Override
    public int size() {
        return -1234321;
    }

    @Override
    public Number getX(int index) {
        // This series exposes no points; its data is read through getBitmap.
        return 0;
    }

    @Override
    public Number getY(int index) {
        return 0;
    }

    @Override
    public String getTitle() {
        return title;
    }



    @Override
    public String toString() {
        return " title=\"" + title + "\"";
    }

    @Override
    public String getTag() {
        return seriesTag;
    }
}
