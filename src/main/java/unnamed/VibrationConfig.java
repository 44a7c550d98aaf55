package unnamed;

public final class VibrationConfig {
    public boolean enabled;
}
