/*
 * Manages dealer records in the dealer table of a SQLite file kept under the app's files directory
 * at LEBPOS/cashier.sqlite3. onCreate opens the shared connection mdb, which every query here uses
 * and onDestroy closes, and then builds the dealer table, in which one row shows one dealer.
 * Tapping a row loads that dealer into the form through get_single_dealer_info, and a long press
 * offers to delete it. Tapping the email or phone cell sends the custom_message_to_dealer setting
 * to that dealer. Saving inserts a new dealer or replaces an existing one, matched by email, and
 * every save or delete ends by calling refresh_and_build_dealers_list so the table matches the
 * database.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealerDetailsEditor extends Activity {
	
	TableLayout dealers_list;
	Button clear_form_button, save_dealer_profile_button;
	/**
	 * Working copies of one dealer's values: get_single_dealer_info fills them from the database,
	 * and the save button overwrites them with the form's text before writing them back.
	 */
	String dealer_id = "", dealer_name = "", dealer_email_address = "",
			dealer_phone_number = "", dealer_home_address = "";
	EditText dealer_name_edittext, dealer_email_edittext,
			dealer_phone_number_edittext, dealer_home_address_edittext;
	
	// Objects for DB interactions
	SQLiteDatabase mdb = null;
	
	Map<Integer, String> dealer_id_list = new HashMap<Integer, String>();
	
	int last_tablerow_id_clicked = 0;
	
	/**
	 * Loads the dealer whose email matches exactly and copies its columns into the fields and the
	 * form; called by a row's tap with the email stored in that row's tag.
	 */
	public void get_single_dealer_info(String dealer_email_address) {
		String query2 = "select dealer.id  "
				+ " , dealer.name, dealer.email, dealer.telephone, dealer.address "
				+ " from dealer where email=?"
				+ " limit 1";
		Cursor c2 = mdb.rawQuery(query2,
				new String[] { String.valueOf(dealer_email_address) });
		
		// No match: the toast is the only effect, and the form and the fields keep their previous
		// values.
		if (c2.getCount() == 0) {
			c2.close();
			// if no dealer profile found
			Toast.makeText(this, R.string.dealer_profile_does_not_exist,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// Because of "limit 1" this loop runs at most once, so the fields hold the single matched
		// row.
		while (c2.moveToNext()) {
			
			dealer_id = c2.getString(0);
			dealer_name = c2.getString(1);
			dealer_email_address = c2.getString(2);
			dealer_phone_number = c2.getString(3);
			dealer_home_address = c2.getString(4);
			
		}
		c2.close();
		
		dealer_email_edittext.setText(dealer_email_address);
		// The email is locked while a loaded dealer is shown, so saving finds this same email and
		// replaces this row rather than inserting a new dealer; the clear button unlocks it.
		dealer_email_edittext.setEnabled(false);
		dealer_name_edittext.setText(dealer_name);
		dealer_phone_number_edittext.setText(dealer_phone_number);
		dealer_home_address_edittext.setText(dealer_home_address);
		
	}
	
	/**
	 * Rebuilds the whole visible list from the dealer table sorted by name, attaching tap,
	 * long-press and cell listeners to each row; callers use it after any change to the table.
	 */
	public void refresh_and_build_dealers_list() {
		// cursor for dealer details
		String query1 = "SELECT dealer.id, dealer.name, dealer.email,"
				+ "dealer.telephone,dealer.address from dealer order by dealer.name";
		
		Cursor c1 = mdb.rawQuery(query1, null);
		
		// clear table if any rows not deleted
		while (dealers_list.getChildAt(0) != null) {
			dealers_list.removeViewAt(0);
		}
		
		while (c1.moveToNext()) {
			
			TableRow dealerRow = new TableRow(this);
			// Each of the four cells below has weight 25, so with a sum of 100 each cell takes a
			// quarter of the row's width.
			dealerRow.setWeightSum(100);
			dealerRow.setId(UtilityClass.generateViewId());
			
			LayoutParams rowParams = new LayoutParams();
			// Margins are in pixels: 50 above and 50 below each row.
			rowParams.setMargins(0, 50, 0, 50);
			
			dealerRow.setLayoutParams(rowParams);
			
			TextView dealer_name = new TextView(this);
			dealer_name.setText(c1.getString(1));
			dealer_name.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 25));
			dealer_name.setGravity(Gravity.CENTER);
			
			TextView dealer_email_address = new TextView(this);
			dealer_email_address.setText(c1.getString(2));
			dealer_email_address.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 25));
			dealer_email_address.setGravity(Gravity.CENTER);
			// The email cell has its own click listener, so a tap on it goes to this listener and
			// does not reach the row's listener that loads the dealer into the form.
			dealer_email_address.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UtilityClass.blink(v);
					String clicked_dealer_email_address = ((TextView) v).getText()
							.toString();
					
					// send custom message to dealer
					String query = "select settings.app_value from settings where settings.name='custom_message_to_dealer' ";
					// The message is read on each tap, so a change to the setting applies without
					// rebuilding the list; with no settings row the message is empty, and with
					// several the last one read is used.
					Cursor c2 = mdb.rawQuery(query, null);
					String custom_message_to_dealer = "";
					while (c2.moveToNext()) {
						custom_message_to_dealer = c2.getString(0);
					}
					c2.close();
					UtilityClass.email_results(DealerDetailsEditor.this,
							custom_message_to_dealer,
							clicked_dealer_email_address);

				}
			});
			
			// Dealer contacts
			TextView dealer_phone_number = new TextView(this);
			dealer_phone_number.setText(c1.getString(3));
			dealer_phone_number.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 25));
			dealer_phone_number.setGravity(Gravity.CENTER);
			// Like the email cell, this cell takes its own taps; only taps on the name and address
			// cells reach the row and load the dealer.
			dealer_phone_number.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UtilityClass.blink(v);
					final String clicked_dealer_phone_number = ((TextView) v).getText()
							.toString();
					
					// send custom message to dealer
					String query = "select settings.app_value from settings where settings.name='custom_message_to_dealer' ";
					Cursor c2 = mdb.rawQuery(query, null);
					String custom_message_to_dealer = "";
					while (c2.moveToNext()) {
						custom_message_to_dealer = c2.getString(0);
					}
					c2.close();
					UtilityClass.sms_results(DealerDetailsEditor.this,
							custom_message_to_dealer, clicked_dealer_phone_number);

				}
			});
			
			// Dealer home address
			TextView dealer_home_address = new TextView(this);
			dealer_home_address.setText(c1.getString(4));
			dealer_home_address.setGravity(Gravity.CENTER);
			dealer_home_address.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 25));
			
			dealerRow.addView(dealer_name);
			dealerRow.addView(dealer_email_address);
			dealerRow.addView(dealer_phone_number);
			dealerRow.addView(dealer_home_address);
			
			// The email is the row's key: tap, long press and delete all find the dealer by this
			// tag, not by its id.
			dealerRow.setTag(c1.getString(2));
			dealerRow.setOnClickListener(new View.OnClickListener() {
				
				String clicked_dealer_email_address = "";

				@Override
				public void onClick(View v) {
					UtilityClass.blink(v);
					clicked_dealer_email_address = (String) v.getTag();
					get_single_dealer_info(clicked_dealer_email_address);
				}
			});
			// The listener's fields are set on each long press, and the delete button's listener
			// reads them when it is pressed.
			dealerRow.setOnLongClickListener(new View.OnLongClickListener() {
				String clicked_item_tag = "";
				String delete_dealer_query = "";
				
				@Override
				public boolean onLongClick(View v) {
					clicked_item_tag = (String) v.getTag();
					// Delete dealer
					
					delete_dealer_query = "delete from dealer "
							+ "where dealer.email=?";
					
					AlertDialog.Builder confirmation_dialog = new AlertDialog.Builder(
							DealerDetailsEditor.this);
					confirmation_dialog.setTitle(getString(R.string.are_you_sure_you_want_to_delete_this_dealer)+" "+clicked_item_tag);
					confirmation_dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// Deletes every dealer row with this email.
							mdb.execSQL(delete_dealer_query,
									new Object[] { String.valueOf(clicked_item_tag) });
							
							// Clearing runs the clear button's listener, so a form still showing
							// the deleted dealer is emptied and its email field unlocked, and the
							// rebuild then drops the deleted row from the list.
							clear_form_button.performClick();
							refresh_and_build_dealers_list();
						}
					});
					// Cancel does nothing beyond closing the dialog, so the dealer is kept.
					confirmation_dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						}
					});
					confirmation_dialog.show();

					// Consumed, so the press does not also load the dealer into the form.
					return true;
				}
			});
			dealers_list.addView(dealerRow);
			
		}
		c1.close();
		
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be found, and mdb opened, before refresh_and_build_dealers_list runs,
		// because that method uses dealers_list and mdb.
		setContentView(R.layout.dealer_details_editor);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adview = findViewById(R.id.adView);
        adview.loadAd(adRequest);

		// Initialize objects
		dealers_list = findViewById(R.id.dealers_list);
		dealer_phone_number_edittext = findViewById(R.id.dealer_phone_number_edittext);
		dealer_email_edittext = findViewById(R.id.dealer_email_edittext);
		dealer_name_edittext = findViewById(R.id.dealer_name_edittext);
		dealer_home_address_edittext = findViewById(R.id.dealer_home_address_edittext);
		clear_form_button = findViewById(R.id.clear_form_button);
		save_dealer_profile_button = findViewById(R.id.save_dealer_profile_button);
		
		// Open DB
		mdb = SQLiteDatabase.openDatabase(getFilesDir() + File.separator
				+ "LEBPOS/cashier.sqlite3", null, SQLiteDatabase.OPEN_READWRITE);
		
		// Build and Refresh dealer view table
		refresh_and_build_dealers_list();
		
		// clear form for new entry
		clear_form_button.setOnClickListener(new View.OnClickListener() {
			
			// Resets the form for a new dealer, including unlocking the email field that a loaded
			// dealer locks.
			@Override
			public void onClick(View v) {
				
				dealer_email_edittext.setEnabled(true);
				dealer_email_edittext.setText("");
				dealer_name_edittext.setText("");
				dealer_phone_number_edittext.setText("");
				dealer_home_address_edittext.setText("");

			}
		});
		
		// Save in dealer database
		save_dealer_profile_button.setOnClickListener(new View.OnClickListener() {
			// Set on each tap to the insert or the replace statement, according to whether the
			// email already exists.
			String query = "";
			
			@Override
			public void onClick(View v) {
				
				// The two arrays are read as pairs by index, so each input view and its title must
				// stay at the same position; an incomplete form stops the save.
				int[] list_of_input_views = { R.id.dealer_email_edittext,
						R.id.dealer_name_edittext,
						R.id.dealer_phone_number_edittext,
						R.id.dealer_home_address_edittext };
				int[] list_of_input_titles = { R.string.dealer_email_address,
						R.string.dealer_name, R.string.dealer_phone_number,
						R.string.dealer_home_address };
				
				// check if input views are ok and alert if not

				if (!UtilityClass.isFormCompleted(DealerDetailsEditor.this,
						list_of_input_views, list_of_input_titles)) {
					return;
				}
				
				dealer_email_address = dealer_email_edittext.getText()
						.toString();
				dealer_phone_number = dealer_phone_number_edittext.getText()
						.toString();
				dealer_name = dealer_name_edittext.getText().toString();
				dealer_home_address = dealer_home_address_edittext.getText()
						.toString();

				Toast.makeText(DealerDetailsEditor.this,
						dealer_email_address, Toast.LENGTH_LONG).show();

				// An invalid email stops the save before any database access, and the form keeps
				// what was typed.
				if (UtilityClass.isValidEmail(dealer_email_address) == false) {
					Toast.makeText(DealerDetailsEditor.this,
							R.string.error_invalid_email_address,
							Toast.LENGTH_SHORT).show();
					return;

				}
				// Email presence decides between insert and replace; the owner's id is the row replaced.
				String check_email_existence_query = "select dealer.id from dealer where dealer.email=?"
						+ " limit 1";
				Cursor c1 = mdb
						.rawQuery(check_email_existence_query,
								new String[] { dealer_email_address });

				if (c1.getCount() == 0) {
					query = "insert into dealer(name,address,email,telephone) "
							+ " values(?,?,?,?);";
				}

				else {

					c1.moveToFirst();
					// The matched row's id is written into the statement, so REPLACE puts the new
					// values under the same id; for example, a dealer with id 4 gives
					// "values(4,?,?,?,?)".
					query = "Replace into dealer(id,name,address,email,telephone) "
							+ " values("
							+ c1.getString(0)
							+ ",?,?,?,?);";
				}
				c1.close();

				// The values follow the column order name, address, email, telephone, which both
				// statements share.
				mdb.execSQL(query, new Object[] { dealer_name,
						dealer_home_address, dealer_email_address,
						dealer_phone_number });

				// After a save the form is emptied and unlocked, ready for a new entry.
				dealer_email_edittext.setText("");
				dealer_name_edittext.setText("");
				dealer_phone_number_edittext.setText("");
				dealer_home_address_edittext.setText("");
				dealer_email_edittext.setEnabled(true);

				refresh_and_build_dealers_list();

			}
		});
		

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.application_menu, menu);
		// Returning true shows the inflated menu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Most items start another screen and call finish(), so this screen is not kept behind it;
		// the about item shows a message box and stays here.
		Intent explicitIntent;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_open_dealer_stock_profile:
			explicitIntent = new Intent(this, OpenDealerStockProfile.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_cash_register:
			explicitIntent = new Intent(this, CashRegister.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_daily_report:
			explicitIntent = new Intent(this, DailyIncomeReport.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_stockers_list:
			explicitIntent = new Intent(this, StockersList.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_installmenters_list:
			explicitIntent = new Intent(this, InstallmentersList.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_update_barcode_number:
			explicitIntent = new Intent(this, UpdateBarcodeNumber.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_settings:
			explicitIntent = new Intent(this, ApplicationSettings.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_our_apps:
			explicitIntent = new Intent(this, OtherApps.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_about:
			// Message box
			UtilityClass.messageBox(this, R.string.about_message);
			break;
		case R.id.menu_item_progress_graph_report:
			explicitIntent = new Intent(this, ProgressPlot.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_export_database:
			explicitIntent = new Intent(this, ExportDatabase.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_import_database:
			explicitIntent = new Intent(this, ImportDatabase.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_share:
			
			// Sends the app's download link as plain text, aimed at the first matching activity
			// whose class name contains "facebook".
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.this_app_download_url));
			boolean found = false;
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activityList = pm.queryIntentActivities(
					shareIntent,0);
			for (final ResolveInfo app : activityList) {
				if ((app.activityInfo.name).contains("facebook")) {
					final ActivityInfo activity = app.activityInfo;
					final ComponentName name = new ComponentName(
							activity.applicationInfo.packageName, activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					shareIntent.setComponent(name);
					startActivity(shareIntent);
					found = true;
					break;
				}
			}
			// If no such activity is found, nothing is started and only the toast appears.
			if (!found)
				Toast.makeText(this, R.string.please_install_facebook,
						Toast.LENGTH_LONG).show();
			break;

		case R.id.menu_item_receipt_editor:
			explicitIntent = new Intent(this, ReceiptEditor.class);
			startActivity(explicitIntent);
			finish();
			break;
		case R.id.menu_item_application_tutorial:
			// Opens the tutorial video through a vnd.youtube URI built from the video id string.
			String video_url_scheme = "vnd.youtube://"
					+ getString(R.string.youtube_video_id);
			Uri uri = Uri.parse(video_url_scheme);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onDestroy() {
		// Closes the connection that onCreate opened.
		mdb.close();
		super.onDestroy();
	}
}
