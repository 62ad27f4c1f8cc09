// Stand-in for Play Games (not served by any registry): the saved-games client and its server in
// one, snapshots kept in memory for the life of the process.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Objects;

public final class Games {
    private Games() {}

    /** Like the real client, refuses a null account: nobody is signed in. */
    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        Objects.requireNonNull(account, "GoogleSignInAccount must not be null");
        return new SnapshotsClient();
    }
}
