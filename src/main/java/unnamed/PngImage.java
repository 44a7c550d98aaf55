package unnamed;

public final class PngImage {
    public javax.microedition.lcdui.Image image;
}
