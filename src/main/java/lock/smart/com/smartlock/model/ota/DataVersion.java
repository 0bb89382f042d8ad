/*
 * Turns version text into values that order by semver precedence rather than as strings, and
 * exposes the parts callers compare.
 */
package lock.smart.com.smartlock.model.ota;

import com.github.zafarkhaja.semver.Version;

/**
 * A semver version of firmware, hardware or GATT, wrapping jsemver's Version.
 */
public class DataVersion implements Comparable<DataVersion> {

    private final Version version;

    public DataVersion(Version version) {
        this.version = version;
    }

    /**
     * Throws on input that is not full semver, e.g. "1.2".
     */
    public static DataVersion valueOf(String version) {
        return new DataVersion(Version.valueOf(version));
    }

    public Version getVersion() {
        return version;
    }

    public int getMajorVersion() {
        return version.getMajorVersion();
    }

    public int getMinorVersion() {
        return version.getMinorVersion();
    }

    /**
     * Empty for a release version, e.g. "b10" for "1.1.0-b10".
     */
    public String getPreRelease() {
        return version.getPreReleaseVersion();
    }

    /**
     * Semver precedence: a pre-release is lower than its release, build metadata is ignored.
     */
    @Override
    public int compareTo(DataVersion other) {
        // Numeric parts compare as numbers, so "1.10.0" is above "1.9.0", though a string
        // comparison would put it below. Pre-release tags with letters compare as text, so
        // "1.1.0-b10" is below "1.1.0-b2".
        return version.compareTo(other.version);
    }
}
