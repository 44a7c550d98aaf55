/*
 * An empty type, used as the type of Globals' tracker field.
 */
package unnamed;

public final class Tracker {
}
