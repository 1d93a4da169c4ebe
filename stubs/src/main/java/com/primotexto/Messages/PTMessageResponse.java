package com.primotexto.Messages;

/** Stand-in (see MessagesManager): the service's answer to a sent message. */
public class PTMessageResponse {
	private final String snapshotId;
	private final String number;

	PTMessageResponse(String snapshotId, String number) {
		this.snapshotId = snapshotId;
		this.number = number;
	}

	public String getSnapshotId() { return snapshotId; }

	public String toString() {
		return "{\"snapshotId\":\"" + snapshotId + "\",\"number\":\"" + number + "\"}";
	}
}
