/*
 * Tests of the app's NimbusAPI against the stand-in drive (stubs/drive, standin.drive.StandInDrive)
 * serving a temporary folder on 127.0.0.1 (port 80, as the app's URLs carry no port).
 */
package com.valtalix.scotti.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.valtalix.scotti.construct.AlbumItem;
import com.valtalix.scotti.construct.AllFileItem;
import com.valtalix.scotti.construct.ArtistItem;
import com.valtalix.scotti.construct.ContactFile;
import com.valtalix.scotti.construct.CopyItem;
import com.valtalix.scotti.construct.FileItem;
import com.valtalix.scotti.construct.GalleryAlbum;
import com.valtalix.scotti.construct.GalleryItem;
import com.valtalix.scotti.construct.GenreItem;
import com.valtalix.scotti.construct.MusicItem;
import com.valtalix.scotti.upload.UploadMultiPartEntity;
import com.valtalix.scotti.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
public class NimbusAPITest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private Context mContext;
	private File mFolder;
	private StandInDrive mDrive;

	@Before
	public void setUp() throws IOException {
		mFolder = mTemp.newFolder("drive");
		mDrive = StandInDrive.start(mFolder, "127.0.0.1");
		// NimbusAPI keeps its address and admin token in static fields, so both are reset for each
		// test; otherwise a token stored by adminSettingsNeedTheLoginToken would carry into later
		// tests.
		NimbusAPI.mNimbusIP = "127.0.0.1";
		// With an empty token, calls go out without a login until a test stores one.
		NimbusAPI.mNimbusAdminToken = "";
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mDrive.stop();
	}

	// ---- fixtures: files on the drive, by drive path

	private File local(String drivePath) {
		// new File(parent, child) resolves even a child that starts with a slash under parent, so
		// "/storage/a.txt" becomes mFolder/storage/a.txt.
		return new File(mFolder, drivePath);
	}

	private File write(String drivePath, byte[] data) throws IOException {
		File file = local(drivePath);
		// Files.write does not create folders, so missing parents are made first; an existing file
		// is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	private void picture(String drivePath, int width, int height) throws IOException {
		// A new BufferedImage starts with every pixel zero, so the picture is all black; the tests
		// care only about its format and its size.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		write(drivePath, out.toByteArray());
	}

	/** An MP3 with an ID3v2.3 tag (title, artist, album, genre) and one audio frame. */
	private void song(String drivePath, String title, String artist, String album, String genre) throws IOException {
		// The frames are gathered apart from the header because the ID3 header must carry their
		// total size.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TCON", genre}};
		for (String[] tag : tags) {
			byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
			// A frame's size counts its text plus one leading encoding byte, so "Jazz" gives a
			// size of 5.
			int size = text.length + 1;
			frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
			// Four big-endian size bytes, two zero flag bytes, then encoding byte 0 for
			// ISO-8859-1; a size of 5 is written as 0,0,0,5,0,0,0.
			frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
			frames.write(text);
		}
		int size = frames.size();
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		// The tag size is split into four 7-bit bytes, as ID3v2 requires, so that no byte has its
		// high bit set; a size of 200 is written as 0,0,1,72.
		mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
		frames.writeTo(mp3);
		// The bytes FF FB 90 start an MPEG-1 Layer III frame at 128 kbps and 44.1 kHz with no
		// padding, whose length is 144*128000/44100 = 417 bytes, so the array holds exactly one
		// frame.
		byte[] audio = new byte[417];
		audio[0] = (byte) 0xff;
		audio[1] = (byte) 0xfb;
		audio[2] = (byte) 0x90;
		mp3.write(audio);
		write(drivePath, mp3.toByteArray());
	}

	/**
	 * Alice has two Jazz songs on Blue and Bob one Rock song on Loud; the last file has no tag, so
	 * only its name "Dave - Untagged" can give its artist and title.
	 */
	private void songs() throws IOException {
		song("/storage/Music/Blue/one.mp3", "First", "Alice", "Blue", "Jazz");
		song("/storage/Music/Blue/two.mp3", "Second", "Alice", "Blue", "Jazz");
		song("/storage/Music/Loud/three.mp3", "Third", "Bob", "Loud", "Rock");
		write("/storage/Music/Dave - Untagged.mp3", new byte[100]);
	}

	// ---- files and folders

	@Test
	public void folderListingComesInPagesOfHundred() throws IOException {
		// 120 files plus one subfolder make 121 entries, so page 0 holds 100 and page 1 the other
		// 21; %03d pads the numbers so that name order matches number order.
		for (int i = 0; i < 120; i++)
			write(String.format("/storage/Docs/f%03d.txt", i), ("file " + i).getBytes(StandardCharsets.UTF_8));
		local("/storage/Docs/Sub").mkdirs();

		ArrayList<FileItem> first = NimbusAPI.getFilesPageList(mContext, "/storage/Docs", 0);
		ArrayList<FileItem> second = NimbusAPI.getFilesPageList(mContext, "/storage/Docs", 1);
		assertEquals(100, first.size());
		assertEquals(21, second.size());
		// Entry 0 is the subfolder, with section "1", and the files follow in name order.
		assertEquals("Sub", first.get(0).getName());
		assertEquals("1", first.get(0).getSection());
		assertEquals("f000.txt", first.get(1).getName());
		assertEquals("/storage/Docs/f000.txt", first.get(1).getPath());
		// The size is the byte count as a string: "file 0" is 6 bytes.
		assertEquals("6", first.get(1).getSize());
		assertEquals("f119.txt", second.get(20).getName());

		// getFileList is not paged and returns all 121 entries at once.
		ArrayList<AllFileItem> all = NimbusAPI.getFileList(mContext, "/storage/Docs");
		assertEquals(121, all.size());
	}

	@Test
	public void rootListsTheStorages() throws IOException {
		// Only /sdcard is made here, yet the root listing is expected to hold both /sdcard and
		// /storage, in that order.
		local("/sdcard").mkdirs();
		ArrayList<AllFileItem> root = NimbusAPI.getFileList(mContext, "/");
		assertEquals(2, root.size());
		assertEquals("/sdcard", root.get(0).getFilePath());
		assertEquals("/storage", root.get(1).getFilePath());
	}

	@Test
	public void contactFileWithADotInItsNameIsListed() throws IOException {
		// The name holds two dots, and it must still be listed as a .vcf contact file.
		write("/storage/Contacts/my.contacts.vcf", "BEGIN:VCARD".getBytes(StandardCharsets.UTF_8));
		ArrayList<ContactFile> files = NimbusAPI.getContactFilesPageList(mContext, "/storage/Contacts", 0);
		assertEquals(1, files.size());
		assertEquals("my.contacts.vcf", files.get(0).getName());
	}

	@Test
	public void createdFolderIsOnTheDrive() {
		assertTrue(NimbusAPI.createFolder(mContext, "/storage/New Folder"));
		assertTrue(local("/storage/New Folder").isDirectory());
		// an existing folder counts as created (errcode 17)
		assertTrue(NimbusAPI.createFolder(mContext, "/storage/New Folder"));

		// getFolderList returns only folders, and /storage holds just the one made above.
		ArrayList<CopyItem> folders = NimbusAPI.getFolderList(mContext, "/storage");
		assertEquals(1, folders.size());
		assertEquals("/storage/New Folder", folders.get(0).getFilePath());
		assertTrue(folders.get(0).isDIR());
	}

	@Test
	public void deletedFolderAndFileAreGone() throws IOException {
		write("/storage/Old/inside.txt", new byte[10]);
		write("/storage/loose.txt", new byte[10]);

		// The string flag tells deleteFile whether the path is a folder; the folder goes together
		// with the file inside it.
		assertTrue(NimbusAPI.deleteFile(mContext, "true", "/storage/Old"));
		assertFalse(local("/storage/Old").exists());
		assertTrue(NimbusAPI.deleteFile(mContext, "false", "/storage/loose.txt"));
		assertFalse(local("/storage/loose.txt").exists());
		// Deleting a path that no longer exists reports false.
		assertFalse(NimbusAPI.deleteFile(mContext, "false", "/storage/loose.txt"));
	}

	@Test
	public void copiedFileAndFolder() throws IOException {
		byte[] data = "copy me".getBytes(StandardCharsets.UTF_8);
		write("/storage/A/note.txt", data);
		local("/storage/B").mkdirs();

		// getFileInfo reports whether the path exists, so it is false before the copy and true
		// after it.
		assertFalse(NimbusAPI.getFileInfo(mContext, "/storage/B/note.txt"));
		assertTrue(NimbusAPI.copyFile(mContext, "false", "/storage/A/note.txt", "/storage/B/note.txt"));
		assertTrue(NimbusAPI.getFileInfo(mContext, "/storage/B/note.txt"));
		assertArrayEquals(data, Files.readAllBytes(local("/storage/B/note.txt").toPath()));

		// a folder goes into the target folder, keeping its name
		assertTrue(NimbusAPI.copyFile(mContext, "true", "/storage/A", "/storage/B"));
		assertArrayEquals(data, Files.readAllBytes(local("/storage/B/A/note.txt").toPath()));
		// Copying keeps the source in place.
		assertTrue(local("/storage/A/note.txt").exists());
	}

	// ---- media library

	@Test
	public void songsByArtist() throws IOException {
		songs();
		ArrayList<ArtistItem> artists = NimbusAPI.getMusicArtistsList(mContext);
		// The three artists come in name order, and Dave comes only from the untagged file's name.
		assertEquals(3, artists.size());
		assertEquals("Alice", artists.get(0).getArtist());
		assertEquals(2, artists.get(0).getSongCount());
		assertEquals("Bob", artists.get(1).getArtist());
		assertEquals("Dave", artists.get(2).getArtist());

		ArrayList<MusicItem> alice = NimbusAPI.getMusicSongsListByArtist(mContext, "Alice");
		assertEquals(2, alice.size());
		assertEquals("First", alice.get(0).getTitle());
		assertEquals("/storage/Music/Blue/one.mp3", alice.get(0).getPath());
		assertEquals("Second", alice.get(1).getTitle());

		ArrayList<MusicItem> dave = NimbusAPI.getMusicSongsListByArtist(mContext, "Dave");
		// The untagged file's title is the part of its name after " - ".
		assertEquals("Untagged", dave.get(0).getTitle());
	}

	@Test
	public void songsByAlbum() throws IOException {
		songs();
		ArrayList<AlbumItem> albums = NimbusAPI.getMusicAlbumsListByArtist(mContext, "Alice");
		assertEquals(1, albums.size());
		assertEquals("Blue", albums.get(0).getAlbum());
		assertEquals("Alice", albums.get(0).getArtist());
		// Blue, Loud and an album for the untagged file make three in all.
		assertEquals(3, NimbusAPI.getMusicAlbumsList(mContext).size());

		ArrayList<MusicItem> blue = NimbusAPI.getMusicSongsListByAlbum(mContext, "Blue", "Alice");
		assertEquals(2, blue.size());
		assertEquals("Blue", blue.get(1).getAlbum());
		// A song must match both album and artist, so Blue by Bob finds nothing.
		assertEquals(0, NimbusAPI.getMusicSongsListByAlbum(mContext, "Blue", "Bob").size());
	}

	@Test
	public void songsByGenre() throws IOException {
		songs();
		ArrayList<GenreItem> genres = NimbusAPI.getMusicGenresList(mContext);
		List<String> names = new ArrayList<String>();
		for (GenreItem genre : genres)
			names.add(genre.getGenre() + ":" + genre.getSongCount());
		// The untagged file gives a genre with an empty name, which sorts ahead of Jazz and Rock
		// and holds one song.
		assertEquals("[:1, Jazz:2, Rock:1]", names.toString());

		ArrayList<MusicItem> rock = NimbusAPI.getMusicSongsListByGenre(mContext, "Rock");
		assertEquals(1, rock.size());
		assertEquals("Third", rock.get(0).getTitle());
		assertEquals("Bob", rock.get(0).getArtist());
	}

	@Test
	public void musicSearchResultsAreNamedByTheirTitles() throws IOException {
		songs();
		// The lower-case "sec" finds "Second", and the result is named by its tag title rather
		// than by the file name two.mp3.
		ArrayList<FileItem> found = NimbusAPI.getMusicSearchList(mContext, "/", "sec");
		assertEquals(1, found.size());
		assertEquals("Second", found.get(0).getName());
	}

	@Test
	public void photoAlbumsAreTheFolders() throws IOException {
		picture("/storage/Photos/Trip/a.jpg", 40, 30);
		picture("/storage/Photos/Trip/b.jpg", 40, 30);
		picture("/storage/Photos/Home/c.jpg", 40, 30);

		ArrayList<GalleryAlbum> albums = NimbusAPI.getPhotoAlbumList(mContext);
		assertEquals(2, albums.size());
		// Albums come in name order, so Home is at index 0 and Trip at index 1.
		GalleryAlbum trip = albums.get(1);
		assertEquals("Home", albums.get(0).getAlbumName());
		assertEquals("Trip", trip.getAlbumName());
		assertEquals("2", trip.getAlbumSize());
		assertEquals("/storage/Photos/Trip", trip.getAlbumPath());
		// The icon array has three slots, and slots without a picture hold "".
		assertArrayEquals(new String[] {"/storage/Photos/Trip/a.jpg", "/storage/Photos/Trip/b.jpg", ""}, trip.getIconPath());

		// The album ID from the album list is the key for fetching that album's photos, and each
		// photo's bucket is its folder's name.
		ArrayList<GalleryItem> photos = NimbusAPI.getPhotoList(mContext, trip.getAlbumID());
		assertEquals(2, photos.size());
		assertEquals("b.jpg", photos.get(1).getName());
		assertEquals("Trip", photos.get(1).getBucket());
	}

	@Test
	public void thumbnailIsThePictureScaledDown() throws IOException {
		picture("/storage/Photos/big.jpg", 1024, 768);
		write("/storage/Videos/clip.mp4", new byte[100]);

		Bitmap thumbnail = NimbusAPI.getThumbnail(mContext, "/storage/Photos/big.jpg", 0);
		assertNotNull(thumbnail);
		// 1024x768 is scaled down four times to 256x192, which keeps the 4:3 ratio.
		assertEquals(256, thumbnail.getWidth());
		assertEquals(192, thumbnail.getHeight());
		// For the video the call returns null instead of a bitmap.
		assertNull(NimbusAPI.getThumbnail(mContext, "/storage/Videos/clip.mp4", 0));
	}

	// ---- transfers

	@Test
	public void uploadedFileLandsInTheFolder() throws Exception {
		byte[] data = "uploaded from the phone".getBytes(StandardCharsets.UTF_8);
		// The space in the name checks that upload keeps the name unchanged.
		File phoneFile = mTemp.newFile("photo 1.jpg");
		Files.write(phoneFile.toPath(), data);
		String target = NimbusAPI.NIMBUS_RECEIVED_PATH;
		// The target folder is made first, so the upload has a folder to land in.
		assertTrue(NimbusAPI.createFolder(mContext, target));

		// as CopyAsyncTask.uploadFiles sends it
		DefaultHttpClient client = new DefaultHttpClient();
		// The target path is URL-encoded into the dest parameter, and the headers below follow the
		// app's own upload request.
		HttpPost post = new HttpPost(NimbusAPI.getNimbusApiUrl() + "/upload?rn&dest=" + StringUtil.urlEncode(target));
		// The test needs no progress reports, so the listener does nothing.
		UploadMultiPartEntity entity = new UploadMultiPartEntity(new UploadMultiPartEntity.ProgressListener() {
			@Override
			public void getTransferred(long number) {
			}
		});
		entity.addPart("file", new FileBody(phoneFile, phoneFile.getName(), "application/octet-stream", "UTF-8"));
		post.setEntity(entity);
		post.addHeader("Accept-Charset", "UTF-8");
		post.addHeader("Nimbus-Api-Version", "1.0");
		HttpResponse response = client.execute(post);
		// The status line was read when execute returned, so the response can still be checked
		// after shutdown.
		client.getConnectionManager().shutdown();

		assertEquals(200, response.getStatusLine().getStatusCode());
		// The upload lands under the phone file's own name inside the target folder.
		assertArrayEquals(data, Files.readAllBytes(local(target + "/photo 1.jpg").toPath()));
	}

	@Test
	public void downloadedFileHasItsBytes() throws IOException {
		// The bytes cycle through 0 to 255, so a dropped or reordered byte fails the comparison.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		write("/storage/My Files/data 1.bin", data);

		// as DownloadAsyncTask.downloadFiles fetches it
		URL url = new URL(NimbusAPI.getNimbusUrl() + StringUtil.urlEncode("/storage/My Files/data 1.bin"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(true);
		connection.connect();
		// The Content-Length header must give the full 5000 bytes before the body is read.
		long length = Long.parseLong(connection.getHeaderField("Content-Length"));
		byte[] read;
		try (InputStream in = connection.getInputStream()) {
			read = in.readAllBytes();
		}
		assertEquals(data.length, length);
		assertArrayEquals(data, read);
	}

	// ---- admin

	@Test
	public void adminLoginFailsWithAWrongPassword() {
		// A wrong password returns an empty token, and the right one, "admin", returns a non-empty
		// token.
		assertEquals("", NimbusAPI.setAdminLogin(mContext, "not the password", "phone-1"));
		assertFalse(NimbusAPI.setAdminLogin(mContext, "admin", "phone-1").isEmpty());
	}

	@Test
	public void adminSettingsNeedTheLoginToken() {
		// Without a token, setSSID reports false and changeAdminPW returns "".
		assertFalse(NimbusAPI.setSSID(mContext, "Changed", "WPA", "password1"));
		assertEquals("", NimbusAPI.changeAdminPW(mContext, "newpassword", "Pet?", "Rex"));

		// The token is kept in the static field, so every later call carries it.
		NimbusAPI.mNimbusAdminToken = NimbusAPI.setAdminLogin(mContext, "admin", "phone-1");
		assertTrue(NimbusAPI.setSSID(mContext, "Changed", "WPA", "password1"));
		assertEquals("Changed", NimbusAPI.getSSID(mContext));
		// After getSSID, the security type is read from the static field mSSIDSecurity.
		assertEquals("WPA", NimbusAPI.mSSIDSecurity);
		assertEquals("Success", NimbusAPI.changeAdminPW(mContext, "newpassword", "Pet?", "Rex"));

		// after the logout the token no longer opens them, and the new password is the one
		assertTrue(NimbusAPI.setAdminLogout(mContext));
		// The old token is still in mNimbusAdminToken, yet the drive no longer accepts it.
		assertFalse(NimbusAPI.setSSID(mContext, "Again", "WPA", "password1"));
		// The old password "admin" no longer logs in, since changeAdminPW replaced it.
		assertEquals("", NimbusAPI.setAdminLogin(mContext, "admin", "phone-1"));
		assertFalse(NimbusAPI.setAdminLogin(mContext, "newpassword", "phone-1").isEmpty());
	}
}
