package com.ixlelix.lagusaleemiklimoffline;

/**
 * How the player gets a track.
 */
public enum PlayerType {
	STREAM
}
