/*
 * Maps info.xml with Simple XML into one UpdateFile whose compatibleWith reuses Rss.Hardware, so
 * the model and revisions sit directly under compatibleWith. A missing updateFiles, updateFile or
 * compatibleWith element fails the read, while strict = false skips elements that have no field.
 */
package lock.smart.com.smartlock.model.ota;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * info.xml at the root of a firmware archive, in the "lsl" namespace:
 * <pre>
 * &lt;lsl:update xmlns:lsl="..."&gt;
 *   &lt;lsl:updateFiles&gt;
 *     &lt;lsl:updateFile&gt;
 *       &lt;lsl:compatibleWith&gt;
 *         &lt;lsl:model&gt;LSL1&lt;/lsl:model&gt;
 *         &lt;lsl:minHardwareRevision&gt;1.0.0&lt;/lsl:minHardwareRevision&gt;
 *         &lt;lsl:maxHardwareRevision&gt;1.9.9&lt;/lsl:maxHardwareRevision&gt;
 *       &lt;/lsl:compatibleWith&gt;
 *     &lt;/lsl:updateFile&gt;
 *   &lt;/lsl:updateFiles&gt;
 *   &lt;lsl:debug/&gt;   (only in debug builds of the firmware)
 * &lt;/lsl:update&gt;
 * </pre>
 */
@Root(name = "update", strict = false)
public class Update {

    @Element(name = "updateFiles")
    private UpdateFiles updateFiles;

    @Element(name = "debug", required = false)
    private Debug debug;

    public UpdateFiles getUpdateFiles() {
        return updateFiles;
    }

    /**
     * True when the &lt;lsl:debug/&gt; tag is present, false otherwise.
     */
    public Boolean isDebug() {
        // Returns a boxed Boolean that is never null.
        return debug != null;
    }

    @Root(name = "updateFiles", strict = false)
    public static class UpdateFiles {

        @Element(name = "updateFile")
        private UpdateFile updateFile;

        public UpdateFile getUpdateFile() {
            return updateFile;
        }
    }

    @Root(name = "updateFile", strict = false)
    public static class UpdateFile {

        @Element(name = "compatibleWith")
        private Rss.Hardware compatibleWith;

        public Rss.Hardware getCompatibleWith() {
            return compatibleWith;
        }
    }

    /**
     * The empty debug tag: its presence is all that counts.
     */
    @Root(name = "debug", strict = false)
    static class Debug {
    }
}
