import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast server (SHOUTcast DNAS) that the sample playlist's remote file and
 * live stream come from. On localhost only:
 * /stream     the live broadcast: the folder's .wav tracks in name order, over and over, as one
 *             endless WAV stream sent in real time; every listener hears the same moment.
 * /7.html     Shoutcast's statistics page, from this server's state:
 *             CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * /NAME       the file NAME of the folder, e.g. /remote.wav.
 * The tracks must be canonical 44-byte-header PCM WAV files of one format, like the app's tones.
 * Run: java stubs/ShoutcastServer.java 8000 stubs/shoutcast
 */
public class ShoutcastServer {
	static final int MAX_LISTENERS = 32;
	static final long START = System.currentTimeMillis();
	static final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
	static volatile int peak;
	static byte[] header;
	static byte[] audio;
	static int byteRate, frame;
	static final List<Integer> trackStarts = new ArrayList<>();
	static final List<String> titles = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		File[] tracks = folder.listFiles((dir, name) -> name.endsWith(".wav"));
		Arrays.sort(tracks);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (File track : tracks) {
			byte[] wav = Files.readAllBytes(track.toPath());
			if (header == null)
				header = Arrays.copyOf(wav, 44);
			trackStarts.add(all.size());
			titles.add(track.getName().replaceAll("\\.wav$", ""));
			all.write(wav, 44, wav.length - 44);
		}
		audio = all.toByteArray();
		byteRate = (header[28] & 255) | (header[29] & 255) << 8 | (header[30] & 255) << 16 | (header[31] & 255) << 24;
		frame = (header[32] & 255) | (header[33] & 255) << 8;
		// A stream has no end: the RIFF and data sizes say "unknown".
		Arrays.fill(header, 4, 8, (byte) -1);
		Arrays.fill(header, 40, 44, (byte) -1);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stream", ShoutcastServer::stream);
		server.createContext("/7.html", exchange -> {
			// STREAMSTATUS is fixed at 1 here, whereas a real SHOUTcast server reports 0 while no
			// source is connected. BITRATE comes from the WAV header's byte rate, not from a
			// source encoder's bitrate.
			String stats = listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + new HashSet<>(listeners.values()).size()
					+ "," + byteRate * 8 / 1000 + "," + titles.get(trackAt(position()));
			send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes("UTF-8"));
		});
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile())
				send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
			else
				send(exchange, 404, "text/plain", "Not found".getBytes());
		});
		server.start();
		System.out.println("Shoutcast stand-in on http://localhost:" + args[0] + "/stream, " + titles);
	}

	/** Where the broadcast is now in the looped audio, on a whole sample frame. */
	static int position() {
		long bytes = (System.currentTimeMillis() - START) * byteRate / 1000;
		return (int) (bytes % audio.length / frame * frame);
	}

	static int trackAt(int position) {
		int track = 0;
		while (track + 1 < trackStarts.size() && trackStarts.get(track + 1) <= position)
			track++;
		return track;
	}

	static void stream(HttpExchange exchange) throws IOException {
		if (listeners.size() >= MAX_LISTENERS) {
			send(exchange, 503, "text/plain", "Server full".getBytes());
			return;
		}
		listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
		peak = Math.max(peak, listeners.size());
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// Replies with a plain HTTP 200 and no icy- headers or in-stream title metadata, unlike a
		// SHOUTcast server's listener response.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(header);
			// A tenth of a second of audio every tenth of a second, from where the broadcast is.
			int at = position();
			int tenth = byteRate / 10 / frame * frame;
			for (long due = System.currentTimeMillis(); ; due += 100) {
				int n = Math.min(tenth, audio.length - at);
				out.write(audio, at, n);
				out.write(audio, 0, tenth - n);
				out.flush();
				at = (at + tenth) % audio.length;
				Thread.sleep(Math.max(0, due + 100 - System.currentTimeMillis()));
			}
		} catch (IOException | InterruptedException e) {
			// The listener has gone.
		} finally {
			listeners.remove(exchange);
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
