package unnamed;

public class Entity {
    public Board board;
    public GameController controller;
    public int[] scratch;
    public boolean flipped;
    public Entity(Board a0) {}
    public void reset(int a0, int a1, int a2, int a3, int a4) {}
    public void clearState() {}
    public int x() { return 0; }
    public int y() { return 0; }
    public int side() { return 0; }
    public Program program() { return null; }
    public GameStats board() { return null; }
    public int typeId() { return 0; }
    public int getKind() { return 0; }
    public boolean hasFlag(int a0) { return false; }
    public void setFlag(int a0) {}
    public void clearFlag(int a0) {}
    public void advance(int a0) {}
    public boolean canAct() { return false; }
    public boolean isStunned() { return false; }
    public int getDirection() { return 0; }
    public void setDirection(int a0) {}
    public void setPosition(int a0, int a1) {}
    public void faceDirection(int a0, int a1) {}
    public Button getButton(int a0) { return null; }
    public void resetButton(int a0) {}
    public void linkTo(Entity a0) {}
    public void attachTo(Entity a0) {}
    public void onTargetChanged(Entity a0) {}
    public void queueCommand(int a0, Entity a1) {}
    public boolean isSelected() { return false; }
    public void remove() {}
    public void playEffect(int a0, int a1) {}
    public void setEffect(int a0) {}
    public void resetEffect() {}
    public void setPose(int a0) {}
    public void setFrame(int a0) {}
    public void ceaseFire() {}
    public void ceaseHit() {}
    public void ceaseMiss() {}
    public void consume(int a0) {}
    public void drop() {}
    public void dropItem() {}
    public void enterAnim() {}
    public void fillScreenPos(int[] a0) {}
    public void fillSlotPos(int[] a0, int a1) {}
    public int findSlot(int a0, int a1, boolean a2, Unit a3) { return 0; }
    public void fire() {}
    public Entity getFollower() { return null; }
    public int getHealth() { return 0; }
    public Entity getLeader() { return null; }
    public void grab() {}
    public boolean hasSlots() { return false; }
    public void heal() {}
    public void hit() {}
    public void hold() {}
    public boolean isComplete() { return false; }
    public boolean isFinished() { return false; }
    public boolean isMovable() { return false; }
    public void isWalkableNow() {}
    public void miss() {}
    public void pause() {}
    public void release() {}
    public void releaseHold() {}
    public void releaseLock() {}
    public void releaseSlot(int a0) {}
    public void repair() {}
    public boolean reserve(int a0) { return false; }
    public void resume() {}
    public void shootFlag() {}
    public void shootFlag2() {}
    public void startTrade() {}
    public void stop() {}
    public void stopCombat() {}
    public void stopHeal() {}
    public void stopTrade() {}
    public void unpause() {}
    public void updateState() {}
    public Entity link;
    public void render(MediaHost a0, boolean a1) {}
    public int layer() { return 0; }
}
