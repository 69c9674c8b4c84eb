/*
 * Saved games through the plugin: a snapshot is opened by name, optionally created, then written
 * with a cover image file and data, read back and listed. The open snapshot is held in the
 * plugin's snapshot field. After a write the plugin holds nothing readable until the next open,
 * and a write with nothing open fails with status 4003.
 */
package com.google.service.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotsTest {
	private GameHost host;
	private GameUnityPlugin plugin;

	@Before
	public void connect() {
		host = GameHost.connected();
		plugin = host.plugin;
	}

	/**
	 * Writes a 4 x 2 pixel PNG into the app's files directory, which is why the written metadata
	 * expects an aspect ratio of 4 / 2 = 2.0.
	 */
	private String cover() throws Exception {
		File file = new File(host.activity.getFilesDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void savesReadsBackAndLists() throws Exception {
		byte[] save = "level=7;gold=120".getBytes("UTF-8");
		// A newly created snapshot has empty content. After the write, readSnapshot gives null,
		// because the written snapshot is no longer held open.
		plugin.openSnapshot("slot1", true, 0);
		assertEquals("", host.json("onOpenSnapshotResult").getJSONObject("snapshot").getString("content"));
		plugin.writeSnapshot(cover(), save);
		JSONObject written = host.json("onWriteSnapshotResult");
		assertEquals(0, written.getJSONObject("status").getInt("statusCode"));
		assertTrue(written.getJSONObject("metadata").getString("description").startsWith("Modified: "));
		assertEquals(2.0, written.getJSONObject("metadata").getDouble("coverImageAspectRatio"), 0.01);
		assertNull(plugin.readSnapshot());

		// Reopening returns the saved bytes as Base64 content, with the current player as owner
		// and the package name as game.
		plugin.openSnapshot("slot1", false, 0);
		JSONObject opened = host.json("onOpenSnapshotResult").getJSONObject("snapshot");
		assertArrayEquals(save, Base64.decode(opened.getString("content"), Base64.DEFAULT));
		assertEquals(Games.Players.getCurrentPlayer(plugin.getApiClient()).getPlayerId(),
				opened.getJSONObject("metadata").getString("owner"));
		assertEquals(host.activity.getPackageName(), opened.getJSONObject("metadata").getString("game"));
		assertArrayEquals(save, plugin.readSnapshot());

		plugin.loadSnapshots(false);
		JSONObject loaded = host.json("onLoadSnapshotsResult");
		assertEquals(1, loaded.getJSONArray("snapshots").length());
		assertEquals("slot1", loaded.getJSONArray("snapshots").getJSONObject(0).getString("uniqueName"));
	}

	@Test
	public void writeFailsWith4003WhenNothingIsOpenOrCoverIsMissing() throws Exception {
		// Opening a missing name without create gives status 4000. The write that follows fails
		// with 4003 because nothing is open.
		plugin.openSnapshot("absent", false, 0);
		assertEquals(4000, host.json("onOpenSnapshotResult").getJSONObject("status").getInt("statusCode"));
		plugin.writeSnapshot(cover(), new byte[] {1});
		JSONObject status = host.json("onWriteSnapshotResult").getJSONObject("status");
		assertEquals(4003, status.getInt("statusCode"));
		assertEquals("snapshot not opened", status.getString("statusMessage"));

		plugin.openSnapshot("slot2", true, 0);
		String missing = new File(host.activity.getFilesDir(), "none.png").getPath();
		// A missing cover file also gives 4003 and names the path in the message. The snapshot
		// stays open and its content stays empty.
		plugin.writeSnapshot(missing, new byte[] {1});
		status = host.json("onWriteSnapshotResult").getJSONObject("status");
		assertEquals(4003, status.getInt("statusCode"));
		assertEquals("fail:" + missing + " not exists", status.getString("statusMessage"));
		assertArrayEquals(new byte[0], plugin.readSnapshot());

		// The {2} write uses up the open snapshot, so the {3} write fails. Reopening shows that
		// only {2} was saved.
		plugin.writeSnapshot(cover(), new byte[] {2});
		plugin.writeSnapshot(cover(), new byte[] {3});
		assertEquals(4003, host.json("onWriteSnapshotResult").getJSONObject("status").getInt("statusCode"));
		plugin.openSnapshot("slot2", false, 0);
		assertArrayEquals(new byte[] {2}, plugin.readSnapshot());
	}

	@Test
	public void openingAnotherDiscardsTheOpenSnapshot() throws Exception {
		// Opening a second snapshot must close the contents of the one held before.
		plugin.openSnapshot("slot4", true, 0);
		Snapshot first = plugin.snapshot;
		plugin.openSnapshot("slot5", true, 0);
		assertTrue(first.getSnapshotContents().isClosed());
	}

	@Test
	public void pickerReportsSelectedOrCancelled() throws Exception {
		plugin.openSnapshot("slot3", true, 0);
		SnapshotMetadata[] picked = new SnapshotMetadata[1];
		// The loop relies on this callback having run already, so that picked[0] holds the first
		// listed metadata. A result of RESULT_OK with that metadata reports onSelectedSnapshot,
		// and a cancelled result reports onCanncelSnapshot with 0.
		Games.Snapshots.load(plugin.getApiClient(), false).setResultCallback(r -> picked[0] = r.getSnapshots().get(0));
		for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			plugin.showSnapshots("Saves", true, false, 5);
			UnityProxyActivity proxy = host.proxy();
			Intent screen = GameHost.screen(proxy);
			assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", screen.getAction());
			Intent data = new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", picked[0]);
			shadowOf(proxy).receiveResult(screen, resultCode, resultCode == Activity.RESULT_OK ? data : null);
		}
		assertEquals("slot3", host.json(GameEvent.onSelectedSnapshot).getString("uniqueName"));
		assertEquals("0", host.last(GameEvent.onCanncelSnapshot));
	}
}
