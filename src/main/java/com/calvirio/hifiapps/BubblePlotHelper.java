/*
 * Lets the user move speaker markers on an XYPlot room view, by dragging on the plot or with nudge
 * buttons, and grows or shrinks the room limits as the markers move. The shared state is a Spinner
 * whose adapter holds BubbleItem entries. Each even index is a movable point, and each item's
 * RoomConfig carries the room limits maxX, maxY and maxH in millimetres plus the cachedPosition
 * slot. After any move, redrawPlot draws the triangle through the points, adjustAxisRange may
 * change the limits, and the plot boundaries are then reset from those limits in whole metres.
 * populateSpinner must run first, because every other helper casts the spinner's adapter to
 * ArrayAdapter<BubbleItem>.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.BubbleSeries;
import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import app.core.DeviceDiagnostics;
import dsp.RoomConfig;
import dsp.RoomConfig.SpatialPosition;
import dsp.RoomConfig.Speaker;

public class BubblePlotHelper {

    /**
     * Grows or shrinks the room limits of all even-index items so their points stay inside with
     * some margin. It returns 1 when a limit was enlarged, -1 when it zoomed in and 0 when nothing
     * changed; when both the floor and height axes change, the height result is returned. Example:
     * limits of 4000 mm and a point at x=3700 give xfl=3701, and since 4000-500 < 3701 the floor
     * limit becomes 5000. With limits of 8000 and the farthest point at 3000, 8000-2000 > 3001, so
     * the limit drops to 7000.
     */
    public static int adjustAxisRange(Spinner spinSpeakerPoints) {

        int xfl=1, yfl=1;     // largest x/y and height coordinate of the points in mm (+1)
        int xzm=2000, yzm=2000, hzm=2000;     // largest room ranges of the points
        int xft=20000, yft=20000, hft=20000;     // smallest room ranges of the points
        RoomConfig m;

        ArrayAdapter<BubbleItem> adapter = (ArrayAdapter<BubbleItem>) spinSpeakerPoints.getAdapter();
        for ( int i = 0; i < adapter.getCount(); i+=2)
        {
            BubbleItem b = adapter.getItem(i);
            xfl = Math.max (xfl, b.point.xMm+1);
            // Both x and y feed the single value xfl because, whenever the floor limits change,
            // xft and yft are given the same value.
            xfl = Math.max (xfl, b.point.yMm+1);
            yfl = Math.max (yfl, b.point.hMm+1);
            // Each stored limit is clamped into 2000..20000 mm before the min/max tracking, so any
            // limit written back stays in that band.
            int x = Math.max(2000, Math.min(20000, b.measurement.maxX));
            int y = Math.max(2000, Math.min(20000, b.measurement.maxY));
            int z = Math.max(2000, Math.min(20000, b.measurement.maxH));
            xft = Math.min(xft,x);
            yft = Math.min(yft,y);
            hft = Math.min(hft,z);
            xzm = Math.max (xzm, x);
            yzm = Math.max (yzm, y);
            hzm = Math.max (hzm, z);
        }

        int change=0;
        if (Math.min (xft, yft)-500<xfl) { // data point is near min range --> enlarge room range
            // Integer division rounds down to a whole metre before adding one: a smallest limit of
            // 4700 gives 1000 + 4000 = 5000, capped at 20000.
            xft = Math.min(20000, 1000 + Math.min (xft, yft) / 1000 * 1000);
            yft = xft;
            change = 1;
        }
        else if (Math.max(xzm,yzm)-2000> xfl) { // data point far below range --> zoom in
            // Zooming in steps down by one metre from the rounded largest limit: 8700 gives 8000 -
            // 1000 = 7000, and it never goes below 2000.
            xft = Math.max (2000, Math.max (xzm, yzm)/1000*1000- 1000);
            yft = xft;
            change = -1;
        }
        // Height uses the same thresholds against yfl, the largest height plus one, and its result
        // overwrites change from the floor axis.
        if (hft-500<yfl) { // data point is near min range --> enlarge room range
            hft =  Math.min (20000, hft/1000*1000+ 1000);
            change = 1;
        }
        else if (hzm-2000>yfl) { // data point far below range --> zoom in
            hft =  Math.max (2000, hzm/1000*1000- 1000);
            change = -1;
        }

        if (change!=0) // make range changes permanent
        {
            // All three limits are written into every even-index item, even when only one axis
            // changed, so all points share one room size.
            for ( int i = 0; i < adapter.getCount(); i+=2)
            {
                BubbleItem b = adapter.getItem(i);
                m = b.measurement;
                m.maxX = xft;
                m.maxY = yft;
                m.maxH = hft;
            }
        }

        return change;
    }

    /**
     * Spinner entry that pairs a display label with its plotted series, a channel number, the
     * movable point and the RoomConfig holding the room limits and the cachedPosition slot;
     * toString supplies the text that ArrayAdapter shows.
     */
    public static class BubbleItem {
        String label;
        BubbleSeries series;
        int channel;
        SpatialPosition point;
        RoomConfig measurement;

        BubbleItem (String label, BubbleSeries series, int channel, SpatialPosition point, RoomConfig measurement) {
            this.label = label;
            this.series = series;
            this.channel = channel;
            this.point = point;
            this.measurement = measurement;
        }

        public String toString() {return this.label;}
    }

    /**
     * One click handler serves six buttons, told apart by the view ids passed to the constructor;
     * each click moves the current position of the selected spinner item and then redraws the
     * plot.
     */
    public static class NudgeClickListener implements View.OnClickListener {
        XYPlot plot;
        Activity activity;
        Spinner spinner;
        final int buttonLeft, buttonRight, buttonUp, buttonDown, buttonMinus, buttonPlus;

        NudgeClickListener(Activity activity, XYPlot plot, Spinner spinner, Button btnReset,
                           int  buttonLeft,  int  buttonRight,  int  buttonUp,  int  buttonDown, int  buttonPlus, int  buttonMinus) {

            Hashtable<Integer, PointF> memoryCursors = new Hashtable<Integer, PointF>();
            this.activity=activity;
            this.plot = plot;
            this.spinner = spinner;
            this.buttonLeft = buttonLeft;
            this.buttonRight = buttonRight;
            this.buttonUp = buttonUp;
            this.buttonDown = buttonDown;
            this.buttonPlus = buttonPlus;
            this.buttonMinus = buttonMinus;
        }

        /**
         * The step depends on the spinner position: even indices move by 10 and odd ones by 100,
         * in the same millimetre units the touch drag passes to moveBy. Plus and minus change the
         * fourth moveBy argument by a tenth of the step, that is 1 or 10. Left and right change
         * the first argument, and up and down change the second, with up positive.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            int mul=1;
            int dX=0, dY=0, dT=0;

            int idx = spinner.getSelectedItemPosition();
            BubbleItem b = (BubbleItem) spinner.getSelectedItem();

            if (idx%2==0) mul*=10;
            else mul*=100;

            if (id == buttonLeft) dX = -mul;
            else if (id == buttonRight) dX = mul;
            else if (id == buttonUp) dY = mul;
            else if (id == buttonDown) dY = -mul;
            else if (id == buttonMinus) dT = -mul/10;
            else if (id == buttonPlus) dT = mul/10;

            SpatialPosition s = b.measurement.getCurrentPosition(activity);
            s.moveBy(dX,dY,0,dT,b.series,b.channel);

            // shift plot range if object gets too close to range edge
            redrawPlot (activity, plot, spinner);
            // adjustAxisRange may rewrite maxX and maxY, so it has to run before the boundary
            // calls below read them.
            adjustAxisRange(spinner);

            // set boundary only after update of current speaker in the list
            plot.setDomainBoundaries(0, b.measurement.maxX/1000, BoundaryMode.FIXED);
            // The limits are divided by 1000 in integer arithmetic, so a 5500 mm room shows 0..5 m
            // on the axis.
            plot.setRangeBoundaries(0, b.measurement.maxY/1000, BoundaryMode.FIXED);

            // The crosshair is drawn after refreshPlot, so it sits on top of the refreshed plot;
            // it is drawn only when tag holds a SpatialPosition.
            b.measurement.refreshPlot(plot);
            // plot update with crosshair
            Object o = b.measurement.tag;
            if (o !=null) {
                SpatialPosition p = (SpatialPosition) o;
                RoomConfig.plotCross(plot, p);
            }
            if (b.measurement.getCurrentPosition(activity) instanceof Speaker)
            {
            }
        }
    }
    //region spinner
    public static void populateSpinner( Activity activity, Spinner spin, BubbleItem... items)
    {
        // The order of the arguments becomes the spinner index, which the other helpers read at
        // even positions 0, 2 and 4.
        List<BubbleItem> list = new ArrayList<BubbleItem>();
        for (BubbleItem i : items) list.add(i);
        ArrayAdapter<BubbleItem> dataAdapter = new ArrayAdapter<BubbleItem>(activity, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        spin.setAdapter(dataAdapter);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                           // copy the old point to the temp. memory
                                           public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                                               BubbleItem b = (BubbleItem) spin.getSelectedItem();
                                               // Each selection records the item's point as
                                               // cachedPosition; a touch drag moves the selected
                                               // item only while that slot is non-null.
                                               b.measurement.cachedPosition = b.point;
                                           }
                                           public void onNothingSelected(AdapterView<?> arg0) {  }
                                       }
        );
    }

    /**
     * Rebuilds the series from scratch with up to four speakers, looked up by the characters '1'
     * to '4'. Speakers that are absent are skipped. Any speaker whose x or y lies beyond the room
     * limits is reset to 0,0 in place before it is added with the label "W".
     */
    public static void drawBubbles( Activity activity, BubbleSeries series, RoomConfig m, XYPlot plot) {
        SpatialPosition p=null;

        series.removeAllBubbles();
        char[] positions= {'1','2','3','4'};
        for (int i : new int[]{0,1,2,3}) {
            p=m.getSpeaker(positions[i],false);
            if (p==null) continue;
            // plot speaker > out of range?
            if (p.xMm>m.maxX || p.yMm>m.maxY) p.xMm = p.yMm =0;
            // plot speaker
            RoomConfig.addBubblePoint( activity, plot, p, series, "W");
        }

    }
    //endregion

    //region plot
    private static void redrawPlot (Activity activity, XYPlot plot, Spinner spinner) {
        // Draws a triangle through the points at indices 0 and 2, plus the point at index 4 when
        // the adapter holds at least six items. With six items c is 3; with five items c is 2 and
        // the third corner is null. At least three items must be present.
        ArrayAdapter<BubbleItem> b = (ArrayAdapter<BubbleItem>) spinner.getAdapter();
        int c=b.getCount()/2;
        RoomConfig.plotTriangle( plot, ((BubbleItem) b.getItem(0)).point,
                ((BubbleItem) b.getItem(2)).point,
                (c<3?null:((BubbleItem) b.getItem(4)).point));
    }

    /**
     * Drag handler for the plot: a press selects the even-index item nearest the touch, and later
     * moves shift that item's current position by the finger's travel, converted from plot metres
     * to millimetres. touchState is 1 while a drag is active and 0 otherwise.
     */
    public static class PlotTouchListener implements View.OnTouchListener {
        int touchState=0;
        XYPlot plot;
        Activity activity;
        Spinner spinner;
        BubbleItem selectedItem;
        TextView hintView;
        PointF touchPoint;
        float pinchSpan;

        PlotTouchListener( Activity activity, Spinner spinner, Button btnReset, TextView buttonXY, XYPlot plot, TextView hintView)
        {
            this.plot = plot;
            this.activity = activity;
            this.spinner = spinner;
            this.hintView = hintView;
        }
        /**
         * Compares straight-line distances in metres between the touch, already in series
         * coordinates, and each point converted from millimetres. Because the test is strict, the
         * first of several equal distances wins. Each new best candidate also gets its
         * cachedPosition set, so earlier candidates keep that slot set too. On an empty adapter
         * sel stays 0 and selectedItem keeps its previous value.
         */
        void selectNearestItem(float x, float y) {
            double d, dMin=9999999;
            int sel = 0;
            ArrayAdapter<BubbleItem> a = (ArrayAdapter<BubbleItem>) spinner.getAdapter();
            for (int i = 0; i < a.getCount(); i+=2) {
                BubbleItem b = a.getItem(i);
                d = Math.sqrt(DeviceDiagnostics.square(x-b.point.xMm/1000.0)+ DeviceDiagnostics.square(y-b.point.yMm/1000.0));
                if (d<dMin) {
                    dMin = d;
                    sel = i;
                    selectedItem = b;
                    // store undo position
                    b.measurement.cachedPosition = b.point;
                }
            }
            spinner.setSelection(sel,true);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (hintView!=null)
                hintView.setVisibility(View.GONE);

            String log1 = "onTouchXY x,y="+event.getX()+" "+event.getY()+" ";
            // Masking with 0xff removes the pointer index bits, so multi-touch actions match the
            // plain constants.
            switch (event.getAction()& 0xff) {
                case MotionEvent.ACTION_MOVE:
                    if (touchState==1) {
                        PointF old = touchPoint;
                        Number x = plot.screenToSeriesX(event.getX());
                        Number y = plot.screenToSeriesY(event.getY());
                        touchPoint = new PointF(x.floatValue(), y.floatValue());
                        log1+="ACTION_MOVE firstFinger=("+touchPoint.x+", "+touchPoint.y + ")";
                        if (selectedItem!=null && selectedItem.measurement.cachedPosition != null) {
                            // convert the movement from m to mm
                            int x1 = (int) (1000 * (touchPoint.x - old.x));
                            int y1 = (int) (1000 * (touchPoint.y - old.y));

                            BubbleItem cur = (BubbleItem) spinner.getSelectedItem();

                            SpatialPosition pos = selectedItem.measurement.getCurrentPosition(activity);
                            pos.moveBy(x1, y1, 0, 0, selectedItem.series, selectedItem.channel);

                            redrawPlot (activity, plot, spinner);

                            // When the room limits change, the plot scale changes under the
                            // finger. Clearing cachedPosition and touchState makes further moves
                            // do nothing until the next press.
                            if (adjustAxisRange(spinner)!=0) { // data point beyond border
                                selectedItem.measurement.cachedPosition=null; // avoid 2nd move
                                touchState = 0; // nothing more to do
                            }

                            plot.setDomainBoundaries(0, selectedItem.measurement.maxX/1000, BoundaryMode.FIXED);
                            plot.setRangeBoundaries(0, selectedItem.measurement.maxY/1000, BoundaryMode.FIXED);

                            // plot update with crosshair
                            if (selectedItem.measurement.tag!=null)
                                RoomConfig.plotCross(plot, (SpatialPosition)selectedItem.measurement.tag);

                            plot.redraw();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    log1+="ACTION_UP";
                    touchState=0;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Screen coordinates are converted to series values in metres, so they can be
                    // compared with point coordinates divided by 1000.
                    Number x = plot.screenToSeriesX(event.getX());
                    Number y = plot.screenToSeriesY(event.getY());
                    touchPoint = new PointF(x.floatValue(), y.floatValue());
                    // select the nearest speaker to the touch event and keep it as "selected" and remember current speaker position
                    selectNearestItem (x.floatValue(), y.floatValue());
                    Objects.toString(selectedItem.measurement.cachedPosition);
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Records the distance in pixels between the first two pointers when a second
                    // finger lands.
                    pinchSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any extra finger ends the drag, so a new press is needed to move
                    // again.
                    touchState=0;
                    break;
            }
            // Returning true consumes every event, which keeps the MOVE and UP events of the
            // gesture coming after DOWN.
            return true;
        }
    }
    //endregion
}
