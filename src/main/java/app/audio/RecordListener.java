/*
 * Receives raw chunks on the recording thread and spectra, levels and messages on the UI thread,
 * and supplies settings.
 */
package app.audio;

public interface RecordListener
{
    void onAudioData(short[] shorts);
    void showSpectrum(double[] magnitude, int channel);
    void showLevels(double peakLevel, double peakFrequency, double rms, double totalLevel, int channel);
    double getSettingValue(int decoder);
    void showMessage(String s);


}
