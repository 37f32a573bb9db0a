/*
 * Represents a commit outcome as a byte ordinal with four shared instances. From maps a stored
 * ordinal back to its instance, and Assert turns any result other than OK into a CommitException
 * or a false return. getErrorMsg prefers the transaction state's own message.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitException;
import zalsaTix.bytecodes.Errors;

public final class CommitResult {

    /**
     * Names are indexed by ordinal and filled by the constructor, and slot 0 is never set.
     */
    private static String[] results = new String[5];

    public byte Ord;

    public CommitResult() {
    }

    protected CommitResult(String r, int ord) {
        Ord = (byte) ord;
        results[Ord] = r;
    }

    /**
     * Only ordinals 1 to 4 map to a result; any other value fails through Errors.
     */
    public static CommitResult From(byte ord) {
        switch (ord) {
            case 1:
                return OK;
            case 2:
                return Conflict;
            case 3:
                return Duplicate;
            case 4:
                return IndexConstraint;
            default:
                return Errors.fail();
        }
    }
    /**
     * results is declared above these constants, so the array exists when they register their
     * names.
     */
    public static final CommitResult OK = new CommitResult("OK", 1);
    public static final CommitResult Conflict = new CommitResult("Conflict", 2);
    public static final CommitResult Duplicate = new CommitResult("Duplicate", 3);
    public static final CommitResult IndexConstraint = new CommitResult("IndexConstraint", 4);

    public final boolean Assert() throws RuntimeException {
        return Assert("");
    }

    public final boolean Assert(String msg) throws RuntimeException {
        // a null message returns false instead of throwing
        boolean raise = (msg != null);
        if (this.equals(OK) == false) {
            // For example, Assert("save") on Conflict throws "save Conflict", while Assert()
            // throws " Conflict".
            msg = msg == null ? "" : msg;
            msg = msg + " " + this.toString();
            if (raise) {
                throw new CommitException(msg);
            }
            return false;
        }
        return true;
    }

    public final String getErrorMsg(Box box) {
        // When the state has no message, a fallback such as "E-Duplicate" is built from the result
        // name.
        String rs = box.boxImpl.getState().errorMessage;
        if (rs == null) {
            rs = "E-" + this.toString();
        }
        return rs;
    }


  	
  	public static CommitResult ToEBool(boolean val){
  		// True maps to OK and false to Conflict.
  		return val ? OK : Conflict;
  	}



    public String toString() {
        return results[Ord];
    }

    @Override
    public boolean equals(Object obj) {
        return (Ord == ((CommitResult) obj).Ord);
    }

    @Override
    public int hashCode() {
        return Ord;
    }
}
