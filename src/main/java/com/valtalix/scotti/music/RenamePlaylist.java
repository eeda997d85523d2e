package com.valtalix.scotti.music;

import android.content.Intent;

import com.valtalix.scotti.R;

/**
 * Asks for a new name for the playlist given in the "rename" extra and returns it in
 * "MUSIC_RENAME_PLAYLIST". The caller renames the rows with MusicUtil.renamePlaylist, which
 * overwrites a playlist that already has the new name. The screen is CreatePlaylist's.
 */
public class RenamePlaylist extends CreatePlaylist {
	private String mOldName = "";

	@Override
	protected void initialize() {
		mOldName = getIntent().getStringExtra("rename");

		loadPlaylists();

		txtPrompt.setText(getString(R.string.rename_playlist_diff_prompt, mOldName));
		editPlaylist.setText(mOldName);
		editPlaylist.setSelection(mOldName.length());
		setCreateButton();
	}

	/**
	 * An empty or unchanged name cannot be saved; the name of another playlist shows "overwrite".
	 */
	@Override
	protected void setCreateButton() {
		super.setCreateButton();
		String name = editPlaylist.getText().toString().trim();
		if (name.length() == 0 || name.equals(mOldName)) {
			btnCreate.setEnabled(false);
			btnCreate.setText(R.string.create_playlist_create_text);
		}
	}

	@Override
	protected Intent getResultData(String name) {
		Intent data = new Intent();
		data.putExtra("MUSIC_RENAME_PLAYLIST", name);
		return data;
	}
}
