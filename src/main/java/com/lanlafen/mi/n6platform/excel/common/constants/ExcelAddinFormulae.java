/*
 * Pairs each formula constant with its mixed-case text, such as IHSMHistory_date. getVal returns
 * that text, while name() gives the upper-case constant.
 */
package com.lanlafen.mi.n6platform.excel.common.constants;

public enum ExcelAddinFormulae {
	
	IHSM("IHSM"),
	IHSMCONSTITUENTS("IHSMConstituents"),
	IHSMCURVE("IHSMCurve"),
	IHSMDIVIDENDS("IHSMDividends"),
	IHSMFI("IHSMFI"),
	IHSMHISTORY_DATE("IHSMHistory_date"),
	IHSMHISTORY_OFFSET("IHSMHistory_offset"),
	IHSMTIMESERIES("IHSMTimeseries"),
	OTHER("Other");
	
	private final String val;
	
	ExcelAddinFormulae(String formula) {
		this.val = formula;
	}
	
	public String getVal() {
		return val;
	}

}
