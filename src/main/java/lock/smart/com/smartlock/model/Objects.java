/*
 * Container for one nested record type with four public string fields, each defaulting to an empty
 * string.
 */
package lock.smart.com.smartlock.model;

public class Objects {

    public static class SensortemperRecord {
        public String ID = "";
        public String LOCK_MAC = "";
        public String TIME_STAMP = "";
        public String ALERT_STATUS = "";
    }
}
