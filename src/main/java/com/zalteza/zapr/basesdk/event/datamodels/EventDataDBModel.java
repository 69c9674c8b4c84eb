/*
 * One row of the events table in DatabaseManager: the event id, severity, type, timestamp,
 * serialized JSON and upload status.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

public class EventDataDBModel {

    private String id;
    private String severity;
    /**
     * Holds DatabaseManager's status numbers: 0 new, 1 uploading, 2 uploaded. A new model starts
     * at 0, which marks the row as not yet uploaded.
     */
    private int uploadStatus;
    private String eventType;
    private long timestamp;
    private String eventJSONData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEventJSONData() {
        return eventJSONData;
    }

    public void setEventJSONData(String eventJSONData) {
        this.eventJSONData = eventJSONData;
    }
}
