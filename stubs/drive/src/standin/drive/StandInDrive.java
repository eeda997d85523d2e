/*
 * Stand-in for the wireless media drive (a device), not the device's software.
 * It serves one local folder as the drive's storage (drive paths /storage/... and /sdcard/... are
 * <folder>/storage and <folder>/sdcard) over HTTP on port 80 of its address, as the app expects:
 *   POST /NimbusAPI                        the XML operations (DriveApi)
 *   POST /NimbusAPI/upload?rn&dest=<dir>   multipart upload; the part "file" is stored in <dir>
 *   GET or POST /<drive path>              the file's bytes, with Content-Length
 * and, while it runs, sends its discovery reply to the app's UDP port 2650 on 127.0.0.1 every
 * 200 ms from a socket bound to its own address (the app reads the sender as the drive's IP).
 *
 * Start:  java -cp <classes> standin.drive.StandInDrive FOLDER [ADDRESS]   (default 127.0.0.1)
 * Tests:  StandInDrive drive = StandInDrive.start(folder, "127.0.0.1"); ... drive.stop();
 */
package standin.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDrive {

	static final int HTTP_PORT = 80;
	static final int DISCOVERY_PORT = 2650;
	static final long DISCOVERY_INTERVAL_MS = 200;

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern FILE_PART = Pattern.compile("[;\\s]name=\"file\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final File mFolder;
	private final String mAddress;
	private final DriveApi mApi;
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private DatagramSocket mDiscoverySocket;
	private volatile boolean mRunning;

	private StandInDrive(File folder, String address) throws IOException {
		mFolder = folder;
		mAddress = address;
		mApi = new DriveApi(folder, address);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: java standin.drive.StandInDrive FOLDER [ADDRESS (default 127.0.0.1)]");
			System.exit(2);
		}
		StandInDrive drive = start(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("Stand-in drive: " + drive.getFolder() + " on http://" + drive.getAddress() + "/");
		Thread.currentThread().join();
	}

	/** Serves folder at address (port 80) and starts the discovery replies. */
	public static StandInDrive start(File folder, String address) throws IOException {
		StandInDrive drive = new StandInDrive(folder, address);
		drive.run();
		return drive;
	}

	private void run() throws IOException {
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stand-in drive " + mAddress);
				thread.setDaemon(true);
				return thread;
			}
		});
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(mAddress), HTTP_PORT), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
		mDiscoverySocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(mAddress), 0));
		mRunning = true;
		mExecutor.execute(new Runnable() {
			public void run() {
				sendDiscoveryReplies();
			}
		});
	}

	public void stop() {
		mRunning = false;
		mServer.stop(0);
		mDiscoverySocket.close();
		mExecutor.shutdownNow();
	}

	/** Stops the discovery replies: the app then finds the drive only as the Wi-Fi gateway. */
	public void stopDiscovery() {
		mDiscoverySocket.close();
	}

	/** An event for the app's waitNotify, e.g. postEvent("battery_life", "8"). */
	public void postEvent(String name, String message) {
		mApi.postEvent(name, message);
	}

	public File getFolder() {
		return mFolder;
	}

	public String getAddress() {
		return mAddress;
	}

	private void sendDiscoveryReplies() {
		try {
			InetSocketAddress app = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), DISCOVERY_PORT);
			while (mRunning) {
				byte[] reply = mApi.discoveryReply().getBytes(StandardCharsets.UTF_8);
				try {
					mDiscoverySocket.send(new DatagramPacket(reply, reply.length, app));
				} catch (IOException e) {
					// nobody listening yet, or stopped
				}
				Thread.sleep(DISCOVERY_INTERVAL_MS);
			}
		} catch (IOException | InterruptedException e) {
			// stopped
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.equals("/NimbusAPI")) {
				DriveApi.Answer answer = mApi.answer(body, exchange.getRequestHeaders().getFirst("Token"));
				send(exchange, answer.mStatus, answer.mType, answer.mBody);
			} else if (path.equals("/NimbusAPI/upload")) {
				upload(exchange, body);
			} else {
				download(exchange, path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The file of a drive path; GET and POST alike, since the app's downloads set doOutput. */
	private void download(HttpExchange exchange, String path) throws IOException {
		File file = mApi.local(path);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	/**
	 * Stores the multipart part "file" as dest/<its file name>; with rn, a name already there
	 * leaves that file and stores "name (2).ext" (or 3, ...), else the file is replaced.
	 */
	private void upload(HttpExchange exchange, byte[] body) throws IOException {
		String dest = null;
		boolean rename = false;
		String query = exchange.getRequestURI().getRawQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("dest="))
				dest = URLDecoder.decode(parameter.substring(5), "UTF-8");
			rename |= parameter.equals("rn");
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
		if (dest == null || !boundary.find()) {
			send(exchange, 400, "text/plain", "Bad upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// the first delimiter starts the body, without the CRLF; each part's head follows a delimiter line
		int first = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		int headStart = first < 0 ? -1 : first + delimiter.length;
		while (headStart >= 0) {
			int headEnd = indexOf(body, blankLine, headStart);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
			if (next < 0)
				break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			Matcher name = FILE_NAME.matcher(head);
			if (FILE_PART.matcher(head).find() && name.find()) {
				File dir = mApi.local(dest);
				dir.mkdirs();
				String fileName = new File(name.group(1)).getName();
				int dot = fileName.lastIndexOf('.') > 0 ? fileName.lastIndexOf('.') : fileName.length();
				File file = new File(dir, fileName);
				for (int no = 2; rename && file.exists(); no++)
					file = new File(dir, fileName.substring(0, dot) + " (" + no + ")" + fileName.substring(dot));
				Files.write(file.toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
				send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
				return;
			}
			headStart = next + delimiter.length + 2;
		}
		send(exchange, 400, "text/plain", "No file part".getBytes(StandardCharsets.UTF_8));
	}

	/** Where pattern occurs in data at or after from, else -1. */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
