package com.ixlelix.lagusaleemiklimoffline;

/**
 * Decides whether queued tracks may be downloaded in the background. Nothing restricts them.
 */
public class DownloadPolicy {

	public static boolean canDownload() {
		return true;
	}
}
