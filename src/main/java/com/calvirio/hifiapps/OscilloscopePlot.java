package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.PlotPatch;
import com.androidplot.PlotListener;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FixedSizeEditableXYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.audio.AudioBuffer;
import app.audio.AudioPlayerMgr;
import app.audio.AudioRecordMgr;
import app.core.DeviceDiagnostics;
import app.core.FileStorage;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/***
 * OscilloscopePlot shows the generator and microphone channels as an oscilloscope on an XYPlot.
 */
class OscilloscopePlot 
{
    private static final String LOG_TAG = "n";
    Activity activity;
    XYPlot plot;
    TextView statusText;

    // allowed time bases in ms per division; the visible width is 6 divisions
    public static final double[] TIME_BASES = {0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0};

    public static final String[] channelNames = {"Gen L", "Gen R", "Mic L", "Mic R"};
    public static int[] channel_colors = {Color.argb(200,0,200,0), Color.argb(200,220,0,0), Color.argb(200,220,200,0), Color.argb(200,200,0,220)};
    public static final double[] VOLTAGE_SCALES = {0.125, 0.25, 0.3333, 0.5, 0.75, 1.0}; // resolution of top half of y scale
    public static final double[] OFFSET_STEPS = {-90, -80, -60, -40, -20, 0, 20, 40, 60, 80, 90};      // allowed channel offsets
    public boolean recordingActive, playbackActive, channelsLinked;
    public long scrollPointer = 0L, drawPointer = 0L, playbackOffset = 0L, latencyOffset = 0L; // ring pointers
    SDS dataSource; // source of the sampled oscillogram series
    public static boolean paused = false;
    // === time base ===
    public int timeBaseIndex = 5;                                             // index into array of allowed time bases
    public int sampleStride = 1;                                     // step when reading samples if a division holds more than 500 samples

    // === series/channel selection ===
    private SeriesAdapter[] oscSeries = new SeriesAdapter[4],           // the data series displaying the oscillogram in time domain
            barSeries = new SeriesAdapter[4],             // the data series displaying the min/max bar of each channel
            arrowSeries = new SeriesAdapter[4];           // the data series displaying an arrow symbolizing offset and voltage scale setting
    LineAndPointFormatter[] oscFormatters= new LineAndPointFormatter[4],     // formatters for above series specifying the line colors
            arrowFormatters= new LineAndPointFormatter[4],
    barFormatters= new LineAndPointFormatter[4], labelFormatters= new LineAndPointFormatter[4];
    FixedSizeEditableXYSeries[] labelSeries = new FixedSizeEditableXYSeries[4];

    LineAndPointFormatter gridFormatter;
    public String[] valueSuffixes = {"","","",""};                         // text appended to each channel label

    public String timeBaseText = "";
    public String notifyText = "";
    public String playText = "";

    public int[] voltageIndices = {3,3,3,3};   // index into VOLTAGE_SCALES per channel
    public int[] offsetIndices = {3,3,3,3};      // index into OFFSET_STEPS per channel

