package zalsaTix.LocalServer;

/**
 * Snapshot of one database's state, filled by getStatus().
 */
public final class DBStatus {

	/**
	 * count of open boxes
	 */
	public int BoxCount;

	/**
	 * cause of shutdown, null is normal
	 */
	public Throwable Shutdown;
}
