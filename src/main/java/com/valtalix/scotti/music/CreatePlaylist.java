package com.valtalix.scotti.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valtalix.scotti.R;
import com.valtalix.scotti.util.MusicUtil;

import java.util.ArrayList;

/**
 * Asks for the name of a new playlist and returns it in "MUSIC_NEW_PLAYLIST". The caller adds the
 * songs itself with MusicUtil.addToPlaylist, since a playlist exists only as its song rows. A name
 * that is already a playlist overwrites it: its rows are cleared before the name is returned.
 */
public class CreatePlaylist extends Activity {
	private static final String TAG = "CreatePlaylist";
	private Context mContext;
	protected TextView txtPrompt;
	protected EditText editPlaylist;
	protected Button btnCreate;
	private Button btnCancel;

	/**
	 * Names of the playlists that exist when the screen opens.
	 */
	protected ArrayList<String> mPlaylists = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playlist);

		findView();
		setListener();
		initialize();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		closeActivity();
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	private void findView() {
		mContext = this;
		txtPrompt = (TextView) findViewById(R.id.prompt);
		editPlaylist = (EditText) findViewById(R.id.playlist);
		btnCreate = (Button) findViewById(R.id.create);
		btnCancel = (Button) findViewById(R.id.cancel);
	}

	private void setListener() {
		editPlaylist.addTextChangedListener(editorTextWatcher_Handler);
		btnCreate.setOnClickListener(onClick_Handler);
		btnCancel.setOnClickListener(onClick_Handler);
	}

	protected void initialize() {
		loadPlaylists();

		txtPrompt.setText(R.string.create_playlist_create_text_prompt);

		// The suggested name is the first numbered default that is not a playlist yet.
		int num = 1;
		String name = getString(R.string.new_playlist_name_template, num);
		while (mPlaylists.contains(name)) {
			num++;
			name = getString(R.string.new_playlist_name_template, num);
		}
		editPlaylist.setText(name);
		editPlaylist.setSelection(name.length());
		setCreateButton();
	}

	protected void loadPlaylists() {
		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mPlaylists.add(cursor.getString(cursor.getColumnIndexOrThrow("Playlist")));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * An empty name cannot be saved; the name of an existing playlist shows "overwrite".
	 */
	protected void setCreateButton() {
		String name = editPlaylist.getText().toString().trim();
		if (name.length() == 0) {
			btnCreate.setEnabled(false);
		} else {
			btnCreate.setEnabled(true);
			if (mPlaylists.contains(name)) {
				btnCreate.setText(R.string.create_playlist_overwrite_text);
			} else {
				btnCreate.setText(R.string.create_playlist_create_text);
			}
		}
	}

	protected Intent getResultData(String name) {
		if (mPlaylists.contains(name)) {
			MusicUtil.clearPlaylist(mContext, name);
		}
		Intent data = new Intent();
		data.putExtra("MUSIC_NEW_PLAYLIST", name);
		return data;
	}

	private TextWatcher editorTextWatcher_Handler = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			setCreateButton();
		}
	};

	private View.OnClickListener onClick_Handler = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.create:
					setResult(RESULT_OK, getResultData(editPlaylist.getText().toString().trim()));
					closeActivity();
					break;
				case R.id.cancel:
					setResult(RESULT_CANCELED);
					closeActivity();
					break;
			}
		}
	};
}
