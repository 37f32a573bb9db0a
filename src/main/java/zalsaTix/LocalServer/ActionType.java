/*
 * Defines a small fixed set of action kinds. Each kind is a singleton registered under its byte
 * ordinal in the shared Values and Names tables, so a stored ordinal can be mapped back to its
 * instance and its name.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Errors;

public final class ActionType {

    public byte Ord;
    /**
     * Both tables hold 19 slots, so ordinals must be 0 to 18. Only ordinals 1, 6, 7, 8 and 9 are
     * filled by the constants below, and the other slots stay null.
     */
    public static final ActionType[] Values = new ActionType[19];
    public static final String[] Names = new String[19];

    public ActionType() {
    }

    private ActionType(byte ord, String n) {
        Ord = ord;
        // each ordinal may be registered only once
        if (ActionType.Values[ord] != null) {
        	Errors.fail();
		}
        ActionType.Values[ord] = this;
        Names[ord] = n;
    }

    public String toString() {
        // An instance made with the public constructor has Ord 0, and no constant here registers
        // 0, so its name is null.
        return Names[Ord];
    }

    @Override
    public boolean equals(Object obj) {
        return (Ord == ((ActionType) obj).Ord);
    }

    @Override
    public int hashCode() {
        return Ord;
    }

    public final static byte Ord_SelectByKey = 1;
    public final static byte Ord_Delete = 6;
    public final static byte Ord_Update = 7;
    public final static byte Ord_UpdateNoIndex = 8;
    public final static byte Ord_Insert = 9;

    /**
     * Values and Names are declared above these fields, so they are created first during static
     * initialization; the registering constructor writes into them.
     */
    public final static ActionType Insert = new ActionType(Ord_Insert, "insert");
    public final static ActionType Delete = new ActionType(Ord_Delete, "delete");
    public final static ActionType Update = new ActionType(Ord_Update, "update");
    public final static ActionType UpdateNoIndex = new ActionType(Ord_UpdateNoIndex, "updateNoIndex");
    public final static ActionType SelectByKey = new ActionType(Ord_SelectByKey, "selectByKey");
}
