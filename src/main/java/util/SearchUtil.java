/*
 * Lower-bound binary search on an ascending long array, which can optionally skip elements equal
 * to the value.
 */
package util;

public final class SearchUtil {
    /**
     * The index of the first element >= value (> value when not inclusive) in the ascending
     * array, or its length when there is none.
     */
    public static int binarySearchCeil(long[] array, long value, boolean inclusive) {
        int low = 0;
        int high = array.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            // Equal elements count as too small when not inclusive: in {10, 20, 20, 30}, the value
            // 20 gives 1 inclusive and 3 otherwise.
            if (array[mid] < value || (!inclusive && array[mid] == value)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
