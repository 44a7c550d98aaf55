package unnamed;

public final class Program {
    public int[] slotNames;
    public Program(GameController a0) {}
    public static int iconFor(int a0) { return 0; }
    public static int animOf(int a0) { return 0; }
    public final void reset() {}
    public final void load(java.io.DataInputStream a0) throws java.io.IOException {}
    public final void save(java.io.DataOutputStream a0) throws java.io.IOException {}
    public final void startNew() {}
    public final int getCounter(int a0, int a1) { return 0; }
    public final void setCounter(int a0, int a1, int a2) {}
    public final int getTile(int a0) { return 0; }
    public final int findMarker(int a0) { return 0; }
    public final int getValue() { return 0; }
    public final void addEvent(int a0) {}
    public final int getCount(int a0) { return 0; }
    public final void setCount(int a0, int a1) {}
    public final int getMoveType(int a0) { return 0; }
    public final boolean checkFlag(int a0, int a1) { return false; }
    public final int slotAt(int a0) { return 0; }
    public final boolean isNight() { return false; }
    public final int getTime() { return 0; }
    public final void setEntityFlags(int a0, int a1) {}
    public final void setRate(int a0, int a1) {}
    public final int getUnitType(int a0) { return 0; }
    public final int getWaitAnim(int a0) { return 0; }
    public final boolean tryInteract(int a0, int a1, int a2) { return false; }
    public final boolean hasEvent(int a0) { return false; }
    public final void markEvent(int a0) {}
    public final int findSlot(int a0, int a1) { return 0; }
    public final void clearSlot(int a0, int a1) {}
    public final void setSlots(int a0, int a1, int a2) {}
    public final void computeCommand(int[] a0, int a1, int a2, int a3) {}
    public final int getPhaseAt(int a0, int a1) { return 0; }
    public final void setBits(int a0, int a1) {}
    public final void addAmount(int a0, int a1) {}
    public final void rememberKind(int a0) {}
    public final int getOwnerType(int a0) { return 0; }
    public final void unlockFlag(int a0) {}
    public final int getLevel(int a0) { return 0; }
    public final void addGold(int a0) {}
    public final boolean canSpend(int a0) { return false; }
    public final boolean canOpen() { return false; }
    public final boolean isFadeReady() { return false; }
    public final boolean canBuy() { return false; }
    public final boolean canUse() { return false; }
    public final boolean canSell(int a0) { return false; }
    public final void notify(int a0) {}
    public final void setActive(int a0) {}
    public final int getCost(int a0) { return 0; }
    public final void setMusic(boolean a0) {}
    public final int indexOf(Entity a0) { return 0; }
    public final int getAmount(int a0) { return 0; }
    public final int getCostOf(int a0) { return 0; }
    public final int getGold() { return 0; }
    public final int getStance(int a0) { return 0; }
    public final boolean isTimeLocked() { return false; }
    public final int getDuration(int a0) { return 0; }
    public final int[] getItemFlags(int a0) { return null; }
    public final int getItemFlags2(int a0, int a1) { return 0; }
    public final int getStanceIndex(int a0) { return 0; }
    public final boolean isStanceMoving(int a0) { return false; }
    public final int getOption(int a0, int a1) { return 0; }
    public final void setOption(int a0, int a1) {}
    public final byte[] getTemplate(int a0) { return null; }
    public final int getTemplateCount() { return 0; }
    public final short getPresetName(int a0) { return 0; }
    public final short getItemName(int a0) { return 0; }
    public final int getSelectedItem(int a0, int a1) { return 0; }
    public final int getPreset() { return 0; }
    public final int getPresetCount() { return 0; }
    public final void selectPreset(int a0) {}
    public final int getPresetDescription(int a0) { return 0; }
    public final int getSelectedCount() { return 0; }
    public final int getRank(int a0) { return 0; }
    public final int getRankName(int a0) { return 0; }
    public final int getPlayTime() { return 0; }
    public final int indexOf(int a0, int a1) { return 0; }
    public final void add(int a0) {}
    public final void remove(int a0) {}
    public final void update(int a0) {}
}
