/*
 * Edits a single text value for a caller. The field extra becomes the title and is echoed back,
 * value prefills the input, and hint sets its placeholder. The done menu item returns the new text
 * under "value" with RESULT_OK, but only when it differs from the original. The up button finishes
 * without a result.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorriro.travelsns.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_edit_field)
public class EditFieldActivity extends SherlockActivity {

	@Extra
	String field;
	@Extra
	String value;
	@Extra
	String hint;

	@ViewById
	EditText inputV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@AfterViews
	public void init() {
		setTitle(field);

		if (value != null) {
			inputV.setText(value);
		}
		if (hint != null) {
			inputV.setHint(hint);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "完成").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@OptionsItem
	public void menuPub() {
		String result = inputV.getText().toString();

		// If value was null, equals(null) is false, so any text, even an empty one, is returned as
		// changed.
		if (!result.equals(value)) {
			Intent intent = new Intent();
			intent.putExtra("value", result);
			intent.putExtra("field", field);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}
