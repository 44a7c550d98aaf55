package unnamed;

public class Board extends MenuScreen {
    public int[] pathX;
    public int[] pathY;
    public Board(GameController a0) { super(a0); }
    public static int cellsFor(int a0) { return 0; }
    public Entity getCursor() { return null; }
    public Entity allocText() { return null; }
    public boolean isCombat() { return false; }
    public Entity findEntity(int a0) { return null; }
    public Entity findSlotMode(int a0) { return null; }
    public Entity getSelectedEntity() { return null; }
    public boolean isEntityMoving() { return false; }
    public Unit getUnitById(int a0) { return null; }
    public Unit[] getUnits() { return null; }
    public Entity findEntityFlag(int a0) { return null; }
    public boolean isBlocked(int a0, int a1, int a2) { return false; }
    public void setCursor(int a0) {}
    public Entity getCameraTarget() { return null; }
    public void setCameraTarget(Entity a0) {}
    public void updateCamera() {}
    public void postEvent(int a0, int a1, int a2) {}
    public void setMessage(int a0) {}
    public boolean isPaused() { return false; }
    public boolean hasCommandPending() { return false; }
    public void requestAction() {}
    public boolean isBattleOver() { return false; }
    public void drawTarget(MediaHost a0, int a1, int a2) {}
    public Unit getPlayer() { return null; }
    public boolean isFreeMode() { return false; }
    public void placeBuilding(int a0, int a1, int a2, int a3, int a4) {}
    public void unlockAll() {}
    public void setFollower(int a0) {}
    public void attachEntity(Entity a0) {}
    public void broadcast() {}
    public void setStatus(int a0) {}
    public void onEvent(int a0, Unit a1, Entity a2) {}
    public void placeEffect(int a0, int a1, int a2, int a3) {}
    public void queueChange(int a0, int a1) {}
    public void openDialog(int a0, Entity a1) {}
    public void showMessage(int a0, int a1) {}
    public void setFollowerKind(int a0, int a1) {}
    public void setSlotAction(int a0, int a1, boolean a2) {}
    public void spendAt(int a0, int a1, int a2) {}
    public void selectEntity(Entity a0) {}
    public void clearSelection() {}
    public void resetSelection() {}
    public void showNotice(int a0, int a1) {}
    public boolean hasBoost() { return false; }
    public void setCarried(Entity a0) {}
}
