/*
 * Lets the user edit the dB limits that separate a list of grade names. The grade names come from
 * a comma-separated text field, with a six-grade default when it holds fewer than two. The current
 * limits come from a text view holding either a comma list or a range written as first...last.
 * onResume rebuilds one numeric input per grade except the last and prefills the inputs from that
 * text. The done button validates the inputs and writes a comma list, a range or a fixed default
 * back to the same text view before dismissing.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.ClickLogger;
import com.calvirio.hifiapps.ResponseActivity;
import com.calvirio.lt_delay.R;

import app.core.DeviceDiagnostics;

import java.util.StringTokenizer;
import java.util.Vector;

public class GradesDialogFragment extends DialogFragment {

    EditText valueInput;
    TextView valueView;
    ResponseActivity activity;

    /**
     * Holds one input per grade except the last, in grade order. onResume builds it and the done
     * button reads it, so the button depends on onResume having run.
     */
    Vector<EditText> gradeInputs;

    public GradesDialogFragment() {
    }

    private GradesDialogFragment(ResponseActivity activity, TextView textView, EditText editText) {
        valueView = textView;
        valueInput = editText;
        this.activity = activity;
    }

    public static GradesDialogFragment newInstance(ResponseActivity activity, TextView textView, EditText editText) {
        return new GradesDialogFragment( activity, textView, editText);
    }

    /**
     * Build one input line per grade and fill in the current limits
     */
    @Override
    public void onResume() {
        super.onResume();
        // valueInput is set only through newInstance. An instance built by the no-argument
        // constructor, such as one the system recreates, has it null and closes at once.
        if (valueInput == null) {
            dismiss();
            return;
        }

        Vector<String> fields = new Vector<String>();

        StringTokenizer tokenizer;
        // At most two passes. If the input has fewer than two comma-separated tokens, the defaults
        // are written back and parsed again. fields is cleared before the retry, so only the six
        // defaults remain.
        for (int i=0; i < 2; i++) {
            // Input, or default grades if fewer than two
            tokenizer = new StringTokenizer(valueInput.getText().toString(), ",");
            while (tokenizer.hasMoreTokens()) {
                fields.add(tokenizer.nextToken());
            }
            if (fields.size() >= 2) break;
            fields.clear();
            valueInput.setText("A++,A+,A,B,C,D");
        }

        Activity activity = getActivity();

        // recreate Layout
        LinearLayout linearLayout = (LinearLayout)activity.findViewById(R.id.linearLayoutDlg_grades);
        // Removing the views from an earlier resume and rebuilding gradeInputs keeps the inputs
        // matched to the current grade list.
        linearLayout.removeAllViews();
        gradeInputs = new Vector<EditText>();

        for (int i=0; i < fields.size(); i++) {
            LinearLayout lineLayout = new LinearLayout(activity);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            lineLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                          , LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView labelText = new TextView(activity);
            // With the default grades, the lines read " A++ up to dB-value " through " C up to
            // dB-value ", and the last reads "(D for higher values)" on a new line. Only the first
            // five lines get an input.
            boolean isLast = (i == fields.size()-1);
            labelText.setText((isLast ? "\n (" : " ") + fields.get(i) +  (isLast ? " for higher values)" : " up to dB-value "));
            lineLayout.addView(labelText);

            // No input for last grade
            if (i < fields.size()-1) {
                EditText newGrade = new EditText(activity);
                newGrade.setMinimumWidth(160);
                newGrade.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                lineLayout.addView(newGrade);

                gradeInputs.add( newGrade);
            }
            linearLayout.addView(lineLayout);
        }

        String fromText = valueView.getText().toString();
        int fromToIndex = fromText.indexOf("...");

        // A range such as "10...40" fills only the first input with "10" and the last with "40",
        // leaving the middle inputs empty. Index 0 is excluded, so text that starts with the dots
        // falls to the comma branch.
        if (fromToIndex > 0) {
            gradeInputs.get(0)
                       .setText(fromText.substring(0, fromToIndex));
            gradeInputs.get(gradeInputs.size()-1)
                        .setText(fromText.substring(fromToIndex+3, fromText.length()));
        } else {
            // A comma list fills the inputs in order, and the break stops once every input is
            // filled. Extra values are ignored, and fewer values leave the later inputs empty.
            int indexOf = 0;
            tokenizer = new StringTokenizer(fromText, ",");
            while (tokenizer.hasMoreTokens()) {
                gradeInputs.get(indexOf++).setText(tokenizer.nextToken());
                if (indexOf == gradeInputs.size()) break;
            }
        }
    }

    /**
     * Create Dialog Window
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_grades_fragment, container, false);

        ((Button) view.findViewById(R.id.buttonDlg_gradesDone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prepare output: all values must be >= 1 and increasing
                int firstGrade = DeviceDiagnostics.parseIntOrDefault(gradeInputs.get(0).getText().toString(), -1);
                int lastGrade = DeviceDiagnostics.parseIntOrDefault(gradeInputs.get(gradeInputs.size()-1).getText().toString(), -1);
                int prevGrade;
                int newGrade;

                String gradeText = "";

                // The two flags pick the output: both true writes the full comma list, only
                // validRange writes "first...last", and neither writes "10...40". Example:
                // 10,30,20,40,50 decreases at 20, but 10 < 50, so the view shows "10...50".
                boolean valuesIncreasing = true;
                boolean validRange = true;
                // A missing or non-numeric value parses to -1. So an empty first or last input, a
                // first value below 1, or a last value not above the first rejects the whole set.
                // With a single input, first and last are the same field, so this branch always
                // applies.
                if (firstGrade < 1 || lastGrade <= firstGrade) {
                    valuesIncreasing = false;
                    validRange = false;
                } else {
                    prevGrade = firstGrade;
                    // Equal neighbours pass, since only a strict decrease stops the loop.
                    // gradeText gets ",value" for each input after the first, so inputs
                    // 10,20,30,40,50 produce "10,20,30,40,50".
                    for (int i=1; i < gradeInputs.size(); i++) {
                        newGrade = DeviceDiagnostics.parseIntOrDefault(gradeInputs.get(i).getText().toString(), -1);;
                        gradeText += "," + newGrade;
                        if (newGrade < prevGrade) { valuesIncreasing = false; break; }
                        prevGrade = newGrade;
                    }
                }

                // Still valid config?
                if (valuesIncreasing) valueView.setText(firstGrade + gradeText);
                else if (validRange) valueView.setText(firstGrade + "..." + lastGrade);
                else valueView.setText("10...40");

                GradesDialogFragment.this.dismiss();
                // The click is logged after dismissal, using the activity that was passed to
                // newInstance.
                ClickLogger.logClick(activity, valueView.getRootView(), "onCreateView");
            }
        });

        return view;
    }
}
