/*
 * Shows a table of dealers that have unpaid totals, read from a local SQLite database. Each row
 * links to an edit screen and offers email and SMS actions. onCreate opens the database, sets the
 * layout and finds the table before the first call to build_stockers_list, which needs both mdb
 * and stockers_tablelist. Typing in the search field rebuilds the table with a LIKE filter. The
 * options menu opens other screens, most of them finishing this one, and onDestroy closes the
 * database.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity holding one database handle for its lifetime; every query in the list builder and the
 * click handlers goes through mdb.
 */
public class StockersList extends Activity {

	TableLayout stockers_tablelist;
	EditText search_keyword;
	/**
	 * Stays null until onCreate opens the database, which is why onDestroy checks it before
	 * closing.
	 */
	SQLiteDatabase mdb=null;
	/**
	 * Keys are the generated view ids of the edit cells and values are dealer ids from column 0,
	 * so the single click handler can recover which dealer a tapped cell belongs to. Entries are
	 * added on every rebuild and never cleared.
	 */
	Map<Integer, String> dealer_id_list = new HashMap<Integer, String>();
	
	/**
	 * The filter is appended as raw SQL after the join condition, so it must be empty or start
	 * with " and". The cursor columns are read by position below: 0 id, 1 name, 2 email, 3
	 * telephone, 4 address, 5 total.
	 */
	public void build_stockers_list(String filter){


		String stockers_sql = "SELECT dealer.id, dealer.name, dealer.email,dealer.telephone,dealer.address, total from " +
				"dealer,stockers_list_unpaid where dealer.id=stockers_list_unpaid.dealer_id  "+filter;

		Cursor stockers_ref = mdb.rawQuery(stockers_sql, null);

		// remove old rows first before filling the table with new data
		while(stockers_tablelist.getChildAt(0)!=this.findViewById(R.id.stockers_list_header_tablerow_view))
			stockers_tablelist.removeViewAt(0);


		// Each result row becomes one TableRow appended after the header, so rows appear in query
		// order.
		while(stockers_ref.moveToNext()){
			TableRow stockers_row = new TableRow(this);
			// A sum of 60 matches the six cells added below, each given a weight of 10.
			stockers_row.setWeightSum(60);
			stockers_row.setId(UtilityClass.generateViewId());

			// set tablerow margins
			TableRow.LayoutParams tbRowLP = 	new TableRow.LayoutParams();
			// setMargins takes pixels, so spacing varies with screen density.
			tbRowLP.setMargins(0, 50, 0, 50);
			stockers_row.setLayoutParams(tbRowLP);

			TextView edit_stockers_btn = new TextView(this);
			// this button will be referenced from within the onclick listener
			int btn_id = UtilityClass.generateViewId();
			edit_stockers_btn.setId(btn_id);
			// add the stockers id to a list for later use
			dealer_id_list.put(btn_id, stockers_ref.getString(0));
			edit_stockers_btn.setText(R.string.edit);
			edit_stockers_btn.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			// set stockers button onclick listener
			edit_stockers_btn.setOnClickListener(new View.OnClickListener() {	

				@Override
				public void onClick(View v) {
					// add some user interaction feedback
					UtilityClass.blink(v);
					Intent edit_stockers_intent = new Intent(StockersList.this, StocksRegister.class);
					// The dealer id is looked up from the tapped view's id rather than captured,
					// and passed as a string extra. finish() removes this list from the back
					// stack.
					edit_stockers_intent.putExtra("dealer_id",dealer_id_list.get(v.getId()));
					startActivity(edit_stockers_intent);
					finish();
				}
			});

			TextView stockers_name = new TextView(this);
			stockers_name.setText(stockers_ref.getString(1));
			stockers_name.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			stockers_name.setGravity(Gravity.CENTER);

			TextView stockers_email = new TextView(this);
			stockers_email.setGravity(Gravity.CENTER);
			stockers_email.setText(stockers_ref.getString(2));
			stockers_email.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			// set email button onclick listener
			stockers_email.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// add some user interaction feedback
					UtilityClass.blink(v);
					// The address is the cell's own displayed text, which is column 2 of the
					// query.
					String email_address = ((TextView)v).getText().toString();
					// fetch the custom message
					Cursor custom_message_ref = mdb.rawQuery("select settings.app_value from settings where settings.name='custom_message_to_dealer' ", null);
					String custom_message_to_dealer = "";
					// If several settings rows match, the last one wins; if none match, an empty
					// message is sent.
					while(custom_message_ref.moveToNext())
						custom_message_to_dealer = custom_message_ref.getString(0);
					custom_message_ref.close();
					UtilityClass.email_results(StockersList.this, custom_message_to_dealer, email_address);
				}
			});
			TextView stockers_sms = new TextView(this);
			stockers_sms.setGravity(Gravity.CENTER);
			stockers_sms.setText(stockers_ref.getString(3));
			stockers_sms.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			// set sms button onclick listener
			stockers_sms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// add some user interaction feedback
					UtilityClass.blink(v);
					// The phone number is read from the cell's displayed text (column 3), the same
					// way the email handler reads its address.
					String phone_number = ((TextView)v).getText().toString();
					// fetch the custom message
					Cursor custom_message_ref = mdb.rawQuery("select settings.app_value from settings where settings.name='custom_message_to_dealer' ", null);
					String custom_message_to_dealer = "";
					// Same lookup as the email handler: the last matching row wins, and an empty
					// string is used when the setting is absent.
					while(custom_message_ref.moveToNext())
						custom_message_to_dealer = custom_message_ref.getString(0);
					custom_message_ref.close();
					UtilityClass.sms_results(StockersList.this, custom_message_to_dealer, phone_number);
				}
			});
			TextView stockers_address = new TextView(this);
			stockers_address.setText(stockers_ref.getString(4));
			stockers_address.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			stockers_address.setGravity(Gravity.CENTER);
			TextView stockers_total = new TextView(this);
			stockers_total.setGravity(Gravity.CENTER);
			stockers_total.setText(stockers_ref.getString(5));
			stockers_total.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 10));
			edit_stockers_btn.setGravity(Gravity.CENTER);

			// The order of addView calls fixes the column order: edit, name, email, phone,
			// address, total.
			stockers_row.addView(edit_stockers_btn);
			stockers_row.addView(stockers_name);
			stockers_row.addView(stockers_email);
			stockers_row.addView(stockers_sms);
			stockers_row.addView(stockers_address);
			stockers_row.addView(stockers_total);

			stockers_tablelist.addView(stockers_row);
		}
		stockers_ref.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// open or create database
		String sqlDatabaseFile = this.getFilesDir()+File.separator+"LEBPOS/cashier.sqlite3";
		try{
			mdb = SQLiteDatabase.openOrCreateDatabase(sqlDatabaseFile, null);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
			// On failure the method returns before setContentView, so no layout, ads or list are
			// set up.
			return;
		}

		setContentView(R.layout.stockers_list);
		// Look up the AdView as a resource and load a request.		
		AdView adView = this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		stockers_tablelist = findViewById(R.id.stockers_tablelist);
		
		// build stockers list
		build_stockers_list("");

		search_keyword = findViewById(R.id.search_keyword);

		search_keyword.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// get the search keyword
				String keyword = s.toString();
				// escape quotes so the keyword stays inside the SQL string literal
				String safe_keyword = keyword.replace("'", "''");
				// Keeps only child 0, the header, because build_stockers_list clears only the
				// views placed before the header and appends new rows after it. Without this, each
				// keystroke would stack a new copy of the rows under the old ones.
				stockers_tablelist.removeViews(1, stockers_tablelist.getChildCount()-1);
				String to_add = "";
				// Filtering starts only above two characters. For example, "ab" rebuilds the full
				// list, while "abc" keeps dealers whose name, email or telephone contains "abc".
				if(keyword.length()>2)
					to_add = " and (dealer.name like '%"+safe_keyword+"%' or dealer.email like '%"+safe_keyword+"%' or dealer.telephone like '%"+safe_keyword+"%') ";
				build_stockers_list(to_add);
			}

		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.application_menu,menu);
		// Returning true makes the inflated menu visible.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
	
		switch(menu_item.getItemId()){

		case R.id.menu_item_about:
		{
			UtilityClass.messageBox(this, R.string.about_message);
			break;
		}
		case R.id.menu_item_application_tutorial:
		{
			// Opens the tutorial through the vnd.youtube URI scheme, using a video id stored in
			// resources.
			String video_uri = "vnd.youtube://"+ getString(R.string.youtube_video_id);
			Intent vdo_intent = new Intent(Intent.ACTION_VIEW,Uri.parse(video_uri));
			startActivity(vdo_intent);
			break;
		}
		case R.id.menu_item_our_apps:
		{
			startActivity(new Intent(this,OtherApps.class));
			finish();
			break;
		}
		case R.id.menu_item_share:
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.this_app_download_url) );

			PackageManager pm = this.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);
			
			boolean is_facebook_installed = false;
			
			// Scans the activities that accept a plain-text send. The first whose class name
			// contains "facebook" is targeted explicitly and started, and the loop stops there. If
			// none matches, the toast below is shown instead.
			for(ResolveInfo app:activities){
				if (app.activityInfo.name.contains("facebook")) {
					is_facebook_installed = true;
					ActivityInfo facebook_activity= app.activityInfo;
					ComponentName facebook_name = new ComponentName(
							facebook_activity.applicationInfo.packageName, facebook_activity.name);
					sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					sendIntent.setComponent(facebook_name);
					this.startActivity(sendIntent);
					break;
				}
			}
			if(!is_facebook_installed)
				Toast.makeText(this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();
			
			break;
		}

		case R.id.menu_item_settings:
		{
			Intent settings_intent = new Intent(this, ApplicationSettings.class);
			startActivity(settings_intent);
			finish();
			break;
		}
		case R.id.menu_item_cash_register:
		{
			Intent cash_register_intent = new Intent(this,CashRegister.class);
			startActivity(cash_register_intent);
			finish();
			break;
		}
		case R.id.menu_item_open_dealer_stock_profile:
		{
			Intent all_dealers_stock_info_intent = new Intent(this,OpenDealerStockProfile.class);
			startActivity(all_dealers_stock_info_intent);
			finish();
			break;
		}
		case R.id.menu_item_installmenters_list:
		{
			Intent installmenters_list_intent = new Intent(this,InstallmentersList.class);
			startActivity(installmenters_list_intent);
			finish();
			break;
		}		
		case R.id.menu_item_dealer_details_editor:
		{
			Intent dealer_details_editor_intent = new Intent(this,DealerDetailsEditor.class);
			startActivity(dealer_details_editor_intent);
			finish();
			break;
		}
		case R.id.menu_item_progress_graph_report:
		{
			Intent progress_plot_intent = new Intent(this,ProgressPlot.class);
			startActivity(progress_plot_intent);
			finish();
			break;
		}
		case R.id.menu_item_daily_report:
		{
			startActivity(new Intent(this, DailyIncomeReport.class));
			finish();
			break;
		}
		case R.id.menu_item_receipt_editor:
		{
			Intent receipt_editor_intent = new Intent(this,ReceiptEditor.class);
			startActivity(receipt_editor_intent);
			finish();
			break;
		}
		case R.id.menu_item_update_barcode_number:
		{
			Intent update_barcode_number_intent = new Intent(this,UpdateBarcodeNumber.class);
			startActivity(update_barcode_number_intent);
			finish();
			break;
		}
		default: // do nothing, just break the switch conditions

		}
		// Every branch falls through to the superclass call, so its return value is what the
		// framework receives.
		return super.onOptionsItemSelected(menu_item);
	}

	@Override
	protected void onDestroy() {
		// Closes the handle opened in onCreate, which stays null when opening failed.
		if (mdb != null) mdb.close();
		super.onDestroy();
	}
}
