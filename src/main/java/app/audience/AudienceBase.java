/*
 * Declares an abstract class with no fields or methods, so it holds nothing.
 */
package app.audience;

public abstract class AudienceBase {
}
