/*
 * Its constructor takes a Measurement and stores none of it.
 */
package dsp;

class SweepSettings {
	SweepSettings(Measurement m){
	}
}
