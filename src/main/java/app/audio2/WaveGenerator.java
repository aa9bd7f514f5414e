/*
 * Fills a range of a sample array with a rising ramp (TRIANGLE) or a square wave (SQARE); other
 * shapes leave it untouched. Phase is kept between generate calls, so consecutive blocks continue
 * the waveform, and setFrequency changes only the step.
 */
package app.audio2;

import app.audio.SignalGenerator;

public class WaveGenerator {
	SignalGenerator.WaveType shape;
	public double frequency;
	public double sampleRate;
    private double phase = 0;
    private double phaseStep = 0;

	public WaveGenerator(SignalGenerator.WaveType wavetype, double _f, double sampleRate2,double phaseStart) {
		shape=wavetype;
		frequency = _f;
		sampleRate = sampleRate2;
		// Cycles per sample, e.g. 441 Hz at 44100 Hz gives 0.01, about 100 samples per cycle.
		phaseStep=frequency/sampleRate;
		
	}

	public void generate(double []OUTSamples,int start,int end) {if (shape 
    		== SignalGenerator.WaveType.TRIANGLE){

		 for (int i = (int) start; i < end; i++) {
             OUTSamples[i] = phase - 0.5f;
             // Wraps once past 1, so output spans about -0.5 to +0.5.
             if (phase > 1.0f)
                     phase = 0.0f;
             else
                     phase += phaseStep;
     }
	}	else if (shape == SignalGenerator.WaveType.SQARE){
	 
         for (int i = (int) start; i < end; i++) {
             // -1 in the first half-cycle, +1 in the second, 0 exactly at 0.5.
             OUTSamples[i] = Math.signum( phase - 0.5f);
             if (phase> 1.0f)
                     phase = 0.0f;
             else
                     phase += phaseStep;
     }    
	 }
    	
	}

	/**
	 * Phase is kept, so the wave continues without a jump.
	 */
	public void setFrequency(double _frequency) {
		frequency = _frequency;
		phaseStep = frequency / sampleRate;

	}

}
