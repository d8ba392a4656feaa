/*
 * Stand-in for the Android Support Library's ArraySet: the app uses it only as a Set.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed here, not array-backed like the library.
 */
public final class ArraySet<E> extends HashSet<E> {
}
