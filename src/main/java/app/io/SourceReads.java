package app.io;

import kotlinx.io.Source;

// Default-argument bridge for source reads.
public abstract class SourceReads {

    // No operation.
    public static void noOp() {}

    // Removes _up to_ `sink.length` bytes from the source.
    public static int readAtMostTo(Source source, byte[] sink, int offset, int byteCount, int i, Object obj) {
        if (obj != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: readAtMostTo");
        // Bit value 2 resets offset to 0 whatever value was passed.
        if ((i & 2) != 0) offset = 0;
        // Bit value 4 sets byteCount to the array length; e.g. length 8, i = 6 reads up to 8
        // bytes.
        if ((i & 4) != 0) byteCount = sink.length;
        return source.readAtMostTo(sink, offset, byteCount);
    }
}
