/*
 * Describes one row of the jobs log page, which the annotation marks as the menu default: a job
 * name plus links to that job's info and error logs. getJobName supplies the row id, and the two
 * link getters match the annotation's remaining members. Each path embeds the lowercased job name,
 * so "Nightly" gives "/exceladdin/nightly/jobinfolog" and "/exceladdin/nightly/joberrorlog", while
 * the link labels keep the name as given.
 */
package com.lanlafen.mi.n6platform.excel.common.content;

import com.markit.n6platform.server.core.content.Content;
import com.markit.n6platform.server.core.content.Field;
import com.markit.n6platform.server.core.content.HyperLink;
import com.markit.n6platform.util.basic.StringUtils;

@Content(contentType = "exceladdin.JobsLog", 
members = { "jobName", "jobInfoLog", "jobErrorLog" },
    menuDefault = true,
    menuText = "Logs",
    category = "JOBS LOGS")
public class JobContent {
    private final String jobName;

    public JobContent(String jobName) {
        this.jobName = jobName;
    }

    @Field(contentId = true, caption = "Job Name")
    public String getJobName() {
        return jobName;
    }

    @Field(caption= "Info Log")
    public HyperLink getJobInfoLog() {
        return new HyperLink("/exceladdin/" + StringUtils.lowerCase(jobName) + "/jobinfolog", 
                "/server/images/contentlog.png", 
                "Job Info Log",
                jobName + " Job Info Log",
                jobName,
                true);
    }
    
    @Field(caption= "Error Log")
    public HyperLink getJobErrorLog() {
        return new HyperLink("/exceladdin/" + StringUtils.lowerCase(jobName) + "/joberrorlog", 
                "/server/images/contentlog.png", 
                "Job Error Log",
                jobName + " Job Error Log",
                jobName,
                true);
    }
    
}
