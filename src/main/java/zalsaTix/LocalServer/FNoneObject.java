/*
 * Singleton sentinel: the private constructor allows only the one Value instance, so callers test
 * for it by identity, and it prints as FNone.
 */
package zalsaTix.LocalServer;

/**
 * Marks "no value": an absent key, or a Binder without a key.
 */
public final class FNoneObject {

    public static final FNoneObject Value = new FNoneObject();

    private FNoneObject() {
    }

    @Override
    public String toString() {
        return "FNone";
    }
}
