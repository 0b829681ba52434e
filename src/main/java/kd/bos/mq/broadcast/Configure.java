/*
 * Builds the set of appids that support broadcast once, at class load: three built-in ids plus any
 * listed in the broadcast.support.appids system property.
 */
package kd.bos.mq.broadcast;

import java.util.HashSet;
import java.util.Set;

public class Configure {
	
	private static Set<String> supportBroadCastAppids = new HashSet<String>();

	static {
		supportBroadCastAppids.add("iscb") ;
		supportBroadCastAppids.add("kem");
        supportBroadCastAppids.add("open");
		String appidstr = System.getProperty("broadcast.support.appids");
		if (appidstr != null) {
			// Commas and semicolons both separate entries; for example "a,b;;c" splits to a, b, an
			// empty string and c, and the empty one is skipped below.
			String[] appids = appidstr.split(",|;");
			for (String appid : appids) {
				if (appid.length() > 0) {
					supportBroadCastAppids.add(appid);
				}
			}
		}
	}
	
	
	public static Set<String> getSupportBroadcastAppids() {
		// Returns the same mutable HashSet, so any change a caller makes is seen by all later
		// readers.
		return supportBroadCastAppids;
	}
}
