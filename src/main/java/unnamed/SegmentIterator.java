/*
 * Iterates a ThreadSafeSegmentMap's keys (kind 0) or values (kind 1), or a BasicSegment's values
 * array (kind 2). Position and size are kept locally: next() reads the element at position and
 * advances, and remove() deletes the element last returned. Size is a snapshot taken at
 * construction and is lowered only by this iterator's own removals.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SegmentIterator implements Iterator, ReadOnlyIterable {
    public int kind;
    public boolean canRemove;
    public int position;
    public int size;
    public Object owner;

    public SegmentIterator(ThreadSafeSegmentMap owner, int kind) {
        this.kind = kind;
        this.owner = owner;
        // hasNext compares against this snapshot, so changes made to the owner through other paths
        // are not seen.
        this.size = owner.size;
    }

    public SegmentIterator(BasicSegment owner) {
        this.kind = 2;
        this.owner = owner;
        this.size = owner.size;
    }

    public SegmentIterator(int size) {
        this.size = size;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object element;
        switch (this.kind) {
            case 0:
                element = ((ThreadSafeSegmentMap) this.owner).keyAt(this.position);
                break;
            case 1:
                element = ((ThreadSafeSegmentMap) this.owner).valueAt(this.position);
                break;
            default:
                element = ((BasicSegment) this.owner).values[this.position];
                break;
        }
        this.position++;
        // Allows exactly one remove per next().
        this.canRemove = true;
        return element;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (this.canRemove) {
            // Stepping back makes position point at the element just returned. After removal, the
            // following element shifts into that index, so the next call returns it. For example,
            // next() on index 2 leaves position 3; remove() sets 2 and size drops from 5 to 4.
            this.position--;
            switch (this.kind) {
                case 0:
                    ((ThreadSafeSegmentMap) this.owner).removeAt(this.position);
                    break;
                case 1:
                    ((ThreadSafeSegmentMap) this.owner).removeAt(this.position);
                    break;
                default:
                    ((BasicSegment) this.owner).removeAt(this.position);
                    break;
            }
            this.size--;
            this.canRemove = false;
            return;
        }
        // Reached on remove() before any next(), or on a second remove() in a row.
        Errors.illegalState("Call next() before removing an element.");
    }
}
