/*
 * Describes the single row of the login logs page, holding two fixed links to the login info and
 * error logs. The row carries no state: the paths do not depend on any name, and null goes in the
 * argument where the formula and job rows pass their name.
 */
package com.lanlafen.mi.n6platform.excel.common.content;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.HyperLink;

@Content(contentType = "exceladdin.LoginLog", 
members = { "loginInfoLog", "loginErrorLog" },
    menuText = "Login Logs",
    category = "APPLICATION LOGS")
public class LoginContent {

	// The info-log link doubles as the row id because this class has no name field to use.
	@Field(contentId = true, width = 100, caption= "Login Info Log")
    public HyperLink getLoginInfoLog() {
        return new HyperLink("/exceladdin/logininfolog", 
                "/server/images/contentlog.png", 
                "Login Info Log",
                "Login Info Log",
                null,
                true);
    }
	
	@Field(width = 100, caption= "Login Error Log")
    public HyperLink getLoginErrorLog() {
        return new HyperLink("/exceladdin/loginerrorlog", 
                "/server/images/contentlog.png", 
                "Login Error Log",
                "Login Error Log",
                null,
                true);
    }
	
}
