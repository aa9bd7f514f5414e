/*
 * Frameless dialog for editing a Measurement's memo, description and colour, with a button that
 * opens MeasurementRoomDialog on top of it. The colour is held in the red, green and blue fields
 * and shown in three places kept in step: two-character hex text fields, seek bars and a preview
 * view. OK writes the fields back and saves the measurement, Cancel only closes, and both then
 * notify the host through OnMeasurementDialogListener. The host must implement that listener and
 * must be a ResponseActivity. The measurement must come from newInstance, because onCreateView
 * reads it.
 */
package com.calvirio.hifiapps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import app.core.DeviceDiagnostics;
import app.dialogs.DialogHelper;
import dsp.Measurement;

@SuppressWarnings("ConstantConditions")
public class MeasurementDialogFragment extends DialogFragment {
  private OnMeasurementDialogListener listener;

  Measurement measurement;
  private EditText memoField, descriptionField, rgbEdits[];
  private SeekBar[] colorSeekBars;
  private View colorPreview;
  private int red, blue, green;

  /**
   * Parses a hex colour string and pushes the channels into the fields, the preview and the seek
   * bars. Null or unparseable input returns with everything unchanged; for example, while one hex
   * field holds a single digit, "#A" + "B2" + "C3" is one digit short and fails to parse.
   */
  private void applyHexColor(String hcol) {
    if (hcol == null) {
      return;
    }
    try {
      int c = Color.parseColor(hcol);
      red = Color.red(c);
      green = Color.green(c);
      blue = Color.blue(c);
      colorPreview.setBackgroundColor(getSelectedColor());
      colorSeekBars[0].setProgress(red);
      colorSeekBars[1].setProgress(green);
      colorSeekBars[2].setProgress(blue);
    } catch (IllegalArgumentException ex) {
    }
  }
  private int getSelectedColor() {
    // The result is always opaque, because Color.rgb sets full alpha.
    return Color.rgb(red, green, blue);
  }

  /**
   * Adds the room dialog as a plain fragment into the activity's content view, inside a
   * transaction with an open transition, and hands it the same measurement.
   */
  private void openRoomDialog(FragmentActivity activity, View v) {
    FragmentManager manager = activity.getSupportFragmentManager();
    MeasurementRoomDialog md = MeasurementRoomDialog.newInstance("","", measurement, activity);
    FragmentTransaction ft = manager.beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // fragment open transition
    ft.add(android.R.id.content, md).commit();
  }

