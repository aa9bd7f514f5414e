package dsp;

import java.util.Vector;

public class Complex {
   public double real=0, imag=0;

   /// Constructor
   public Complex ()
   {
      this(0,0);
      }

   /// Addition of 2 complexes (returns a new Complex)
   public static Complex add (Complex c1, Complex c2)
   {
      return new Complex (c1.real + c2.real, c1.imag + c2.imag);
      }

   /// Division of a Complex by a double (returns a new Complex)
   public static Complex divide (Complex c1, double df)
   {
      return new Complex (c1.real / df, c1.imag / df);
      }

   /// Constructor
   public Complex (double _real, double _imag)
   {
      real = _real;
      imag = _imag;
      }

   /// Multiplication of 2 complexes (returns a new Complex)
   public static Complex multiply (Complex c1, Complex c2)
   {
      // (a+bi)(c+di) = (ac-bd) + (ad+bc)i.
      return new Complex ((c1.real * c2.real) - (c1.imag * c2.imag), (c1.real * c2.imag) + (c1.imag * c2.real));
      }

   /// Return the complex resulting from length, angle
   public static Complex polar (double length, double angle)
   {
      return new Complex (length * Math.cos (angle), length * Math.sin (angle));
      }

   /// Get the complex's representation as a String
   public String toString ()
   {
      // Negative parts print their own minus sign, so only non-negative ones get "+": "1.0 +2.0i"
      // but "1.0 -2.0i".
      if (imag >= 0)
         return (real + " +" + imag + "i");
      return (real + " " + imag + "i");
      }

   /// Subtraction of 2 complexes (returns a new Complex)
   public static Complex subtract (Complex c1, Complex c2)
   {
      return new Complex (c1.real - c2.real, c1.imag - c2.imag);
      }

   /// m-th of the n-th roots of unity
   public static Complex rootOfUnity (int m, int n)
   {
      // m % n folds m into one turn, and Java keeps its sign: m=5, n=4 gives angle π/2, so (0,1);
      // m=-1, n=4 gives -π/2, so (0,-1). n=0 throws ArithmeticException.
      double dAngle = m % n * (2 * Math.PI) / n;
      return new Complex (Math.cos (dAngle), Math.sin (dAngle));
      }

   public static class ComplexList {
      public Vector<Complex> items = new Vector<>();

      ComplexList()
      {
         }

      ComplexList(int iCount)
      {
         for (int i = 0; i < iCount; i++)
            items.add(new Complex());
         }

      };

   }
