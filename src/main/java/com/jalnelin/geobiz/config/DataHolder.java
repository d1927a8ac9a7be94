/*
 * Holds query results as a list of rows, each an insertion-ordered column-to-value map; a caller
 * starts a row with CreateRow, fills it with setmColoumn, then appends it with AddRow.
 */
package com.jalnelin.geobiz.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * //it wrapper for LinkedHashMap<String,String>
 *
 **/
public class DataHolder {
	
	private LinkedHashMap<String, String> mColoumn;
	private ArrayList<LinkedHashMap<String, String>> mRow = new ArrayList<LinkedHashMap<String,String>>();
	public void setmColoumn(String col,String value) {
		mColoumn.put(col, value);
	}
	
	public ArrayList<LinkedHashMap<String, String>> getmRow() {
		return mRow;
	}

	public void CreateRow() {
		mColoumn = new LinkedHashMap<String, String>();
	}
	public void AddRow() {
		mRow.add(mColoumn);
	}
	
}
