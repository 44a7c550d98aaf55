package unnamed;

public abstract class CanvasHolder extends javax.microedition.lcdui.Canvas {
}
