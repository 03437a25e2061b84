/*
 * Sorts lists with a quicksort that splits each range three ways around a pivot, into smaller,
 * equal and greater elements. It switches to heap sort when a depth budget runs out and finishes
 * short ranges with insertion sort. `sorted` copies the input and starts `sort` with a budget
 * equal to the element count. `sort` chooses pivots through `median` and falls back to `heapSort`,
 * which relies on `reheap` to keep the heap order.
 */
package net.draberia.viabedrock.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NativeSort {
    private NativeSort() {
    }

    /**
     * The caller's list is left unchanged. The result is unmodifiable, and `List.copyOf` rejects
     * null elements.
     */
    public static <T> List<T> sorted(final List<T> elements, final Comparator<? super T> comparator) {
        final List<T> work = new ArrayList<>(elements);
        sort(work, comparator, 0, work.size(), work.size());
        return List.copyOf(work);
    }

    /**
     * Sorts the half-open range [first, end). Ranges over 32 elements are partitioned in a loop;
     * anything left is insertion sorted at the end.
     */
    private static <T> void sort(final List<T> elements, final Comparator<? super T> comparator, int first, int end, int depth) {
        while (end - first > 32) {
            if (depth <= 0) {
                heapSort(elements, comparator, first, end);
                return;
            }

            final int middle = first + (end - first) / 2;
            final int last = end - 1;
            // Ranges above 41 elements take a median of medians. For 64 elements, offset is 8,
            // triples (0,8,16), (24,32,40) and (47,55,63) are ordered, then (8,32,55) puts the
            // chosen pivot at 32.
            if (last - first > 40) {
                final int offset = (end - first) / 8;
                median(elements, comparator, first, first + offset, first + offset * 2);
                median(elements, comparator, middle - offset, middle, middle + offset);
                median(elements, comparator, last - offset * 2, last - offset, last);
                median(elements, comparator, first + offset, middle, last - offset);
            } else {
                median(elements, comparator, first, middle, last);
            }

            // Widens the run of pivot-equal elements around middle, so [leftCenter, rightCenter)
            // holds only elements equal to the pivot.
            int leftCenter = middle;
            int rightCenter = middle + 1;
            final T pivot = elements.get(middle);
            while (leftCenter > first && comparator.compare(elements.get(leftCenter - 1), pivot) == 0) {
                leftCenter--;
            }
            while (rightCenter < end && comparator.compare(elements.get(rightCenter), pivot) == 0) {
                rightCenter++;
            }

            // Throughout the loop: [first, left) is unscanned, [left, leftCenter) is smaller,
            // [leftCenter, rightCenter) is equal, [rightCenter, right) is greater, and [right,
            // end) is unscanned.
            int right = rightCenter;
            int left = leftCenter;
            // Partition until both scans reach the range bounds
            while (true) {
                // Skips greater elements and absorbs equal ones into the equal block by swapping
                // with the first greater element. Stops on a smaller element.
                while (right < end) {
                    final int comparison = comparator.compare(elements.get(right), pivot);
                    if (comparison > 0) {
                        right++;
                    } else if (comparison < 0) {
                        break;
                    } else {
                        Collections.swap(elements, rightCenter++, right++);
                    }
                }

                // Mirror of the right scan: skips smaller elements, absorbs equal ones and stops
                // on a greater element.
                while (left > first) {
                    final int comparison = comparator.compare(elements.get(left - 1), pivot);
                    if (comparison > 0) {
                        break;
                    }
                    if (comparison == 0) {
                        leftCenter--;
                        Collections.swap(elements, leftCenter, left - 1);
                    }
                    left--;
                }

                if (right == end && left == first) {
                    // Cuts the budget to about three quarters per partition, for example 1000,
                    // then 750, then 562. Once it reaches zero, heap sort bounds the worst case.
                    depth = (depth >> 1) + (depth >> 2);
                    // Recursing only into the smaller side and looping on the larger keeps the
                    // recursion depth logarithmic.
                    if (leftCenter - first < end - rightCenter) {
                        sort(elements, comparator, first, leftCenter, depth);
                        first = rightCenter;
                    } else {
                        sort(elements, comparator, rightCenter, end, depth);
                        end = leftCenter;
                    }
                    break;
                }

                // Only the right scan is stuck, on a smaller element. The equal block slides one
                // place right so that element can take the slot at leftCenter. The first swap is
                // skipped when no greater elements exist yet.
                if (left == first) {
                    if (rightCenter != right) {
                        Collections.swap(elements, leftCenter, rightCenter);
                    }
                    rightCenter++;
                    Collections.swap(elements, leftCenter++, right++);
                    continue;
                }

                // Only the left scan is stuck, on a greater element. The equal block slides one
                // place left so that element lands just after it.
                if (right == end) {
                    left--;
                    leftCenter--;
                    Collections.swap(elements, left, leftCenter);
                    rightCenter--;
                    Collections.swap(elements, leftCenter, rightCenter);
                    continue;
                }

                // Both scans are stuck, on a smaller element at right and a greater one at left -
                // 1, so swapping them fixes both.
                Collections.swap(elements, right++, --left);
            }
        }

        // Shifts rather than swaps, and stops at the first element not greater than the candidate.
        for (int index = first + 1; index < end; index++) {
            final T candidate = elements.get(index);
            int order = index;
            while (order > first && comparator.compare(candidate, elements.get(order - 1)) < 0) {
                elements.set(order, elements.get(order - 1));
                order--;
            }
            elements.set(order, candidate);
        }
    }

    /**
     * Orders three positions so that low ≤ middle ≤ high. For example, [5,1,3] becomes [1,5,3] and
     * then [1,3,5].
     */
    private static <T> void median(final List<T> elements, final Comparator<? super T> comparator, final int low, final int middle, final int high) {
        if (comparator.compare(elements.get(middle), elements.get(low)) < 0) {
            Collections.swap(elements, low, middle);
        }
        if (comparator.compare(elements.get(high), elements.get(middle)) < 0) {
            Collections.swap(elements, middle, high);
            if (comparator.compare(elements.get(middle), elements.get(low)) < 0) {
                Collections.swap(elements, low, middle);
            }
        }
    }

    /**
     * Builds a max-heap with indices relative to first, then repeatedly moves the root to the
     * shrinking end.
     */
    private static <T> void heapSort(final List<T> elements, final Comparator<? super T> comparator, final int first, final int end) {
        final int count = end - first;
        for (int start = count / 2; start > 0; ) {
            reheap(elements, comparator, first, --start, count, elements.get(first + start));
        }
        for (int finish = count - 1; finish > 0; finish--) {
            final T root = elements.get(first + finish);
            elements.set(first + finish, elements.get(first));
            reheap(elements, comparator, first, 0, finish, root);
        }
    }

    /**
     * Walks the hole at cursor down to a leaf, always taking the larger child, then sifts value
     * back up but never above its starting position.
     */
    private static <T> void reheap(final List<T> elements, final Comparator<? super T> comparator, final int first, int cursor, final int count, final T value) {
        final int limit = cursor;
        final int last = (count - 1) / 2;
        int child = cursor;
        while (child < last) {
            child = child * 2 + 2;
            if (comparator.compare(elements.get(first + child), elements.get(first + child - 1)) < 0) {
                child--;
            }
            elements.set(first + cursor, elements.get(first + child));
            cursor = child;
        }
        // With an even count, the last internal node has only a left child, at count - 1. The
        // two-child loop skips that node, so its child is moved up here.
        if (child == last && count % 2 == 0) {
            elements.set(first + cursor, elements.get(first + count - 1));
            cursor = count - 1;
        }

        while (cursor > limit) {
            final int parent = (cursor - 1) / 2;
            if (comparator.compare(elements.get(first + parent), value) >= 0) {
                break;
            }
            elements.set(first + cursor, elements.get(first + parent));
            cursor = parent;
        }
        elements.set(first + cursor, value);
    }
}
