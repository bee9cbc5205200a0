/*
 * Supplies the append step that ColorStateListInflater uses on its working arrays. The caller
 * keeps the count of used slots and must keep the returned array, because a full array is replaced
 * by a larger copy.
 */
package android.support.v7.b.a;

import java.lang.reflect.Array;

/**
 * Appends to an array at a given size, growing it when full.
 */
final class GrowingArrayUtils {

    private static int grow(int size) {
        // Sizes up to 4 grow to 8, and larger sizes double, so 20 becomes 40.
        return size <= 4 ? 8 : size * 2;
    }

    static int[] append(int[] array, int size, int element) {
        if (size + 1 > array.length) {
            int[] bigger = new int[grow(size)];
            System.arraycopy(array, 0, bigger, 0, size);
            array = bigger;
        }
        array[size] = element;
        return array;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] append(T[] array, int size, T element) {
        if (size + 1 > array.length) {
            T[] bigger = (T[]) Array.newInstance(array.getClass().getComponentType(), grow(size));
            System.arraycopy(array, 0, bigger, 0, size);
            array = bigger;
        }
        array[size] = element;
        return array;
    }
}
