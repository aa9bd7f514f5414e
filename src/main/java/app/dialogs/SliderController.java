/*
 * Turns a SeekBar into a spring-centred jog control whose thumb sets a rate of change, not the
 * value itself. Deflecting the thumb from its rest position starts a background Ticker thread,
 * which every 200 ms nudges `value` according to how far the thumb is from centre. Releasing the
 * thumb snaps it back and stops the thread. Each change is shown in an optional text view on the
 * UI thread. The listener is told at most once per intervalMs, plus a final call marked ended on
 * release. The `running` flag and the `ticker` field are shared between the UI thread and the
 * ticker thread.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.DeviceDiagnostics;

public class SliderController {
  Activity activity;
  public SeekBar seekBar;
  TextView valueView, labelView;
  String labelText;
  /**
   * Value bounds and increment; in LOG mode `step` is a multiplier rather than an increment.
   */
  double min, step, max;
  public double value;
  int intervalMs;
  String format;
  public ValueListener listener;
  String[] labels;
  double[] values;
  int index;
  ScaleMode mode;
  boolean running;
  Ticker ticker;

  enum ScaleMode {LIN, LOG, VEC}

  public interface ValueListener {void onValueChanged(SeekBar seekBar, double value, String text, boolean ended);}

  /**
   * Each loop pass reads the thumb's deflection, changes `value` by the mode's rule, then posts a
   * UI refresh and listener notification.
   */
  class Ticker implements Runnable {
    boolean pendingNotify = false; long lastVibrate, lastNotify;
    public void run() {
      lastNotify = SystemClock.uptimeMillis();
      boolean first = true;
      // Stops at release, where an owed throttled notification is dropped; the ended call
      // carries the final value. A ticker replaced by a newer one stops.
      while (running && ticker == this) {
        double valMult = 1;
        double valAdd = 0;
        // Progress 9–10 multiplies by step⁵, 0–1 divides by step⁵, 6–8 multiplies by step and 2–4
        // divides by it; progress 5 leaves valMult at 1. For example, step 1.1 at progress 7 turns
        // 10 into 11, clamped to [min, max].
        if (mode == ScaleMode.LOG) {
          if (seekBar.getProgress() > 8) {
            valMult = step*step*step*step*step;
          } else if (seekBar.getProgress() < 2) {
            valMult = 1/(step*step*step*step*step);
          } else if (seekBar.getProgress() >= 6) {
            valMult = step;
          } else if (seekBar.getProgress() <= 4) {
            valMult = 1/step;
          }
          value = Math.max(min, Math.min(max, value*valMult));
        } else if (mode == ScaleMode.LIN || mode == ScaleMode.VEC) {
          int moveDir = 0;
          if (seekBar.getProgress() < 5) {moveDir = -1;}
          else if (seekBar.getProgress() > 5) {moveDir = 1;}
          // Distance from centre is 0–5 and maps to steps: 1 gives one step at most every 600 ms
          // with a vibration, 2 gives one step, 3 gives two, and 4–5 give five.
          int moveAmt = Math.abs(seekBar.getProgress()-5)/1;
          if (moveAmt == 1) {
            Vibrator vi = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vi.vibrate(100);
            long t = SystemClock.uptimeMillis();
            if (t - lastVibrate > 600) {lastVibrate = t; moveAmt = moveDir;} else moveAmt = 0;
          }
          else if (moveAmt == 2) {moveAmt = moveDir;}
          else if (moveAmt == 3) {moveAmt = moveDir*2;}
          else if (moveAmt >= 4) {moveAmt = moveDir*5;}
          else {moveAmt = 0;}
          if (mode == ScaleMode.LIN) {
            valAdd = step;
            int range = (int) ((max - min) / step);
            // Ranges of at least 100 steps speed up far deflections, so two steps become five and
            // five become twenty. For example, 0..100 with step 0.5 is a range of 200, and
            // progress 0 subtracts 10 per pass.
            if (range >= 100 && moveAmt == moveDir*2) {
              moveAmt = moveDir*5;
            } else if (range >= 100 && moveAmt == moveDir*5) {
              moveAmt = moveDir*20;
            }
            valAdd *= moveAmt;
            value = Math.max(min, Math.min(max, value+valAdd));
          } else if (mode == ScaleMode.VEC) {
            valAdd = 0;
            index = Math.max(0, Math.min(values.length, index+moveAmt));
            value = values[index];
          }
        }
        // A post happens only when a change was computed this pass or a throttled notification is
        // still owed.
        if (valAdd != 0 || valMult != 1 || pendingNotify) {
          activity.runOnUiThread(new Runnable() {
            public void run() {
              updateValueView();
              long time = SystemClock.uptimeMillis();
              if (listener != null) {
                if (!running || ticker != Ticker.this) {
                  pendingNotify = false;
                } else if (time - lastNotify > intervalMs) {
                  lastNotify = time;
                  pendingNotify = false;
                  listener.onValueChanged(seekBar, value, formatValue(), false);
                } else {
                  pendingNotify = true;
                }
              }
            }
          });
          // The first posted change adds 400 ms to the usual 200, so repetition begins only after
          // a pause.
          DeviceDiagnostics.sleepQuietly(first ? 400 : 0);
          first = false;
        }
        DeviceDiagnostics.sleepQuietly(200);
      }
    }
  }

  public SliderController(Activity activity, View parent, int seekBarId, double _min, double _max, double _value, double _step, int valueViewId, int labelViewId,
      int intervalMs, String format, int labelTextId, ValueListener listener) {
    this.activity = activity;
    seekBar = parent.findViewById(seekBarId);
    this.valueView = valueViewId == 0 ? null : parent.findViewById(valueViewId);
    this.labelView = labelViewId == 0 ? null : parent.findViewById(labelViewId);
    this.labelText = labelTextId == 0 ? null : activity.getString(labelTextId);
    min = _min;
    max = _max;
    value = _value;
    this.intervalMs = intervalMs;
    this.format = format;
    this.listener = listener;
    // A step of 0 defaults to 1% of the range, e.g. 0..50 gives 0.5.
    step = _step == 0 ? (max-min) * 0.01 : Math.abs(_step);
    // a negative step selects multiplicative (logarithmic) stepping
    mode = _step < 0 ? ScaleMode.LOG : ScaleMode.LIN;
    initSeekBar();
  }

  private void initSeekBar() {
    // Progress runs from 0 to 10 with 5 as the neutral centre, so progress is a deflection, not
    // the value.
    seekBar.setMax(10);
    seekBar.setProgress(5);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // A drag fires many progress events, so a thread is started only when none is running.
        if (ticker == null || !running) {
          ticker = new Ticker();
          running = true;
          new Thread(ticker).start();
        }
      }
      public void onStopTrackingTouch(SeekBar bar) {
        // The thumb snaps back to centre; clearing `running` makes the ticker exit at its next
        // loop check.
        bar.setProgress(5);
        running = false;
        if (listener != null) listener.onValueChanged(seekBar, value, formatValue(), true);
      }
      public void onStartTrackingTouch(SeekBar bar) {
        showLabel();
      }
    });
    updateValueView();
  }

  public String formatValue() {
    try {
      // VEC mode formats the label at `index` instead of the number; any formatting failure
      // returns an error text that includes the format string.
      return mode == ScaleMode.VEC ? String.format(format, labels[index]) : String.format(format, value);
    } catch (Exception e) {
      return "Err 35234 \"" + format + "\"";
    }
  }

  public void updateValueView() {
    if (valueView != null) valueView.setText(formatValue());
  }

  public void showLabel() {
    if (labelView != null && labelText != null) {
      labelView.setText(labelText);
    }
  }
}