    OscilloscopePlot(Activity activity, XYPlot plot, TextView statusText) {
        this.activity = activity;
        this.plot = plot;
        plot.addListener(new PlotDrawListener());
        this.statusText = statusText;
        dataSource = new SDS(this.activity);
        ArrowShapeSource aSDS = new ArrowShapeSource();
        ReferenceLineSource refSDS = new ReferenceLineSource();

        // === series selection ===
        for(int i = 0; i < 4; i++) {
            //  Oscillogram series:
            oscSeries[i] = new SeriesAdapter(dataSource, i, channelNames[i], "TAG_OSZI_SERIES" + i);
            // The trace is drawn as a line only, with no vertices or fill.
            oscFormatters[i] = new LineAndPointFormatter(channel_colors[i], null, null, null);
            oscFormatters[i].getLinePaint().setStrokeJoin(Paint.Join.ROUND);
            oscFormatters[i].getLinePaint().setStrokeWidth(3);
            oscFormatters[i].setLegendIconEnabled(false);
            // Channel Arrow:
            arrowSeries[i] = new SeriesAdapter(aSDS, i, channelNames[i], "TAG_PFEIL_SERIES" + i);
            arrowFormatters[i] = new LineAndPointFormatter(channel_colors[i], null, null, null);
            arrowFormatters[i].getLinePaint().setStrokeJoin(Paint.Join.MITER);
            arrowFormatters[i].getLinePaint().setStrokeWidth(6);
            arrowFormatters[i].setLegendIconEnabled(false);
            // Amplitude indicator:
            barSeries[i] = new SeriesAdapter(refSDS, i, channelNames[i], "TAG_BALKEN_SERIES" + i);
            barFormatters[i] = new LineAndPointFormatter(channel_colors[i], null, null, null);
            barFormatters[i].getLinePaint().setStrokeJoin(Paint.Join.BEVEL);
            barFormatters[i].getLinePaint().setStrokeWidth(10);
            barFormatters[i].setLegendIconEnabled(false);
            // Text label:
            labelSeries[i] = new FixedSizeEditableXYSeries(null, 1, "", "TAG_SCHRIFT_SERIES" + i);
            // The label point sits 0.4 division left of zero at the channel's offset height.
            labelSeries[i].setX(TIME_BASES[timeBaseIndex] * -0.4, 0);
            labelSeries[i].setY(OFFSET_STEPS[offsetIndices[i]], 0);
            // Labels the single point of the label series with the channel name and its amplification
            final int channel = i;
            PointLabeler<FixedSizeEditableXYSeries> labeler = (series, index) -> OscilloscopePlot.this.formatLabel(channel, series, index);

            // Formatter for the label text; the label line is drawn dashed in light gray:
            final PointLabelFormatter formatter = new PointLabelFormatter();
            // text size is given in sp, so we convert units:
            final float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, activity.getResources().getDisplayMetrics());
            formatter.getTextPaint().setTextSize(size);
            formatter.getTextPaint().setColor(Color.GRAY);
            labelFormatters[i] = new LineAndPointFormatter(Color.LTGRAY, null, null, formatter);
            labelFormatters[i].setLegendIconEnabled(false);
            Paint p = new Paint();
            p.setColor(Color.LTGRAY);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(6);
            p.setPathEffect(new DashPathEffect(new float[]{88, 40, 5}, 0));
            labelFormatters[i].setLinePaint(p);
            // ... and we set the label labeler:
            labelFormatters[i].setPointLabeler(labeler);

            // add the channel's series to the plot
            setChannelVisible(i, true);
        }
        gridFormatter = new LineAndPointFormatter(Color.DKGRAY, null, null, null);
        gridFormatter.setLegendIconEnabled(false);

