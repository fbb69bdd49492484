/*
 * Lets the user look up, edit and save one item record (barcode, name, price, category) in a
 * SQLite database stored in the app's files directory. onCreate opens the database into mdb and
 * wires the form's keys, editor actions and buttons. Lookups from the keyboard, the lookup button
 * or a scan all go through display_barcode_details, which fills the form from the matching row.
 * Saving goes through update_barcode_details, and a successful save clears the form. The options
 * menu switches to other screens, and onDestroy closes the shared database handle.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UpdateBarcodeNumber extends Activity {

	/**
	 * Stays null until onCreate opens the database. Both the lookup and the save paths use this
	 * single handle, and onDestroy closes it.
	 */
	SQLiteDatabase mdb = null;

	EditText barcode_number_EditText;

	EditText product_price_EditText;

	EditText product_name_EditText;
	EditText product_category_EditText;

	Button update_item_btn;

	Button lookup_item_Button;

	Button clear_form_Button;
	Button barcode_scanner_Button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_barcode_number);

		AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());

		barcode_number_EditText = findViewById(R.id.barcode_number_edittext);
		product_price_EditText = findViewById(R.id.product_price_edittext);
		product_name_EditText = findViewById(R.id.product_name_edittext);
		product_category_EditText = findViewById(R.id.product_category_edittext);

		lookup_item_Button = findViewById(R.id.lookup_item_button);

		clear_form_Button = findViewById(R.id.clear_form_btn);

		barcode_scanner_Button = findViewById(R.id.zxing_barcode_reader_toggle_button);

		// Path is the app's private files directory plus the fixed relative path, so every screen
		// that builds the same path opens the same database file.
		String db_path = getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
		try {

			mdb = SQLiteDatabase.openOrCreateDatabase(db_path, null);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(UpdateBarcodeNumber.this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
			// Returning here leaves the listeners below unattached, so when the database cannot be
			// opened the form's buttons and keys do nothing.
			return;
		}

		/* Load barcode details from the barcode_number_EditText */
		barcode_number_EditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only ACTION_DOWN is checked, so one Enter press triggers one lookup and not a
				// second one on key up.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {

					String barcode = barcode_number_EditText.getText().toString().trim();
					if (!barcode.isEmpty()) {
						display_barcode_details(barcode);
						// Move focus to the product name field
						product_name_EditText.requestFocus();
						return true;
					}
				}

				// Returning false for other keys or an empty barcode lets the EditText handle the
				// event normally.
				return false;
			}
		});

		// Covers soft keyboards that send the Go action instead of an Enter key event. It does the
		// same lookup and focus move as the key listener above.
		barcode_number_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					String barcode = barcode_number_EditText.getText().toString().trim();
					if (!barcode.isEmpty()) {
						display_barcode_details(barcode);
						// Move focus to the product name field
						product_name_EditText.requestFocus();
						return true;
					}
				}

				return false;
			}
		});

		product_category_EditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter in the last field only checks that the form is complete and sends focus
				// back to the barcode field; it does not save anything.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {

					String barcode = barcode_number_EditText.getText().toString().trim();

					String purchase_price = product_price_EditText.getText().toString().trim();

					String product_name = product_name_EditText.getText().toString().trim();

					String category = product_category_EditText.getText().toString().trim();

					// make sure that
					// all fields of the
					// form are filled
					if (barcode.isEmpty() || product_name.isEmpty() || purchase_price.isEmpty() || category.isEmpty()) {
						Toast.makeText(UpdateBarcodeNumber.this, getString(R.string.please_fill_the_whole_form_completely), Toast.LENGTH_SHORT).show();

					} else {

						// go to barcode_number_EditText
						barcode_number_EditText.requestFocus();
						return true;

					}

				}

				return false;
			}
		});

		product_category_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Same completeness check for the soft keyboard's Done action. Doubling the quotes
				// never turns a non-empty string into an empty one, so it does not change the
				// result.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					String barcode = barcode_number_EditText.getText().toString().trim();

					String purchase_price = product_price_EditText.getText().toString().trim();

					String product_name = product_name_EditText.getText().toString().trim();
					product_name = product_name.replace("'", "''");

					String category = product_category_EditText.getText().toString().trim();
					category = category.replace("'", "''");

					// make sure that
					// all fields of the
					// form are filled
					if (barcode.isEmpty() || product_name.isEmpty() || purchase_price.isEmpty() || category.isEmpty()) {
						Toast.makeText(UpdateBarcodeNumber.this, getString(R.string.please_fill_the_whole_form_completely), Toast.LENGTH_SHORT).show();

					} else {

						// go to barcode_number_EditText
						barcode_number_EditText.requestFocus();
						return true;

					}
				}

				return false;
			}
		});

		lookup_item_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// User has clicked
				// to lookup an item
				// using
				// barcode

				String barcode = barcode_number_EditText.getText().toString();

				// Looked up trimmed, as update saves it.
				if (barcode.trim().isEmpty()) {
					// The raw text is kept for the emptiness check, and the trimmed value is what
					// gets looked up, so "  123 " finds the row saved as "123".
					Toast.makeText(UpdateBarcodeNumber.this, getString(R.string.dont_forget_to_type_the_barcode_number), Toast.LENGTH_LONG).show();

				} else {
					display_barcode_details(barcode.trim());
				}

			}
		});

		/* Updating item on the database */
		update_item_btn = findViewById(R.id.update_item_btn);
		// The form is saved only from this button. The Enter and Done handlers on the category
		// field only validate.
		update_item_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// user has clicked to
				// update
				// the items in the database

				String barcode = barcode_number_EditText.getText().toString().trim();

				String purchase_price = product_price_EditText.getText().toString().trim();

				String product_name = product_name_EditText.getText().toString().trim();
				// These doubled strings are used only for the emptiness check.
				// update_barcode_details reads the fields again and binds them as parameters.
				product_name = product_name.replace("'", "''");

				String category = product_category_EditText.getText().toString().trim();
				category = category.replace("'", "''");

				// make sure that
				// all fields of the
				// form are filled
				if (barcode.isEmpty() || product_name.isEmpty() || purchase_price.isEmpty() || category.isEmpty()) {
					Toast.makeText(UpdateBarcodeNumber.this, getString(R.string.please_fill_the_whole_form_completely), Toast.LENGTH_SHORT).show();

				} else {
					// User has filled item details correctly
					// Now we update

					// Update barcode details; the form is kept when the item could not be saved
					if (update_barcode_details(barcode)) {
						/* Clear the form details */
						clear_form_Button.performClick();
					}

					// Focus goes back to the barcode field whether or not the save worked, ready
					// for the next item.
					barcode_number_EditText.requestFocus();

				}

			}
		});

		/* Scan bar code */
		barcode_scanner_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				IntentIntegrator integrator = new IntentIntegrator(UpdateBarcodeNumber.this);
				// Starts the ZXing scan activity; the result comes back through onActivityResult.
				integrator.initiateScan();
			}
		});

		/* Clear the form details */
		clear_form_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing every field here also serves the update button, which triggers this
				// handler through performClick after a successful save.
				barcode_number_EditText.setText("");
				product_category_EditText.setText("");
				product_name_EditText.setText("");
				product_price_EditText.setText("");

				barcode_number_EditText.requestFocus();

			}
		});

	}

	/**
	 * Returns true when the statement runs and false, after a toast, when it throws, so the caller
	 * can keep the form filled. The price and category are stored as the trimmed text the user
	 * typed.
	 */
	protected boolean update_barcode_details(String barcode) {

		// Update barcode details

		String product_name = product_name_EditText.getText().toString().trim();

		String purchase_price = product_price_EditText.getText().toString().trim();

		String category_name = product_category_EditText.getText().toString().trim();

		// SQLite's REPLACE removes any existing row that conflicts on a unique key before
		// inserting. If barcodenumber is such a key, saving a known barcode overwrites its row;
		// otherwise a new row is added.
		String query = "Replace into item" + " (barcodenumber,description,PurchasePrice,AssetCategoryID)" + " values(?,?,?,?) ";

		try {

			// The four values are bound to the ? placeholders, so quotes in the name or category
			// need no escaping.
			mdb.execSQL(query, new Object[] { barcode, product_name, purchase_price, category_name });

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(UpdateBarcodeNumber.this, R.string.error_item_not_saved, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;

	}

	/**
	 * Reads a whole asset file into a String and returns null if the open or read throws
	 * IOException.
	 */
	public String LoadData(String path, Context context) {
		String LoadData = "";
		InputStream is;
		try {
			is = context.getAssets().open(path);
			// The buffer is sized from available() and filled by a single read, and the bytes are
			// decoded with the platform default charset.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			LoadData = new String(buffer);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		return LoadData;
	}

	/**
	 * The caller must pass a non-null barcode, and it is matched exactly, so the caller trims it
	 * first. Any exception is only printed, so a failed query leaves the form as it was with no
	 * message.
	 */
	public void display_barcode_details(String barcode) {
		// Load barcode details

		String query = "select * from item where barcodenumber=?";
		try {

			Cursor cursor = mdb.rawQuery(query, new String[] { barcode });

			// If the cursorget 0 then no data exits in the
			// database

			if (cursor.getCount() == 0) {
				cursor.close();
				Toast.makeText(UpdateBarcodeNumber.this, R.string.undefinded_barcode_number, Toast.LENGTH_LONG).show();
				return;

			}

			// If more than one row matches, each one overwrites the fields in turn, so the last
			// row read is what stays in the form.
			while (cursor.moveToNext()) {

				// get product name
				product_name_EditText.setText(cursor.getString(1));

				// get price
				product_price_EditText.setText(cursor.getString(2));

				// get category
				product_category_EditText.setText(cursor.getString(3));

			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that are not from the scan request, so
		// other results are ignored here.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result

			String content = scanResult.getContents();

			// The scanned text is shown in the barcode field and looked up untrimmed, exactly as
			// the scanner returned it.
			barcode_number_EditText.setText(content);

			display_barcode_details(content);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.application_menu, menu);

		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

		// Each navigation case starts the target screen and calls finish(), so this screen leaves
		// the back stack. The tutorial and share cases keep it open.
		switch (menuitem.getItemId()) {
			case R.id.menu_item_about: {

				UtilityClass.messageBox(UpdateBarcodeNumber.this, R.string.about_message);
				break;

			}

			case R.id.menu_item_cash_register: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, CashRegister.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_receipt_editor: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, ReceiptEditor.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_dealer_details_editor: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, DealerDetailsEditor.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_open_dealer_stock_profile: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, OpenDealerStockProfile.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_stockers_list: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, StockersList.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_our_apps: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, OtherApps.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_daily_report: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, DailyIncomeReport.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_progress_graph_report: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, ProgressPlot.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_installmenters_list: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, InstallmentersList.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_application_tutorial: {

				final String video_id = UpdateBarcodeNumber.this.getString(R.string.youtube_video_id);

				// Opens the video through the vnd.youtube URI scheme with the id taken from string
				// resources.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + video_id));
				startActivity(intent);

				break;
			}

			case R.id.menu_item_share: {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.this_app_download_url));
				boolean facebook_app_is_installed = false;
				sendIntent.setType("text/plain");
				final PackageManager pm = getPackageManager();
				// Lists every activity that accepts a plain-text ACTION_SEND and picks the first
				// one whose class name contains "facebook". It then sends the share text straight
				// to that activity by setting the component explicitly.
				final List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);
				for (final ResolveInfo info : matches) {
					if (info.activityInfo.name.contains("facebook")) {

						facebook_app_is_installed = true;
						final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
						sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						sendIntent.setComponent(name);
						startActivity(sendIntent);
						break;

					}

				}
				// The flag stays false only when no matching activity was found, and in that case
				// nothing is shared and only the toast appears.
				if (!facebook_app_is_installed) {

					// Ask user to download
					// Facebook
					Toast.makeText(UpdateBarcodeNumber.this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();

				}

				break;
			}

			case R.id.menu_item_settings: {

				Intent intent = new Intent(UpdateBarcodeNumber.this, ApplicationSettings.class);
				startActivity(intent);
				finish();

				break;
			}

			case R.id.menu_item_exit: {

				System.runFinalization();
				// Ends the whole process at once instead of finishing the activity, so onDestroy
				// and its database close are not reached through this path.
				System.exit(0);

				break;
			}
			default:

				break;

		}

		// After a handled case this still calls super, whose return value becomes the method's
		// result.
		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	protected void onDestroy() {

		// The null check covers the case where the database never opened because onCreate returned
		// early.
		if (mdb != null) mdb.close();

		super.onDestroy();
	}

}
