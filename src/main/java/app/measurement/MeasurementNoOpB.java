/*
 * Holds only a static method that does nothing when it is called.
 */
package app.measurement;

public abstract class MeasurementNoOpB {

    // No operation.
    public static void noOp() {}
}
