/*
 * Always returns false, so touch listeners handle every released touch.
 */
package touch;

/**
 * Tells touch listeners whether a released touch is to be left unconsumed. No touch is ignored.
 */
public class TouchHelper {

    public static boolean shouldIgnoreTouch() {
        return false;
    }
}
