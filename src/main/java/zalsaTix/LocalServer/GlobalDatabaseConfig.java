/*
 * Holds shared constants and a helper that normalizes root paths.
 */
package zalsaTix.LocalServer;

import java.util.Comparator;

public final class GlobalDatabaseConfig {

	public static final class C {

		public final static int DictionaryCount = 32;
		public final static int MaxTableNameLength = 32;
		public static final String zalsaTix = "zalsaTix";

		public static final int MinBlockSize = 32;
		public static final long AddrHashTime = 0B100101;
		public static final short UpdateIncrementPos = 1024;
		public static final long CacheLength2Block = 8 * 1024;
	}

	/**
	 * Trims the path and leaves an empty result as is; otherwise it adds a backslash if one
	 * already appears, else a slash, e.g. "data/box" becomes "data/box/".
	 */
	public static String FixRoot(String path) {
		path = path.trim();
		if (path.length() < 1) {
			return path;
		}
		if (!(path.endsWith("\\") || path.endsWith("/"))) {
			if (path.contains("\\")) {
				path += "\\";
			} else {
				path += "/";
			}
		}
		return path;
	}

	public static Comparator<String> StringComparison = null;
}
