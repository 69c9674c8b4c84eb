// Stand-in for the Play Games saved-games API (play-services-games is not served). The service keeps each player's
// saved games in memory: the latest metadata of each, by snapshot id, and the bytes last committed. One client writes
// at a time here, so an open never meets a conflict and the conflict policy has nothing to choose.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Snapshots {
	public interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();
		String getConflictId();
		Snapshot getConflictingSnapshot();
	}

	public interface CommitSnapshotResult extends Result {
		SnapshotMetadata getSnapshotMetadata();
	}

	public interface LoadSnapshotsResult extends Result {
		List<SnapshotMetadata> getSnapshots();
	}

	public interface DeleteSnapshotResult extends Result {
		String getSnapshotId();
	}

	private final Map<String, SnapshotMetadata> metadata = new LinkedHashMap<String, SnapshotMetadata>();
	private final Map<String, byte[]> data = new HashMap<String, byte[]>();

	SnapshotMetadata find(String snapshotId) {
		return metadata.get(snapshotId);
	}

	/** The signed-in player's saved game of that name, created empty when asked; else STATUS_SNAPSHOT_NOT_FOUND. */
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound, int conflictPolicy) {
		Player owner = Games.Players.getCurrentPlayer(client);
		SnapshotMetadata found = metadata.get(SnapshotMetadata.id(owner, name));
		if (found == null && createIfNotFound) {
			found = new SnapshotMetadata(Games.getCurrentGame(client), owner, name, null, null);
			metadata.put(found.getSnapshotId(), found);
			data.put(found.getSnapshotId(), new byte[0]);
		}
		final Status status = new Status(found == null ? GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND : GamesStatusCodes.STATUS_OK);
		final Snapshot snapshot = found == null ? null : new Snapshot(found, new SnapshotContents(data.get(found.getSnapshotId())));
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
			public Status getStatus() { return status; }
			public Snapshot getSnapshot() { return snapshot; }
			public String getConflictId() { return null; }
			public Snapshot getConflictingSnapshot() { return null; }
		});
	}

	/** Stores the written bytes and the change (what it leaves null stays), closes the contents. */
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		SnapshotMetadata old = snapshot.getMetadata();
		final SnapshotMetadata committed = new SnapshotMetadata(old.getGame(), old.getOwner(), old.getUniqueName(),
				change.description != null ? change.description : old.getDescription(),
				change.coverImage != null ? change.coverImage : old.coverImage);
		metadata.put(committed.getSnapshotId(), committed);
		data.put(committed.getSnapshotId(), snapshot.getSnapshotContents().close());
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
			public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }
			public SnapshotMetadata getSnapshotMetadata() { return committed; }
		});
	}

	/** Closes the contents without storing what was written to them. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		snapshot.getSnapshotContents().close();
	}

	/** The signed-in player's saved games; the stand-in's store is always current, so there is nothing to reload. */
	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
		String ownerId = Games.Players.getCurrentPlayer(client).getPlayerId();
		final List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
		for (SnapshotMetadata m : metadata.values()) {
			if (m.getOwner().getPlayerId().equals(ownerId)) list.add(m);
		}
		return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult() {
			public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }
			public List<SnapshotMetadata> getSnapshots() { return list; }
		});
	}

	/** The saved-games picker; it answers RESULT_OK with the chosen SnapshotMetadata in the extra
	 * "com.google.android.gms.games.SNAPSHOT_METADATA". */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT");
	}
}
