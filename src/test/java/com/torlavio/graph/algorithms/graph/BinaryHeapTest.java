/*
 * Tests BinaryHeap with a mutable Weight element ordered by its int value. The first test drains a
 * heap built with 2 after six inserts and expects ascending removal with the duplicate kept, then
 * size 0 and NoSuchElementException from an empty heap. The second test changes values of elements
 * already inside and relies on heapify to put the heap back in order before removal.
 */
package com.torlavio.graph.algorithms.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class BinaryHeapTest {

    /** A value that can change after insertion, as the triangulation's vertices do. */
    static final class Weight implements Comparable<Weight> {
        /**
         * Not final, so the second test can change the value of a Weight that is already held by
         * the heap.
         */
        int value;

        Weight(int value) {
            this.value = value;
        }

        @Override
        public int compareTo(Weight other) {
            return Integer.compare(value, other.value);
        }
    }

    @Test
    void removesInAscendingOrderGrowingPastItsCapacity() {
        BinaryHeap<Weight> heap = new BinaryHeap<>(Weight.class, 2);
        // Six inserts against the 2 given at construction, with 3 twice so that the expected order
        // also shows both duplicates are kept.
        for (int value : new int[] {5, 3, 9, 1, 7, 3}) {
            heap.insert(new Weight(value));
        }
        List<Integer> order = new ArrayList<>();
        while (!heap.isEmpty()) {
            order.add(heap.remove().value);
        }
        assertEquals(List.of(1, 3, 3, 5, 7, 9), order);
        assertEquals(0, heap.getSize());
        assertThrows(NoSuchElementException.class, heap::remove);
    }

    @Test
    void heapifyRestoresOrderAfterValuesChangeInPlace() {
        BinaryHeap<Weight> heap = new BinaryHeap<>(Weight.class, 4);
        List<Weight> weights = List.of(new Weight(1), new Weight(2), new Weight(3), new Weight(4));
        weights.forEach(heap::insert);
        // Trace: the values 1, 2, 3, 4 become 10, 2, 3, 0, so after heapify the removals give 0
        // and then 2, leaving 3 and 10 for a size of 2.
        weights.get(0).value = 10;
        weights.get(3).value = 0;
        heap.heapify();
        assertEquals(0, heap.remove().value);
        assertEquals(2, heap.remove().value);
        assertEquals(2, heap.getSize());
    }
}
