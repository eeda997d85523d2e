/*
 * Search box of the file, search-result, contact-export and old home screens: a one-line EditText
 * whose Enter key sends the Done action that those screens' editor listeners wait for.
 */
package com.valtalix.scotti.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class SearchEditText extends EditText {

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// One line, so Enter ends the search instead of adding a line break, and the keyboard's
		// action key reads Done.
		setSingleLine(true);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
	}
}
