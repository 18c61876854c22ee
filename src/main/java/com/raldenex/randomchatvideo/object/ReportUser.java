/*
 * Records reports against one user: the violator's id, the id of the latest reporter, a report
 * count and the time of the last update. All state is plain bean properties with no JSON helpers
 * of its own.
 */
package com.raldenex.randomchatvideo.object;

import java.util.Date;

public class ReportUser {
    private String violatorUserID;
    private String lastReporter;
    /**
     * An int count that starts at 0 and is only changed through setNum.
     */
    private int num;
    /**
     * Public, so it can be read or written directly as well as through its accessors.
     */
    public Date updated;

    public String getViolatorUserID() {
        return violatorUserID;
    }

    public void setViolatorUserID(String violatorUserID) {
        this.violatorUserID = violatorUserID;
    }

    public String getLastReporter() {
        return lastReporter;
    }

    public void setLastReporter(String lastReporter) {
        this.lastReporter = lastReporter;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
