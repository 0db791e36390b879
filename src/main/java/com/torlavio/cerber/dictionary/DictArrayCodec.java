/*
 * Serializes int and long arrays into object streams in bit-packed form: sorted arrays as
 * Rice-coded gaps between neighbours, other non-negative ints as fixed-width fields. Each writer
 * puts a header (count, then parameters) before a long[] written with writeObject, and its reader
 * must consume the same fields in the same order. BitBuffer fills each 64-bit word from its low
 * bit upward.
 */
package com.torlavio.cerber.dictionary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public final class DictArrayCodec {

    private DictArrayCodec() {
    }

    public static void writeSortedLongs(ObjectOutputStream out, long[] values) throws IOException {
        out.writeInt(values.length);
        if (values.length == 0) return;

        out.writeLong(values[0]);

        // Quotients of 48 or more become an escape: 48 one bits, a zero, then the raw 64-bit gap,
        // which caps one gap at 113 bits.
        final int ESCAPE = 48;
        long avgGap = (values.length > 1) ? Long.divideUnsigned(values[values.length - 1] - values[0], values.length - 1) : 1L;
        // k is floor(log2(average gap)), and OR-ing in 1 makes it 0 rather than -1 when all values
        // are equal. Example: 100, 110, 130 gives average 15 and k = 3, so gap 10 is unary 1 plus
        // remainder 010, and gap 20 is unary 2 plus 100.
        int k = 63 - Long.numberOfLeadingZeros(avgGap | 1L);

        out.writeInt(k);
        BitBuffer bits = new BitBuffer((long) values.length * (k + 3));

        for (int i = 1; i < values.length; i++) {
            if (values[i] < values[i - 1]) throw new IOException("keys not sorted ascending at index " + i);
            long gap = values[i] - values[i - 1];
            long q = gap >>> k;                       // assume unsigned
            if (q >= ESCAPE) {
                bits.writeUnary(ESCAPE);
                bits.writeBits(gap, 64);              // escape: raw 64-bit
            } else {
                bits.writeUnary((int) q);
                bits.writeBits(k == 0 ? 0 : (gap & ((1L << k) - 1)), k);
            }
        }
        out.writeObject(bits.trimmedWords());
    }

    public static long[] readSortedLongs(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        final int ESCAPE = 48;
        int n = in.readInt();
        if (n == 0) return new long[0];
        long first = in.readLong();
        int k = in.readInt();
        BitBuffer bits = new BitBuffer((long[]) in.readObject());

        long[] out = new long[n];
        out[0] = first;
        for (int i = 1; i < n; i++) {
            int q = bits.readUnary();
            // q == 48 marks an escaped raw 64-bit gap; otherwise the quotient is shifted up by k
            // and joined with the k-bit remainder.
            long gap = (q == ESCAPE) ? bits.readBits(64)
                    : (((long) q << k) | bits.readBits(k));
            out[i] = out[i - 1] + gap;
        }
        return out;
    }

    public static void writeSortedInts(ObjectOutputStream out, int[] values) throws IOException {
        long[] tmp = new long[values.length];
        for (int i = 0; i < values.length; i++) tmp[i] = values[i];
        writeSortedLongs(out, tmp);
    }

    public static int[] readSortedInts(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        long[] tmp = readSortedLongs(in);
        int[] out = new int[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            // Throws ArithmeticException if a decoded value is outside the int range.
            out[i] = Math.toIntExact(tmp[i]);
        }
        return out;
    }

    public static void writePackedInts(ObjectOutputStream out, int[] values)
            throws IOException {
        out.writeInt(values.length);
        if (values.length == 0) return;

        int max = 0;
        for (int v : values) {
            if (v < 0) throw new IOException("negative value not encodable: " + v);
            if (v > max) max = v;
        }
        // Width is the bit length of the largest value, at least 1: a maximum of 5 gives 3 bits,
        // and all zeros still use 1 bit each.
        int width = Math.max(1, 32 - Integer.numberOfLeadingZeros(max));

        out.writeInt(width);
        BitBuffer bits = new BitBuffer((long) values.length * width);
        for (int v : values) bits.writeBits(v, width);
        out.writeObject(bits.trimmedWords());
    }

    public static int[] readPackedInts(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int n = in.readInt();
        if (n == 0) return new int[0];
        int width = in.readInt();
        BitBuffer bits = new BitBuffer((long[]) in.readObject());

        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = (int) bits.readBits(width);
        return out;
    }

    private static final class BitBuffer {
        private long[] w;
        private long bitPos;

        BitBuffer(long expectedBits) {
            w = new long[(int) Math.min(Integer.MAX_VALUE - 8, Math.max(16, expectedBits / 64 + 2))];
        }

        BitBuffer(long[] fromDisk) {
            w = fromDisk;
        }

        void writeBits(long v, int n) { // n must be 0<=n<=64, v in 0..n bits
            if (n == 0) return;
            int word = (int) (bitPos >>> 6);
            int off = (int) (bitPos & 63);
            // Two words are ensured because a field at offset off spills its high bits, v >>> (64
            // - off), into the next word when off + n exceeds 64.
            ensureWords(word + 2);
            w[word] |= v << off;
            if (off + n > 64) w[word + 1] |= v >>> (64 - off);
            bitPos += n;
        }

        void writeUnary(int q) { // q ones followed by one zero
            writeBits((1L << q) - 1, q + 1);
        }

        long readBits(int n) {
            if (n == 0) return 0;
            int word = (int) (bitPos >>> 6);
            int off = (int) (bitPos & 63);
            long v = w[word] >>> off;
            if (off + n > 64) v |= w[word + 1] << (64 - off);
            bitPos += n;
            // Java shifts longs modulo 64, so 1L << 64 is 1 and would break the mask; 64-bit reads
            // are returned unmasked.
            return n == 64 ? v : v & ((1L << n) - 1);
        }

        int readUnary() {
            int q = 0;
            while (readBits(1) == 1) q++;
            return q;
        }

        long[] trimmedWords() {
            return java.util.Arrays.copyOf(w, (int) ((bitPos + 63) >>> 6));
        }

        private void ensureWords(int needed) {
            if (w.length < needed) w = java.util.Arrays.copyOf(w, Math.max(w.length * 2, needed));
        }

    }
}
