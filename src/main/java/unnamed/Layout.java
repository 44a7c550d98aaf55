/*
 * An empty type, used as the type of Host's layout field.
 */
package unnamed;

public final class Layout {
}
