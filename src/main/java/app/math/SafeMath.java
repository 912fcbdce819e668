package app.math;

// Safe mathematics.
public abstract class SafeMath {

    // Returns the sum of its arguments, throwing an exception if the result overflows a long.
    public static long addExact(long x, long y) {
        // Java long addition wraps silently, so the sign check below is needed.
        long r = x + y;
        // Overflow only when r's sign differs from both inputs; e.g. Long.MAX_VALUE + 1 wraps
        // negative and throws.
        if (((x ^ r) & (y ^ r)) < 0) throw new ArithmeticException();
        else return r;
    }
}
