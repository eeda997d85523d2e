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
 * Asks for a new name for the playlist given in the "rename" extra and returns it in
 * "MUSIC_RENAME_PLAYLIST". The caller renames the rows with MusicUtil.renamePlaylist, which
 * overwrites a playlist that already has the new name.
 */
public class RenamePlaylist extends Activity {
	private static final String TAG = "RenamePlaylist";
	private Context mContext;
	private TextView txtPrompt;
	private EditText editPlaylist;
	private Button btnCreate;
	private Button btnCancel;

	private String mOldName = "";
	/**
	 * Names of the playlists that exist when the screen opens.
	 */
	private ArrayList<String> mPlaylists = new ArrayList<String>();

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

	private void initialize() {
		mOldName = getIntent().getStringExtra("rename");

		Cursor cursor = MusicUtil.getPlaylistList(mContext);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			mPlaylists.add(cursor.getString(cursor.getColumnIndexOrThrow("Playlist")));
			cursor.moveToNext();
		}
		cursor.close();

		txtPrompt.setText(getString(R.string.rename_playlist_diff_prompt, mOldName));
		editPlaylist.setText(mOldName);
		editPlaylist.setSelection(mOldName.length());
		setCreateButton();
	}

	/**
	 * An empty or unchanged name cannot be saved; the name of another playlist shows "overwrite".
	 */
	private void setCreateButton() {
		String name = editPlaylist.getText().toString().trim();
		if (name.length() == 0 || name.equals(mOldName)) {
			btnCreate.setEnabled(false);
			btnCreate.setText(R.string.create_playlist_create_text);
		} else {
			btnCreate.setEnabled(true);
			if (mPlaylists.contains(name)) {
				btnCreate.setText(R.string.create_playlist_overwrite_text);
			} else {
				btnCreate.setText(R.string.create_playlist_create_text);
			}
		}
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
					Intent data = new Intent();
					data.putExtra("MUSIC_RENAME_PLAYLIST", editPlaylist.getText().toString().trim());
					setResult(RESULT_OK, data);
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
