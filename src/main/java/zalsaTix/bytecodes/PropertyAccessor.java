/*
 * Gives uniform, reflection-based access to a row's named columns, whether the row is a Map or a
 * plain object. of caches one accessor per class, and for a bean the constructor collects its
 * fields once. get and set go through those fields, with set converting values to the field's
 * type. typeOf reports column classes when a table is declared, taking map columns from the static
 * sample.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the named properties of a row: the entries of a map, or the fields of a bean.
 */
public final class PropertyAccessor {

    /**
     * Sample row of the map-typed table being declared; gives its columns' types.
     */
    public static HashMap<String, Object> sample;

    /**
     * Shared by all threads; every access to it happens under its own lock in of.
     */
    private static final HashMap<Class<?>, PropertyAccessor> cache = new HashMap<Class<?>, PropertyAccessor>();

    private final boolean isMap;
    /**
     * Insertion-ordered: the class's own fields come first in the order getDeclaredFields gives
     * them, then each superclass's in turn.
     */
    private final LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();

    private PropertyAccessor(Class<?> cls) {
        isMap = Map.class.isAssignableFrom(cls);
        // The loop does not run for a map class; for a bean it climbs up to, but not including,
        // Object.
        for (Class<?> c = cls; !isMap && c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Static and transient fields are not columns. A superclass field whose name is
                // already collected is hidden, so if both a class and its parent declare Name,
                // only the subclass's field is kept.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || fields.containsKey(f.getName())) {
                    continue;
                }
                // Makes non-public fields usable by get and set.
                f.setAccessible(true);
                fields.put(f.getName(), f);
            }
        }
    }

    /**
     * Lookup and insert happen under one lock, so concurrent callers still get a single accessor
     * per class.
     */
    public static PropertyAccessor of(Class<?> cls) {
        synchronized (cache) {
            PropertyAccessor a = cache.get(cls);
            if (a == null) {
                a = new PropertyAccessor(cls);
                cache.put(cls, a);
            }
            return a;
        }
    }

    public Iterable<String> names(Object o) {
        if (isMap) {
            // For a map, the names come from that map's own keys, so two maps of one class can
            // give different names; a bean's names are the same for every instance.
            return new SimpleList<String>(((Map<String, Object>) o).keySet());
        }
        return fields.keySet();
    }

    public Object get(Object o, String name) {
        if (isMap) {
            return ((Map<String, Object>) o).get(name);
        }
        Field f = fields.get(name);
        try {
            // A name with no field reads as null, like a missing map key.
            return f == null ? null : f.get(o);
        } catch (IllegalAccessException e) {
            return Errors.rethrow(e);
        }
    }

    /**
     * Sets a field, converting the value to its type; a name with no field is ignored.
     */
    public void set(Object o, String name, Object value) {
        if (isMap) {
            ((Map<String, Object>) o).put(name, value);
            return;
        }
        Field f = fields.get(name);
        if (f == null) {
            return;
        }
        try {
            // The value is converted to the field's declared type before it is stored.
            value = Serializers.convert(value, f.getType());
            // For a primitive field, a null after conversion is skipped and the field keeps its
            // current value, so an int stays 0; an object field is set to null.
            if (value != null || !f.getType().isPrimitive()) {
                f.set(o, value);
            }
        } catch (IllegalAccessException e) {
            Errors.rethrow(e);
        }
    }

    /**
     * The class of a column: the field's type, or for a map the sample's value class.
     */
    public Class<?> typeOf(String name) {
        if (isMap) {
            // With no sample, or with the column missing from it or null in it, the type is
            // unknown and null is returned.
            Object v = sample == null ? null : sample.get(name);
            return v == null ? null : v.getClass();
        }
        Field f = fields.get(name);
        // A primitive field reports its wrapper, so long ID gives Long, which is the class
        // DataType.of matches.
        return f == null ? null : DataType.wrap(f.getType());
    }
}
