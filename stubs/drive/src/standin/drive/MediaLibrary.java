/*
 * Stand-in for the wireless media drive (a device), not the device's software.
 * The drive's media library, computed from the served folder on every request: photos, music and
 * videos by file extension, photo albums from their folders, song title/artist/album/genre from
 * the files' own ID3v2/ID3v1 tags (else from the names), thumbnails scaled with javax.imageio.
 */
package standin.drive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class MediaLibrary {

	static final String IMAGES = "images";
	static final String MUSIC = "music";
	static final String VIDEO = "video";

	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");
	private static final List<String> MUSIC_EXTENSIONS = Arrays.asList("mp3", "wav", "m4a", "flac", "wma", "aac", "ogg", "oga");
	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "3gp", "avi", "mkv", "mov", "mpg", "mpeg", "wmv", "webm", "flv");

	// The drive's storages: drive path /storage/... and /sdcard/... are these folders under the served folder
	static final String[] STORAGES = {"storage", "sdcard"};

	private static final int THUMBNAIL_SIZE = 256;

	// ID3v1 genre numbers 0-79
	private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,"
			+ "New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks,"
			+ "Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,"
			+ "Game,Sound Clip,Gospel,Noise,AlternRock,Bass,Soul,Punk,Space,Meditative,Instrumental Pop,"
			+ "Instrumental Rock,Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk,Eurodance,Dream,"
			+ "Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle,Native American,Cabaret,"
			+ "New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk,Acid Jazz,Polka,Retro,Musical,"
			+ "Rock & Roll,Hard Rock").split(",");

	// ID3v2.3/2.4 and ID3v2.2 text frames read for songs
	private static final Map<String, String> FRAMES = new HashMap<String, String>();
	static {
		FRAMES.put("TIT2", "title");
		FRAMES.put("TT2", "title");
		FRAMES.put("TPE1", "artist");
		FRAMES.put("TP1", "artist");
		FRAMES.put("TALB", "album");
		FRAMES.put("TAL", "album");
		FRAMES.put("TCON", "genre");
		FRAMES.put("TCO", "genre");
		FRAMES.put("TLEN", "length");
		FRAMES.put("TLE", "length");
	}

	// MPEG-1 Layer III bit rates in kbit/s, by the frame header's index
	private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	/** One media file and the values the drive reports for it. */
	static class Item {
		String mType;
		File mFile;
		String mPath;
		String mTitle = "";
		String mArtist = "";
		String mAlbum = "";
		String mGenre = "";
		String mAlbumId = "";
		String mThumbnail = "";
		long mDuration;

		/** The value of a request category (compared case-insensitively), or null for an unknown one. */
		String get(String category) {
			switch (category.toLowerCase(Locale.US)) {
			case "album":		return mAlbum;
			case "album_id":	return mAlbumId;
			case "artist":		return mArtist;
			case "genre":		return mGenre;
			case "path":		return mPath;
			case "title":		return mTitle;
			default:			return null;
			}
		}
	}

	private final File mFolder;

	MediaLibrary(File folder) {
		mFolder = folder;
	}

	/** IMAGES, MUSIC, VIDEO or null, from the file name's extension. */
	static String typeOf(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (IMAGE_EXTENSIONS.contains(ext))
			return IMAGES;
		if (MUSIC_EXTENSIONS.contains(ext))
			return MUSIC;
		if (VIDEO_EXTENSIONS.contains(ext))
			return VIDEO;
		return null;
	}

	/** The drive path of a file under the served folder: "/storage/a/b.jpg". */
	String drivePath(File file) {
		String relative = mFolder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		return "/" + relative;
	}

	/** All media of one type on the drive; songs sorted by title, the others by path. */
	List<Item> items(String type) {
		List<Item> list = new ArrayList<Item>();
		if (type != null) {
			for (String storage : STORAGES)
				collect(new File(mFolder, storage), type, list);
		}
		if (MUSIC.equals(type)) {
			list.sort(new Comparator<Item>() {
				public int compare(Item a, Item b) {
					return a.mTitle.compareToIgnoreCase(b.mTitle);
				}
			});
		}
		return list;
	}

	private void collect(File dir, String type, List<Item> list) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.getName().startsWith("."))
				continue;
			if (file.isDirectory())
				collect(file, type, list);
			else if (type.equals(typeOf(file.getName())))
				list.add(item(file, type, files));
		}
	}

	private Item item(File file, String type, File[] siblings) {
		Item item = new Item();
		item.mType = type;
		item.mFile = file;
		item.mPath = drivePath(file);
		String name = file.getName();
		String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
		String folder = file.getParentFile().getName();
		item.mTitle = base;
		if (type.equals(IMAGES)) {
			// a photo album is the folder holding the photos
			item.mAlbum = folder;
			item.mAlbumId = String.valueOf(drivePath(file.getParentFile()).hashCode() & 0x7fffffff);
			item.mThumbnail = item.mPath;
		} else if (type.equals(MUSIC)) {
			Map<String, String> tags = readTags(file);
			// names like "Artist - Title.mp3" give the artist when the file has no tag
			int dash = base.indexOf(" - ");
			item.mTitle = tags.getOrDefault("title", dash > 0 ? base.substring(dash + 3) : base);
			item.mArtist = tags.getOrDefault("artist", dash > 0 ? base.substring(0, dash) : "");
			item.mAlbum = tags.getOrDefault("album", folder);
			item.mGenre = tags.getOrDefault("genre", "");
			String length = tags.getOrDefault("length", "").replaceAll("\\D", "");
			item.mDuration = !length.isEmpty() ? Long.parseLong(length) : estimateMp3Duration(file, tags);
			// the album art is the first picture in the song's folder
			for (File sibling : siblings) {
				if (IMAGES.equals(typeOf(sibling.getName())) && !sibling.getName().startsWith(".")) {
					item.mThumbnail = drivePath(sibling);
					break;
				}
			}
		}
		return item;
	}

	/** title, artist, album, genre and length (ms) from the ID3v2 tag, then the ID3v1 tag. */
	static Map<String, String> readTags(File file) {
		Map<String, String> tags = new HashMap<String, String>();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] head = new byte[10];
			if (in.length() >= 10) {
				in.readFully(head);
				if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
					int version = head[3];
					byte[] tag = new byte[(int) Math.min(synchsafe(head, 6), in.length() - 10)];
					in.readFully(tag);
					tags.put("tagsize", String.valueOf(10 + tag.length));
					readId3v2Frames(tag, version, (head[5] & 0x40) != 0, tags);
				}
			}
			if (in.length() >= 128) {
				byte[] v1 = new byte[128];
				in.seek(in.length() - 128);
				in.readFully(v1);
				if (v1[0] == 'T' && v1[1] == 'A' && v1[2] == 'G') {
					putText(tags, "title", new String(v1, 3, 30, StandardCharsets.ISO_8859_1));
					putText(tags, "artist", new String(v1, 33, 30, StandardCharsets.ISO_8859_1));
					putText(tags, "album", new String(v1, 63, 30, StandardCharsets.ISO_8859_1));
					int genre = v1[127] & 0xff;
					if (genre < GENRES.length)
						putText(tags, "genre", GENRES[genre]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tags;
	}

	private static void readId3v2Frames(byte[] tag, int version, boolean extendedHeader, Map<String, String> tags) {
		int idLength = version == 2 ? 3 : 4;
		int headLength = version == 2 ? 6 : 10;
		int pos = 0;
		if (extendedHeader && version == 3)
			pos = 4 + be(tag, 0, 4);
		else if (extendedHeader && version == 4)
			pos = synchsafe(tag, 0);
		while (pos + headLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			int size = version == 2 ? be(tag, pos + 3, 3) : version == 4 ? synchsafe(tag, pos + 4) : be(tag, pos + 4, 4);
			int start = pos + headLength;
			if (size <= 0 || start + size > tag.length)
				break;
			String key = FRAMES.get(id);
			if (key != null) {
				String text = frameText(tag, start, size);
				if (key.equals("genre"))
					text = genreName(text);
				putText(tags, key, text);
			}
			pos = start + size;
		}
	}

	/** A text frame: an encoding byte, then the text (the first of several values). */
	private static String frameText(byte[] tag, int start, int size) {
		Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
		int encoding = tag[start];
		String text = new String(tag, start + 1, size - 1, encoding >= 0 && encoding < 4 ? charsets[encoding] : charsets[0]);
		int end = text.indexOf('\0');
		return end >= 0 ? text.substring(0, end) : text;
	}

	/** "(17)" and "17" name genre 17 of ID3v1; "(17)Rock" names itself. */
	private static String genreName(String text) {
		String number = text.matches("\\(\\d+\\)") ? text.substring(1, text.length() - 1) : text.matches("\\d+") ? text : null;
		if (number != null)
			return Integer.parseInt(number) < GENRES.length ? GENRES[Integer.parseInt(number)] : "";
		return text.replaceFirst("^\\(\\d+\\)", "");
	}

	private static void putText(Map<String, String> tags, String key, String text) {
		text = text.replace("\0", "").trim();
		if (!text.isEmpty() && !tags.containsKey(key))
			tags.put(key, text);
	}

	/** Length in ms of an MP3 from its size and the first frame's bit rate (constant bit rate), else 0. */
	private static long estimateMp3Duration(File file, Map<String, String> tags) {
		if (!file.getName().toLowerCase(Locale.US).endsWith(".mp3"))
			return 0;
		long start = Long.parseLong(tags.getOrDefault("tagsize", "0"));
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] buffer = new byte[(int) Math.min(65536, Math.max(0, in.length() - start))];
			in.seek(start);
			in.readFully(buffer);
			for (int i = 0; i + 2 < buffer.length; i++) {
				// frame sync, MPEG-1, Layer III
				if ((buffer[i] & 0xff) == 0xff && (buffer[i + 1] & 0xfe) == 0xfa) {
					int index = (buffer[i + 2] & 0xf0) >> 4;
					if (index > 0 && index < MP3_BITRATES.length)
						return (in.length() - start - i) * 8 / MP3_BITRATES[index];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** A JPEG of the picture scaled to at most THUMBNAIL_SIZE pixels a side, or null if it is no picture. */
	static byte[] thumbnail(File file) {
		try {
			BufferedImage image = ImageIO.read(file);
			if (image == null)
				return null;
			double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
			int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
			BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static int synchsafe(byte[] b, int off) {
		return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
	}

	private static int be(byte[] b, int off, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = value << 8 | (b[off + i] & 0xff);
		return value;
	}
}
