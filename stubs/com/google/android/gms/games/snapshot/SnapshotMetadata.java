// Stand-in for the Play Games saved game's metadata (play-services-games is not served). It is parcelled as its
// snapshot id and read back from the stand-in's store. The cover image is kept, not hosted: it has no URI or URL.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Game;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

/**
 * Describes one saved game for its owner, stamped with the time it was built; Snapshots builds a
 * fresh one at each commit.
 */
public class SnapshotMetadata implements Parcelable {
	public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
		public SnapshotMetadata createFromParcel(Parcel in) { return Games.Snapshots.find(in.readString()); }
		public SnapshotMetadata[] newArray(int size) { return new SnapshotMetadata[size]; }
	};

	private final Game game;
	private final Player owner;
	private final String uniqueName;
	private final String description;
	final Bitmap coverImage;
	private final long lastModifiedTimestamp = System.currentTimeMillis();

	SnapshotMetadata(Game game, Player owner, String uniqueName, String description, Bitmap coverImage) {
		this.game = game;
		this.owner = owner;
		this.uniqueName = uniqueName;
		this.description = description;
		this.coverImage = coverImage;
	}

	static String id(Player owner, String uniqueName) {
		return owner.getPlayerId() + "/" + uniqueName;
	}

	public long getLastModifiedTimestamp() { return lastModifiedTimestamp; }
	public long getPlayedTime() { return -1; }
	public long getProgressValue() { return -1; }
	public float getCoverImageAspectRatio() { return coverImage == null ? 0 : (float) coverImage.getWidth() / coverImage.getHeight(); }
	public Uri getCoverImageUri() { return null; }
	public String getCoverImageUrl() { return null; }
	public String getDescription() { return description; }
	/**
	 * Gives the model of the device reading the metadata, unlike Play Games, which names the
	 * device that wrote the snapshot.
	 */
	public String getDeviceName() { return Build.MODEL; }
	public Game getGame() { return game; }
	public Player getOwner() { return owner; }
	public String getSnapshotId() { return id(owner, uniqueName); }
	public String getUniqueName() { return uniqueName; }
	public String getTitle() { return uniqueName; }

	public int describeContents() { return 0; }

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getSnapshotId());
	}
}
