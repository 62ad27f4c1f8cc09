/*
 * Bridges the game runner to Google Play Games saved-game snapshots: files under a local root path
 * are copied into cloud snapshots and back. Each public entry point takes a post number from the
 * shared counter, starts an asynchronous snapshot call and returns at once. The listeners report
 * later through runner async events whose maps hold status, evenType, resultString, filePath and
 * sometimes id. Local paths become snapshot names by turning "/" into "_", and each snapshot
 * description holds "isDeleted:playedTime". A synchronise fills the directory map that a later
 * directory pull reads, and the played time set beforehand is what a save writes into the
 * description.
 */
package com.alralor.forager;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static, so every instance shares the root path, played time, post counter and
 * directory map. Each event is built by filling the map index returned by jCreateDsMap with
 * DsMapAdd calls, then raising it through CreateAsynEventWithDSMap with EVENT_OTHER_CLOUD.
 */
public class BlitworksCloudSave {
    private static final int EVENT_OTHER_SOCIAL = 70;
    /**
     * Event kind passed with every async event this class raises.
     */
    private static final int EVENT_OTHER_CLOUD = 67;
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 2;
    /**
     * Prepended to paths by plain string concatenation with no separator, so it should end in "/".
     * With "/data/", a path "saves/a.sav" becomes "/data/saves/a.sav"; with "/data", it becomes
     * "/datasaves/a.sav". Only blitworks_cloud_set_root changes it.
     */
    private static String rootPath="/";
    /**
     * Source of post numbers. Synchronise, delete, save, pull and directory pull each read it as
     * their own number, add one and return that number. As a static int it starts at 0, so the
     * first such call returns 0.
     */
    static int post;
    //DIRECTORIES FILES DICTIONARY
    private static HashMap<String, List<String>> directoryFiles;
    /**
     * Holds the last value given to blitworks_cloud_set_playtime, and is 0 until then. File save
     * reads it inside its open callback rather than at call time, so a value set before the open
     * completes is the one that gets written.
     */
    private static double playedTime;
    /**
     * Looks the account up again on every call instead of keeping it, using the runner's context.
     * The result goes straight to Games.getSnapshotsClient in each entry point.
     */
    private GoogleSignInAccount getCurrentAccountSignedIn(){
        return GoogleSignIn.getLastSignedInAccount(RunnerJNILib.ms_context);
    }
    /**
     * Lists every snapshot's metadata and reports it in one event that carries the returned post
     * number as "id". A load that fails or cannot start gives status -1 with the exception text.
     * Success gives status 0, one group of item keys per snapshot, and "size". A successful run
     * also rebuilds directoryFiles, which blitworks_cloud_directory_pull depends on.
     */
    public double blitworks_cloud_synchronise ( ) {
        int current_post;
        current_post=post;
        post+=1;
        GoogleSignInAccount accountSignedIn = getCurrentAccountSignedIn();
        try {
            // load(true) asks for a forced reload rather than cached metadata. The listener runs
            // after this method has already returned current_post, so the callback reaches the
            // game only through the event.
            Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task) {
                    if (!task.isSuccessful()) {
                        Log.i("yoyo","Cloud sync failed. Error: " + task.getException());
                        // Leaves directoryFiles untouched, so the map from an earlier successful
                        // sync stays in use.
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_synchronise");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", ""+task.getException());
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);

                    } else {
                        AnnotatedData<SnapshotMetadataBuffer> snapshots = task.getResult();
                        Log.i("yoyo","Cloud sync successful! Retrieving data..");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", 0);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_synchronise");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        // The buffer is taken out of the AnnotatedData and freed with release()
                        // once the loop has read it.
                        SnapshotMetadataBuffer mBuffer = snapshots.get();
                        Log.i("yoyo","Success count: " +mBuffer.getCount());
                        // Replaced only on success. Paths no longer in the cloud therefore drop
                        // out, while a failed sync keeps the previous map.
                        directoryFiles= new HashMap<>();
                        //Store filepath and moddate for each element
                        for(int i = 0; i < mBuffer.getCount(); i++){
                            SnapshotMetadata item = mBuffer.get(i);
                            // Snapshot names are stored with "_" in place of "/", so
                            // "saves_slot1.dat" is reported as "saves/slot1.dat".
                            String filePath = item.getUniqueName().replace("_", "/");
                            // The save and delete paths write descriptions as
                            // "isDeleted:playedTime", so params[1] is the played time. For
                            // example, "0.0:125.5" splits into "0.0" and "125.5" and gives a
                            // playedTime of 125.5, while a deleted file's "1:0" gives 0.
                            String[] params= item.getDescription().split(":");
                            Log.i("yoyo","Success item: " +i + " " + item.getUniqueName()+" " + item.getDescription() + " " + item.getSnapshotId());
                            // Keys are numbered by buffer position, so the first snapshot fills
                            // item-0-name, item-0-isDeleted, item-0-modifiedAt and
                            // item-0-playedTime. isDeleted goes out as the raw text before the
                            // colon ("0.0" after a save, "1" after a delete); modifiedAt and
                            // playedTime go out as doubles.
                            RunnerJNILib.DsMapAddString( ds_map_index, "item-"+String.valueOf(i)+"-name",filePath);
                            RunnerJNILib.DsMapAddString( ds_map_index, "item-"+String.valueOf(i)+"-isDeleted",item.getDescription().split(":")[0]);
                            RunnerJNILib.DsMapAddDouble( ds_map_index, "item-"+String.valueOf(i)+"-modifiedAt",item.getLastModifiedTimestamp());
                            RunnerJNILib.DsMapAddDouble( ds_map_index, "item-"+String.valueOf(i)+"-playedTime",Double.parseDouble(params[1]));
                            // The first path segment is the grouping key. "saves/slot1.dat" is
                            // filed under "saves", and a name with no "/", such as "options", is
                            // filed under "options" itself because split then returns the whole
                            // string.
                            String[] dirPath = filePath.split("/");
                            //SORT FILES FOR ITS DIRECTORY
                            List<String> dirFiles = directoryFiles.get(dirPath[0]);
                            // A list is created the first time a directory is seen and appended to
                            // afterwards. Every path of a directory therefore ends in one list in
                            // buffer order; two snapshots under "saves" give one list holding both
                            // paths.
                            if (dirFiles==null){
                                dirFiles=new ArrayList<>();
                                dirFiles.add(filePath);
                                directoryFiles.put(dirPath[0],dirFiles);
                            }
                            else {
                                directoryFiles.get(dirPath[0]).add(filePath);
                            }
                        }
                        // size tells the game how many item groups to read, numbered 0 to size-1.
                        // The buffer is released only after the loop, because the metadata entries
                        // are read inside it.
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "size",mBuffer.getCount());
                        mBuffer.release();
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                }
            });
        }
        catch(Exception e){
            Log.i("yoyo","Error starting Google Play sync: " + e);
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_synchronise");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "Error starting Google Play sync: " + e);
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
        }
        return current_post;
    }

    /**
     * Only stores the prefix; files already saved or pulled stay where they are. Returns 0.
     */
    public double blitworks_cloud_set_root(String path)
    {
        rootPath=path;
        Log.i("yoyo"," Root path "+path);
        return 0;
    }

    /**
     * Affects later saves only. The value is read when a save's open completes and is written
     * after the colon in the description.
     */
    public double blitworks_cloud_set_playtime(double playTime)
    {
        playedTime=playTime;
        Log.i("yoyo"," blitworks_cloud_set_playtime: "+String.valueOf(playTime));
        return 0;
    }

    /**
     * Marks a cloud file deleted instead of removing it: the path's snapshot is opened, or created
     * if absent, and its description is set to "1:0" while its contents stay as they were. After
     * the commit, a synchronise reports isDeleted "1" for it and a directory pull skips writing
     * it. The returned post number appears as id only in the event for a failure to start.
     */
    public double blitworks_cloud_file_delete ( String path) {
        int current_post = post;
        post+=1;
        GoogleSignInAccount accountSignedIn = getCurrentAccountSignedIn();
        // Open the snapshot, creating if necessary
        try {
            final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn);

            // The snapshot name is the path with "/" turned into "_", the same mapping save and
            // pull use, so "saves/slot1.dat" opens "saves_slot1.dat". Passing true creates the
            // snapshot if it is missing, so deleting a path that was never saved leaves a snapshot
            // holding only the deleted mark.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> snapshotOpenTask = snapshotsClient.open(path.replace("/","_"), true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
            snapshotOpenTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    // Unlike the synchronous catch below, this failure event carries no id.
                    if (!task.isSuccessful()) {
                        Log.i("yoyo","Cloud sync failed. Error: " + task.getException());
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_delete");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "File not found");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                    else{
                        Log.i("yoyo","Complete open!!");
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        // On a conflict, the conflicting snapshot is marked and committed
                        // directly, without the resolveConflict step the save path uses. Otherwise
                        // the opened snapshot is marked. fromMetadata keeps the other metadata
                        // fields and replaces only the description.
                        if (result.isConflict()) {
                            Snapshot snapshot = result.getConflict().getConflictingSnapshot();
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .fromMetadata(snapshot.getMetadata())
                                    .setDescription("1:0")
                                    .build();
                            // blitworks_update_metadata commits and closes the snapshot and sends
                            // the final delete event.
                            blitworks_update_metadata(snapshotsClient,snapshot,metadataChange);
                        }
                        else{
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .fromMetadata(result.getData().getMetadata())
                                    .setDescription("1:0")
                                    .build();
                            blitworks_update_metadata(snapshotsClient, result.getData(), metadataChange);
                        }
                    }
                }
            });
        }
        catch(Exception e){
            Log.i("yoyo","Error starting Google Play sync: " + e);
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_delete");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
            return current_post;
        }
        return current_post;
    }

    /**
     * Uploads the local file rootPath+path to the snapshot named after path. The file is read in
     * full before any cloud call, so a read error is reported at once and nothing is opened. The
     * snapshot is then opened, or created if missing, and either written directly or passed
     * through conflict resolution first. Failures up to and including the open carry the returned
     * post number as id; the final events from blitworks_save_commit_snapshot carry no id, and
     * those from blitworks_resolve_snapshot carry id -1.
     */
    public double blitworks_cloud_file_save(String path)
    {
        int current_post = post;
        String fullLocalPath=rootPath+path;
        post+=1;
        Log.i("yoyo","Try to save "+fullLocalPath);

        File file = new File(fullLocalPath);
        Log.i("yoyo","File exists: "+file.exists());
        // The buffer size comes from file.length(), which is 0 for a missing file. That case still
        // ends in the FileNotFoundException branch, because opening the stream fails.
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream inputStream = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // data is later captured by the open listener, so it must stay effectively final and
            // cannot be reassigned after this point.
            bis.read(data,0,data.length);
            bis.close();
            inputStream.close();
        } catch (FileNotFoundException e1) {
            // FileInputStream throws this for a missing file or one that cannot be opened for
            // reading. The event carries the post number, and no cloud call follows.
            Log.i("yoyo","File not found");
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "File not found");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
            return current_post;
        }catch (IOException e2) {
            // Covers errors from read or close. Like the branch above, it returns before any
            // snapshot is opened.
            Log.i("yoyo","IO error");
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "IO error");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
            return current_post;
        }
        Log.i("yoyo","Done sin errores");
        // Uses the same "/" to "_" mapping as delete and pull, so a file saved here is the one
        // those calls and synchronise find under the same path.
        String snapshotPath = path.replace("/","_");
        Log.i("yoyo","Snapshot Path "+snapshotPath);

        GoogleSignInAccount accountSignedIn = getCurrentAccountSignedIn();
        // Open the snapshot, creating if necessary
        try {

            final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn);
            Task<SnapshotsClient.DataOrConflict<Snapshot>> snapshotOpenTask = snapshotsClient.open(snapshotPath, true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
            snapshotOpenTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (!task.isSuccessful()) {
                        Log.i("yoyo","Cloud sync failed. Error: " + task.getException());
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "File not found");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                    else{
                        Log.i("yoyo","Complete open!!");
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        if (result.isConflict()) {
                            // if there is a conflict ask play conflict resolver to save
                            Log.i("yoyo","Played Time:"+BlitworksCloudSave.playedTime);
                            // Starts the retry count at nTry 0 and passes isDeleted 0, so once the
                            // commit succeeds, a file saved after a delete is marked live again.
                            // data holds the bytes read above; the file is not read again.
                            blitworks_resolve_snapshot(snapshotsClient, result, data, 0, 0, BlitworksCloudSave.playedTime);
                        }
                        else{
                            // save snapshot
                            Log.i("yoyo","Played Time:"+BlitworksCloudSave.playedTime);
                            // Without a conflict, the opened snapshot takes the bytes directly.
                            // isDeleted 0 becomes the description prefix "0.0", giving for example
                            // "0.0:42.0" for a played time of 42.
                            blitworks_save_commit_snapshot(snapshotsClient, result.getData(), data, 0,BlitworksCloudSave.playedTime);
                        }
                    }
                }
            });


        }
        catch(Exception e){
            // Covers anything thrown while getting the client or starting the open. The file has
            // already been read by this point, and the event carries the post number.
            Log.i("yoyo","Error starting Google Play sync: " + e);
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
            return current_post;
        }

        return current_post;
    }

    /**
     * Commits only a metadata change and reports the outcome as a delete event named with the path
     * taken from the unique name. It returns 0 at once, and the event comes from the listener.
     * Delete is its only caller, which matches the fixed delete evenType.
     */
    public double blitworks_update_metadata(SnapshotsClient snapshotsClient, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        Task<SnapshotMetadata> commitTask = snapshotsClient.commitAndClose(snapshot, metadataChange);
        // Turns "_" back into "/" in the unique name, so the event names the same path the game
        // asked to delete.
        final String path=snapshot.getMetadata().getUniqueName().replace("_","/");
            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(Task<SnapshotMetadata> task) {
                    if (task.isSuccessful()) {
                        Log.i("yoyo","Cloud save successful!");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        // The success event carries status 0 and the path in filePath but no id.
                        // The failure event below leaves filePath empty.
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", 0);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_delete");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", path);
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    } else {
                        Log.i("yoyo","Error committing");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_delete");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "Error committing");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                }
            });
        return 0;
    }
    /**
     * Writes data into the snapshot's contents, replaces the description with
     * "isDeleted:playedTime", then commits and closes. Both values are doubles, so the text uses
     * decimal forms: isDeleted 0 and playedTime 90 give "0.0:90.0". It is called by the save path
     * when there is no conflict and by blitworks_resolve_snapshot once a conflict is resolved. It
     * returns 0 at once, and the outcome arrives as a save event without id.
     */
    public double blitworks_save_commit_snapshot(SnapshotsClient snapshotsClient, Snapshot snapshot, byte[] data, double isDeleted, double playedTime) {
        try {
            // The contents must be written before commitAndClose, which sends the snapshot
            // together with the metadata change.
            snapshot.getSnapshotContents().writeBytes(data);
            Log.i("yoyo","Played Time to commit:"+playedTime);
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .fromMetadata(snapshot.getMetadata())
                    .setDescription(String.valueOf(isDeleted)+":"+String.valueOf(playedTime))
                    .build();
            // Read from the metadata while the snapshot is still open, before commitAndClose is
            // started.
            final String path=snapshot.getMetadata().getUniqueName().replace("_","/");
            Task<SnapshotMetadata> commitTask = snapshotsClient.commitAndClose(snapshot, metadataChange);
            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(Task<SnapshotMetadata> task) {
                    if (task.isSuccessful()) {
                        Log.i("yoyo","Cloud save successful!");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", 0);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", path);
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    } else {
                        Log.i("yoyo","Error committing");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "Error committing");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                }
            });
        }
        catch(Exception e){
            Log.i("yoyo","Error saving");
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "Error saving");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
        }
        return 0;
    }
    /**
     * Resolves an open conflict by keeping the conflicting snapshot, then commits the caller's
     * data over the result. The final parameters are captured by the listener for either the
     * recursive call or the commit. Both failure events here carry id -1 rather than a post
     * number. Returns 0 at once.
     */
    public double blitworks_resolve_snapshot(final SnapshotsClient snapshotsClient, SnapshotsClient.DataOrConflict<Snapshot> conflictSnapshot, final byte[] data, final int nTry, final double isDeleted, final double playedTime) {

        SnapshotsClient.SnapshotConflict conflict = conflictSnapshot.getConflict();
        // This version is passed to resolveConflict under the conflict's id; the method reads
        // nothing else from the conflict.
        final Snapshot snapshot = conflict.getConflictingSnapshot();
        // The conflict is resolved in favour of the conflicting snapshot. The resolved snapshot that
        // comes back is then given the new data in blitworks_save_commit_snapshot.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask = snapshotsClient.resolveConflict(conflict.getConflictId(), snapshot);
        resolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                // A failed resolve ends the save with status -1 and the text "File not found".
                if (!task.isSuccessful()) {
                    Log.i("yoyo","Error conflict resolve: " + task.getException());
                    int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                    RunnerJNILib.DsMapAddDouble( ds_map_index, "id", -1);
                    RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                    RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
                    RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "File not found");
                    RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                    RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                } else {
                    SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                    // nTry starts at 0, so with a limit of 2 resolveConflict runs at most three
                    // times, at nTry 0, 1 and 2. Only results seen while nTry is below the limit
                    // are committed or retried; past it the save fails with a -1 event.
                    if( nTry < MAX_SNAPSHOT_RESOLVE_RETRIES){
                        // If we resolved the conflict, then move on to committing it.
                        if (result.isConflict()) {
                            // Recurse to try to resolve again.
                            blitworks_resolve_snapshot(snapshotsClient, result, data, nTry + 1, isDeleted, playedTime);
                        }
                        else{
                            Log.i("yoyo","Conflict resolved");
                            // Each retry passes on the same data, isDeleted and playedTime. What
                            // is committed here is therefore the bytes the save read from disk and
                            // the played time seen when its open completed.
                            blitworks_save_commit_snapshot(snapshotsClient, result.getData(),data,isDeleted, playedTime);
                        }
                    }
                    else{
                        // Reached when a resolve succeeds while nTry is already at the limit,
                        // whether or not the result still holds a conflict. The save's data is not
                        // committed in that case.
                        Log.i("yoyo","Conflict not resolved");
                        int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "id", -1);
                        RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
                        RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_save");
                        RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "Conflict not resolved");
                        RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index,EVENT_OTHER_CLOUD);
                    }
                }
            }
        });

        return 0;
    }
    /**
     * Downloads one snapshot into rootPath plus its path, replacing any local file. Two kinds of
     * event follow. Right after the open starts, an event with status 0 and the returned id is
     * sent. Later, the listener sends status 1 when the file is written or -1 on failure, neither
     * with an id. The file is written whatever the description says, so a snapshot marked deleted
     * is still pulled.
     */
    public double blitworks_cloud_file_pull ( final String path) {
        final int current_post;
        current_post = post;
        post+=1;
        Log.i("yoyo","blitworks_cloud_file_pull:"+path);
        GoogleSignInAccount accountSignedIn = getCurrentAccountSignedIn();
        try {
            // A client is fetched here and again inside the listener for each discardAndClose, all
            // from the same context and account. The listener can use accountSignedIn because it
            // is effectively final.
            Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn)
                    .open(path.replace("/", "_"), true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            if (!task.isSuccessful()) {
                                Log.i("yoyo", "blitworks_cloud_file_pull. Error: " + task.getException());
                                int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_file_pull");
                                RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "File not found");
                                RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                            } else {

                                Log.i("yoyo", "blitworks_cloud_file_pull Complete open!!");
                                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                if (result.isConflict()) {
                                    // A conflict is only logged and closed here, and no event follows for it.
                                    Log.i("yoyo", "blitworks_cloud_file_pull Conflict file!!");
                                    Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).discardAndClose(result.getConflict().getSnapshot());
                                } else {

                                    // The local path is rebuilt from the snapshot's unique name
                                    // rather than from the path argument. For names made by this
                                    // class the two match: "saves_a.sav" under root "/data/" gives
                                    // "/data/saves/a.sav".
                                    String fullLocalPath=rootPath+result.getData().getMetadata().getUniqueName().replace("_", "/");
                                    File file = new File(fullLocalPath);
                                    try {
                                        // Parent directories are made before createNewFile,
                                        // because it throws IOException when the parent is
                                        // missing. An existing file is deleted and recreated
                                        // before the write.
                                        if (!file.exists()) {
                                            file.getParentFile().mkdirs();
                                            file.createNewFile();
                                            Log.i("yoyo", "Created file " + fullLocalPath);
                                        } else {
                                            file.delete();
                                            file.getParentFile().mkdirs();
                                            file.createNewFile();
                                            Log.i("yoyo", "Deleted & Created file " + fullLocalPath);
                                        }
                                        FileOutputStream fos = new FileOutputStream(file, false);
                                        // snapshot contains the current saved game, write the bytes to disk
                                        fos.write(result.getData().getSnapshotContents().readFully());
                                        fos.close();

                                    } catch (FileNotFoundException e1) {
                                        Log.i("yoyo", "File not found: " + fullLocalPath);
                                        int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                        RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                        RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_file_pull");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "File not found");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                        return;
                                    } catch (IOException e2) {
                                        Log.i("yoyo", "IO error blitworks_cloud_file_pull:" + fullLocalPath+".Error: "+e2);
                                        int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                        RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                        RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_file_pull");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "IO error");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                        return;
                                    } finally {
                                        // Runs after a successful write, or after either catch has
                                        // sent its event and before its return. Once this try is
                                        // entered the opened snapshot is discarded and closed, and
                                        // nothing is committed on a pull.
                                        Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).discardAndClose(result.getData());
                                    }
                                    // Reached only after a successful write, since both catches
                                    // return.
                                    Log.i("yoyo", "blitworks_cloud_file_pull Complete written!! "+fullLocalPath);
                                    int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                    RunnerJNILib.DsMapAddDouble(ds_map_index, "status", 1);
                                    RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_file_pull");
                                    RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "File not found");
                                    RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                    RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                }
                            }
                        }
                    });
        }
        catch(Exception e){
            // This failure event and the status 0 event below are the only pull events that carry
            // the post number as id.
            Log.i("yoyo","Error blitworks_cloud_file_pull: " + e);
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "id", current_post);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_file_pull");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
            return current_post;
        }

        //Everything ok
        int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
        // Sent as soon as the open has started, before the file is written. The game learns the
        // file is on disk only from the later status 1 event.
        RunnerJNILib.DsMapAddDouble(ds_map_index, "id", current_post);
        RunnerJNILib.DsMapAddDouble(ds_map_index, "status", 0);
        RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_file_pull");
        RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "");
        RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);

        return current_post;
    }

    //PULL A DIRECTORY && ITS SUB FOLDERS
    public double blitworks_cloud_directory_by_file_pull (final List<String> filePaths, int index) {
        // Returns 1 once all opens have started and 0 if starting one throws. The caller ignores
        // the return value of the recursion. Results arrive as events with evenType
        // "blitworks_cloud_directory_pull" and no id. Entries leave filePaths as their callbacks
        // finish, so the caller passes a copy.
        Log.i("yoyo","index pull:"+index);
        // An index past the last entry ends the chain, so an empty list starts no opens and sends
        // no event.
        if (index>filePaths.size()-1){
            return 1;
        }
        String path=filePaths.get(index);
        Log.i("yoyo","blitworks_cloud_directory_by_file_pull:"+path);
        // The recursion runs before this entry's own open, so opens start from the last entry back
        // to the first. With three paths, index 2 is opened first, then 1, then 0. The stack grows
        // one frame per file.
        blitworks_cloud_directory_by_file_pull(filePaths,index+1);
        GoogleSignInAccount accountSignedIn = getCurrentAccountSignedIn();
        try {
            Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn)
                    .open(path.replace("/", "_"), true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED)
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            // This failure event, like those in the catches below, has an empty
                            // filePath and no id, so it does not say which file failed.
                            if (!task.isSuccessful()) {
                                Log.i("yoyo", "blitworks_cloud_file_pull. Error: " + task.getException());
                                int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_directory_pull");
                                RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "File not found");
                                RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                            } else {

                                Log.i("yoyo", "blitworks_cloud_file_pull Complete open!!");
                                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                // A conflicted entry is discarded without an event and stays in
                                // filePaths, in the same way as a failed one.
                                if (result.isConflict()) {
                                    Log.i("yoyo", "blitworks_cloud_file_pull Conflict file!!");
                                    Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).discardAndClose(result.getConflict().getSnapshot());
                                } else {
                                    //SAVE DATA TO FILE IF DELETEDFLAG=0
                                    if (Double.parseDouble(result.getData().getMetadata().getDescription().split(":")[0])==0){
                                        // The flag before the colon is parsed as a double, so
                                        // "0.0" from a save counts as live and "1" from a delete
                                        // does not. A deleted entry skips the write and is only
                                        // discarded in the else branch below, yet it still leaves
                                        // the list as done.
                                        String fullLocalPath=rootPath+result.getData().getMetadata().getUniqueName().replace("_", "/");
                                        File file = new File(fullLocalPath);
                                        try {
                                            if (!file.exists()) {
                                                file.getParentFile().mkdirs();
                                                file.createNewFile();
                                                Log.i("yoyo", "Created file " + fullLocalPath);
                                            } else {
                                                // Each step's result is checked and logged, but a
                                                // failed delete or create is only logged. The write
                                                // below still runs, and FileOutputStream truncates
                                                // any existing file.
                                                boolean isDeleted = file.delete();
                                                if (isDeleted) {
                                                    file.getParentFile().mkdirs();
                                                    boolean isCreated = file.createNewFile();
                                                    if (isCreated){
                                                        Log.i("yoyo", "Deleted & Created file " + fullLocalPath);
                                                    }
                                                    else{
                                                        Log.i("yoyo", "File not created properly " + fullLocalPath);
                                                    }
                                                }
                                                else{
                                                    Log.i("yoyo", "File not deleted properly " + fullLocalPath);
                                                }
                                            }
                                            FileOutputStream fos = new FileOutputStream(file);
                                            // snapshot contains the current saved game, write the bytes to disk
                                            fos.write(result.getData().getSnapshotContents().readFully());
                                            fos.close();

                                        } catch (FileNotFoundException e1) {
                                            Log.i("yoyo", "File not found: " + fullLocalPath);
                                            int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                            RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                            RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_directory_pull");
                                            RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "File not found");
                                            RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                            return;
                                        } catch (IOException e2) {
                                            Log.i("yoyo", "IO error blitworks_cloud_directory_pull:" + fullLocalPath+".Error: "+e2);

                                            int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                            RunnerJNILib.DsMapAddDouble(ds_map_index, "status", -1);
                                            RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_directory_pull");
                                            RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                            RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "IO error");
                                            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                            return;
                                        } finally {
                                            // As in the single-file pull, this closes the snapshot
                                            // after the write, or after a catch's event and before
                                            // its return.
                                            Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).discardAndClose(result.getData());
                                        }
                                    }
                                    else {
                                        Games.getSnapshotsClient(RunnerJNILib.ms_context, accountSignedIn).discardAndClose(result.getData());
                                    }
                                    Log.i("yoyo", "blitworks_cloud_directory_pull Complete written!! ");
                                    //DIRECTORY DOWNLOADED SUCCESSFULY
                                    filePaths.remove(path);
                                    if (filePaths.isEmpty()){
                                        // Each entry written or skipped leaves the list, and the
                                        // one that empties it sends the completion event, whatever
                                        // order the callbacks finish in. An entry that fails only
                                        // reports its failure, and then no completion follows.
                                        int ds_map_index = RunnerJNILib.jCreateDsMap(null, null, null);
                                        RunnerJNILib.DsMapAddDouble(ds_map_index, "status", 1);
                                        RunnerJNILib.DsMapAddString(ds_map_index, "evenType", "blitworks_cloud_directory_pull");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "resultString", "");
                                        RunnerJNILib.DsMapAddString(ds_map_index, "filePath", "");
                                        RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
                                    }
                                }
                            }
                        }
                    });
        }
        catch(Exception e){
            // An entry whose open cannot start stays in filePaths. Opens already started for later
            // indexes carry on, because the recursion ran before this point.
            Log.i("yoyo","Error blitworks_cloud_directory_pull: " + e);
            int ds_map_index =  RunnerJNILib.jCreateDsMap( null,  null,  null);
            RunnerJNILib.DsMapAddDouble( ds_map_index, "status", -1);
            RunnerJNILib.DsMapAddString( ds_map_index, "evenType", "blitworks_cloud_directory_pull");
            RunnerJNILib.DsMapAddString( ds_map_index, "resultString", "");
            RunnerJNILib.DsMapAddString( ds_map_index, "filePath", "");
            RunnerJNILib.CreateAsynEventWithDSMap(ds_map_index, EVENT_OTHER_CLOUD);
            return 0;
        }
        //FILE DOWNLOAD RETURN POST CODE
        return 1;
    }

    /**
     * Pulls every file that the last successful synchronise grouped under directoryPath, the first
     * segment of each path, such as "saves". directoryFiles starts null and is assigned only in
     * the synchronise callback, so this call must follow a completed synchronise. An unknown
     * directory starts nothing and sends no event. None of the directory pull's events carries the
     * returned post number.
     */
    public double blitworks_cloud_directory_pull (final String directoryPath) {
        int current_post = post;

        List<String> filePaths;
        filePaths = directoryFiles.get(directoryPath);
        if (filePaths!=null){
            // The copy lets the per-file callbacks remove entries without touching directoryFiles,
            // and the recursion starts at index 0.
            blitworks_cloud_directory_by_file_pull(new ArrayList<>(filePaths),0);
            Log.i("yoyo","blitworks_cloud_directory_pull "+directoryPath);

        }
        // The counter moves whether or not the directory was found, so each call still gets its
        // own number.
        post+=1;
        return current_post;

    }
}
