/*
 * Holds one row change: its table, action, key and serialized bytes with their length. Identity
 * rests only on AppID.
 */
package zalsaTix.LocalServer;

import java.util.HashMap;

public final class BEntity extends VEntity<Object, byte[]> {

    public long AppID;
    public Object AppTag;

    public BEntity() {
    }

    public BEntity(String tName, ActionType t, Object pk, byte[] bytes, int len) {
        this.TableName = tName;
        this.ActionType = t;
        this.Key = pk;
        this.Value = bytes;
        this.Length = len;
    }

    public HashMap<String, Object> select() {
        return select(HashMap.class);
    }

    /**
     * A null Value yields null even for Object.class. Object.class returns the key, byte[] returns
     * the raw bytes, and any other class is deserialized from offset 0.
     */
    public <T> T select(Class<T> cls) {
        if (Value == null) {
            return null;
        }
        if (cls == Object.class) {
            return (T) Key;
        }
        if (cls == byte[].class) {
            return (T) this.Value;
        }
        return ByteTool.ObjectConvert(cls, this.Value, 0);
    }

    public DirectRef asDirectRef() {
        return new DirectRef(this.AppID, Length);
    }

    @Override
    public int hashCode() {
        // The 64-bit AppID is folded into 32 bits by XOR-ing its halves, which agrees with equals.
        return (int) (AppID ^ (AppID >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return (AppID == ((BEntity) obj).AppID);
    }
}
