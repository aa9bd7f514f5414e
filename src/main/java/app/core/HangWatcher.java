/*
 * A watchdog that starts its own thread on construction and checks every 200 ms. Once timeoutMs
 * has passed since construction without stop() being called, it logs the collected text as an
 * error and shows it in a dialog on the activity's UI thread. It fires at most once, because the
 * loop breaks after reporting.
 */
package app.core;

import android.app.Activity;
import android.os.SystemClock;

import app.dialogs.DialogHelper;

public class HangWatcher implements Runnable {
    private static final String TAG = HangWatcher.class.getSimpleName();
    int timeoutMs;
    StringBuilder log = new StringBuilder();
    Activity activity;
    String subject;
    /**
     * Within this class this is set only in the constructor, so both the appendLog timings and the
     * timeout count from construction.
     */
    long lastPing;
    /**
     * volatile so that a stop() from another thread is seen by the polling loop.
     */
    volatile boolean running;


    public HangWatcher(int _timeoutMs, String _startlog, Activity _activity, String _subject) {


        this.log.append(_startlog);
        this.subject = _subject;
        this.activity = _activity;
        this.timeoutMs = _timeoutMs;
        lastPing = SystemClock.uptimeMillis();
        running = true;
        new Thread(this).start();

    }

    public void stop() {
        running = false;
    }

    /**
     * Synchronized with the snapshot taken in run, so the watcher never reads the builder while
     * text is being appended to it.
     */
    public synchronized void appendLog(String text) {
        long now = SystemClock.uptimeMillis();
        log.append(now - lastPing + " ms: " + text);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("HangWatcher");
        while (running) {
            DeviceDiagnostics.sleepQuietly(200L);

            // running is checked again after the sleep so that a stop() during the sleep does not
            // still report; detection can lag the timeout by up to about 200 ms.
            if (running && SystemClock.uptimeMillis() - lastPing > timeoutMs) {
                try {
                    final String report;
                    synchronized (this) {
                        report = log.toString();
                    }
                    FileStorage.logError(activity, TAG, "43645 " + report, new RuntimeException("43645 " + report));

                    if (activity != null) {
                        // The dialog is posted to the UI thread because the watcher thread must
                        // not touch views; exceptions here and in logging are swallowed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    DialogHelper.showDontShowAgainDialog(activity, DeviceDiagnostics.chooseStringByLocale("Monitoring", "Überwachung"), report, subject);
                                } catch (Exception e) {
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                }
                break;
            }
        }

    }


}
