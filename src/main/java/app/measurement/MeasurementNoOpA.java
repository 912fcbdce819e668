/*
 * Holds only a static method that does nothing when it is called.
 */
package app.measurement;

public abstract class MeasurementNoOpA {

    // No operation.
    public static void noOp() {}
}
