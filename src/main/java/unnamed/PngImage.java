package unnamed;

public final class PngImage {
}
