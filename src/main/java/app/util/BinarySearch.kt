/*
 * Binary search over the first size entries of a sorted Int or Long array, plus shared empty
 * arrays.
 */
package app.util

object BinarySearch {
    @JvmField
    val EMPTY_INTS = intArrayOf()
    @JvmField
    val EMPTY_OBJECTS = arrayOfNulls<Any?>(0)

    // Returns the index of value, or the inverted insertion point when it is absent.
    @JvmStatic
    fun binarySearchInts(size: Int, value: Int, array: IntArray): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows.
            val mid = (low + high) ushr 1
            if (array[mid] < value) {
                low = mid + 1
            } else if (array[mid] > value) {
                high = mid - 1
            } else {
                // With duplicates, any matching index may be returned, not necessarily the first.
                return mid
            }
        }
        // inv() gives -(low+1). For example, searching 5 in [1,3,7] ends with low 2 and returns
        // -3, and the caller recovers the insertion point with inv().
        return low.inv()
    }

    /**
     * Same algorithm for longs, but the parameters are ordered array, size, value.
     */
    @JvmStatic
    fun binarySearchLongs(array: LongArray, size: Int, value: Long): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (array[mid] < value) {
                low = mid + 1
            } else if (array[mid] > value) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return low.inv()
    }
}
