/*
 * Immutable pair of a record address and its length, returned by row actions; address 0 means
 * nothing was stored, as in NULL.
 */
package zalsaTix.LocalServer;

public final class DirectRef {

	protected static final DirectRef NULL = new DirectRef(0, 0);

	public DirectRef(long address, int length) {

		this.address = address;
		this.length = length;
	}

	/**
	 * true when the address is not zero
	 * 
	 */
	public final boolean has() {
		return address != 0;
	}

	@Override
	public String toString() {
		return Boolean.toString(has());
	}

	public final long address;

	public final int length;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DirectRef)) {
			return false;
		}
		DirectRef e = (DirectRef) obj;
		if ((this.address == e.address) && (this.length == e.length)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the address only, which stays consistent with equals because equal refs share an
		// address.
		return ((Long) address).hashCode();
	}
}
