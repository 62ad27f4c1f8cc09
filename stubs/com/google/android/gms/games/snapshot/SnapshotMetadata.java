// Stand-in for Play Games (not served by any registry): what the server keeps about a snapshot.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final String snapshotId;
    private final String description;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(String uniqueName, String snapshotId, String description, long lastModifiedTimestamp) {
        this.uniqueName = uniqueName;
        this.snapshotId = snapshotId;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getDescription() {
        return description;
    }

    /** Milliseconds since the epoch. */
    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }
}
