/*
 * Splits a feature string of the form name(params) into a map holding feature and, when both
 * parentheses appear, featureParams, using the first ( and the first ).
 */
package galnofen.android.util;

import java.util.HashMap;
import java.util.Map;

public class MediationHelper {
	private static final Logger log = new Logger(MediationHelper.class);

	
	/**
	 * Example: "video( abc )" gives feature video and featureParams abc; "video" gives only
	 * feature; null gives an empty map; for ")x(" substring throws, so only feature ")x" remains.
	 */
	public static Map<String,String> deserializeFeatureParams(String pData) {
		Map<String,String> m = new HashMap<String,String>();
		if (pData != null) {
			m.put("feature", pData);
			if (pData.contains("(") && pData.contains(")")) { // does (), then try to extract it
				int cursor = pData.indexOf("(");
				int cursorEnd = pData.indexOf(")");
				if (cursor != -1) {
					m.put("feature", pData.substring(0, cursor)); // assume placement ids don't have parenthesis
				}
				cursor = cursor+1;
				try {
					String featureParams = pData.substring(cursor, cursorEnd);
					m.put("featureParams", (featureParams.trim().length() > 0) ? featureParams.trim() : "");
				} catch (IndexOutOfBoundsException e) {
					log.d(e);
				}				
			}
		}
		return m;
	}
}
