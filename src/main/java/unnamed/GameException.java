package unnamed;

public final class GameException extends Exception {
}
