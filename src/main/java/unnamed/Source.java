package unnamed;

public class Source {
    public int width;
    public int height;
}
