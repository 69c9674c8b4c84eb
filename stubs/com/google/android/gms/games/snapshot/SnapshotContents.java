// Stand-in for the Play Games saved game's contents (play-services-games is not served): the bytes of one opened
// snapshot, held until commitAndClose stores them and closes the contents.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	private byte[] bytes;
	private boolean closed;

	SnapshotContents(byte[] bytes) {
		this.bytes = bytes;
	}

	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException {
		return bytes.clone();
	}

	public boolean isClosed() {
		return closed;
	}

	byte[] close() {
		closed = true;
		return bytes;
	}
}
