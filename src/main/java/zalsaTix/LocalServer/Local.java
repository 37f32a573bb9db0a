/*
 * A HashMap of column values that can be switched to read-only. Each mutator checks the flag, and
 * select copies every entry onto a new instance of a given class.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.PropertyAccessor;

import java.util.HashMap;
import java.util.Map;

public final class Local extends HashMap<String, Object> {

	private static final long serialVersionUID = 5740128113871630126L;

	private boolean isReadonly = false;

	public zalsaTix.LocalServer.BEntity Entity;

	public Local(Map<String, Object> v) {
		super(v);
	}

	public Local() {
		super(GlobalDatabaseConfig.C.DictionaryCount);
	}

	public void Readonly() {
		isReadonly = true;
	}

	private void assertWritable() {
		if (isReadonly) {
			// Once Readonly is called, put, putAll and remove all raise here.
			Errors.raise("Readonly, use this.clone() or this.select()");
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> v) {
		assertWritable();
		super.putAll(v);
	}

	@Override
	public Object remove(Object k) {
		assertWritable();
		return super.remove(k);
	}

	@Override
	public Object put(String k, Object v) {
		assertWritable();
		// Keys are interned; a null key fails with NullPointerException on intern.
		return super.put(k.intern(), v);
	}

	@Override
	public HashMap<String, Object> clone() {
		// The copy is a plain HashMap without the read-only flag, so it stays writable.
		return new HashMap<String, Object>(this);
	}

	public <T> T select(Class<T> table) throws RuntimeException {
		T obj;
		try {
			obj = table.newInstance();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		PropertyAccessor ef = PropertyAccessor.of(table);
		for (Map.Entry<String, Object> kv : this.entrySet()) {
			// Values are set by key through the class's PropertyAccessor.
			ef.set(obj, kv.getKey(), kv.getValue());
		}
		return obj;
	}

	public Object AppTag;

	public Object readAppTag() {
		return AppTag;
	}

	public Object writeAppTag(Object v) {
		AppTag = v;
		return AppTag;
	}

	@Override
	public int hashCode() {
		// Hashing and equality rest on Entity alone, so the map contents play no part.
		return Entity.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		Local e = (Local) obj;
		return Entity.equals(e.Entity);
	}
}
