/*
 * Factories for small unmodifiable lists, maps and sets. Up to 256 entries the backing map or set
 * is an androidx ArrayMap or ArraySet, and larger ones use a HashMap or HashSet. With zero or one
 * element, the java.util empty and singleton collections are used. All results are read-only, so
 * any attempt to change them throws UnsupportedOperationException.
 */
package app.util;

import androidx.annotation.RecentlyNonNull;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection of utilities for collections.
 *
 */
public final class CollectionUtils {

    @Deprecated
    @RecentlyNonNull
    public static <T> List<T> emptyList() {
            return Collections.emptyList();
    }

    @Deprecated
    @RecentlyNonNull
    public static <T> List<T> singletonList(@RecentlyNonNull T t) {
            return Collections.singletonList(t);
    }

    @Deprecated
    @RecentlyNonNull
    public static <T> List<T> listOf(@RecentlyNonNull T... values) {
        // With more than one value this returns a read-only view over Arrays.asList, which is
        // backed by the passed array, so later writes to that array show through the list.
        switch (values.length) {
            case 0:
                return emptyList();
            case 1:
                return singletonList(values[0]);
            default:
                return Collections.unmodifiableList(Arrays.asList(values));
        }
    }

    @RecentlyNonNull
    public static <K, V> Map<K, V> mapOf(@RecentlyNonNull K k, @RecentlyNonNull V v, @RecentlyNonNull K k2, @RecentlyNonNull V v2, @RecentlyNonNull K k3, @RecentlyNonNull V v3) {
        // Keys are put in argument order, so a repeated key keeps the later value and the map then
        // holds fewer than three entries.
        Map<K, V> map = newMapWithCapacity(3, false);
        map.put(k, v);
        map.put(k2, v2);
        map.put(k3, v3);
        return Collections.unmodifiableMap(map);
    }

    @RecentlyNonNull
    public static <K, V> Map<K, V> mapOfArrays(@RecentlyNonNull K[] keysArray, @RecentlyNonNull V[] valuesArray) {
        int size = keysArray.length;
        // Unequal lengths are rejected before any entry is stored.
        if (size != valuesArray.length) {
            throw new IllegalArgumentException(
                    "Key and values array lengths not equal: " + keysArray.length
                            + " != " + valuesArray.length);
        }
        switch (size) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keysArray[0], valuesArray[0]);
            default:
                // As in mapOf, duplicate keys collapse and the last value wins.
                Map<K, V> map = newMapWithCapacity(size, false);
                for (int i = 0; i < keysArray.length; i++) {
                    map.put(keysArray[i], valuesArray[i]);
                }
                return Collections.unmodifiableMap(map);
        }
    }

    @Deprecated
    @RecentlyNonNull
    public static <T> Set<T> setOf(@RecentlyNonNull T k, @RecentlyNonNull T v2, @RecentlyNonNull T k3) {
        // Duplicate elements collapse, so the set can hold one to three entries.
        final Set<T> set = newSetWithCapacity(3, false);
        set.add(k);
        set.add(v2);
        set.add(k3);
        return Collections.unmodifiableSet(set);
    }

    @Deprecated
    @RecentlyNonNull
    public static <T> Set<T> setOfAll(@RecentlyNonNull T... values) {
        // Cases 2 and 4 are unrolled forms of the default path, and case 3 reuses setOf.
        switch (values.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(values[0]);
            case 2: {
                Set<T> set = newSetWithCapacity(2, false);
                set.add(values[0]);
                set.add(values[1]);
                return Collections.unmodifiableSet(set);
            }
            case 3:
                return setOf(values[0], values[1], values[2]);
            case 4: {
                Set<T> set = newSetWithCapacity(4, false);
                set.add(values[0]);
                set.add(values[1]);
                set.add(values[2]);
                set.add(values[3]);
                return Collections.unmodifiableSet(set);
            }
            default:
                Set<T> set = newSetWithCapacity(values.length, false);
                Collections.addAll(set, values);
                return Collections.unmodifiableSet(set);
        }
    }

    /**
     * identitySet only changes the threshold and the load factor; every caller here passes false,
     * which gives 256 and 1. Up to the threshold an ArraySet sized i is used, and above it a
     * HashSet with that capacity, so 300 values build a HashSet(300, 1f).
     */
    private static <T> Set<T> newSetWithCapacity(int i, boolean identitySet) {
        float loadFactor = identitySet ? .75f : 1f;
        int maxCapacity = identitySet ? 128 : 256;
        return i > maxCapacity ? new HashSet<>(i, loadFactor) : new ArraySet<>(i);
    }

    private static <K, V> Map<K, V> newMapWithCapacity(int i, boolean compact) {
        // Above 256 entries a HashMap with load factor 1 is used instead of ArrayMap.
        int maxCapacity =  256;
        return i > maxCapacity ? new HashMap<>(i, 1f) : new ArrayMap<>(i);
    }

}
