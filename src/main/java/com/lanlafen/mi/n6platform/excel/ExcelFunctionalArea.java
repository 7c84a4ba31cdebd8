/*
 * Single shared functional area, named after the add-in module, used to tag incidents and monitor
 * checks raised by this add-in.
 */
package com.lanlafen.mi.n6platform.excel;

import com.markit.n6platform.server.core.incidents.FunctionalArea;

public class ExcelFunctionalArea extends FunctionalArea {
    public static final ExcelFunctionalArea INSTANCE = new ExcelFunctionalArea();

    private ExcelFunctionalArea() {
        super(ExcelModule.EXCEL_ADD_IN_NAME, "/n6exceladdin/images/excel_icon.png", "Excel add-in");
    }
}
