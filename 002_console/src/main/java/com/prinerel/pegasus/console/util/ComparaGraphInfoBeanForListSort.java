/*
 * Orders GraphInfoBean objects by time node when column1 is 1; any other value compares every pair
 * as equal.
 */
package com.prinerel.pegasus.console.util;

import com.prinerel.pegasus.console.bean.GraphInfoBean;

import java.util.Comparator;

/**
 * Description：实现GraphInfoBean类的比较
 */
public class ComparaGraphInfoBeanForListSort implements Comparator<GraphInfoBean>{
	
	/**
	 * Defaults to 0, so setColumn1(1) is needed before sorting for any ordering.
	 */
	private int column1;
	
	public int getColumn1() {
		return column1;
	}

	public void setColumn1(int column1) {
		this.column1 = column1;
	}

	@Override
	public int compare(GraphInfoBean o1,GraphInfoBean o2){
		return this.compareColumn(column1,o1,o2);
	}
	
	private int compareColumn(final int column,final GraphInfoBean pm1,final GraphInfoBean pm2){
	 	if(column == 1 ){
	 		return pm1.getTimeNode().compareTo(pm2.getTimeNode());
	 	}
	 	return 0;
	}
	
}
