// Stand-in for the AnyChat video-chat engine's recording events (com.bairuitech.anychat), which no
// registry serves.
package com.bairuitech.anychat;

public interface AnyChatRecordEvent {
	void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse,
			int dwFlags, int dwParam, String lpUserStr);

	void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwFlags,
			int dwParam, String lpUserStr);
}
