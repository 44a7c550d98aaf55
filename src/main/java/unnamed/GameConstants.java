/*
 * Holds RESOURCE_IDS, an empty list of resource ids.
 */
package unnamed;

public interface GameConstants {
    int[] RESOURCE_IDS = {};
}
