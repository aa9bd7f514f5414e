/*
 * A blind listening test for bass delay. Tracks A and B are WaveSettings that get the same
 * soundtrack and crossover from resetTracks on every play, so they differ only in extraLevel, the
 * delay in ms shown on the labels. A play button sets selectedTrack (A, B, or a randomly chosen X)
 * and then starts the shared AudioPlayerMgr with this activity as listener; loadWaveforms then
 * supplies only selectedTrack. After an X play, tapping a guess button is scored against
 * xIsTrackA, and a timer thread returns the ViewSwitcher to the play view after about 5 s unless a
 * new X play starts first.
 */
package com.calvirio.hifiapps;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvirio.lt_delay.R;

import app.audio.AudioPlayerMgr;
import app.audio.SignalGenerator.DurationMode;
import app.audio.SignalGenerator.PlayMode;
import app.audio.SignalGenerator.StartMode;
import app.audio.SignalGenerator.WaveType;
import app.audio.PlayerListener;
import app.audio.WaveSettings;
import app.dialogs.DelayLTAdapter;
import app.audio2.SoundtrackDelay.SoundtrackInfo;
import app.ui.ContentActivity;

import static app.core.DeviceDiagnostics.chooseIntByLocale;
import static app.core.DeviceDiagnostics.chooseStringByLocale;
import static app.core.DeviceDiagnostics.sleepQuietly;

import java.util.Locale;
import java.util.Vector;

public class DelayLTActivity extends ContentActivity implements PlayerListener, DelayDialogFragment.DelayCallback, HtmlDialogFragment.OnHtmlDialogListener {

    /**
     * Both settings objects live as long as the activity, so delays set through onDelaysChanged
     * carry over from one play to the next.
     */
    private WaveSettings trackA = new WaveSettings();
    private WaveSettings trackB = new WaveSettings();

    /**
     * Set by each play click just before startPlaying; loadWaveforms returns it as the only
     * waveform.
     */
    private WaveSettings selectedTrack;
    ListView trackList;
    public DelayLTAdapter trackAdapter;
    /**
     * Which track X secretly is; it only has meaning after an X play.
     */
    boolean xIsTrackA;
    /**
     * Running totals for this activity instance; they are never reset, so the score covers every
     * round since the screen opened.
     */
    private int guessCount;
    private int correctCount;
    /**
     * Volatile because the timer thread polls it. It is true from an X play until the first guess,
     * and setting it again cancels a pending return to the play view.
     */
    private volatile boolean awaitingGuess;
    /**
     * Copied into frequency and startPhase of both tracks by resetTracks, so a new value takes
     * effect on the next play.
     */
    private double crossoverHz = 80.0;
    /**
     * Only the most recently started timer is referenced.
     */
    Thread timerThread;


    /**
     * resetTracks never touches extraLevel and takes the crossover from crossoverHz, so the values
     * chosen in the dialog survive every later play.
     */
    @Override
    public void onDelaysChanged(int xoHz, int delayA, int delayB) {
        crossoverHz = xoHz;
        trackA.extraLevel = delayA;
        trackB.extraLevel = delayB;
        // Refresh the A and B captions at once so they show the new delays without waiting for
        // onResume.
        updateLabels();
    }


    // reset tracks to default values
    private void resetTracks() {
        // Both tracks get identical defaults, so extraLevel stays the only difference a listener
        // can hear. trackAdapter must already exist, because the soundtrack comes from its
        // selection.
        for (WaveSettings w : new WaveSettings[] {trackA, trackB}) {
            w.startMode = StartMode.NULLDURCHGANG;
            w.durationMode = DurationMode.IF_RESSOURCE_ENDED;
            w.type = WaveType.SOUNDTRACK_DELAY;
            SoundtrackInfo[] allTracks = SoundtrackInfo.values();
            // The adapter's getSelectedItem().track, assigned a few steps below, replaces this
            // indexed value, so that one is what plays.
            w.soundtrackInfo = allTracks[ trackAdapter.selectedIndex ];
            w.frequency = crossoverHz;
            w.finished=true;
            w.startPhase = crossoverHz;
            w.soundtrackInfo = trackAdapter.getSelectedItem().track;
            w.phase = WaveSettings.zero;
        }
    }

