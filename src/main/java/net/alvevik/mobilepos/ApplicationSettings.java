/*
 * Lets the user edit one stored text setting, the custom message to dealer, kept as a name/value
 * row in the settings table of the app's SQLite database. onCreate opens the database under the
 * files directory, builds the layout and ad banner, wires the save button, then calls
 * load_settings to fill the text field. Saving writes the field back and returns to the cash
 * register screen. The options menu, the back key and the save button each lead to another
 * activity, mostly finishing this one, and onDestroy closes the database handle opened in
 * onCreate.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class ApplicationSettings extends Activity {
	
	/**
	 * Opened in onCreate and closed in onDestroy; it stays null if opening fails, which onDestroy
	 * checks for.
	 */
	SQLiteDatabase mdb	= null;
	
	EditText custom_message_to_dealer_edittext;
	Button save_settings_button;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		
		//open database connection
		String databasefn	= this.getFilesDir()
							+File.separator
							+ "LEBPOS/cashier.sqlite3";
		// If opening fails, a toast is shown and onCreate returns before the layout, widgets and
		// listeners are set up.
		try{
			mdb = SQLiteDatabase.openOrCreateDatabase(databasefn, null);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
			return;
		}

		setContentView(R.layout.application_settings);
		
		//setup the admob object
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		//setup widgets
		custom_message_to_dealer_edittext 	= findViewById(R.id.custom_message_to_dealer_edittext);
		save_settings_button				= findViewById(R.id.save_settings_button);
		
		// Save writes the field first, then opens the cash register and finishes this screen so
		// that back does not return here.
		save_settings_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save_settings();
				Intent intent = new Intent(ApplicationSettings.this, CashRegister.class);
				startActivity(intent);
				ApplicationSettings.this.finish();
			}
		});
		
		// Must run after the widgets are looked up, because load_settings writes into the edit
		// text.
		load_settings();

	}
	
	/**
	 * Scans every settings row and copies the value of the row named custom_message_to_dealer,
	 * compared case-insensitively; other names are ignored, and with no matching row the field
	 * keeps its layout text.
	 */
	private void load_settings() {
		String query	= "select name,app_value from settings";
		Cursor mc		= mdb.rawQuery(query, null);
		
		while(mc.moveToNext()) {
			String name		= mc.getString(0);
			String value	= mc.getString(1);
			
			if(name.equalsIgnoreCase("custom_message_to_dealer"))
				custom_message_to_dealer_edittext.setText(value);
		}
		mc.close();
	}
	
	/**
	 * Only updates an existing row: if no row named custom_message_to_dealer exists, the UPDATE
	 * matches nothing and nothing is stored. The field text goes in as a bound argument, not as
	 * part of the SQL string.
	 */
	public void save_settings() {
		String sql	= "update settings set app_value=?"
					+ " where name='custom_message_to_dealer';";
		
		mdb.execSQL(sql, new Object[] { custom_message_to_dealer_edittext.getText().toString() });
		
	}
	
	// Inflates the application menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.application_menu, menu);
		return true;
	}
	
	// This method is called when any item in the action is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each navigation case starts its target and, unless noted, finishes this screen; the
		// result of super is returned for every item.
		switch (item.getItemId()) {
		
		case R.id.menu_item_about:
			UtilityClass.messageBox(this, R.string.about_message);
			break;

		// Starts a fresh copy of this same screen and finishes the current one, so the stored
		// value is loaded again.
		case R.id.menu_item_settings:
			Intent settings_intent = new Intent(ApplicationSettings.this,
					ApplicationSettings.class);
			startActivity(settings_intent);
			finish();
			break;

		case R.id.menu_item_installmenters_list:
			Intent manage_intent = new Intent(ApplicationSettings.this,
					InstallmentersList.class);
			startActivity(manage_intent);
			finish();
			break;

		case R.id.menu_item_stockers_list:
			Intent manage_dealer_barcode_intent = new Intent(
					ApplicationSettings.this, StockersList.class);
			startActivity(manage_dealer_barcode_intent);
			finish();
			break;

		case R.id.menu_item_open_dealer_stock_profile:
			Intent view_dealer_barcode_intent = new Intent(
					ApplicationSettings.this, OpenDealerStockProfile.class);
			startActivity(view_dealer_barcode_intent);
			finish();
			break;

		case R.id.menu_item_daily_report:
			Intent daily_report_intent = new Intent(ApplicationSettings.this,
					DailyIncomeReport.class);
			startActivity(daily_report_intent);
			finish();
			break;

		case R.id.menu_item_progress_graph_report:
			Intent progress_graph_report_intent = new Intent(
					ApplicationSettings.this, ProgressPlot.class);
			startActivity(progress_graph_report_intent);
			finish();
			break;

		case R.id.menu_item_receipt_editor:
			Intent receipt_layout_intent = new Intent(ApplicationSettings.this,
					ReceiptEditor.class);
			startActivity(receipt_layout_intent);
			finish();
			break;

		case R.id.menu_item_dealer_details_editor:
			Intent dealer_details_editor_intent = new Intent(
					ApplicationSettings.this, DealerDetailsEditor.class);
			startActivity(dealer_details_editor_intent);
			finish();
			break;
			
		// Lists the activities that can receive a plain-text share of the download URL and sends
		// it to the first whose class name contains the fixed substring; if none matches, a toast
		// asks the user to install that app. This screen stays open.
		case R.id.menu_item_share:
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.this_app_download_url));
			PackageManager pm = this.getPackageManager();
			List<ResolveInfo> appsList = pm.queryIntentActivities(sendIntent, 0);
			boolean is_fb_installed = false;
			for (ResolveInfo ri : appsList) {

			    if(ri.activityInfo.name.contains("facebook")) {
			        ComponentName comp = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);

			        sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			        sendIntent.setComponent(comp);
			        startActivity(sendIntent);
			        is_fb_installed = true;
			        
			        break;
			    }
			}
			if(!is_fb_installed){
				Toast.makeText(this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();
			}
			break;
		}
		
		case R.id.menu_item_our_apps:{
			Intent web_intent	= new Intent(this,OtherApps.class);
			startActivity(web_intent);
			finish();
			break;
		}
			
		// Unlike most other items, this screen is not finished here, so back returns to it.
		case R.id.menu_item_update_barcode_number:{
			Intent intent	= new Intent(this,UpdateBarcodeNumber.class);
			startActivity(intent);
			break;
		}
			
			
		
		// Builds the URI from a fixed scheme plus the video id resource and opens it with a view
		// intent, leaving this screen open.
		case R.id.menu_item_application_tutorial:{
			String video_url	= "vnd.youtube://" + getString(R.string.youtube_video_id);
			Intent tutorial_video_intent= new Intent(Intent.ACTION_VIEW, Uri.parse(video_url));
			startActivity(tutorial_video_intent);
			break;
		}

		case R.id.menu_item_cash_register://switch to cash register
			Intent cash_register_intent = new Intent(ApplicationSettings.this, CashRegister.class);
			startActivity(cash_register_intent);
			finish();
			break;
			
			

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs the default back handling, then opens the cash register and finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, CashRegister.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Closes the database only if onCreate managed to open it.
	 */
	@Override
	public void onDestroy() {
		if (mdb != null) mdb.close();
		super.onDestroy();
	}
	

}
