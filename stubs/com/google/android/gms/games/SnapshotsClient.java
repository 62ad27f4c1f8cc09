// Stand-in for Play Games (not served by any registry): the saved-games client and its server in
// one. Snapshots live in memory for the life of the process, keyed by unique name. The server
// resolves conflicts by the policy it is given, so open never reports one. A snapshot stays open from
// open until commitAndClose or discardAndClose, and opening its name again meanwhile fails. Every
// result comes back as a completed Task, so listeners run on the main looper.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Snapshot> stored = new ConcurrentHashMap<>();
    private static final Set<String> opened = ConcurrentHashMap.newKeySet();

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        public DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    /** Lists the metadata of every stored snapshot; the stand-in has no cache to skip. */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        ArrayList<SnapshotMetadata> items = new ArrayList<>();
        for (Snapshot snapshot : stored.values()) {
            items.add(snapshot.getMetadata());
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(items)));
    }

    /** Opens a copy of the stored snapshot; with createIfNotFound, a missing one is created empty. */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        Snapshot found = createIfNotFound
                ? stored.computeIfAbsent(fileName, name -> new Snapshot(
                        new SnapshotMetadata(name, "snapshot-" + stored.size(), "", 0), new SnapshotContents(new byte[0])))
                : stored.get(fileName);
        if (found == null) {
            return Tasks.forException(new FileNotFoundException(fileName));
        }
        if (!opened.add(fileName)) {
            return Tasks.forException(new IllegalStateException(fileName + " is already open"));
        }
        return Tasks.forResult(new DataOrConflict<>(copy(found.getMetadata(), found.getSnapshotContents()), null));
    }

    /** Stores the snapshot's bytes and the change's description, stamped with the time now. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(), old.getSnapshotId(),
                metadataChange.getDescription(), System.currentTimeMillis());
        stored.put(old.getUniqueName(), copy(metadata, snapshot.getSnapshotContents()));
        opened.remove(old.getUniqueName());
        return Tasks.forResult(metadata);
    }

    /** Closes the snapshot and leaves the stored one as it was. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        opened.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    /** Answers with the snapshot it is given, since the server never keeps a conflict open. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return Tasks.forResult(new DataOrConflict<>(snapshot, null));
    }

    private static Snapshot copy(SnapshotMetadata metadata, SnapshotContents contents) {
        return new Snapshot(metadata, new SnapshotContents(contents.readFully()));
    }
}
