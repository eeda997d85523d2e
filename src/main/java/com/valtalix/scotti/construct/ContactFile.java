package com.valtalix.scotti.construct;

/**
 * A vCard file on the drive: its file name and its full drive path.
 */
public class ContactFile {

	private String mName = "";
	private String mPath = "";

	public ContactFile(String name, String path) {

		this.mName = name;
		this.mPath = path;
	}

	public String getName() {

		return mName;
	}

	public String getPath() {

		return mPath;
	}
}
