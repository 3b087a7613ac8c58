/*
 * Describes a record by name, size string and id, with a download ratio and status code that both
 * start at 0. Records of the same type can nest under it through the child list, which forms a
 * tree.
 */
package com.norrerix.child_watch.bean;

import java.util.ArrayList;

public class OfflineRecordsBean {

    private String recordName;
    private String recordSize;
    private int downloadRatio = 0;
    private int statusCode = 0;
    private int recordId;

    /**
     * Stays null until setChild runs, so code walking the tree must treat a null list as a leaf.
     */
    private ArrayList<OfflineRecordsBean> child;

    public ArrayList<OfflineRecordsBean> getChild() {
        return child;
    }

    public void setChild(ArrayList<OfflineRecordsBean> child) {
        this.child = child;
    }

    public int getDownloadRatio() {
        return downloadRatio;
    }

    public void setDownloadRatio(int downloadRatio) {
        this.downloadRatio = downloadRatio;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(String recordSize) {
        this.recordSize = recordSize;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
