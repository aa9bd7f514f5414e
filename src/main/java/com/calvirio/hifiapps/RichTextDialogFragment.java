/*
 * Dialog that edits a SpannableString with a bold toggle and hands the result back through
 * RichTextListener. When text is selected, the toggle adds or removes bold over that selection.
 * While bold is on, a TextWatcher bolds each new run of typed text: beforeTextChanged records
 * where the edit starts, and in afterTextChanged applyStyle spans from there to the cursor. OK
 * returns a copy of the edited text and Cancel returns the text that was passed in; both hide the
 * keyboard and close the dialog.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import app.core.DeviceDiagnostics;
import app.core.FileStorage;
import com.calvirio.lt_delay.R;

public class RichTextDialogFragment extends DialogFragment
{
    private static final String TAG = RichTextDialogFragment.class.getSimpleName();
    RichTextListener          listener;
    SpannableString           initialText;
    private EditText          editText;
    private Activity          activity;
    private boolean           boldOn;
    private int               selectionStart = 0;

    public RichTextDialogFragment()
    {
    }

    /**
     * Used to open the dialog. The no-argument constructor leaves listener and text null, and
     * onResume then closes the dialog.
     */
    public RichTextDialogFragment( Activity activity, SpannableString s, RichTextListener listener )
    {
        this.activity    = activity;
        this.initialText = s;
        this.listener    = listener;
    }

    /**
     * Flips boldOn whatever state the button reports. Only a non-empty selection is restyled. If
     * any bold span overlaps it, each such span is removed whole, including parts outside the
     * selection; otherwise one bold span covers exactly the selection.
     */
    private void onBoldToggled( CompoundButton compoundButton, boolean isBold )
    {
        try
        {
            this.boldOn = ! this.boldOn;
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            if( start > end )   // swap vars if wrongly marked
            {
                int temp = start;
                start = end;
                end = temp;
            }
            if( start < end )
            {
                Spannable spannable = editText.getText();
                StyleSpan[] span = spannable.getSpans( start, end, StyleSpan.class );

                boolean bRemoved = false;
                for( int ii = 0; ii < span.length; ii++ )
                    if( span[ ii ].getStyle() == Typeface.BOLD )
                    {
                        spannable.removeSpan( span[ ii ] );
                        bRemoved = true;
                    }
                if( ! bRemoved )      
                    spannable.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        catch( Exception e )
        {
            FileStorage.logError( activity, TAG, "34509 ", e );
        }
    }

    private void onOkClicked( View view )
    {
        // Copies the text and its spans, so later edits in the field do not change what the
        // listener received.
        SpannableString result = new SpannableString( editText.getText() );
        listener.onResult( (SpannableString) result, false );
        DeviceDiagnostics.hideKeyboard( getActivity() );
        dismiss();
    }

    private void onCancelClicked( View view )
    {
        // Returns the object passed to the constructor, with isCancelled set to true.
        listener.onResult( (SpannableString) this.initialText, true );
        DeviceDiagnostics.hideKeyboard( getActivity() );
        dismiss();
    }

    /**
     * Styles from selectionStart, taken in beforeTextChanged, up to the cursor. Typing "x" at 5
     * gives 5..6. Overlapping spans of the same style are merged into one so they do not stack. On
     * a deletion the range is empty or reversed and nothing is changed.
     */
    public void applyStyle( Editable editable, int start, int style )
    {
        try
        {
            final StyleSpan styleSpan = new StyleSpan( style );
            int from = this.selectionStart;
            int to = start;
            if( to <= from )
                return;
            // Spans of the same style in the range are folded into the new one. An existing bold
            // span 3..8 and a range 5..6 become a single span 3..8.
            StyleSpan[] ass = editable.getSpans( this.selectionStart, start, StyleSpan.class );
            for( int ii = 0; ii < ass.length; ii++ )
                if( ass[ ii ].getStyle() == style )
                {
                    from = Math.min( from, editable.getSpanStart( ass[ ii ] ) );
                    to = Math.max( to, editable.getSpanEnd( ass[ ii ] ) );
                    editable.removeSpan( ass[ ii ] );
                }
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing by itself when text is inserted at
            // its edges, so it grows only through applyStyle.
            editable.setSpan( styleSpan, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        catch( Exception e ) { e.printStackTrace(); }
    }  

    @Override
    public void onResume()
    {
        super.onResume();
        // Closes a dialog that was recreated without a listener, since no result could be
        // delivered.
        if( listener == null )
            dismiss();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View dialogView = inflater.inflate( R.layout.dialog_richtextedit, container, false );
        try
        {
            ToggleButton toggleBold = (ToggleButton) dialogView.findViewById( R.id.toggleButtonRichTextBold );
            toggleBold.setOnCheckedChangeListener( ( compoundButton, newValue ) -> onBoldToggled( compoundButton, newValue ) );
            this.editText = dialogView.findViewById( R.id.editTextRichText );
            editText.setText( this.initialText );
            editText.addTextChangedListener( new TextWatcher() {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {}
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                    RichTextDialogFragment.this.selectionStart = start; // start of the changed range for applyStyle
                }
                @Override
                public void afterTextChanged( Editable editable )
                {
                    // After an insertion the cursor sits at the end of the new text, and that
                    // position ends the bold range.
                    int cursor = Selection.getSelectionStart(RichTextDialogFragment.this.editText.getText() );
                    if( RichTextDialogFragment.this.boldOn )
                        RichTextDialogFragment.this.applyStyle( editable, cursor, Typeface.BOLD );
                }
                } );
            ((Button) dialogView.findViewById( R.id.buttonRichTextOK )).setOnClickListener( ( View view) -> onOkClicked( view ) );
            ((Button) dialogView.findViewById( R.id.buttonRichTextCancel )).setOnClickListener( ( View view) -> onCancelClicked( view ) );
        }
        catch( Exception e )
        {
            FileStorage.logError( activity, TAG, "46785 ", e );
        }
        return dialogView;
    }

    public interface RichTextListener
    {
        void onResult( SpannableString debugTextSpannable, boolean isCancelled );
    }
}
