// Stand-in for the maker's commons library, which no registry serves: only the member this project calls.
package de.ei.commons.util;

public final class StringUtil {

	public static boolean isEmpty(final String s) {
		return s == null || s.isEmpty();
	}
}
