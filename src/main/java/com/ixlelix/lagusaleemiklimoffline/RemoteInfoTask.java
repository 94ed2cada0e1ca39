package com.ixlelix.lagusaleemiklimoffline;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, 7.html on the stream's host and port. Its body is one line:
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate, song
 * title. A page that cannot be read or parsed gives StreamMetadata.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public RemoteInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			Uri uri = Uri.parse(uris[0]);
			connection = (HttpURLConnection) new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html").openConnection();
			// The server answers with the stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			StringBuilder page = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					page.append(line);
				}
			}
			Matcher body = BODY.matcher(page);
			if (!body.find()) {
				return StreamMetadata.empty();
			}
			// The song title is last and may itself hold commas.
			String[] values = body.group(1).trim().split(",", 7);
			if (values.length < 7) {
				return StreamMetadata.empty();
			}
			return new StreamMetadata(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (IOException | NumberFormatException ex) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
