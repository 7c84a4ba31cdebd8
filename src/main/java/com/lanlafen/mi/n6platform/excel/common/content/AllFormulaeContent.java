/*
 * Describes one row of the "All Formulae Logs" content page: a formula name plus three hyperlink
 * columns leading to that formula's info, application error and API error logs. The annotation's
 * member names match the getters without their "get" prefix, and getFormula is marked as the row
 * id. Each link path embeds the lowercased formula, so "Price" yields "/exceladdin/price/infolog",
 * while the labels and the fifth argument keep the name as given.
 */
package com.lanlafen.mi.n6platform.excel.common.content;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.HyperLink;
import com.markit.n6platform.util.basic.StringUtils;

@Content(contentType = "exceladdin.AllFormulaeLog",
    members = { "formula", "infoLog", "applicationErrorLog", "apiErrorLog" },
    menuText = "All Formulae Logs",
    category = "APPLICATION LOGS")
public class AllFormulaeContent {
    private final String formula;

    public AllFormulaeContent(String formula) {
        this.formula = formula;
    }

    @Field(contentId = true, caption = "Formula")
    public String getFormula() {
        return formula;
    }

    @Field(caption= "Info Log")
    public HyperLink getInfoLog() {
        // The three link getters share one icon and argument shape and differ only in path suffix
        // and label; string concatenation turns a null formula into the text "null" in the labels.
        return new HyperLink("/exceladdin/" + StringUtils.lowerCase(formula) + "/infolog", 
                "/server/images/contentlog.png", 
                "Info Log",
                formula + " Info Log",
                formula,
                true);
    }
    
    @Field(caption= "Application Error Log")
    public HyperLink getApplicationErrorLog() {
        return new HyperLink("/exceladdin/" + StringUtils.lowerCase(formula) + "/applicationerrorlog", 
                "/server/images/contentlog.png", 
                "Application Error Log",
                formula + " Application Error Log",
                formula,
                true);
    }
    
    @Field(caption= "Api Error Log")
    public HyperLink getApiErrorLog() {
        return new HyperLink("/exceladdin/" + StringUtils.lowerCase(formula) + "/apierrorlog", 
                "/server/images/contentlog.png", 
                "Api Error Log",
                formula + " Api Error Log",
                formula,
                true);
    }
}
