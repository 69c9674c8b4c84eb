// Stand-in for the Play Games saved game (play-services-games is not served): its metadata and opened contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;

	Snapshot(SnapshotMetadata metadata, SnapshotContents contents) {
		this.metadata = metadata;
		this.contents = contents;
	}

	public SnapshotMetadata getMetadata() { return metadata; }
	public SnapshotContents getSnapshotContents() { return contents; }
}
