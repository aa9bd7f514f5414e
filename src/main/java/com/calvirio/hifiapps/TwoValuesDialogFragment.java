/*
 * Dialog that edits either one integer or a pair of integers within given ranges. It writes the
 * accepted result into a TextView and passes it to a TwoValuesListener. A second range of -1..-1
 * selects single-value mode, which hides the second field and its range text. newInstance reads
 * the starting values from the label's text, and onResume fills in the title and range texts. The
 * OK handler checks the input, restores the starting values on any violation with a toast naming
 * the first problem, updates the label, dismisses the dialog and notifies the listener; a second
 * button opens webUrl.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.core.DeviceDiagnostics;
import app.dialogs.DialogHelper;
import com.calvirio.lt_delay.R;

public class TwoValuesDialogFragment extends DialogFragment
{
    /**
     * When minValue2 and maxValue2 are both -1, the dialog is in single-value mode and
     * currentValue2 is -1.
     */
    int          minValue1, maxValue1, minValue2, maxValue2,
                 currentValue1, currentValue2;
    TextView     valueLabel;
    String       title, unitLabel, webUrl;
    TwoValuesListener listener;
    ResponseActivity  activity;
    
    public TwoValuesDialogFragment()
    {
    }
    
    /**
     * Reads the label's current text as the starting value. In single mode it is one int;
     * otherwise DeviceDiagnostics splits it as a range, receiving minValue1 and maxValue2 as
     * second arguments.
     */
    private TwoValuesDialogFragment( ResponseActivity activity, TextView valueLabel, int minValue1, int maxValue1, int minValue2, int maxValue2, 
            String title, String webUrl, String unitLabel, TwoValuesListener listener )
    {
        this.valueLabel = valueLabel;
        this.minValue1  = minValue1;
        this.maxValue1  = maxValue1;
        this.minValue2  = minValue2;
        this.maxValue2  = maxValue2;
        this.title      = title;
        String currentValue = valueLabel.getText().toString();
        if( this.minValue2 == -1 && this.maxValue2 == -1 ) 
        {
            this.currentValue1 = DeviceDiagnostics.parseIntOrDefault( currentValue, minValue1 );
            this.currentValue2 = -1;
        }
        else
        {
            this.currentValue1 = DeviceDiagnostics.parseRangeMin( currentValue, minValue1 );
            this.currentValue2 = DeviceDiagnostics.parseRangeMax( currentValue, maxValue2 );
        }
        this.webUrl     = webUrl;
        this.unitLabel  = unitLabel;
        this.activity   = activity;
        this.listener   = listener;
    }
    
 // Static factory method to create a new instance
    public static TwoValuesDialogFragment newInstance( ResponseActivity activity, TextView valueLabel, int minValue, int maxValue, int minValue2, int maxValue2, 
            String title, String webUrl, String unitLabel, TwoValuesListener listener)
    {
        return new TwoValuesDialogFragment( activity, valueLabel, minValue, maxValue, minValue2, maxValue2, title, webUrl, unitLabel, listener);
    }

  @Override
  public void onResume()
  {
    super.onResume();
    // valueLabel is null after a recreation through the no-argument constructor, so there is
    // nowhere to write a result and the dialog closes.
    if( valueLabel == null )
    {
        dismiss();
        return;
    }

    // The title and range texts are filled in again on every resume.
    View hostActivity = getView();
    TextView tv = (TextView)hostActivity.findViewById( R.id.textViewDlg2valuesTop );
    tv.setText( title );
    tv = (TextView)hostActivity.findViewById( R.id.textViewDlg2values1st );
    tv.setText( "first value - range [" + unitLabel + "]: " + minValue1 + "..." + maxValue1 + "." );
    tv = (TextView)hostActivity.findViewById( R.id.textViewDlg2values2nd );
    if( this.minValue2 == -1 && this.maxValue2 == -1 ) 
    	tv.setVisibility( View.GONE );
    else
    {
    	tv.setVisibility( View.VISIBLE );
        tv.setText( "second value [" + unitLabel + "] - range: " +  this.minValue2 + "..." + this.maxValue2 + "." );
    }
  }
  @Override
  public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
	  View               dialogView  = inflater.inflate( R.layout.dialog_2values_fragment, container, false );
	  Button             buttonOk    = (Button ) dialogView.findViewById( R.id.buttonDlg2valuesDone );
      final EditText     valueEdit1  = (EditText) dialogView.findViewById( R.id.editTextDlg2values1st );
      final EditText     valueEdit2  = (EditText) dialogView.findViewById( R.id.editTextDlg2values2nd );
      valueEdit1.setText( "" + this.currentValue1 );
      if( this.minValue2 == -1 && this.maxValue2 == -1 )
		  	valueEdit2 .setVisibility( View.GONE );
      else{
    	  valueEdit2 .setVisibility( View.VISIBLE );
          valueEdit2 .setText( "" + this.currentValue2 );
      }

      
      buttonOk.setOnClickListener( new View.OnClickListener() {
          public void onClick( View arg0 )
          {
              // Each field is parsed with its starting value passed as the second argument.
              int value1  = DeviceDiagnostics.parseIntOrDefault( valueEdit1.getText().toString(), TwoValuesDialogFragment.this.currentValue1);
              int value2  = DeviceDiagnostics.parseIntOrDefault( valueEdit2.getText().toString(), TwoValuesDialogFragment.this.currentValue2);

              if( TwoValuesDialogFragment.this.minValue2 == -1 && TwoValuesDialogFragment.this.maxValue2 == -1 ) 
              {
                  // An out-of-range value restores the starting value and shows a toast in English
                  // or German, chosen by locale.
                  if( value1 < TwoValuesDialogFragment.this.minValue1 || value1 > TwoValuesDialogFragment.this.maxValue1 )
                  {
                      DialogHelper.showLongToast( DeviceDiagnostics.chooseStringByLocale(
                        "NOT ACCEPTED: Value must be between " + TwoValuesDialogFragment.this.minValue1 + " and " + TwoValuesDialogFragment.this.maxValue1, 
                        "NICHT AKZEPTIERT: Wert muss zwischen " + TwoValuesDialogFragment.this.minValue1 + " and " + TwoValuesDialogFragment.this.maxValue1 + " liegen." ),
                        getActivity() );
                      value1 = TwoValuesDialogFragment.this.currentValue1;
                  }
                  valueLabel.setText( "" + value1 );
              }
              else
              {
                  boolean valuesError         = true;
                  // The required order comes from comparing the sums of each range's bounds.
                  // Ranges 20..200 and 1000..20000 give 220 < 21000, so value1 must be lower than
                  // value2. Equal values are rejected in either order.
                  boolean firstValueHighest   = TwoValuesDialogFragment.this.minValue1 + TwoValuesDialogFragment.this.maxValue1 < TwoValuesDialogFragment.this.minValue2 + TwoValuesDialogFragment.this.maxValue2;
                  if(   ( firstValueHighest && value1 < value2 ) || ( ! firstValueHighest && value1 > value2 ) ) 
                	  valuesError = false;
                  if( valuesError 
                          || value1 < minValue1 || value1 > maxValue1 
                          || value2 < minValue2 || value2 > maxValue2 ) {
                      // The toast names only the first failed check, in this order: value order,
                      // first range, second range. Any failure restores both starting values.
                      if( valuesError )
                          DialogHelper.showLongToast( "NOT ACCEPTED: First value must be " + ( firstValueHighest ? "lower" : "higher" ) + " than second", getActivity() );
                      else if( value1 < minValue1 || value1 > maxValue1 )
                    	  DialogHelper.showLongToast( "NOT ACCEPTED: First value must be between " + TwoValuesDialogFragment.this.minValue1 + " and " + TwoValuesDialogFragment.this.maxValue1, getActivity() );
                      else if( value2 < minValue2 || value2 > maxValue2 )
                    	  DialogHelper.showLongToast( "NOT ACCEPTED: Second value must be between " + TwoValuesDialogFragment.this.minValue2 + " and " + TwoValuesDialogFragment.this.maxValue2, getActivity() );
                      else
                    	  DialogHelper.showLongToast( "NOT ACCEPTED ", getActivity() );
                      value1 = TwoValuesDialogFragment.this.currentValue1;
                      value2 = TwoValuesDialogFragment.this.currentValue2;
                      
                  }
                  valueLabel.setText( value1 + "..." + value2 );
              }
              // The listener is called even after a rejection and then receives the restored
              // values.
              TwoValuesDialogFragment.this.dismiss();
              // Logged only when newInstance received an activity.
              if( TwoValuesDialogFragment.this.activity != null )
                  ClickLogger.logClick( TwoValuesDialogFragment.this.activity, null, "buttonDlg2values" );
              if( TwoValuesDialogFragment.this.listener != null )
                  TwoValuesDialogFragment.this.listener.onValuesChanged( value1, value2 );
          }
      });
      ((Button)dialogView.findViewById( R.id.buttonDlg2Web ) ).setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick( View v ) 
          {
              try {
                  // Failures, such as no app being able to open the URL, are ignored and the
                  // dialog stays open.
                  Intent intent = new Intent( Intent.ACTION_VIEW );
                  intent.setData( Uri.parse( TwoValuesDialogFragment.this.webUrl ) );
                  TwoValuesDialogFragment.this.startActivity( intent );
              } 
              catch( Exception e ) { } 
          }
      });
      return dialogView;
  }
  
  interface TwoValuesListener
  {
      void onValuesChanged( int value1, int value2 );
  }
}
