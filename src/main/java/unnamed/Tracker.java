package unnamed;

public final class Tracker {
    public Tracker() {}
}
