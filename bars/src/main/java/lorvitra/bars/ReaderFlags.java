package lorvitra.bars;

/**
 * A utility class that serves just to store debugging flags.
 */
final class ReaderFlags {
    /**
     * Holds only a constant, so an instance carries no state.
     */
    public ReaderFlags() {}

    /**
     * A global flag to turn on or off debugging information.
     */
    static final boolean DEBUG = false;

}
