/*
 * Keeps swiped items in order so the latest can be taken back. addUndo appends to the tail, undo
 * removes and returns the tail, and addTop puts an item at the head, where undo reaches it last.
 */
package com.daprlab.aaron.swipedeck.Utility;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * This class provides logical swipe undo implementation.
 *
 */
public class UndoList<E> implements Serializable {

    private volatile LinkedList<E> originalSequence = new LinkedList<>();

    /**
     * Used to undo a swipe.
     *
     * @return returns last card swiped
     */
    public E undo() {
        // An empty list yields null, so callers must treat null as nothing to undo.
        return originalSequence.size() > 0 ? originalSequence.pollLast() : null;
    }

    public void clear() {
        if (originalSequence != null) {
            originalSequence.clear();
        }
    }

    public E get(int index) {
        return originalSequence.get(index);
    }

    public boolean addUndo(Object object) {

        // The cast is unchecked, so a wrong type only fails when a caller later reads the item as
        // E.
        originalSequence.add((E) object);
        return true;
    }

    public int size() {
        return originalSequence.size();
    }

    public void addTop(E tinderModel) {
        originalSequence.add(0, tinderModel);
    }
}