  /**
   * Creates a new instance of the fragment with the given arguments.
   *
   * @return A new instance.
   */
  public static MeasurementDialogFragment newInstance(String param1, String param2, Measurement m, FragmentActivity activityContext) {

    MeasurementDialogFragment fragment = new MeasurementDialogFragment();
    // Create the Bundle to store the arguments.
    Bundle b = new Bundle();
    b.putString("param1", param1);
    b.putString("param2", param2);
    // The measurement travels in the arguments, which onCreate reads back, and also in the field
    // for use right after construction.
    b.putSerializable("arg_msrmnt", m);
    // Make the Bundle the arguments of the fragment.
    fragment.setArguments(b);
    fragment.measurement = m;
    return fragment;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnMeasurementDialogListener)
    {
      this.listener = (OnMeasurementDialogListener)context;
    }
    else
    {
      throw new RuntimeException(context.toString() + " must implement OnMeasurementDialogListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // read the fragment arguments
    if (getArguments() != null)
    {
      String param1 = getArguments().getString("param1");
      String param2 = getArguments().getString("param2");
      // Replaces the measurement set by newInstance with the one stored in the arguments.
      measurement = (Measurement) getArguments().getSerializable("arg_msrmnt");
    }

    // A theme of 0 keeps the default theme for the chosen style.
    setStyle(STYLE_NO_FRAME, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // View created by layout inflater
    View v = inflater.inflate(com.calvirio.lt_delay.R.layout.fragment_measurement_dialog, container, false);
    TextView textViewMDlgTitle = (TextView)v.findViewById(com.calvirio.lt_delay.R.id.textViewMDlgTitle);
    textViewMDlgTitle.setText(measurement.getTitle(false)+" "+measurement.getSubtitle());
    memoField = v.findViewById(com.calvirio.lt_delay.R.id.editTextMDlgMemo);
    descriptionField = v.findViewById(com.calvirio.lt_delay.R.id.editTextMDlgDescription);
    colorSeekBars = new SeekBar[3];
    rgbEdits = new EditText[3];
    rgbEdits[0] = v.findViewById(com.calvirio.lt_delay.R.id.editTextMDlgColorR);
    rgbEdits[1] = v.findViewById(com.calvirio.lt_delay.R.id.editTextMDlgColorG);
    rgbEdits[2] = v.findViewById(com.calvirio.lt_delay.R.id.editTextMDlgColorB);
    colorSeekBars[0] = v.findViewById(com.calvirio.lt_delay.R.id.seekBarMDlgColorR);
    colorSeekBars[1] = v.findViewById(com.calvirio.lt_delay.R.id.seekBarMDlgColorG);
    colorSeekBars[2] = v.findViewById(com.calvirio.lt_delay.R.id.seekBarMDlgColorB);
    colorPreview = v.findViewById(com.calvirio.lt_delay.R.id.viewMDlgColorPreview);
    // The colour and the field texts are set before the listeners below are attached, so these
    // first updates trigger no listener.
    applyHexColor(measurement.color);
    memoField.setText(measurement.memo);
    descriptionField.setText(measurement.description);
    for (int i = 0; i < 3; i++) {
      // Each hex field accepts at most two characters, which is one colour channel.
      rgbEdits[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
      try {
        // For "#A1B2C3" with i=1 this gives "B2". A null or short color falls back to "00".
        rgbEdits[i].setText(measurement.color.substring(1 + 2 * i, 3 + i * 2));
      } catch (Exception ex) {
        rgbEdits[i].setText("00");
      }
      rgbEdits[i].addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          // Every edit rebuilds the full colour from all three fields, not only from the field
          // that changed.
          String hcol = "#" + rgbEdits[0].getText() + rgbEdits[1].getText() + rgbEdits[2].getText();
          applyHexColor(hcol);
        }
      });
      colorSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // The same logic is attached to all three bars, and the bar's id tells which channel
          // moved. That channel's field gets two upper-case hex digits (10 becomes "0A"), and
          // setting that text fires the field's watcher.
          if (seekBar.getId() == colorSeekBars[0].getId()) {
            red = colorSeekBars[0].getProgress();
            rgbEdits[0].setText(String.format(Locale.ENGLISH, "%02X", red));
          } else if (seekBar.getId() == colorSeekBars[1].getId()) {
            green = colorSeekBars[1].getProgress();
            rgbEdits[1].setText(String.format(Locale.ENGLISH, "%02X", green));
          } else if (seekBar.getId() == colorSeekBars[2].getId()) {
            blue = colorSeekBars[2].getProgress();
            rgbEdits[2].setText(String.format(Locale.ENGLISH, "%02X", blue));
          }
          colorPreview.setBackgroundColor(getSelectedColor());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }
    TextView mDlg4TextView = (TextView)v.findViewById(com.calvirio.lt_delay.R.id.textViewMDlg4);
    mDlg4TextView.setText("room...");
    Button btnSetRoom = (Button)v.findViewById(com.calvirio.lt_delay.R.id.buttonMDlgSetRoom);

    FragmentActivity a= this.getActivity();
    MeasurementDialogFragment self = this;
    btnSetRoom.setOnClickListener(n -> self.openRoomDialog(a,n));
    Button btnOK = (Button)v.findViewById(com.calvirio.lt_delay.R.id.buttonMDlgOK);
    Button btnCancel = (Button)v.findViewById(com.calvirio.lt_delay.R.id.buttonMDlgCancel);
    // The cast throws ClassCastException if the host activity is not a ResponseActivity. One
    // listener instance serves both OK and Cancel.
    ResponseActivity a2 = (ResponseActivity)this.getActivity();
    MeasurementDialogFragment.OkCancelClickListener ocl = new MeasurementDialogFragment.OkCancelClickListener(measurement,a2);
    btnOK.setOnClickListener(ocl);
    btnCancel.setOnClickListener(ocl);

    return v;
  }

  class OkCancelClickListener implements View.OnClickListener {
      Measurement measurement;
      ResponseActivity activity;

      OkCancelClickListener(Measurement measurement, ResponseActivity a) {
          this.measurement = measurement;
          activity = a;
      }

      @Override
      public void onClick(View view) {
          // Only OK writes and saves; any other view id just closes the dialog.
          if (view.getId() == com.calvirio.lt_delay.R.id.buttonMDlgOK) {
              try {
                  String hcol = "#" + rgbEdits[0].getText() + rgbEdits[1].getText() + rgbEdits[2].getText();
                  // Parsed only to validate. On failure color keeps its old value, but the memo
                  // is still saved.
                  int c = Color.parseColor(hcol);
                  measurement.color = (hcol);
              } catch (Exception ex) {
                  DialogHelper.showLongToast("Color unreadable", activity);
              }
              measurement.memo = (memoField.getText().toString());
              measurement.description = descriptionField.getText().toString();
              measurement.save(getActivity());
          }

          // Closes first, then waits 50 ms on the calling thread before telling the host, whether
          // the dialog was saved or cancelled. After detach the listener is null and no call is
          // made.
          dismiss();
          if (listener!=null) {
              DeviceDiagnostics.sleepQuietly(50);
              listener.onMeasurementDone(); }
      }
  }

  public interface OnMeasurementDialogListener {  void onMeasurementDone();  }
}
