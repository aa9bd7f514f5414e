/*
 * Holds a sample array with its sample rate and a content tag, and offers scaling, peak search,
 * symmetry checks and a text summary. Constructors either copy the array or share it, depending on
 * CopyMode. describe() calls symmetry(), which sets symmetryOffset, and only then reads that
 * field, so that call order matters.
 */
package dsp;

import android.content.Context;

import app.core.DeviceDiagnostics;

import java.io.Serializable;

///////////////////////////////////////////////////////////////////////////////////
// Signal ---------------------------------------------------------------
//
// Klasse zum Speichern von Samples mit dazugehöriger Samplerate
///////////////////////////////////////////////////////////////////////////////////
public class Signal implements Serializable {

	public enum ContentType {UNKNOWN, REAL, RE_IMAG, ABS, PHASE}
	public enum CopyMode {DEEP, FLAT}
	public enum SymmetryType {EVEN, ODD, NEAR_ZERO, NOT, UNKNOWN}

	int sampleRate;
	ContentType content=ContentType.UNKNOWN;
	public double []samples;
	int symmetryOffset;  // Re: symmetryOffset, Im: symmetryOffset+1

	public Signal (Signal values, CopyMode mode, Context context)
	{
		// DEEP makes a new array with the same values; FLAT keeps the reference, so writes through
		// either Signal are seen by both.
		if (mode==CopyMode.DEEP)
		{
			if (values==null || values.samples==null)
				samples=null;
			else
			{
				samples = new double[values.samples.length];
				for (int i=0; i < values.samples.length; i++)
					samples[i]=values.samples[i];
				}
			}
		else
			samples=(values==null ? null : values.samples);

		if (values!=null)
		{
			content=values.content;
			sampleRate=values.sampleRate;
			}
		}

	public Signal (double []values, Signal.CopyMode mode, Context context, int sampleRate, Signal.ContentType content)
	{
		if (mode==Signal.CopyMode.DEEP)
		{
			// With DEEP and a null array, samples stays null.
			if (values!=null)
				{
				samples = new double[values.length];
				System.arraycopy(values, 0, samples,0, values.length);
				}
			}
		else
			samples = values;
		this.content=content;
		this.sampleRate=sampleRate;
		}

	public Signal (int iLength, Context context)
	{
		samples = new double[iLength];
		}

	public Signal (int iLength, Context context, int sampleRate, Signal.ContentType content)
	{
		this.content=content;
		this.sampleRate=sampleRate;
		samples = new double[iLength];
		}

	public double maxAbs ()
	{
		// Starting at 0 means an empty array yields 0.
		double maxAbsRe=0;
		for (int i=0; i < samples.length; i++)
			if (Math.abs(samples[i])>maxAbsRe)
				maxAbsRe=Math.abs(samples[i]);
		return maxAbsRe;
		}

	class ParityPair {
				SymmetryType realParity=SymmetryType.UNKNOWN;
				SymmetryType imagParity=SymmetryType.UNKNOWN;
			}

