/*
 * Callbacks for the player: wave settings for a start, and notice of a finished sweep cycle.
 */
package app.audio;

import java.util.Vector;

public interface PlayerListener {
    Vector<WaveSettings> loadWaveforms(String configFile, Vector<WaveSettings> waveformGenerators, SignalGenerator.PlayMode mode);
    void onWaveformReady(Vector<WaveSettings> waves, long[] positions, long currentCyclePos);
}
