/*
 * Maps string keys to ServiceBean lists in a LinkedHashMap that keeps insertion order, unless
 * setLinkedMap swaps in another map.
 */
package com.prinerel.pegasus.console.bean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoniInfoBean {
	private Map<String,List<ServiceBean>> LinkedMap = new LinkedHashMap<>();

	public Map<String, List<ServiceBean>> getLinkedMap() {
		return LinkedMap;
	}

	public void setLinkedMap(Map<String, List<ServiceBean>> linkedMap) {
		LinkedMap = linkedMap;
	}
}
