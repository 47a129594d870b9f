// Stand-in for the game center's offline SDK, which can't be had here: one user id for the whole run.
package com.obtalor.gamecenter.sdk.offline.api;

import java.util.UUID;

public class SdkAPI {

	private static final String UID = UUID.randomUUID().toString();

	public static String getUid() {
		return UID;
	}
}
