/*
 * Builds a pattern array by adding a comma-separated pattern string to a base array, for the
 * weaver's include and exclude lists.
 */
package oracle.apmaas.agent.instrumentation.custom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.apmaas.agent.instrumentation.util.StringUtil;

public class WldfPatternHelper {
	
	public final static String[] INCLUDE_PATTERNS = new String[0];
	public final static String[] EXCLUDE_PATTERNS = new String[] {"oracle.apmaas.agent.*",
																"oracle.apmaas.common.agentToEngine.*",
																"oracle.apmaas.common.utility.*",
																"oracle.apmaas.repackaged.*"
																};

	/**
	 * Blank entries are dropped and duplicates merged; order is not kept. For example, base
	 * {"a.*"} with "b.*, ,a.*" gives a.* and b.*. An empty string returns the base array itself,
	 * which may be null.
	 */
	public static String[] buildPattern(String[] basePatterns, String patterns) {
		if(StringUtil.isEmpty(patterns))
			return basePatterns;

		if(basePatterns == null)
			basePatterns = new String[0];

		Set<String> patternList = new HashSet<String>();
		patternList.addAll(Arrays.asList(basePatterns));
		for(String pattern : patterns.split(",")){
			pattern = pattern.trim();
			if(pattern.length() > 0)
				patternList.add(pattern);
		}

		return patternList.toArray(new String[patternList.size()]);
	}
}
