/*
 * requireNull throws ClassCastException whenever its argument is non-null; a null argument returns
 * normally.
 */
package app.media;

public abstract class Checks {
    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
