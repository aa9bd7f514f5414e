/*
 * Static helpers that join typed arrays and test arrays for an element; the two lookups treat a
 * null array as empty.
 */
package app.util;

import androidx.annotation.RecentlyNonNull;

import java.lang.reflect.Array;
import java.util.Arrays;

import com.google.android.gms.common.internal.Objects;

/**
 * Collection of utilities for arrays, an analog to {@code Collections} for {@code Lists}.
 *
 */
public final class ArrayUtils {

    @RecentlyNonNull
    public static <T> T[] concat(@RecentlyNonNull T[]... arrays) {
        if (arrays.length == 0) {
            //noinspection unchecked
            return (T[]) Array.newInstance(arrays.getClass(), 0);
        }
        int totalLength = 0;

        for (int i = 0; i < arrays.length; i++) {
            totalLength += arrays[i].length;
        }

        T[] result = Arrays.copyOf(arrays[0], totalLength);
        int currentIndex = arrays[0].length;

        for (int i = 1; i < arrays.length; i++) {
            T[] nextArray = arrays[i];
            int nextLength = nextArray.length;
            System.arraycopy(nextArray, 0, result, currentIndex, nextLength);
            currentIndex += nextLength;
        }
        return result;
    }

    public static boolean containsInt(@RecentlyNonNull int[] ints, int i) {
        // A null array returns false despite the annotation.
        if (ints == null) {
            return false;
        }
        
        for (int current : ints) {
            if (current == i) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean contains(@RecentlyNonNull T[] array, @RecentlyNonNull T val1) {
        int length = array != null ? array.length : 0;
        for (int i = 0; i < length; i++) {
            // Elements are compared through Objects.equal rather than by reference.
            if (Objects.equal(array[i], val1)) {
                return true;
            }
        }
        return false;
    }

}
