package unnamed;

public interface InputHandler {
}
