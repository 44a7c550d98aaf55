package unnamed;

public class MenuScreen {
    public GameController game;
    public int[] rect;
    public int fontHeight;
    public int lineHeight;
    public Button prevButton;
    public Button nextButton;
    public int[] infoTextIds;
    public MenuScreen(GameController a0) { game = a0; }
    public static int approach(int a0, int a1, int a2, int a3) { return 0; }
    public static void paintSeparator(MediaHost a0, int a1, int a2, int a3) {}
    public static void paintPanel(MediaHost a0, int a1, int a2, int a3, int a4) {}
    public static void paintInfoBox(MediaHost a0, int a1, int a2, int a3) {}
    public void reset() {}
    public boolean pressed(int a0, int a1, int a2, int a3) { return false; }
    public void setDialog(int a0, int a1) {}
    public void handleListInput(int a0, int a1) {}
    public void pressPrev() {}
    public void pressNext() {}
    public int getSelected() { return 0; }
    public int getFirstVisible() { return 0; }
    public int getCount() { return 0; }
    public void setupList(int a0, int a1, int a2) {}
    public void openHelp() {}
    public void updateScroll(int a0) {}
    public void paintMenu(MediaHost a0, short[] a1, int a2, TextBuffer[] a3) {}
    public void paintDialog(MediaHost a0) {}
    public void paintHelp(MediaHost a0) {}
    public void paintListScreen(MediaHost a0, int a1) {}
    public void paintItem(MediaHost a0, int a1, int a2, int a3, int a4, boolean a5, TextBuffer a6, boolean a7) {}
    public void paintFrame(MediaHost a0, int a1, int a2, int a3, int a4, int a5, int a6) {}
    public int paintHeader(MediaHost a0, int a1, int a2, int a3, int a4) { return 0; }
    public void paintMarker(MediaHost a0, int a1, int a2) {}
    public void paintRowHighlight(MediaHost a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {}
    public void paintTitleBar(MediaHost a0, int a1, int a2, int a3, int a4) {}
    public void resume() {}
    public void close() {}
    public void open(int a0) {}
    public void handleInput(int a0, int a1) {}
    public void updateInfo(int a0) {}
    public void update(int a0) {}
    public void paint(MediaHost a0) {}
    public void paintBackground(MediaHost a0, int a1, int a2, int a3, int a4) {}
    public void paintList(MediaHost a0, short[] a1, int a2) {}
    public void paintConfirm(MediaHost a0) {}
    public void paintInfo(MediaHost a0, int a1) {}
    public void showInfo(int a0, int a1) {}
    public void handleInfoInput(int a0, int a1) {}
}
