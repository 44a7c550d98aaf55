package unnamed;

public final class GameStats {
    public GameStats(GameController a0) {}
    public final void reset() {}
    public final void load(java.io.DataInputStream a0) throws java.io.IOException {}
    public final void save(java.io.DataOutputStream a0) throws java.io.IOException {}
    public final void fillPalette(int a0, int[] a1, int[] a2) {}
    public final int[] getColorSet(int a0) { return null; }
    public final int[] getColors(int a0) { return null; }
    public final int getId() { return 0; }
    public final int[] findPath(int a0, int a1, int a2, int a3, int a4) { return null; }
    public final int getActionCost(int a0) { return 0; }
    public final int getActionKind(int a0) { return 0; }
    public final int getOffsetX() { return 0; }
    public final int getOffsetY() { return 0; }
    public final short[] getSkillIds(int a0) { return null; }
    public final boolean isWalkable(int a0, int a1) { return false; }
    public final int maskFor(int a0) { return 0; }
    public final void resetBlocked() {}
    public final void markBlocked(int a0, int a1) {}
    public final int tileFlags(int a0, int a1) { return 0; }
    public final int getAnimFrame(int a0, int a1, boolean a2) { return 0; }
    public final int getImageKind(int a0, int a1) { return 0; }
    public final int tileDistX(int a0, int a1) { return 0; }
    public final int tileDistY(int a0, int a1) { return 0; }
    public final void fillOwner(int a0, int[] a1, int[] a2) {}
    public final boolean isClear(int a0, int a1) { return false; }
    public final int getSlotFor(int a0, int a1, int a2, int a3) { return 0; }
    public final int getBonus(int a0) { return 0; }
    public final int getPrice(int a0) { return 0; }
    public final int getSellPrice(int a0) { return 0; }
    public static int toTileX(int a0) { return 0; }
    public static int toTileY(int a0) { return 0; }
    public static int tileCenterX(int a0) { return 0; }
    public static int tileCenterY(int a0) { return 0; }
    public static int directionOf(int a0, boolean a1) { return 0; }
    public final void loadMap(int a0) {}
    public final int kindOf(int a0) { return 0; }
    public final int layerOf(int a0) { return 0; }
    public final int[] slotsOf(int a0) { return null; }
    public final int[] getObjects() { return null; }
    public final int getSpawnX() { return 0; }
    public final int getSpawnY() { return 0; }
}
