/*
 * A Throwable gives its simple class name and message; anything else gives its String.valueOf
 * text, so a null argument gives the text null.
 */
package zalsaTix.bytecodes;

public final class ErrorText {

    public static String describe(Object error) {
        if (error instanceof Throwable) {
            Throwable t = (Throwable) error;
            return t.getClass().getSimpleName() + " " + t.getMessage();
        }
        return String.valueOf(error);
    }
}
