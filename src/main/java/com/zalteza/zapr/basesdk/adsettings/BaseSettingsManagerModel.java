/*
 * A holder of parsed settings: a null Boolean means the key was absent, while a missing batch size
 * reads as 0.
 */
package com.zalteza.zapr.basesdk.adsettings;

public class BaseSettingsManagerModel {

    public Boolean crashEventsStatus;
    public Boolean debugEventsStatus;
    public String crashEventsUrl;
    public String debugEventsUrl;
    public int crashEventsBatchSize;
    public int debugEventsBatchSize;
    public Boolean crashEventsGzipForUpload;
    public Boolean debugEventsGzipForUpload;
}