    /**
     * Every play resets both tracks first, so a soundtrack picked in the list or a new crossover
     * applies right away. The switch uses the clicked view's id. An unmatched id leaves
     * selectedTrack at its previous value.
     */
    private void onPlayClick(final int[] radioButtons, final ViewSwitcher guessSwitcher, View playClickView) {
        resetTracks();

        switch (playClickView.getId()) {
            case R.id.buttonADLTplayX:      // select one of the tracks for guessing
                // This also makes any running timer thread leave its loop without switching views,
                // so the guess panel stays up for the new round.
                awaitingGuess = true;

                // select random track for X
                xIsTrackA = Math.random() < 0.5;
                // Math.random() < 0.5 gives even odds between A and B for X.
                selectedTrack = xIsTrackA ? trackA : trackB;

                // reset guess checkboxes
                ((RadioButton) findViewById( radioButtons[0])).setChecked(false);
                ((RadioButton) findViewById( radioButtons[1])).setChecked(false);
                ((TextView) findViewById( R.id.textViewADLTguess1)).setText(R.string.which_one);
                ((TextView) findViewById( R.id.textViewADLTguess1)).setTypeface(null, Typeface.NORMAL);
                // Child 0 holds the guess controls; child 1 is the play view that onCreate and the
                // timer show.
                guessSwitcher.setDisplayedChild( 0 );
                break;
            // A and B play openly and do not touch awaitingGuess, so a guess still open for X
            // stays open while the listener compares.
            case R.id.buttonADLTplayA:          // select track A
                selectedTrack = trackA;
                break;
            case R.id.buttonADLTplayB:          // select track B
                selectedTrack = trackB;
                break;
        }

        // play the selected track
        AudioPlayerMgr.getInstance().startPlaying(DelayLTActivity.this, null, false, "DelayLT", AudioPlayerMgr.PlayMode.DEEP_CLEAN );
    }

    /**
     * Plain holder of one soundtrack entry with a public, mutable field.
     */
    public static class TrackHolder {
        public SoundtrackInfo track;
    }

    private void showSetDialog(View helpButton) {
        // show settings dialog
        FragmentManager fm = getSupportFragmentManager();
        // The dialog gets the crossover in effect and both delays truncated to int. Changes come
        // back through onDelaysChanged.
        DelayDialogFragment changeDelayFragment = DelayDialogFragment.newInstance( this, this, (int) crossoverHz, (int)trackA.extraLevel, (int)trackB.extraLevel );
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        // Placed over android.R.id.content and added to the back stack, so Back removes the dialog
        // and returns to this screen.
        ft.add(android.R.id.content, changeDelayFragment).addToBackStack( null ).commit();
    }

    private void showHelp(View helpButton) {
        // show help dialog
        FragmentManager fm = getSupportFragmentManager();
        // Picks one of two raw HTML help resources by locale, the same way chooseStringByLocale
        // picks between the English and German text pairs.
        final HtmlDialogFragment fragment = HtmlDialogFragment.newInstance( null, chooseIntByLocale(R.raw.htmlexplaindelay, R.raw.htmlexplaindelay_de), this );
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        ft.add(android.R.id.content, fragment).addToBackStack( null ).commit();
    }


