package unnamed;

public class Adapter extends Source {
    public javax.microedition.lcdui.Image image;
}
