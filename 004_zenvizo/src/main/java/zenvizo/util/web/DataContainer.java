/*
 * Holds a grid of string rows, their column keys, and a total and a filtered row count, and
 * delegates toString to JsonUtil.assemble.
 */
package zenvizo.util.web;

import zenvizo.util.JsonUtil;

public class DataContainer {

        private int total, totalFiltered;
        private String data[][];
        private String keys[];

	public void setTotalFiltered(int tf) {
		totalFiltered = tf;
	}
	public int getTotalFiltered() {
		return totalFiltered;
	}

	public void setTotal(int n) {
		total = n;
	}
	public int getTotal() {
		return total;
	}

	public void setData(String d[][]) {
		data = d;
	}
	public String[][] getData() {
		return data;
	}

	public void setKeys(String k[]) {
		keys = k;
	}
	public String[] getKeys() {
		return keys;
	}

	public String toString() {
		return JsonUtil.assemble(this, false); 
	}
}
