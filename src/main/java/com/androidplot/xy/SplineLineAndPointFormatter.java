/*
 * Subclass of LineAndPointFormatter that adds no fields or methods of its own.
 */
package com.androidplot.xy;

public class SplineLineAndPointFormatter extends LineAndPointFormatter {
}
