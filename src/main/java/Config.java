// Build settings of the game.
public final class Config {
    // Pointer events also reach the "more games" screen.
    public static final boolean touchEnabled = true;
}
