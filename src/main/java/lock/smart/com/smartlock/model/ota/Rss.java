/*
 * Maps the update feed onto objects with Simple XML: Rss holds one Channel, the channel holds a
 * list of Items, and each Item holds its hardware ranges and one Enclosure. strict = false on
 * every class lets standard RSS elements that have no field here, such as title or link, be
 * skipped instead of failing the read. Item is also Parcelable, with a hand-written layout that
 * carries its Hardware and Enclosure fields inline.
 */
package lock.smart.com.smartlock.model.ota;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The firmware update feed: RSS 2.0, with the lock fields of each item in the "lsl" namespace.
 * Elements are matched by their local name, so the prefix does not matter when reading.
 * <pre>
 * &lt;rss version="2.0" xmlns:lsl="..."&gt;
 *   &lt;channel&gt;
 *     &lt;item&gt;
 *       &lt;description&gt;release notes (HTML)&lt;/description&gt;
 *       &lt;lsl:version&gt;1.2.0&lt;/lsl:version&gt;
 *       &lt;lsl:gattCompatibilityVersion&gt;1.1.0&lt;/lsl:gattCompatibilityVersion&gt;
 *       &lt;lsl:compatibleWith&gt;
 *         &lt;lsl:hardware&gt;
 *           &lt;lsl:model&gt;LSL1&lt;/lsl:model&gt;
 *           &lt;lsl:minHardwareRevision&gt;1.0.0&lt;/lsl:minHardwareRevision&gt;
 *           &lt;lsl:maxHardwareRevision&gt;1.9.9&lt;/lsl:maxHardwareRevision&gt;
 *         &lt;/lsl:hardware&gt;
 *       &lt;/lsl:compatibleWith&gt;
 *       &lt;enclosure url="device_updates/lsl1-1.2.0.zip" type="application/zip" lsl:signature="base64"/&gt;
 *     &lt;/item&gt;
 *   &lt;/channel&gt;
 * &lt;/rss&gt;
 * </pre>
 */
@Root(name = "rss", strict = false)
public class Rss {

    /**
     * Required: a document without a channel element fails to read.
     */
    @Element(name = "channel")
    private Channel channel;

    public Channel getChannel() {
        return channel;
    }

    @Root(name = "channel", strict = false)
    public static class Channel {

        /**
         * inline means the item elements sit directly in channel with no wrapper; they are
         * optional, so a channel without items still reads.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<Item> item = new ArrayList<>();

        public List<Item> getItem() {
            return item;
        }
    }

    /**
     * One firmware release. Parcelable, so SettingsActivity can receive it as the "item" extra.
     */
    @Root(name = "item", strict = false)
    public static class Item implements Parcelable {

        /**
         * Optional, so null when absent; data = true writes it back as a CDATA section, which
         * keeps the HTML of the notes unescaped.
         */
        @Element(name = "description", required = false, data = true)
        private String description;

        /**
         * Required, like enclosure and the compatibleWith wrapper: one item missing any of them
         * makes the whole feed fail to read, not just that item.
         */
        @Element(name = "version")
        private String version;

        @Element(name = "gattCompatibilityVersion", required = false)
        private String gattCompatibilityVersion;

        @ElementList(name = "compatibleWith", entry = "hardware")
        private List<Hardware> compatibleWith = new ArrayList<>();

        @Element(name = "enclosure")
        private Enclosure enclosure;

        public Item() {
        }

        /**
         * Must read in the order writeToParcel writes. An item with one range and an enclosure is
         * three strings, the int 1, three strings, the int 1 and two strings. compatibleWith is
         * already an empty list from its initializer, so the loop only adds to it.
         */
        private Item(Parcel in) {
            description = in.readString();
            version = in.readString();
            gattCompatibilityVersion = in.readString();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Hardware hardware = new Hardware();
                hardware.model = in.readString();
                hardware.minHardwareRevision = in.readString();
                hardware.maxHardwareRevision = in.readString();
                compatibleWith.add(hardware);
            }
            // 1 marks an enclosure; 0 leaves enclosure null, as it was for an item that had none.
            if (in.readInt() == 1) {
                enclosure = new Enclosure();
                enclosure.url = in.readString();
                enclosure.signature = in.readString();
            }
        }

        public String getDescription() {
            return description;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Null when the item sets no GATT requirement.
         */
        public String getGattCompatibilityVersion() {
            return gattCompatibilityVersion;
        }

        public List<Hardware> getCompatibleWith() {
            return compatibleWith;
        }

        public Enclosure getEnclosure() {
            return enclosure;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(version);
            dest.writeString(gattCompatibilityVersion);
            // The count comes first, so the reader knows how many triples follow.
            dest.writeInt(compatibleWith.size());
            for (Hardware hardware : compatibleWith) {
                dest.writeString(hardware.model);
                dest.writeString(hardware.minHardwareRevision);
                dest.writeString(hardware.maxHardwareRevision);
            }
            if (enclosure != null) {
                dest.writeInt(1);
                dest.writeString(enclosure.url);
                dest.writeString(enclosure.signature);
            } else {
                dest.writeInt(0);
            }
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * A hardware range the firmware fits: model and inclusive min/max revisions (semver). Also
     * used for the compatibleWith block of info.xml.
     */
    @Root(name = "hardware", strict = false)
    public static class Hardware {

        /**
         * All three are required. The min and max are kept as text, so nothing here checks that
         * they are valid semver or that min is not above max.
         */
        @Element(name = "model")
        private String model;

        @Element(name = "minHardwareRevision")
        private String minHardwareRevision;

        @Element(name = "maxHardwareRevision")
        private String maxHardwareRevision;

        public String getModel() {
            return model;
        }

        public String getMinHardwareRevision() {
            return minHardwareRevision;
        }

        public String getMaxHardwareRevision() {
            return maxHardwareRevision;
        }
    }

    /**
     * The firmware archive: its URL (absolute, or relative to the feed base URL) and the
     * base64 SHA256withRSA signature of the whole archive.
     */
    @Root(name = "enclosure", strict = false)
    public static class Enclosure {

        @Attribute(name = "url")
        private String url;

        /**
         * Optional: null when the enclosure has no signature attribute.
         */
        @Attribute(name = "signature", required = false)
        private String signature;

        public String getUrl() {
            return url;
        }

        public String getSignature() {
            return signature;
        }
    }
}