	// Checks the interleaved re/im samples for even/odd symmetry, starting at offset 0, then 2
	public ParityPair symmetry()
	{
		// Both parts stay UNKNOWN when the array has 5 or fewer values.
		ParityPair result=new ParityPair();
		double maxAbsComp=0;
		if (samples.length<=5) {
			return result;
		}
		for (double comp : samples) {
			maxAbsComp=Math.max(Math.abs(comp),maxAbsComp);
				}

		// An all-zero signal is reported as NEAR_ZERO for both parts without any pair tests.
		if (maxAbsComp==0)
		{
			result.realParity=result.imagParity=SymmetryType.NEAR_ZERO;
			return result;
			}

		boolean bRealEven, bImagEven, bImagOdd, bRealOdd, bRealNearZero, bImagNearZero;
		// Tests pairs starting at offset 0, then at offset 2, and stops at the first offset where
		// either part is EVEN or ODD.
		for (int offset=0; offset<3; offset+=2)
		{
			bRealEven=bImagEven=bImagOdd=bRealOdd=bRealNearZero=bImagNearZero=true;
			// Compares the value at offset+i with its mirror at length-i-2, and the value one
			// higher with length-i-1, stepping by two; each flag stays true only while every pair
			// is within 1e-9 of the peak magnitude.
			for (int i=0; i<samples.length/2 && (bRealEven || bRealOdd || bImagEven || bImagOdd || bRealNearZero||bImagNearZero); i+=2)
			{
				double
					dRealSub=samples[offset + i] - samples[samples.length - i - 2],
					dImagSub=samples[offset + i + 1] - samples[samples.length - i - 1],
					dRealAdd=samples[offset + i] + samples[samples.length - i - 2],
					dImagAdd=samples[offset + i + 1] + samples[samples.length - i - 1],
					dRealSumAbs=Math.abs(samples[offset + i]) + Math.abs(samples[samples.length - i - 2]),
					dImagSumAbs=Math.abs(samples[offset + i + 1]) + Math.abs(samples[samples.length - i - 1]);

				bRealEven = bRealEven && Math.abs(dRealSub/maxAbsComp) < 1e-09;
				bImagEven = bImagEven && Math.abs(dImagSub/maxAbsComp) < 1e-09;
				bRealOdd = bRealOdd && Math.abs(dRealAdd/maxAbsComp) < 1e-09;
				bImagOdd = bImagOdd && Math.abs(dImagAdd/maxAbsComp) < 1e-09;
				bRealNearZero = bRealNearZero && Math.abs(dRealSumAbs/maxAbsComp) < 1e-09;
				bImagNearZero = bImagNearZero && Math.abs(dImagSumAbs/maxAbsComp) < 1e-09;
			}
			// For any content other than RE_IMAG, both parts come back UNKNOWN after the first
			// offset's pass.
			if (content!=ContentType.RE_IMAG) return result;
			// NEAR_ZERO wins over all else, and even plus odd together gives UNKNOWN. Example:
			// {3,0,5,0,3,0} gives Re EVEN, Im NEAR_ZERO, offset 0.
			result.realParity=bRealNearZero?SymmetryType.NEAR_ZERO : (bRealEven && bRealOdd ? SymmetryType.UNKNOWN : bRealEven ? SymmetryType.EVEN : bRealOdd ? SymmetryType.ODD : SymmetryType.NOT);
			result.imagParity=bImagNearZero?SymmetryType.NEAR_ZERO : (bImagEven &&  bImagOdd ? SymmetryType.UNKNOWN : bImagEven ? SymmetryType.EVEN : bImagOdd ? SymmetryType.ODD: SymmetryType.NOT);
			symmetryOffset=offset;
			if (result.realParity==SymmetryType.EVEN || result.realParity==SymmetryType.ODD) return result;
			if (result.imagParity==SymmetryType.EVEN || result.imagParity==SymmetryType.ODD) return result;
			}
		return result;
		}

	public void scale (double dScaleFaktor)
	{
		// Divides by the peak so it becomes dScaleFaktor: with peak 4 and factor 2, every sample
		// is multiplied by 0.5. An all-zero array is left as it is.
		double dScaleFaktor2=maxAbs()==0 ? 1 : dScaleFaktor/maxAbs();
		for (int i=0; i<samples.length; i++)
			samples[i]*=dScaleFaktor2;
		}

	public String describe() {
		if (samples==null) return "value==null";

		final ParityPair parity=symmetry();
		final String
			strSymmetry=
			   (content!=ContentType.RE_IMAG
				  ? ""
				  : "Sym Re:"+parity.realParity+" Im:"+parity.imagParity+" with first element["+symmetryOffset+","+(symmetryOffset+1)+"]");
		StringBuffer result=new StringBuffer (
			 strSymmetry
				+"samplerate=" + sampleRate +
			 " content="+content+

			 " "+ DeviceDiagnostics.describeSamples(samples,sampleRate,content==ContentType.RE_IMAG,null)
			);
		result.append(" value.length="+samples.length+
			" erste Werte != 0");
		int cnt=0;
		// Counts all nonzero samples but lists only the first 10; the count of 0 then adds KEINE.
		for (int i=0; i<samples.length; i++)
			if (samples[i]!=0) {
				if (cnt++<10)
				result.append(" ["+i+"]="+samples[i]);
				}
		result.append(cnt==0 ? ": KEINE" : "");
		return result.toString();
		}


	}