        // Subscribe a redraw observer to the data source so that data changes
        // trigger a redraw of the plot:
        RedrawObserver obs = new RedrawObserver(this.plot);
        // Every notifyObservers call from the data thread results in a plot redraw.
        dataSource.subscribe(obs);
    }

    private String formatLabel(int channel, FixedSizeEditableXYSeries series, int index) {
        return channelNames[channel] + valueSuffixes[channel];
    }

    public void startDataThread() {
        Thread myThread = new Thread(dataSource, "DynamicXYDatasource");
        dataSource.running = true;
        myThread.start();
    }

    public void updateButtons(int selectedChannel, FloatingActionButton incAmp, FloatingActionButton decAmp,
                              FloatingActionButton incOffset, FloatingActionButton decOffset,
                              FloatingActionButton incTime, FloatingActionButton decTime) {

        // Only the upper bound of the channel index is checked. The time buttons do not depend on
        // the channel.
        if(selectedChannel < voltageIndices.length) {
            incAmp.setEnabled(voltageIndices[selectedChannel] < VOLTAGE_SCALES.length - 1);
            decAmp.setEnabled(voltageIndices[selectedChannel] > 0);
            incOffset.setEnabled(offsetIndices[selectedChannel] < OFFSET_STEPS.length - 1);
            decOffset.setEnabled(offsetIndices[selectedChannel] > 0);
        }
        incTime.setEnabled(timeBaseIndex < TIME_BASES.length - 1);
        decTime.setEnabled(timeBaseIndex > 0);
    }

    public void setChannelVisible(int channel, boolean visible) {
        if(visible) {
            // The oscillogram tag stands for the whole channel, which keeps a visible channel from
            // having its series added twice.
            if (PlotPatch.getSeries(plot, "TAG_OSZI_SERIES" + channel) == null) {
                plot.addSeries(arrowSeries[channel], arrowFormatters[channel]);
                plot.addSeries(oscSeries[channel],   oscFormatters[channel]);
                plot.addSeries(labelSeries[channel], labelFormatters[channel]);
                plot.addSeries(barFormatters[channel], barSeries[channel]);
            }
        } else {
            PlotPatch.removeSeries(plot, "TAG_OSZI_SERIES" + channel);
            PlotPatch.removeSeries(plot, "TAG_PFEIL_SERIES" + channel);
            PlotPatch.removeSeries(plot, "TAG_BALKEN_SERIES" + channel);
            PlotPatch.removeSeries(plot, "TAG_SCHRIFT_SERIES" + channel);
        }
    }

    public void changeTimeBase(int direction) {
        // The index is clamped to the table, so steps beyond either end keep the first or last
        // time base.
        timeBaseIndex = Math.max(0, Math.min(TIME_BASES.length - 1, timeBaseIndex + direction));
        plot.setDomainStepMode(StepMode.INCREMENT_BY_VAL);
        plot.setDomainStepValue(TIME_BASES[timeBaseIndex]);
        plot.setUserDomainOrigin(0);
        // The domain extends 0.8 division to the left of zero to make room for the arrow (-0.8 to
        // 0), the level bar (about -0.74) and the label (-0.4). Six divisions of signal follow
        // from zero.
        plot.setDomainBoundaries(-0.8*(TIME_BASES[timeBaseIndex]), +6*(TIME_BASES[timeBaseIndex]), BoundaryMode.FIXED);
        // Time bases up to 1 ms keep one decimal, so 0.5 shows as "0.5" and 1.0 as "1". Larger
        // ones show whole numbers.
        DecimalFormat df2 = new DecimalFormat(TIME_BASES[timeBaseIndex] <= 1.0 ? "###.#" : "0");
        timeBaseText = df2.format(TIME_BASES[timeBaseIndex]) + " ms/Div";
        plot.setTitle(timeBaseText + notifyText + playText );
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(df2);
        // The label x is given in time units, so it must follow every time base change to stay at
        // -0.4 division.
        labelSeries[0].setX(TIME_BASES[timeBaseIndex] * -0.4, 0);
        labelSeries[1].setX(TIME_BASES[timeBaseIndex] * -0.4, 0);
        labelSeries[2].setX(TIME_BASES[timeBaseIndex] * -0.4, 0);
        labelSeries[3].setX(TIME_BASES[timeBaseIndex] * -0.4, 0);
        plot.invalidate();
    }

    public void changeOffset(int direction, int selectedChannel) {
        if(selectedChannel < offsetIndices.length) {
            // The offset index is clamped like the time base, and the label point moves to the new
            // offset.
            offsetIndices[selectedChannel] = Math.max(0, Math.min(OFFSET_STEPS.length - 1, offsetIndices[selectedChannel] + direction));
            labelSeries[selectedChannel].setY(OFFSET_STEPS[offsetIndices[selectedChannel]], 0);
            plot.invalidate();
        }
    }

    public void setOffset(int index, int selectedChannel) {
        // The index is clamped, but the channel number is not checked here, and no redraw is
        // requested.
        offsetIndices[selectedChannel] = Math.max(0, Math.min(OFFSET_STEPS.length - 1, index));
        labelSeries[selectedChannel].setY(OFFSET_STEPS[offsetIndices[selectedChannel]], 0);
    }

    public void changeVoltageScale(int direction, int selectedChannel) {
        if(selectedChannel < voltageIndices.length) {
            voltageIndices[selectedChannel] = Math.max(0, Math.min(VOLTAGE_SCALES.length - 1, voltageIndices[selectedChannel] + direction));
            plot.invalidate();
        }
    }

    public void stop() {
        dataSource.stop();
        // This value marks playback as stopped for the run loop, which then skips playback cycles.
        playbackOffset = Integer.MAX_VALUE;
    }

    /*** Freezes the scroll position for the duration of one draw.
     */
    class PlotDrawListener implements PlotListener {
        @Override
        public void onBeforeDraw( Plot source, Canvas canvas) { drawPointer = scrollPointer; }
        @Override
        public void onAfterDraw(  Plot source, Canvas canvas) {}
    }

    private class RedrawObserver implements Observer {

        XYPlot plot;

        public RedrawObserver(XYPlot plot) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {
            plot.redraw(); // update display here
        }
    }

    /*** Sample data source of the four oscillogram channels. It tracks the min/max values
     * per draw in maxValues and minValues and scrolls the view in its own thread.
     */
    public class SDS implements SeriesDataSource, Runnable {

        double[] maxValues = new double[4];     // maximum scaled value per channel during the current draw
        double[] minValues = new double[4];     // minimum scaled value per channel during the current draw
        private long[] lastUpdateTimes = {0, 0, 0, 0}; // last time the auto amplification was re-evaluated
        private final int[] sampleSteps = {1, 1, 1, 1};       // auto amplification factor per channel

        private final double[] peakValues = new double[4];
        private volatile boolean running = false;
        int screenDensity;
        private int errorCount;

        public SDS(Context context) {
            screenDensity = SetupPreferenceActivity.getSampleRate(context);
            notifier = new NotifyingObservable();
        }

        /*** Shows the status text while the scroll position did not advance.
         */
        private void updateStatus(long oldPointer) {
            // The warning shows only while zero crossing tracking is on and the pointer did not
            // move during this cycle.
            if(oldPointer == scrollPointer && getActiveChannel() >= 0) {
                String msg = DeviceDiagnostics.chooseStringByLocale("Level above signal strength ", "Level über Signalstärke ");
                statusText.setText(msg); statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * This is six divisions of samples, using screenDensity as samples per second. For
         * example, 5 ms/div with 48000 gives 5 * 6 * 48000 / 1000 = 1440.
         */
        private int visibleSampleCount() { return (int) (TIME_BASES[timeBaseIndex] * 6 * screenDensity / 1000.0); }


        private final NotifyingObservable notifier;

        /*** Returns the channel that zero crossing detection follows.
         *
         * @return the channel 0-3 or -1 if zero crossing detection is disabled
         * 0 = playback left; 1 = playback right; 2 = recording left; 3 = recording right
         */
        private int getActiveChannel() {
            if(!AudioBuffer.zeroCrossEnabled) return -1;
            // The recording channels are followed when the microphone is the source or nothing is
            // playing. Otherwise the generator channels are followed.
            if(AudioBuffer.source == AudioBuffer.SignalSource.TS_MIC ||
                    ! AudioPlayerMgr.getInstance().playing) return (AudioBuffer.channel == 'L' ? 2 : 3);
            return (AudioBuffer.channel == 'L' ? 0 : 1);
        }

        /**
         * @return The X value at the given x index.
         */
        public Number getX2(int series, final int index) {
            if(sampleStride == 1) {
                return TIME_BASES[timeBaseIndex] * 6 * (index + 0.0) / getCount();
            } else {                        // points come in max/min pairs at the same position
                // With a stride, the points come in pairs (peak, trough) that share one x. For
                // example, index 4 and index 5 both map to position 4.5, so each pair draws as a
                // vertical stroke.
                return TIME_BASES[timeBaseIndex] * 6 * (index / 2 * 2 + 0.5) / getCount();
            }
        }

        /**
         * @return The Y value at the given x index.
         */
        public Number getY2(int series, final int index) {
            Number y = 0;
            try {
                // scrollPointer counts on the recording timeline, so the generator channels add
                // playbackOffset and latencyOffset to reach the matching sample in the playback
                // buffer. The run loop subtracts the same sum when it sets the pointer.
                long xPtr = drawPointer + index * sampleStride, xPlayPtr = xPtr + playbackOffset + latencyOffset, x;
                // This relies on the plot asking for index 0 first in each draw, so minValues and
                // maxValues cover exactly the points of the current frame.
                if (index == 0) {  // reset min/max at the start of each draw
                    maxValues[series] = minValues[series] = 0.0;
                }
                AudioBuffer streamer, output;
                switch(series) {
                    case 0:
                    case 1: streamer = AudioPlayerMgr.getInstance().streamer;
                        if (!AudioPlayerMgr.getInstance().playing || streamer == null) y = 0;
                        else {
                            y = streamer.getSample(activity, xPlayPtr, series == 0 ? 'L' : 'R', "OscPlayPL");
                            if (sampleStride != 1) {
                                // Even indices take the highest sample and odd indices the lowest
                                // within half a stride on either side. With stride 4, the window
                                // is x-2 to x+1.
                                if (index % 2 == 0) {  // find amplitude peaks
                                    for (x = xPlayPtr - sampleStride / 2; x < xPlayPtr + sampleStride / 2; x++) {
                                        final Number sample = streamer.getSample(activity, x, series == 0 ? 'L' : 'R', "OscPlayPL_1");
                                        if (sample.doubleValue() > y.doubleValue()) y = sample;
                                    }
                                } else {       // find negative amplitude peaks
                                    for (x = xPlayPtr - sampleStride / 2; x < xPlayPtr + sampleStride / 2; x++) {
                                        final Number sample = streamer.getSample(activity, x, series == 0 ? 'L' : 'R', "OscPlayPL_2");
                                        if (sample.doubleValue() < y.doubleValue()) y = sample; // max/min
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3: output = AudioRecordMgr.getInstance().output;
                        AudioRecordMgr.getInstance().output.getLength();
                        y = output.getSample(activity, xPtr, series == 2 ? 'L' : 'R',"OscRecRL");
                        if (sampleStride != 1) {
                            if (index % 2 == 0) {
                                for (x = xPtr - sampleStride / 2; x < xPtr + sampleStride / 2; x++) {
                                    final Number sampl = output.getSample(activity, x, series == 2 ? 'L' : 'R',"OscRecRL_1");
                                    if (sampl.doubleValue() > y.doubleValue()) y = sampl;
                                }
                            } else {
                                for (x = xPtr - sampleStride / 2; x < xPtr + sampleStride / 2; x++) {  // find loudest negative peak
                                    final Number sample = output.getSample(activity, x, series == 2 ? 'L' : 'R',"OscRecRL_2");
                                    if (sample.doubleValue() < y.doubleValue()) {
                                        y = sample;
                                    }
                                }
                            }
                        }
                        y.doubleValue();
                        break;
                }
                boolean hwVolMetering = ((recordingActive && (series == 2 || series == 3)) ||
                        (playbackActive && (series == 0 || series == 1)));
                // This maps the 16-bit sample range to percent, so 16384 gives 50 and -32768 gives
                // -100. It is then scaled and shifted by the channel's voltage and offset
                // settings.
                final double dScaledY = 100 * y.doubleValue() / 32768.0;
                maxValues[series] = Math.max(dScaledY, maxValues[series]);
                minValues[series] = Math.min(dScaledY, minValues[series]);

                // Without metering the trace is not amplified, and the label loses its factor
                // suffix.
                if (!hwVolMetering) {          // no auto amplification: plain scaled value
                    valueSuffixes[series] = ""; // reset axis label for that channel
                    return dScaledY * VOLTAGE_SCALES[voltageIndices[series]] + OFFSET_STEPS[offsetIndices[series]];
                }

                double scaledY = dScaledY *sampleSteps[series];
                double percentageTargetStep = sampleSteps[series];
                if (scaledY > 100 || scaledY < -100) {        // amplified value leaves the +/-100 range
                    // When the amplified value would leave the +/-100 band, the target becomes
                    // full scale over the raw sample. For example, y = 16384 gives 2, so the step
                    // drops to 2.
                    percentageTargetStep = 32768.0 / y.doubleValue();
                    if (!(percentageTargetStep > 0)) percentageTargetStep = - percentageTargetStep;
                }
                double dV = (scaledY < 0.0 ? - scaledY : scaledY);         // absolute peak of this channel
                peakValues[series] = (dV > peakValues[series] ? dV : peakValues[series]);

                Date t = Calendar.getInstance().getTime();
                // Every 2 seconds this channel's peak is cleared, and a peak below 50 resets the
                // target to 32768 over that peak, with a zero peak treated as 1.
                if(t.getTime() - lastUpdateTimes[series] > 2000) { // re-evaluate the amplification at most every 2 seconds
                    lastUpdateTimes[series] = t.getTime();
                    if (peakValues[series] < 50) percentageTargetStep = 32768.0 / (peakValues[series] == 0 ? 1 : peakValues[series]);
                    peakValues[series] = 0;
                }
                int[] possibleScaleSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
                int newStep = possibleScaleSteps[0];
                // The largest allowed step that is not above the target wins. A target of 7.3
                // gives 5. A target below 1 keeps step 1, and anything from 1000 up gives 1000.
                for (int i = 0; i < 10 && possibleScaleSteps[i] <= percentageTargetStep; i++) newStep = possibleScaleSteps[i];
                sampleSteps[series] = newStep;  // update the amplification factor for that channel

                // if "stereo linked" edit both if recording or playback is to be changed
                if (channelsLinked && (series == 0 || series == 1)) {
                    sampleSteps[1] = sampleSteps[0] = newStep;
                }
                if (channelsLinked && (series == 2 || series == 3)) {
                    sampleSteps[3] = sampleSteps[2] = newStep;
                }
                // formatLabel appends this suffix, for example " x5", to the channel name.
                valueSuffixes[series] = " x" + sampleSteps[series];
                return scaledY * VOLTAGE_SCALES[voltageIndices[series]] + OFFSET_STEPS[offsetIndices[series]];

            } catch (Exception e) {
                // A failed point is logged and drawn as 0.
                FileStorage.logError(activity, LOG_TAG, "6" + "0543 _series=" + series + " _index=" + index, e);
                return 0;
            }
        }

        /*** Returns the number of points in x-y plot.
         * @return number of samples in the domainMap boundary.
         */
        public int getCount() {
            // With stride 2, 1440 visible samples give 720 plot points.
            return visibleSampleCount() / sampleStride;
        }

        class NotifyingObservable extends Observable {
            @Override
            public void notifyObservers() {
                // java.util.Observable ignores notifyObservers unless the changed flag is set, so
                // setting it here makes every call reach the redraw observer.
                setChanged();
                super.notifyObservers();
            }
        }

        public void subscribe(Observer obs) {
            notifier.addObserver(obs);
        }

        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            // The loop runs until stop() clears this flag, which startDataThread sets before the
            // thread starts.
            long oldSysTime, newSysTime = System.nanoTime(), ms, oldMs = 0,  // nano time of the previous cycle, last notification
                    oldStatusMs = 0; // for screen updates
            int rate = SetupPreferenceActivity.getSampleRate(activity);
            int xPtrDelta;
            int fuzzyMatch = 120; // progress marker written to the error log
            while (running) {
                AudioBuffer streamer = null, output = null;
                try {
                    // This sleep gives roughly 30 scroll cycles per second.
                    Thread.sleep(33);
                    output = AudioRecordMgr.getInstance().output;
                    oldSysTime = newSysTime;
                    newSysTime = System.nanoTime();
                    // This is the number of samples that arrived since the last cycle. About 33 ms
                    // at 48000 gives roughly 1584.
                    xPtrDelta = (int) ((newSysTime - oldSysTime) * rate / 1000000000L);
                    Date t = Calendar.getInstance().getTime();
                    ms = t.getTime();
                    final long oldPointer = scrollPointer;
                    int windowLength = visibleSampleCount();

                    if(output != null && !paused) {
                        int stride = 1;
                        // Above 500 samples per division, points are read in strides. At 48000 and
                        // 20 ms/div, 960 samples gives stride 1 + 1 = 2. At 100 ms/div the stride
                        // is 9 + 1 = 10. At 10 ms/div, 480 samples keeps stride 1.
                        if (TIME_BASES[timeBaseIndex] * rate / 1000.0 > 500.0) stride = (int) (rate * TIME_BASES[timeBaseIndex] / 500000) + 1;
                        sampleStride = stride;

                        // === autoscroll ===
                        streamer = AudioPlayerMgr.getInstance().streamer;
                        if (AudioPlayerMgr.getInstance().playing) {
                            // The playback cycle is skipped while stop() has parked playbackOffset
                            // at Integer.MAX_VALUE, and while the streamer holds less than one
                            // second of samples. continue also skips the status update.
                            if (streamer == null || playbackOffset == Integer.MAX_VALUE || streamer.getLength() < rate) continue;
                            long latencyOffset = playbackOffset + OscilloscopePlot.this.latencyOffset;
                            long newXPlayPtr = streamer.getLength() - windowLength;
                            long streamerLengthDelta = newXPlayPtr - latencyOffset;
                            // If the playback end lies ahead of the recording end, the next cycle
                            // moves back and the crossing search window is widened by that
                            // difference, so the next cycle stays within recorded data.
                            long dlen = streamerLengthDelta - (output.getLength() - windowLength);
                            // try to keep next cycle in the prepared range
                            if (dlen > 0L ) windowLength = (int) (windowLength + dlen);
                            long nextCycle = Math.min(newXPlayPtr, newXPlayPtr - dlen);
                            if (AudioBuffer.zeroCrossEnabled) {
                                nextCycle = streamer.findCrossing(windowLength);
                            }
                            if (nextCycle == AudioBuffer.notFound) continue; // no crossing found, skip this cycle

                            long playBack = nextCycle - latencyOffset;
                            // The pointer only moves forward, so a crossing found behind the
                            // current view is ignored and the previous frame stays.
                            if (playBack > scrollPointer) {
                                notifyText = " Ntf " + (ms - oldMs) + "ms. ptrR+=" + (playBack - scrollPointer);
                                playText = " ptrplay=" + (scrollPointer + latencyOffset);
                                plot.setTitle(timeBaseText + notifyText + playText );        // after jumping forward
                                scrollPointer = playBack;
                                oldMs = ms;
                                notifier.notifyObservers();
                            }
                        } else if(AudioBuffer.zeroCrossEnabled) {
                            fuzzyMatch = 116;
                            long nextCycle = output.findCrossing(windowLength);
                            if (nextCycle != AudioBuffer.notFound) {
                                if (nextCycle > scrollPointer ) {
                                    scrollPointer = nextCycle;
                                    notifier.notifyObservers();
                                }
                            }
                        } else {
                            fuzzyMatch = 114;
                            long recEnd = output.getLength() - windowLength;
                            long newXRecPtr = scrollPointer + xPtrDelta;
                            // The recording view follows the clock but is kept within 8192 samples
                            // of the end window. If it runs past the end or falls further behind,
                            // it restarts 2048 samples before the end.
                            if (newXRecPtr > recEnd
                                    || newXRecPtr < recEnd - 8192L) {
                                newXRecPtr = recEnd - 2048L;      // jump back near the end of the recording
                            }
                            scrollPointer = newXRecPtr;
                            notifier.notifyObservers();
                        }
                        fuzzyMatch = 49;
                        if (ms - oldStatusMs > 250) {
                            oldStatusMs = ms;
                            // The status text is a view, so it is changed on the UI thread and at
                            // most every 250 ms.
                            activity.runOnUiThread(() -> updateStatus(oldPointer));
                        }
                    }
                } catch (Exception e) {
                    // At most 10 errors are logged, so a failure that repeats every cycle cannot
                    // flood the log. fuzzyMatch tells how far the cycle got and is written as a
                    // character.
                    if (errorCount++ < 10) FileStorage.logError(activity, LOG_TAG, "34530 cLog=" + (char) fuzzyMatch + " ", e);
                }
            }
        }
    }

    public interface SeriesDataSource {
        // requests a number for the X value of the series and index:
        Number getX2(final int series, final int index);
        // requests a number for the Y value of the series and index:
        Number getY2(final int series, final int index);
        // returns the size/length of the series:
        int getCount();
    }

    /*** SeriesAdapter is a Proxy class that exposes methods from a SeriesDataSource instance
     */
    static class SeriesAdapter implements XYSeries {
        private final SeriesDataSource source;
        private final int seriesIndex;
        private final String title;
        private final String tag;

        public SeriesAdapter(SeriesDataSource source, int seriesIndex, String title, String tag) {
            this.source = source;
            this.seriesIndex = seriesIndex;
            this.title = title;
            this.tag = tag;
        }
        @Override public String getTag() { return tag;  }
        @Override public String getTitle() {
            return title;
        }
        @Override       public Number getX(int index) {
            return source.getX2(seriesIndex, index);
        }
        @Override       public Number getY(int index) {
            return source.getY2(seriesIndex, index);
        }
        @Override       public int size() { return source.getCount();    }
    }

    /*** Data source supplying the arrow shape marking offset and voltage scale of a channel.
     */
    public class ArrowShapeSource implements SeriesDataSource {
        int[] shapeX = { -80,    0, -10,  -75, -75, -10,     0 };
        int[] shapeY = {   0,    0, 100,  100, -100, -100, 0};
        public Number getX2(int series, int index) {
            // Shape x runs from -80 to 0 percent of one division, placing the arrow in the margin
            // left of zero.
            return shapeX[index] / 100.0 * TIME_BASES[timeBaseIndex];
        }
        /**
         * The arrow spans +/-100 scaled and shifted like the trace, so its height shows the
         * voltage scale. At scale 0.5 and offset 20, it spans -30 to 70.
         */
        public Number getY2(int series, int index) { return    shapeY[index]  * VOLTAGE_SCALES[voltageIndices[series]] + OFFSET_STEPS[offsetIndices[series]]; }
        public int getCount() {  return shapeX.length; }
    }

    /*** Data source supplying a bar from the minimum to the maximum value of a channel.
     */
    public class ReferenceLineSource implements SeriesDataSource {
        /**
         * Each channel's bar is shifted by 0.005 division so the four bars sit side by side near
         * -0.74 division.
         */
        public Number getX2(int series, int index) { double steps = series * 0.005;
            return (steps - 0.74) * TIME_BASES[timeBaseIndex]; }
        public Number getY2(int series, int index) {
            // index 0 is the lower border, index 1 the upper border
            double min = dataSource.minValues[series] * VOLTAGE_SCALES[voltageIndices[series]],
                    max = dataSource.maxValues[series] * VOLTAGE_SCALES[voltageIndices[series]];
            // The bar uses the same scale and offset as the trace, so it covers the trace's range
            // in the current frame.
            return (index == 0 ? min : max) + OFFSET_STEPS[offsetIndices[series]];
        }
        public int getCount() {  return 2; }
    }
}
