package app.io;

import kotlinx.io.Sink;

// Default-argument bridge for sink writes.
public abstract class SinkWrites {

    // No operation.
    public static void noOp() {}

    // Writes the bytes of `source` from `startIndex` to `endIndex` to the sink.
    public static void write(Sink sink, byte[] source, int startIndex, int endIndex, int i, Object obj) {
        if (obj != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: write");
        // Bit value 2 resets startIndex to 0 whatever value was passed.
        if ((i & 2) != 0) startIndex = 0;
        // Bit value 4 makes endIndex the array length; e.g. length 10, i = 6 writes all 10 bytes.
        if ((i & 4) != 0) endIndex = source.length;
        sink.write(source, startIndex, endIndex);
    }
}
