/*
 * Holds one string of server ids, given through the constructor or the setter.
 */
package com.raldenex.randomchatvideo.object;

public class ReportServer {
    private String qbServerIds;

    public ReportServer(String qbServerIds) {
        this.qbServerIds = qbServerIds;
    }
    public ReportServer(){
    }
    public String getQbServerIds() {
        return qbServerIds;
    }

    public void setQbServerIds(String qbServerIds) {
        this.qbServerIds = qbServerIds;
    }
}
