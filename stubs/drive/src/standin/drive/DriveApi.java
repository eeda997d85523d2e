/*
 * Stand-in for the wireless media drive (a device), not the device's software.
 * The XML operations that the app posts to /NimbusAPI (request templates from the app's assets:
 * root element, one child per value, named like the placeholder in lower case), answered with
 * <nimbus errcode="N"> as the app's NimbusXmlParser reads it. Files, folders and media come from
 * the served folder; the drive's own settings (name, SSID, admin password, access points, battery,
 * firmware, services, connected devices) are state read from .drive.properties in the folder and
 * written back when the app changes them.
 */
package standin.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DriveApi {

	static final String SETTINGS_FILE = ".drive.properties";

	// errcode values: 0, 17 (mkdir: exists), 115 (wrong password or hint answer) and 116 are the ones
	// the app's parser tells apart; the others follow errno and read as failure
	static final int OK = 0;
	static final int NO_ENTRY = 2;
	static final int IO_ERROR = 5;
	static final int NOT_ALLOWED = 13;
	static final int EXISTS = 17;
	static final int BAD_REQUEST = 22;
	static final int NOT_EMPTY = 39;
	static final int WRONG_PASSWORD = 115;

	static final long WAIT_NOTIFY_TIMEOUT_MS = 60000;
	private static final int BLOCK_SIZE = 4096;

	// What the settings screen keeps behind the admin login: these need the token of AdminLogin
	private static final List<String> ADMIN_ONLY = Arrays.asList("updateAdminInfo", "getSSID", "setSSID",
			"upgradeFirmware", "formatNimbus", "resetNimbus");
	private static final String[] SERVICES = {"internetAP", "MSCMode", "DNLA", "FTP", "Bonjour"};
	private static final String SESSION_PATH = "/storage/upload";

	/** One answer: HTTP status, content type and body. */
	static class Answer {
		final int mStatus;
		final String mType;
		final byte[] mBody;

		Answer(int status, String type, byte[] body) {
			mStatus = status;
			mType = type;
			mBody = body;
		}
	}

	/** A reply document <nimbus errcode="N"> and helpers to add to it. */
	static class Reply {
		final Document mDoc;
		final Element mRoot;

		Reply(int errcode) {
			try {
				mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			mRoot = mDoc.createElement("nimbus");
			mRoot.setAttribute("errcode", String.valueOf(errcode));
			mDoc.appendChild(mRoot);
		}

		Element add(String name, Object text) {
			return add(mRoot, name, text);
		}

		Element add(Element parent, String name, Object text) {
			Element element = mDoc.createElement(name);
			if (text != null)
				element.setTextContent(String.valueOf(text));
			parent.appendChild(element);
			return element;
		}

		Answer answer(int status) {
			try {
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				transformer.transform(new DOMSource(mDoc), new StreamResult(out));
				return new Answer(status, "text/xml; charset=UTF-8", out.toByteArray());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private final File mFolder;
	private final File mSettingsFile;
	private final Properties mSettings;
	private final MediaLibrary mMedia;
	// admin token -> the phone's unique id sent with AdminLogin
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	// events waiting for a waitNotify: {name, message}
	private final BlockingQueue<String[]> mEvents = new LinkedBlockingQueue<String[]>();
	private volatile String mSession = "";

	DriveApi(File folder, String address) throws IOException {
		mFolder = folder;
		mMedia = new MediaLibrary(folder);
		new File(folder, MediaLibrary.STORAGES[0]).mkdirs();
		mSettingsFile = new File(folder, SETTINGS_FILE);
		mSettings = new Properties(defaults(address));
		if (mSettingsFile.exists()) {
			try (InputStream in = new FileInputStream(mSettingsFile)) {
				mSettings.load(in);
			}
		}
		// the access points the drive sees, when the settings name none
		if (mSettings.keySet().stream().noneMatch(k -> k.toString().startsWith("aps."))) {
			mSettings.setProperty("aps.HomeNetwork", "72,wpa2,homenet2024");
			mSettings.setProperty("aps.CoffeeShop", "35,none,");
		}
	}

	/** Factory settings; the MAC (and so serial and SSID) follow the drive's address. */
	private static Properties defaults(String address) throws IOException {
		byte[] ip = InetAddress.getByName(address).getAddress();
		String mac = String.format("02:00:%02X:%02X:%02X:%02X", ip[0], ip[1], ip[2], ip[3]);
		Properties p = new Properties();
		p.setProperty("name", "Media Drive");
		p.setProperty("mac", mac);
		p.setProperty("serial", "MD" + mac.replace(":", ""));
		p.setProperty("ssid", "MediaDrive-" + mac.substring(12).replace(":", ""));
		p.setProperty("security", "wpa");
		p.setProperty("wifi.password", "mediadrive");
		p.setProperty("admin.password", "admin");
		p.setProperty("admin.hint", "");
		p.setProperty("admin.answer", "");
		p.setProperty("user.name", "");
		p.setProperty("firmware.current", "3.04");
		p.setProperty("firmware.new", "3.04");
		p.setProperty("battery", "80");
		p.setProperty("service.internetAP", "true");
		p.setProperty("service.MSCMode", "false");
		p.setProperty("service.DNLA", "true");
		p.setProperty("service.FTP", "false");
		p.setProperty("service.Bonjour", "true");
		p.setProperty("ap.connected", "");
		p.setProperty("ap.known", "");
		p.setProperty("devices", "");
		return p;
	}

	String setting(String key) {
		return mSettings.getProperty(key, "");
	}

	private synchronized void set(String key, String value) throws IOException {
		mSettings.setProperty(key, value);
		save();
	}

	/** Back to the factory value. */
	private synchronized void reset(String... keys) throws IOException {
		for (String key : keys)
			mSettings.remove(key);
		save();
	}

	private void save() throws IOException {
		try (OutputStream out = new FileOutputStream(mSettingsFile)) {
			mSettings.store(out, "Settings of the stand-in drive");
		}
	}

	/** The local file of a drive path ("/storage/a" is <folder>/storage/a). */
	File local(String drivePath) {
		return new File(mFolder, drivePath == null ? "" : drivePath);
	}

	/** The discovery datagram's text. */
	String discoveryReply() {
		return "<mac_addr>" + setting("mac") + "</mac_addr><ssid>" + setting("ssid") + "</ssid><status>ready</status>";
	}

	void postEvent(String name, String message) {
		mEvents.add(new String[] {name, message});
	}

	/** Answers one POST /NimbusAPI. */
	Answer answer(byte[] body, String token) {
		Map<String, String> req = parse(body);
		String op = req == null ? null : req.get("operation");
		token = token == null ? "" : token;
		if (op == null)
			return new Reply(BAD_REQUEST).answer(200);
		if (ADMIN_ONLY.contains(op) && !mTokens.containsKey(token))
			return new Reply(NOT_ALLOWED).answer(401);
		try {
			return op.equals("getThumbnail") ? getThumbnail(req) : reply(op, req, token).answer(200);
		} catch (IOException e) {
			e.printStackTrace();
			return new Reply(IO_ERROR).answer(200);
		}
	}

	private Reply reply(String op, Map<String, String> req, String token) throws IOException {
		switch (op) {
		case "getDir":						return getDir(req);
		case "getInfo":						return getInfo(req);
		case "copy":						return copy(req);
		case "delete":						return delete(req);
		case "mkdir":						return mkdir(req);
		case "find":						return find(req);
		case "getMediaList":				return getMediaList(req);
		case "getCategoryList":				return getCategoryList(req);
		case "getCategoryThumbnailList":	return getCategoryThumbnailList(req);
		case "searchMediaList":				return searchMediaList(req);
		case "openSession":					return openSession();
		case "closeSession":				mSession = ""; return new Reply(OK);
		case "isSessionOpened":				return session();
		case "AdminLogin":					return adminLogin(req);
		case "AdminLogout":					mTokens.remove(token); return success();
		case "getAdminInfo":				return getAdminInfo(req);
		case "updateAdminInfo":				return updateAdminInfo(req);
		case "changeDeviceName":			set("user.name", req.getOrDefault("name", "")); return success();
		case "getDeviceName":				return getDeviceName();
		case "getSSID":						return getSSID();
		case "setSSID":						return setSSID(req);
		case "getFirmwareInfo":				return firmware(new Reply(OK));
		case "upgradeFirmware":				return upgradeFirmware();
		case "formatNimbus":				return formatNimbus(req);
		case "resetNimbus":					return resetNimbus(req);
		case "waitNotify":					return waitNotify();
		case "getUseServices":				return services(new Reply(OK));
		case "setUseServices":				return setUseServices(req);
		case "getAPList":					return getAPList();
		case "connectAP":					return connectAP(req);
		case "reConnectAP":					return reConnectAP(req);
		case "getConnectedAPInfo":			return getConnectedAPInfo();
		case "disconnectNimbus":			mTokens.remove(token); return success();
		case "getConnectedDevices":			return getConnectedDevices();
		case "getBatteryLevel":				return value("level", setting("battery"));
		case "setNimbusTime":				return new Reply(req.getOrDefault("time", "").matches("\\d+") ? OK : BAD_REQUEST);
		case "getNimbusInfo":				return getNimbusInfo();
		default:							return new Reply(BAD_REQUEST);
		}
	}

	/** Element name -> text of the request's children; a placeholder left unfilled counts as absent. */
	private static Map<String, String> parse(byte[] body) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Map<String, String> req = new HashMap<String, String>();
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && !n.getTextContent().matches("#[A-Z0-9_]+#"))
					req.put(n.getNodeName(), n.getTextContent());
			}
			return req;
		} catch (Exception e) {
			return null;
		}
	}

	private static Reply success() {
		return value("errmsg", "Success");
	}

	private static Reply value(String name, String text) {
		Reply reply = new Reply(OK);
		reply.add(name, text);
		return reply;
	}

	/** The START (1-based) / COUNT page of a list; 0/0 is the whole list. */
	private static <T> List<T> page(List<T> list, Map<String, String> req) {
		int start = number(req.get("start"));
		int count = number(req.get("count"));
		int from = Math.min(list.size(), Math.max(start, 1) - 1);
		int to = count > 0 ? Math.min(list.size(), from + count) : list.size();
		return list.subList(from, to);
	}

	private static int number(String text) {
		return text != null && text.matches("\\d+") ? Integer.parseInt(text) : 0;
	}

	// ---- files and folders

	private void fileEntry(Reply reply, Element items, File file, String path) {
		Element entry = reply.add(items, "entry", null);
		entry.setAttribute("is_dir", String.valueOf(file.isDirectory()));
		reply.add(entry, "path", path);
		reply.add(entry, "bytes", file.isDirectory() ? 0 : file.length());
		reply.add(entry, "modified", file.lastModified() / 1000);
	}

	/** A folder's visible entries: folders first, then by name. */
	private static List<File> listing(File dir) {
		File[] files = dir.listFiles();
		List<File> list = new ArrayList<File>();
		for (File file : files == null ? new File[0] : files) {
			if (!file.getName().startsWith("."))
				list.add(file);
		}
		list.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase(Locale.US)));
		return list;
	}

	private Reply getDir(Map<String, String> req) {
		File dir = local(req.get("path"));
		if (!dir.isDirectory())
			return new Reply(NO_ENTRY);
		Reply reply = new Reply(OK);
		Element items = reply.add("items", null);
		for (File file : page(listing(dir), req))
			fileEntry(reply, items, file, file.getName());
		return reply;
	}

	private Reply getInfo(Map<String, String> req) {
		File file = local(req.get("path"));
		if (!file.exists())
			return new Reply(NO_ENTRY);
		Reply reply = new Reply(OK);
		fileEntry(reply, reply.add("items", null), file, file.getName());
		return reply;
	}

	/** A folder (is_dir) goes into the TARGET folder keeping its name; a file becomes TARGET. */
	private Reply copy(Map<String, String> req) throws IOException {
		File source = local(req.get("source"));
		if (!source.exists() || req.get("target") == null)
			return new Reply(NO_ENTRY);
		File target = Boolean.parseBoolean(req.get("is_dir")) ? new File(local(req.get("target")), source.getName())
				: local(req.get("target"));
		Path from = source.toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path path : paths) {
			Path to = target.toPath().resolve(from.relativize(path).toString());
			if (Files.isDirectory(path))
				Files.createDirectories(to);
			else
				Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		return new Reply(OK);
	}

	/** FORCE deletes a folder with what it holds. */
	private Reply delete(Map<String, String> req) {
		File file = local(req.get("path"));
		if (!file.exists())
			return new Reply(NO_ENTRY);
		if (file.isDirectory() && file.list().length > 0 && !Boolean.parseBoolean(req.get("force")))
			return new Reply(NOT_EMPTY);
		deleteTree(file);
		return new Reply(file.exists() ? IO_ERROR : OK);
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}

	private Reply mkdir(Map<String, String> req) {
		File dir = local(req.get("path"));
		if (dir.exists())
			return new Reply(EXISTS);
		return new Reply(dir.mkdirs() ? OK : IO_ERROR);
	}

	/** The picture scaled down, as a JPEG body; 404 when the path is no picture. */
	private Answer getThumbnail(Map<String, String> req) {
		File file = local(req.get("path"));
		byte[] jpeg = file.isFile() ? MediaLibrary.thumbnail(file) : null;
		if (jpeg == null)
			return new Answer(404, "text/plain", "No thumbnail".getBytes());
		return new Answer(200, "image/jpeg", jpeg);
	}

	/** Files and folders under PATH whose names hold KEYWORD (any case), as full drive paths. */
	private Reply find(Map<String, String> req) {
		List<File> found = new ArrayList<File>();
		search(local(req.get("path")), req.getOrDefault("keyword", "").toLowerCase(Locale.US), found);
		Reply reply = new Reply(OK);
		Element items = reply.add("items", null);
		for (File file : page(found, req))
			fileEntry(reply, items, file, mMedia.drivePath(file));
		return reply;
	}

	private static void search(File dir, String keyword, List<File> found) {
		for (File file : listing(dir)) {
			if (file.getName().toLowerCase(Locale.US).contains(keyword))
				found.add(file);
			if (file.isDirectory())
				search(file, keyword, found);
		}
	}

	// ---- media library

	private void mediaEntry(Reply reply, Element items, MediaLibrary.Item item) {
		Element entry = reply.add(items, "entry", null);
		entry.setAttribute("is_dir", "false");
		reply.add(entry, "path", item.mPath);
		reply.add(entry, "size", item.mFile.length());
		reply.add(entry, "modified", item.mFile.lastModified() / 1000);
		reply.add(entry, "title", item.mTitle);
		reply.add(entry, "artist", item.mArtist);
		reply.add(entry, "album", item.mAlbum);
		reply.add(entry, "genre", item.mGenre);
		reply.add(entry, "duration", item.mDuration);
		reply.add(entry, "description", "");
		reply.add(entry, "thumbnail", item.mThumbnail);
	}

	/** The media of MEDIA_TYPE whose CATEGORY[n] equals CATEGORY[n]_NAME. */
	private List<MediaLibrary.Item> filtered(Map<String, String> req) {
		List<MediaLibrary.Item> items = mMedia.items(req.get("media_type"));
		for (String key : new String[] {"category", "category1", "category2", "category3"})
			items = keep(items, req.get(key), req.get(key + "_name"));
		return items;
	}

	private static List<MediaLibrary.Item> keep(List<MediaLibrary.Item> items, String category, String value) {
		if (category == null || value == null)
			return items;
		List<MediaLibrary.Item> kept = new ArrayList<MediaLibrary.Item>();
		for (MediaLibrary.Item item : items) {
			if (value.equals(item.get(category)))
				kept.add(item);
		}
		return kept;
	}

	/** Without START only the count of the media. */
	private Reply getMediaList(Map<String, String> req) {
		List<MediaLibrary.Item> items = filtered(req);
		if (!req.containsKey("start"))
			return value("count", String.valueOf(items.size()));
		Reply reply = new Reply(OK);
		Element list = reply.add("items", null);
		for (MediaLibrary.Item item : page(items, req))
			mediaEntry(reply, list, item);
		return reply;
	}

	/** Groups of the media by CATEGORY (albums of songs by album and artist), with their counts. */
	private Reply getCategoryList(Map<String, String> req) {
		String type = req.get("media_type");
		String category = req.getOrDefault("category", "").toLowerCase(Locale.US);
		List<MediaLibrary.Item> items = keep(mMedia.items(type), req.get("filter_category"), req.get("filter"));
		Map<String, List<MediaLibrary.Item>> groups = new TreeMap<String, List<MediaLibrary.Item>>(
				String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder()));
		for (MediaLibrary.Item item : items) {
			if (item.get(category) == null)
				return new Reply(BAD_REQUEST);
			// sorted by the name shown: photo albums by name then id, song albums by name then artist
			String key = category.equals("album_id") ? item.mAlbum + "\n" + item.mAlbumId
					: category.equals("album") && type.equals(MediaLibrary.MUSIC) ? item.mAlbum + "\n" + item.mArtist
					: item.get(category);
			groups.computeIfAbsent(key, k -> new ArrayList<MediaLibrary.Item>()).add(item);
		}
		List<List<MediaLibrary.Item>> list = new ArrayList<List<MediaLibrary.Item>>(groups.values());
		if ("desc".equalsIgnoreCase(req.get("asc")) || "desc".equalsIgnoreCase(req.get("sort")))
			Collections.reverse(list);
		Reply reply = new Reply(OK);
		Element entries = reply.add("items", null);
		for (List<MediaLibrary.Item> group : page(list, req)) {
			MediaLibrary.Item first = group.get(0);
			Element entry = reply.add(entries, "entry", null);
			entry.setAttribute("count", String.valueOf(group.size()));
			if (category.equals("album_id")) {
				reply.add(entry, "album", first.mAlbum);
				reply.add(entry, "album_id", first.mAlbumId);
				reply.add(entry, "path", first.mPath);
			} else if (category.equals("album")) {
				reply.add(entry, "album", first.mAlbum);
				reply.add(entry, "artist", first.mArtist);
				reply.add(entry, "thumbnail", first.mThumbnail);
			} else {
				reply.add(entry, category, first.get(category));
			}
		}
		return reply;
	}

	/** The distinct thumbnails of the media. */
	private Reply getCategoryThumbnailList(Map<String, String> req) {
		LinkedHashSet<String> thumbnails = new LinkedHashSet<String>();
		for (MediaLibrary.Item item : filtered(req)) {
			if (!item.mThumbnail.isEmpty())
				thumbnails.add(item.mThumbnail);
		}
		Reply reply = new Reply(OK);
		Element items = reply.add("items", null);
		for (String thumbnail : page(new ArrayList<String>(thumbnails), req))
			reply.add(reply.add(items, "entry", null), "thumbnail", thumbnail);
		return reply;
	}

	/** The media whose CATEGORY (title) holds CATEGORY_NAME, any case. */
	private Reply searchMediaList(Map<String, String> req) {
		String category = req.getOrDefault("category", "title");
		String keyword = req.getOrDefault("category_name", "").toLowerCase(Locale.US);
		Reply reply = new Reply(OK);
		Element list = reply.add("items", null);
		List<MediaLibrary.Item> found = new ArrayList<MediaLibrary.Item>();
		for (MediaLibrary.Item item : mMedia.items(req.get("media_type"))) {
			String text = item.get(category);
			if (text != null && text.toLowerCase(Locale.US).contains(keyword))
				found.add(item);
		}
		for (MediaLibrary.Item item : page(found, req))
			mediaEntry(reply, list, item);
		return reply;
	}

	// ---- camera upload session

	private Reply openSession() {
		local(SESSION_PATH).mkdirs();
		mSession = SESSION_PATH;
		return session();
	}

	private Reply session() {
		return value("session", mSession);
	}

	// ---- admin and settings

	private Reply adminLogin(Map<String, String> req) {
		if (!setting("admin.password").equals(req.getOrDefault("password", "")))
			return failure(WRONG_PASSWORD, "Wrong password");
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, req.getOrDefault("unique", ""));
		return value("token", token);
	}

	private static Reply failure(int errcode, String errmsg) {
		Reply reply = new Reply(errcode);
		reply.add("errmsg", errmsg);
		return reply;
	}

	/** An empty HINTANSWER asks for the hint alone; the right answer also gives the password. */
	private Reply getAdminInfo(Map<String, String> req) {
		String answer = req.getOrDefault("hintanswer", "");
		if (!answer.isEmpty() && !answer.equals(setting("admin.answer"))) {
			Reply reply = failure(WRONG_PASSWORD, "Wrong answer");
			reply.add("hint", setting("admin.hint"));
			return reply;
		}
		Reply reply = new Reply(OK);
		if (!answer.isEmpty())
			reply.add("password", setting("admin.password"));
		reply.add("hint", setting("admin.hint"));
		return reply;
	}

	private Reply updateAdminInfo(Map<String, String> req) throws IOException {
		set("admin.password", req.getOrDefault("password", ""));
		set("admin.hint", req.getOrDefault("hint", ""));
		set("admin.answer", req.getOrDefault("hintanswer", ""));
		return success();
	}

	private Reply getDeviceName() {
		Reply reply = new Reply(OK);
		reply.add(reply.add("user", null), "name", setting("user.name"));
		return reply;
	}

	private Reply getSSID() {
		Reply reply = value("name", setting("ssid"));
		reply.add("security", setting("security"));
		return reply;
	}

	/** SECURITY is the app's label (None, WEP, WPA). */
	private Reply setSSID(Map<String, String> req) throws IOException {
		set("ssid", req.getOrDefault("ssidname", setting("ssid")));
		set("security", req.getOrDefault("security", setting("security")).toLowerCase(Locale.US));
		set("wifi.password", req.getOrDefault("ssidpassword", ""));
		return success();
	}

	private Reply firmware(Reply reply) {
		reply.add("currentVersion", setting("firmware.current"));
		reply.add("newVersion", setting("firmware.new"));
		return reply;
	}

	/** "3.04" is 304. */
	private static int version(String text) {
		String[] parts = text.split("\\.");
		return number(parts[0]) * 100 + (parts.length > 1 ? number(parts[1]) : 0);
	}

	private Reply upgradeFirmware() throws IOException {
		boolean newer = version(setting("firmware.new")) > version(setting("firmware.current"));
		if (newer)
			set("firmware.current", setting("firmware.new"));
		Reply reply = firmware(new Reply(OK));
		reply.add("errmsg", newer ? "Success" : "No new firmware");
		return reply;
	}

	/** Empties the internal storage and/or the card. */
	private Reply formatNimbus(Map<String, String> req) {
		String[] flags = {"internalformat", "sdcardformat"};
		for (int i = 0; i < flags.length; i++) {
			File storage = new File(mFolder, MediaLibrary.STORAGES[i]);
			if (Boolean.parseBoolean(req.get(flags[i])) && storage.isDirectory()) {
				for (File file : storage.listFiles())
					deleteTree(file);
			}
		}
		return success();
	}

	/** Each flag puts one group of settings back to the factory values. */
	private Reply resetNimbus(Map<String, String> req) throws IOException {
		if (Boolean.parseBoolean(req.get("ssidname")))
			reset("ssid");
		if (Boolean.parseBoolean(req.get("ssidpassword")))
			reset("security", "wifi.password");
		if (Boolean.parseBoolean(req.get("adminpassword")))
			reset("admin.password", "admin.hint", "admin.answer");
		if (Boolean.parseBoolean(req.get("deleteallaplist")))
			reset("ap.known", "ap.connected");
		return success();
	}

	/** Holds the request until an event or the time-out; an empty reply makes the app ask again. */
	private Reply waitNotify() {
		String[] event = null;
		try {
			event = mEvents.poll(WAIT_NOTIFY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Reply reply = new Reply(OK);
		if (event != null)
			reply.add("event", event[1]).setAttribute("name", event[0]);
		return reply;
	}

	private Reply services(Reply reply) {
		for (String service : SERVICES)
			reply.add(service, setting("service." + service));
		return reply;
	}

	/** Services absent from the request stay as they are. */
	private Reply setUseServices(Map<String, String> req) throws IOException {
		for (String service : SERVICES) {
			String value = req.get(service.toLowerCase(Locale.US));
			if (value != null)
				set("service." + service, value);
		}
		return services(new Reply(OK));
	}

	/** aps.<ssid> = snr,security,password */
	private String[] accessPoint(String ssid) {
		String value = mSettings.getProperty("aps." + ssid);
		return value == null ? null : (value + ",,,").split(",", -1);
	}

	private List<String> known() {
		return new ArrayList<String>(Arrays.asList(setting("ap.known").split(",")));
	}

	private Reply getAPList() {
		Reply reply = new Reply(OK);
		for (String key : new TreeSet<String>(mSettings.stringPropertyNames())) {
			if (!key.startsWith("aps."))
				continue;
			String ssid = key.substring(4);
			String[] ap = accessPoint(ssid);
			Element element = reply.add("ap", null);
			element.setAttribute("ssid", ssid);
			reply.add(element, "snr", ap[0]);
			reply.add(element, "security", ap[1]);
			reply.add(element, "wasConnected", String.valueOf(known().contains(ssid)));
		}
		return reply;
	}

	/** An empty NAME disconnects; otherwise the drive joins the access point with PASSWORD. */
	private Reply connectAP(Map<String, String> req) throws IOException {
		String name = req.getOrDefault("name", "");
		if (name.isEmpty()) {
			set("ap.connected", "");
			return success();
		}
		String[] ap = accessPoint(name);
		if (ap == null)
			return failure(NO_ENTRY, "No such access point");
		if (!ap[1].equals("none") && !ap[2].equals(req.getOrDefault("password", "")))
			return failure(WRONG_PASSWORD, "Wrong password");
		return join(name);
	}

	private Reply join(String name) throws IOException {
		List<String> known = known();
		if (!known.contains(name))
			known.add(name);
		known.remove("");
		set("ap.known", String.join(",", known));
		set("ap.connected", name);
		return success();
	}

	/** Joins an access point joined before, with the password it had. */
	private Reply reConnectAP(Map<String, String> req) throws IOException {
		String name = req.getOrDefault("name", "");
		if (accessPoint(name) == null || !known().contains(name))
			return failure(NO_ENTRY, "Not joined before");
		return join(name);
	}

	private Reply getConnectedAPInfo() {
		String name = setting("ap.connected");
		String[] ap = accessPoint(name);
		Reply reply = new Reply(OK);
		Element element = reply.add("ap", null);
		element.setAttribute("ssid", name);
		reply.add(element, "snr", ap == null ? "0" : ap[0]);
		reply.add(element, "security", ap == null ? "none" : ap[1]);
		reply.add(element, "status", name.isEmpty() || ap == null ? "disconnected" : "connected");
		return reply;
	}

	/** The phones logged in as admin, one row each, then the devices the settings name (devices = name:group,...). */
	private Reply getConnectedDevices() {
		Reply reply = new Reply(OK);
		for (String unique : new LinkedHashSet<String>(mTokens.values()))
			user(reply, setting("user.name").isEmpty() ? unique : setting("user.name"), "1");
		for (String device : setting("devices").split(",")) {
			if (!device.isEmpty())
				user(reply, device.split(":")[0], device.contains(":") ? device.split(":")[1] : "0");
		}
		return reply;
	}

	private static void user(Reply reply, String name, String group) {
		Element user = reply.add("user", null);
		reply.add(user, "name", name);
		reply.add(user, "group", group);
		reply.add(user, "isActive", "true");
		reply.add(user, "lastLoginIp", "");
		reply.add(user, "statusCopy", "0");
	}

	/** Identity, firmware and the storages (blocks of 4096 bytes); the card only when <folder>/sdcard exists. */
	private Reply getNimbusInfo() throws IOException {
		Reply reply = value("name", setting("name"));
		reply.add("serial", setting("serial"));
		reply.add("fwver", setting("firmware.current"));
		reply.add("servicever", "1.0");
		Element storages = reply.add("storages", null);
		for (String storage : MediaLibrary.STORAGES) {
			File dir = new File(mFolder, storage);
			if (!dir.isDirectory())
				continue;
			Element item = reply.add(storages, "storageitem", null);
			reply.add(item, "mountpoint", "/mnt/" + storage);
			reply.add(item, "mount", "/" + storage);
			reply.add(item, "total", Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / BLOCK_SIZE));
			reply.add(item, "free", Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / BLOCK_SIZE));
			reply.add(item, "fs", Files.getFileStore(dir.toPath()).type());
		}
		return reply;
	}
}
