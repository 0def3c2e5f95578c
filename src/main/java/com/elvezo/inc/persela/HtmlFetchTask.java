package com.elvezo.inc.persela;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's host and port), whose body
 * is "current,status,peak,max,unique,bitrate,song title", and parses it. On failure the listener
 * gets onError (-1 not a status page, -3 an HTTP failure, -2 a network failure) and then
 * {@link TrackInfo#empty()}.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {

	public interface Listener {
		void onError(String url, int code);

		void onTrackInfoParsed(TrackInfo info);
	}

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private String url;
	/**
	 * Set in doInBackground and read in onPostExecute only when the result is null.
	 */
	private int error;

	public HtmlFetchTask(final Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Only the stream's host and port are kept; its path and query are dropped. getPort()
			// is -1 when the URL names no port, and URL then uses the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the stream itself, not the status page, unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -3;
					return null;
				}
				TrackInfo info = parse(read(connection.getInputStream()));
				if (info == null) {
					error = -1;
				}
				return info;
			} finally {
				// Runs on every path, including a non-200 answer.
				connection.disconnect();
			}
		} catch (IOException e) {
			error = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		if (info == null) {
			listener.onError(url, error);
			// The listener always gets onTrackInfoParsed, an empty one after an error.
			listener.onTrackInfoParsed(TrackInfo.empty());
		} else {
			listener.onTrackInfoParsed(info);
		}
	}

	private static String read(final InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The status line is the page's body text; the song title (the 7th field) may hold commas.
	 */
	private static TrackInfo parse(final String page) {
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Song, Live" gives the
		// title "Song, Live". Without a body tag the whole page is split.
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
