/*
 * Keeps the elements in one array as an implicit tree: index i has children 2i+1 and 2i+2, and the
 * smallest element sits at index 0. insert appends at the end, doubling the array when it is full,
 * and sifts the new element up. remove moves the last element to the root and sifts it down.
 * heapify sifts down from the last parent back to the root in one pass.
 */
package com.torlavio.graph.algorithms.graph;

import java.lang.reflect.Array;
import java.util.NoSuchElementException;

/**
 * Array-backed binary min-heap in the order of the elements' own compareTo; remove takes the
 * smallest element. heapify restores the order after elements changed in place.
 */
public class BinaryHeap<T extends Comparable<T>> {

    private T[] elements;
    private int size;

    @SuppressWarnings("unchecked")
    public BinaryHeap(Class<T> type, int capacity) {
        // Capacity is raised to at least 1 so that doubling in insert always grows the array: a
        // capacity of 0 gives length 1, then 2, then 4.
        this.elements = (T[]) Array.newInstance(type, Math.max(capacity, 1));
    }

    public void insert(T element) {
        if (size == elements.length) {
            T[] grown = (T[]) Array.newInstance(elements.getClass().getComponentType(), elements.length * 2);
            System.arraycopy(elements, 0, grown, 0, size);
            elements = grown;
        }
        elements[size] = element;
        siftUp(size++);
    }

    public T remove() {
        if (size == 0) {
            throw new NoSuchElementException("Heap is empty");
        }
        T top = elements[0];
        // The last element fills the root and its old slot is nulled. With one element, size drops
        // to 0, the root itself is nulled, and siftDown returns at once.
        elements[0] = elements[--size];
        elements[size] = null;
        siftDown(0);
        return top;
    }

    public void heapify() {
        for (int i = size / 2 - 1; i >= 0; i--) {
            siftDown(i);
        }
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void siftUp(int index) {
        while (index > 0) {
            int parent = (index - 1) / 2;
            // The loop stops on equality, so an element never moves past an equal parent.
            if (elements[index].compareTo(elements[parent]) >= 0) {
                return;
            }
            swap(index, parent);
            index = parent;
        }
    }

    private void siftDown(int index) {
        while (true) {
            int left = 2 * index + 1;
            int smallest = index;
            if (left < size && elements[left].compareTo(elements[smallest]) < 0) {
                smallest = left;
            }
            if (left + 1 < size && elements[left + 1].compareTo(elements[smallest]) < 0) {
                smallest = left + 1;
            }
            if (smallest == index) {
                return;
            }
            swap(index, smallest);
            index = smallest;
        }
    }

    private void swap(int a, int b) {
        T tmp = elements[a];
        elements[a] = elements[b];
        elements[b] = tmp;
    }
}