    /**
     * Returns at once unless an X play is awaiting a guess, so only the first tap after each X
     * counts.
     */
    private void onGuessClick(final ViewSwitcher guessSwitcher, View viewPlay) {
        // Rätselauflösung und Feedback in den View Switcher
        if (!awaitingGuess) return;

        // The answer counts as right when the tapped button matches X. It also counts as right
        // when both delays are equal, because then A and B cannot be told apart. Example: A 0 ms,
        // B 100 ms, xIsTrackA false, tapping guess B gives correct.
        boolean correct =
                (xIsTrackA && viewPlay.getId() == R.id.radioButtonADLTguessA)
                        || (!xIsTrackA && viewPlay.getId() == R.id.radioButtonADLTguessB)
                        || (trackA.extraLevel == trackB.extraLevel);
        // One guess counts per play of X, and the score text is rebuilt from both counters.
        guessCount++;
        // Example: after three rounds with two right, the score line reads "2 of 3 OK.".
        correctCount += correct ? 1 : 0;

        // update view (opaque green or red)
        findViewById(R.id.viewADLTplayXtop).setBackgroundColor(correct ? 0xff00ff00 : 0xffff0000);
        ((TextView) findViewById(R.id.textViewADLTguess1)).setText(correct ? "OK! " : chooseStringByLocale("Sorry, wrong! ", "Sorry, Falsch! "));
        ((TextView) findViewById(R.id.textViewADLTguess1)).setTypeface(null, Typeface.BOLD_ITALIC);
        ((TextView) findViewById(R.id.textViewADLTguess2)).setText( chooseStringByLocale((correctCount + " of "+ guessCount + " OK." ), ("Bisher " + correctCount + " von "+ guessCount + " OK.") ));

        // start a delay timer to return back to PLAY button after 5 seconds
        awaitingGuess = false;
        // Polls the flag every 10 ms up to 500 times, about 500 × 10 ms = 5000 ms. If a new X play
        // sets awaitingGuess during that time, the loop breaks and the final check skips the
        // switch.
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 500; i++)
                    if (!awaitingGuess)
                        sleepQuietly( 10 );
                    else
                        break;
                if (!awaitingGuess)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Back to the play view; the switch is posted through runOnUiThread
                            // because views may only be changed on the UI thread.
                            guessSwitcher.setDisplayedChild( 1 );
                        }
                    });
            }
        });
        timerThread.start();
    }


    /**
     * A positive extraLevel reads "earlier", while zero or negative reads "later", and the
     * magnitude is printed with no decimals. Example: 100 gives "Bass 100 ms earlier" and -20
     * gives "Bass 20 ms later". Locale.ENGLISH keeps the number format the same on any device.
     */
    private void updateLabels() {
        String reachTextA = String.format(Locale.ENGLISH, "%.0f ms ", Math.abs(trackA.extraLevel));
        String aText = trackA.extraLevel > 0.0 ? chooseStringByLocale("Bass "+reachTextA+"earlier", "Bass "+reachTextA+"früher")
                : chooseStringByLocale("Bass "+reachTextA+"later", "Bass "+reachTextA+"später");
        String reachTextB = String.format(Locale.ENGLISH, "%.0f ms ", Math.abs(trackB.extraLevel));
        String bText = trackB.extraLevel > 0.0 ? chooseStringByLocale("Bass "+reachTextB+"earlier", "Bass "+reachTextB+"früher")
                : chooseStringByLocale("Bass "+reachTextB+"later", "Bass "+reachTextB+"später");

        ((TextView)findViewById(R.id.textViewADLTplayA)).setText("A: " + aText);
        ((TextView)findViewById(R.id.textViewADLTplayB)).setText("B: " + bText);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_lt);

        // set up animations for screen flying in from the left and right
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);
        final ViewSwitcher guessSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcherADLTguess);
        guessSwitcher.setInAnimation(in);
        guessSwitcher.setOutAnimation(out);
        // Start on the play view; the guess panel appears only after an X play.
        guessSwitcher.setDisplayedChild(1);

        trackList = (ListView)findViewById(R.id.listADLTtracks);
        // The adapter has to be created before resetTracks, which reads its selection.
        trackAdapter = new DelayLTAdapter(this);
        trackList.setAdapter(trackAdapter);

        // wire buttons for playing sounds
        int[] playButtons = new int[]{ R.id.buttonADLTplayA, R.id.buttonADLTplayB, R.id.buttonADLTplayX };
        resetTracks();
        // B starts with a 100 ms delay; A keeps the extraLevel default of WaveSettings.
        trackB.extraLevel = 100;
        final int[] radioButtons = new int[] { R.id.radioButtonADLTguessA, R.id.radioButtonADLTguessB };

        for (int id : playButtons) {
            // All three buttons share one handler, which tells them apart by view id.
            findViewById(id).setOnClickListener( (View view) -> this.onPlayClick( radioButtons, guessSwitcher, view ) );
        }
        
        // wire settings button, makes a delay dialog active
        findViewById(R.id.buttonADLTset).setOnClickListener( (View view) -> this.showSetDialog( view ) );
        findViewById(R.id.buttonADLThelp).setOnClickListener( (View view) -> this.showHelp( view ) );

        // wire buttons for checking guesses (happens after each track is checked once)
        for (int id : radioButtons) {
            ( findViewById( id )).setOnClickListener( (View view) -> this.onGuessClick( guessSwitcher, view )
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also fills the labels on first start, since onResume follows onCreate.
        updateLabels();

    }

    /**
     * Text results are not used by this screen.
     */
    @Override
    public void onTextResult(String resultText) {

    }

    @Override
    public Vector<WaveSettings> loadWaveforms(String trackName, Vector<WaveSettings> result, PlayMode playMode) {
        // The arguments are ignored; a new one-element vector is returned each time.
        Vector<WaveSettings> tracksForPlaying = new Vector<WaveSettings>();
        tracksForPlaying.add( selectedTrack );
        return tracksForPlaying;
    }

    /**
     * Nothing is done when the waveform is ready.
     */
    @Override
    public void onWaveformReady(Vector<WaveSettings> rd, long[] queryRequestedSamplesFor, long writtenSamples) {

    }
}
