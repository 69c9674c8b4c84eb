/*
 * An event record built through EventBuilder as either a crash event or a debug event. The
 * constructor gives each event a random UUID and copies the severity, message and data from the
 * builder. The builder's two build methods differ only in the type string. The timestamp starts at
 * 0 and is the only field that can change after construction.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

import java.util.UUID;

public class Event {

    private String eventId;
    private String severity;
    private String eventType;
    private long timestamp;
    private String requestId;
    private String adUnitId;
    private String requestUrl;
    private String adFormat;
    private String event;
    private String action;
    private String eventMsg;
    private String eventData;
    private String param1;
    private String param2;

    private Event(EventBuilder builder, String eventType) {
        // A fresh random UUID on each build, so building twice from one builder gives two distinct
        // ids.
        this.eventId = UUID.randomUUID().toString();
        this.eventType = eventType;
        this.severity = builder.severity;
        this.eventMsg = builder.eventMsg;
        this.eventData = builder.eventData;
    }

    public String getEventId() {
        return eventId;
    }

    public String getSeverity() {
        return severity;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public String getEventMsg() {
        return eventMsg;
    }

    public String getEventData() {
        return eventData;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    /**
     * Each setter returns the builder for chaining, and one builder can produce several events.
     */
    public static class EventBuilder {

        private String severity;
        private String eventMsg;
        private String eventData;

        public EventBuilder setSeverity(String severity) {
            this.severity = severity;
            return this;
        }

        public EventBuilder setEventMsg(String eventMsg) {
            this.eventMsg = eventMsg;
            return this;
        }

        public EventBuilder setEventData(String eventData) {
            this.eventData = eventData;
            return this;
        }

        /**
         * Type "crash", the string that DatabaseManager and EventAlarmReceiver use for crash
         * events.
         */
        public Event buildEventForCrash() {
            return new Event(this, "crash");
        }

        /**
         * Type "debug", the string that EventAlarmReceiver passes for debug uploads.
         */
        public Event buildEventForDebug() {
            return new Event(this, "debug");
        }
    }
}
