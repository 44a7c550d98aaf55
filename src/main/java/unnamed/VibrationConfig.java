package unnamed;

public final class VibrationConfig {
    // the game asks isVibrateOn() itself before it vibrates
    public boolean enabled = true;
}
