// Stand-in for Play Games (not served by any registry): the metadata list that a load gives.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int position) {
        return items.get(position);
    }

    /** Frees the list once it has been read. */
    public void release() {
        items.clear();
    }
}
