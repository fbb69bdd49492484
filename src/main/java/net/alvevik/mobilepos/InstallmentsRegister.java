/*
 * Shows one dealer's unpaid installment plans as table rows, one row per plan, with a running
 * total of unpaid amounts shown below the table. lookup_installment_profile rebuilds the rows from
 * the database and fills three maps keyed by each row's generated view id. The per-row dialog and
 * the two bulk buttons later read those maps to find the plan behind a row and its amount.
 * Deleting a plan or marking it paid updates the database, the maps, the total and the table
 * together, without reloading. The database handle opened in onCreate serves every query and is
 * closed in onDestroy.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InstallmentsRegister extends Activity {
	/**
	 * Child 0 of this table survives every clear, because the loops remove from index 1 onward, so
	 * it acts as a header and plan rows start at index 1.
	 */
	TableLayout installment_register_tablelist;
	SQLiteDatabase mdb = null;
	Button add_item_Button;
	EditText barcode_number_EditText;
	TextView display_total_installment_textview;
	Button delete_all_items_from_installment_profile_btn,
			move_all_items_to_paid_btn;

	/**
	 * Row view id to installment_plan_id; the row dialog finds its plan with v.getId(), and the
	 * bulk buttons treat an empty map as an empty table.
	 */
	Map<Integer, Integer> dealer_installment_records = new HashMap<Integer, Integer>();
	/**
	 * Row view id to the item's price at request; filled and emptied in step with the other two
	 * maps.
	 */
	Map<Integer, Double> dealer_installment_record_price_at_request = new HashMap<Integer, Double>();
	/**
	 * Row view id to that plan's summed unpaid installments; this amount is subtracted from
	 * installment_total_due when the row is deleted or paid.
	 */
	Map<Integer, Double> dealer_installment_amount = new HashMap<Integer, Double>();
	/**
	 * Sum of the amounts for the rows currently shown; reset to 0 by each lookup and by both bulk
	 * actions.
	 */
	double installment_total_due = 0.0;
	/**
	 * Dealer id taken from the launching intent; the insert in
	 * add_item_barcode_to_installment_profile uses this field.
	 */
	String dealer_id = "";

	/**
	 * Rebuilds the plan rows for dealer_id from the database and updates the total label; it reads
	 * the shared mdb and adds entries to the three maps for each new row.
	 */
	public void lookup_installment_profile(String dealer_id) {
		// The total is rebuilt from scratch because every unpaid plan is summed again below.
		installment_total_due = 0;
		while (installment_register_tablelist.getChildAt(1) != null)
			installment_register_tablelist.removeViewAt(1);

		// Joins each plan with its installments, keeps only unpaid ones and groups by plan, so
		// column 3 is that plan's unpaid sum; plans with no unpaid installments produce no row,
		// and columns 0-4 are plan id, barcode, price, sum and date.
		String query = "select installment_plan_id, item_barcode, price_at_request, sum(installment_amount), request_date from dealer_installment_plans,single_installment where dealer_installment_plans.dealer_id = ?"
				+ " and installment_plan_id=installment_plan_id_fk and is_paid=0 group by installment_plan_id order by request_date, item_barcode";

		Cursor mcursor = mdb.rawQuery(query, new String[] { dealer_id });
		// With no unpaid plans a toast is shown and the method returns; the total stays 0 but the
		// label is not rewritten here.
		if (mcursor.getCount() == 0) {
			mcursor.close();
			Toast.makeText(this,
					R.string.this_dealer_has_an_empty_installements_profile,
					Toast.LENGTH_LONG).show();
			return;
		}

		while (mcursor.moveToNext()) {
			// Description lookup for each plan; it stays empty if the barcode has no item row, and
			// the last row wins if several match.
			String item_query = "select description from item where barcodenumber=?";
			Cursor item_mcursor = mdb.rawQuery(item_query,
					new String[] { String.valueOf(mcursor.getString(1)) });
			String item_description = "";
			while (item_mcursor.moveToNext())
				item_description = item_mcursor.getString(0);
			item_mcursor.close();

			double price_at_time_of_request = mcursor.getDouble(2);
			double installment_total_due_double = mcursor.getDouble(3);
			// Running sum, e.g. plans owing 120.5 and 80 give a total of 200.5.
			installment_total_due += installment_total_due_double;
			String request_date = mcursor.getString(4);

			TableRow row = new TableRow(this);
			row.setWeightSum(100);
			// The fresh view id ties this row to its plan: it is the key in all three maps, and
			// the click listener reads it back through v.getId().
			int id = UtilityClass.generateViewId();
			row.setId(id);
			row.setPadding(0, 0, 0, 10);
			TableRow.LayoutParams param = new TableRow.LayoutParams();
			param.setMargins(0, 0, 0, 10);
			row.setLayoutParams(param);
			
			int plan_id = mcursor.getInt(0);
			dealer_installment_records.put(id, plan_id);
			dealer_installment_record_price_at_request.put(id,
					price_at_time_of_request);
			dealer_installment_amount.put(id, installment_total_due_double);

			// This cell only shows the edit label; the click listener sits on the whole row.
			TextView manage_this_record_txtview = new TextView(this);
			manage_this_record_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			manage_this_record_txtview.setText(R.string.edit);
			row.addView(manage_this_record_txtview, 0);

			TextView barcode_txtview = new TextView(this);
			barcode_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			barcode_txtview.setText(mcursor.getString(1));
			row.addView(barcode_txtview, 1);

			TextView item_description_txtview = new TextView(this);
			item_description_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			item_description_txtview.setText(item_description);
			row.addView(item_description_txtview, 2);

			TextView price_at_request_txtview = new TextView(this);
			price_at_request_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			// Price and sum are shown as the cursor's raw strings, with no formatting.
			price_at_request_txtview.setText(mcursor.getString(2));
			row.addView(price_at_request_txtview, 3);

			TextView installment_amount_due_txtview = new TextView(this);
			installment_amount_due_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			installment_amount_due_txtview.setText(mcursor.getString(3));
			row.addView(installment_amount_due_txtview, 4);

			TextView item_request_date_txtview = new TextView(this);
			item_request_date_txtview.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 25));
			item_request_date_txtview.setText(request_date);
			row.addView(item_request_date_txtview, 5);

			// Opens a dialog offering delete, move to paid or edit for the plan behind the clicked
			// row v.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(
							InstallmentsRegister.this);
					alert_builder.setTitle(R.string.important);
					alert_builder.setMessage(R.string.what_do_you_want_to_do_with_this_installment_plan);
					alert_builder.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UtilityClass.blink(v);
									// The plan id must be read from the map before the entries are
									// removed below; the same row's amount is then subtracted so
									// the total matches the rows left.
									String query = "Delete from dealer_installment_plans where installment_plan_id="
											+ dealer_installment_records.get(v
													.getId());
									mdb.execSQL(query);
									installment_total_due -= dealer_installment_amount
											.get(v.getId());
									dealer_installment_record_price_at_request
											.remove(v.getId());
									dealer_installment_records.remove(v.getId());
									dealer_installment_amount.remove(v.getId());
									installment_register_tablelist
											.removeView(v);

									display_total_installment_textview
											.setText(getString(R.string.total_installment) + " "
													+ installment_total_due);
								}
							});
					alert_builder.setNegativeButton(R.string.move_to_paid,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Marks every installment of this plan paid; the plan row
									// stays in the database but no longer matches is_paid=0 in
									// later lookups.
									String query = "update single_installment set is_paid=1 where installment_plan_id_fk="
											+ dealer_installment_records.get(v
													.getId());
									mdb.execSQL(query);

									// Total, maps and table are updated in memory exactly as for
									// delete, so the screen changes without a reload.
									installment_total_due -= dealer_installment_amount
											.get(v.getId());
									dealer_installment_record_price_at_request
											.remove(v.getId());
									dealer_installment_records.remove(v.getId());
									installment_register_tablelist
											.removeView(v);
									dealer_installment_amount.remove(v.getId());

									display_total_installment_textview
											.setText(getString(R.string.total_installment) + " "
													+ installment_total_due);
								}
							});
					alert_builder.setNeutralButton(R.string.edit_single_installment,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Passes the selected plan id to SingleInstallmentEditor under
									// the extra "installment_plan_id".
									int selected_installment_plan_id = dealer_installment_records
											.get(v.getId());
									Intent intent = new Intent(
											InstallmentsRegister.this,
											SingleInstallmentEditor.class);
									intent.putExtra("installment_plan_id",
											selected_installment_plan_id);
									startActivity(intent);
								}
							});

					AlertDialog alert = alert_builder.create();
					alert.show();

				}
			});

			installment_register_tablelist.addView(row);
		}
		mcursor.close();

		// The label shows the total only after every row has been added.
		display_total_installment_textview
				.setText(getString(R.string.total_installment) + " "
						+ installment_total_due);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same database file as the other screens, under the app's files directory;
		// openOrCreateDatabase creates the file if it is missing.
		String phoneDatabase = getFilesDir() + File.separator
				+ "LEBPOS/cashier.sqlite3";
		try {
			mdb = SQLiteDatabase.openOrCreateDatabase(phoneDatabase, null);
			mdb.rawQuery("PRAGMA foreign_keys = ON;", null);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file,
					Toast.LENGTH_LONG).show();
			// On failure the method returns before setContentView, so no views are bound and no
			// listeners are set.
			return;
		}

		setContentView(R.layout.installments_register);

		AdView mAdView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		installment_register_tablelist = findViewById(R.id.installment_register_tablelist);
		add_item_Button = findViewById(R.id.add_item_btn);
		barcode_number_EditText = findViewById(R.id.barcode_number_edittext);
		display_total_installment_textview = findViewById(R.id.display_total_installment_textview);
		delete_all_items_from_installment_profile_btn = findViewById(R.id.delete_all_items_from_installment_profile_btn);
		move_all_items_to_paid_btn = findViewById(R.id.move_all_items_to_paid_btn);

		Intent intent = getIntent();
		// OpenDealerStockProfile puts the dealer id as a String, so it is read with
		// getStringExtra.
		String dealer_id = intent.getStringExtra("dealer_id");
		this.dealer_id = dealer_id;

		// Rows and maps are filled before the bulk buttons are wired, so their empty check sees
		// the loaded plans.
		lookup_installment_profile(dealer_id);
		delete_all_items_from_installment_profile_btn
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("clicks delete all","delete all");
						// An empty map means no plan rows are shown, so there is nothing to
						// delete.
						if (dealer_installment_records.isEmpty()) {
							Toast.makeText(
									InstallmentsRegister.this,
									R.string.there_is_nothing_to_do,
									Toast.LENGTH_LONG).show();
							return;
						}
						AlertDialog.Builder alert_builder = new AlertDialog.Builder(
								InstallmentsRegister.this);
						alert_builder.setTitle(R.string.important);
						alert_builder
								.setMessage(R.string.are_you_sure_you_want_to_delete_all_items_from_this_installment_profile);
						alert_builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Rows are removed first, keeping the header; the maps are
										// still intact here and supply the plan ids below.
										while (installment_register_tablelist
												.getChildAt(1) != null)
											installment_register_tablelist
													.removeViewAt(1);
										Iterator<Map.Entry<Integer, Integer>> iterator = dealer_installment_records
												.entrySet().iterator();
										String delete_query_where_clause = "";
										while (iterator.hasNext()) {
											Map.Entry<Integer, Integer> row = iterator
													.next();
											Integer record_id = row.getValue();
											// Builds a chain of " or installment_plan_id=N"
											// terms. For plans 3 and 7 this gives
											// "installment_plan_id=-1 or installment_plan_id=3 or
											// installment_plan_id=7". The leading -1 term lets the
											// clause stay valid even when no terms follow.
											delete_query_where_clause += " or installment_plan_id="
													+ record_id;
										}
										String query = "Delete from dealer_installment_plans where installment_plan_id=-1 "
												+ delete_query_where_clause;
										Log.e("delete query", query);
										mdb.execSQL(query);
										// Maps and total are cleared only after the SQL runs, so
										// later clicks see an empty profile and show the
										// nothing-to-do toast.
										dealer_installment_records.clear();
										dealer_installment_record_price_at_request
												.clear();
										dealer_installment_amount.clear();
										installment_total_due = 0;
										display_total_installment_textview
												.setText(getString(R.string.total_installment) + " "
														+ installment_total_due);
									}
								});
						alert_builder.setNeutralButton(R.string.no, null);
						alert_builder.show();
					}
				});

		move_all_items_to_paid_btn
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("clicks move all","move all");
						// Same empty check as the delete-all button.
						if (dealer_installment_records.isEmpty()) {
							Toast.makeText(
									InstallmentsRegister.this,
									R.string.there_is_nothing_to_do,
									Toast.LENGTH_LONG).show();
							return;
						}
						AlertDialog.Builder alert_builder = new AlertDialog.Builder(
								InstallmentsRegister.this);
						alert_builder.setTitle(R.string.important);
						alert_builder
								.setMessage(R.string.are_you_sure_you_want_to_move_all_items_from_this_installment_profile_to_paid);
						alert_builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// As in delete all, the header row at index 0 is kept.
										while (installment_register_tablelist
												.getChildAt(1) != null)
											installment_register_tablelist
													.removeViewAt(1);
										Iterator<Map.Entry<Integer, Integer>> iterator = dealer_installment_records
												.entrySet().iterator();
										String update_query_where_clause = "";
										while (iterator.hasNext()) {
											Map.Entry<Integer, Integer> row = iterator
													.next();
											Integer record_id = row.getValue();
											update_query_where_clause += " or installment_plan_id_fk="
													+ record_id;
										}
										// As Move to paid does for one plan: every installment
										// of each plan shown is marked paid.
										String query = "update single_installment set is_paid=1 where installment_plan_id_fk=-1 "
												+ update_query_where_clause;
										mdb.execSQL(query);
										// Clearing these maps makes the screen consistent with a
										// lookup that would now find no unpaid plans.
										dealer_installment_records.clear();
										dealer_installment_record_price_at_request
												.clear();
										dealer_installment_amount.clear();
										installment_total_due = 0;
										display_total_installment_textview
												.setText(getString(R.string.total_installment) + " "
														+ installment_total_due);
										
									}
								});
						alert_builder.setNeutralButton(R.string.no, null);
						alert_builder.show();
						
						
					}
				});

	}

	/**
	 * Finds the item's purchase price by barcode and inserts dealer, barcode and price into
	 * dealer_barcode, then reloads the list; the insert uses the field this.dealer_id, while the
	 * parameter is used only for the reload.
	 */
	public void add_item_barcode_to_installment_profile(
			String barcode_number, String dealer_id) {
		String query = "select PurchasePrice as purchase_price from item where BarcodeNumber=? limit 1";
		Cursor mcursor = mdb.rawQuery(query,
				new String[] { String.valueOf(barcode_number) });

		// An unknown barcode shows an error toast and inserts nothing.
		if (mcursor.getCount() == 0) {
			mcursor.close();
			Toast.makeText(this, R.string.error_barcode_number_not_defined,
					Toast.LENGTH_LONG).show();
			return;
		}
		double price_at_request = 0.0;
		while (mcursor.moveToNext())
			price_at_request = mcursor.getDouble(0);
		mcursor.close();

		// The price is put into the SQL text through Double's string form, e.g. 12.5 gives "values
		// (?,?,12.5)", while dealer id and barcode are bound parameters.
		String insert_into_query = "insert into dealer_barcode(dealer_id,item_barcode,price_at_request) values ("
				+ "?,"
				+ "?,"
				+ price_at_request + ")";

		mdb.execSQL(insert_into_query,
				new Object[] { this.dealer_id, String.valueOf(barcode_number) });
		lookup_installment_profile(dealer_id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.application_menu, menu);
		return true;
	}

	/**
	 * Most items start another screen and finish this one; about, tutorial, our apps and share
	 * keep this screen open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_about:
			UtilityClass.messageBox(this,R.string.about_message);
			break;
		case R.id.menu_item_application_tutorial:
			// Builds a vnd.youtube URI from the video id string resource and opens it with
			// ACTION_VIEW.
			String youtube_video_url="vnd.youtube://" + getString(R.string.youtube_video_id);
			startActivity(new Intent(
					android.content.Intent.ACTION_VIEW, 
					Uri.parse(youtube_video_url)));
			break;
		case R.id.menu_item_cash_register:
			startActivity(new Intent(this, CashRegister.class));
			finish();
			break;
		case R.id.menu_item_daily_report:
			startActivity(new Intent(this, DailyIncomeReport.class));
			finish();
			break;
		case R.id.menu_item_dealer_details_editor:
			startActivity(new Intent(this, DealerDetailsEditor.class));
			finish();
			break;
		case R.id.menu_item_export_database:
			startActivity(new Intent(this, ExportDatabase.class));
			finish();
			break;
		case R.id.menu_item_import_database:
			startActivity(new Intent(this, ImportDatabase.class));
			finish();
			break;
		case R.id.menu_item_installmenters_list:
			startActivity(new Intent(this, InstallmentersList.class));
			finish();
			break;
		case R.id.menu_item_open_dealer_stock_profile:
			startActivity(new Intent(this, OpenDealerStockProfile.class));
			finish();
			break;
		case R.id.menu_item_our_apps:
			startActivity(new Intent(this, OtherApps.class));
			break;
		case R.id.menu_item_progress_graph_report:
			startActivity(new Intent(this, ProgressPlot.class));
			finish();
			break;
		case R.id.menu_item_receipt_editor:
			startActivity(new Intent(this, ReceiptEditor.class));
			finish();
			break;
		case R.id.menu_item_settings:
			startActivity(new Intent(this, ApplicationSettings.class));
			finish();
			break;
		case R.id.menu_item_share:
			// Looks among the activities that accept a text/plain send for the first whose class
			// name contains "facebook", and launches it directly with the download URL as the
			// text; if none matches, a toast is shown.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.this_app_download_url));
			PackageManager pm = getPackageManager();
			List<ResolveInfo> appsList = pm.queryIntentActivities(shareIntent,0);
			boolean facebookInstalled=false;
			for (ResolveInfo info : appsList) {
				if (info.activityInfo.name.contains("facebook")) {
					ActivityInfo activity = info.activityInfo;
					ComponentName name = new ComponentName(
							activity.applicationInfo.packageName,activity.name);
					shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					shareIntent.setComponent(name);
					startActivity(shareIntent);
					facebookInstalled=true;
					break;
				}
			}
			if(!facebookInstalled)
				Toast.makeText(this, R.string.please_install_facebook,Toast.LENGTH_LONG).show();
			break;
		case R.id.menu_item_stockers_list:
			startActivity(new Intent(this, StockersList.class));
			finish();
			break;
		case R.id.menu_item_update_barcode_number:
			startActivity(new Intent(this, UpdateBarcodeNumber.class));
			finish();
			break;
		default:
			break;
		}
		// The super result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// mdb is null when opening failed in onCreate, hence the check.
		if (mdb != null) mdb.close();
		super.onDestroy();
	}

}
