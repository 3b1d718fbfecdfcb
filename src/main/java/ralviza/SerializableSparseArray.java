/*
 * Adds Java serialization to SparseArray. On write it stores the entries as an array of key and
 * value pairs, and on read it appends them back.
 */
package ralviza;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 序列化存储数组
 */

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
    private static final long serialVersionUID = 824056059663678000L;

    /**
     * Every value must itself be serializable, or the write fails.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        Object[] entries = new Object[size()];
        for (int i = entries.length - 1; i >= 0; i--) {
            entries[i] = new Object[] { keyAt(i), valueAt(i) };
        }
        stream.writeObject(entries);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        Object[] entries = (Object[]) stream.readObject();
        // Keys come back in descending order. append falls back to put when a key is not above the
        // last one, so the array still ends up sorted.
        for (int i = entries.length - 1; i >= 0; i--) {
            Object[] entry = (Object[]) entries[i];
            append((Integer) entry[0], (E) entry[1]);
        }
    }
}
