/*
 * Lets the user enter a dealer's email and pick a profile type, then opens the matching screen for
 * that dealer. The spinner's position is stored in profile_type_to_open as it changes. The button
 * first checks the form and the email format, then finds the dealer by email and starts one of
 * three activities with the dealer's id, name and email as extras. The database opened in onCreate
 * is used only for that lookup and is closed in onDestroy.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.List;

public class OpenDealerStockProfile extends Activity {
	Button open_dealer_stock_profile_button;
	EditText dealer_email_edittext;
	Spinner profile_type_spinner;
	
	/**
	 * Spinner position: 0 opens StocksRegister, 1 InstallmentPlanner, 2 InstallmentsRegister; it
	 * starts at 0 until a selection callback arrives.
	 */
	int profile_type_to_open=0;
	
	SQLiteDatabase mdb = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_dealer_stock_profile);
		 
		dealer_email_edittext = findViewById(R.id.dealer_email_edittext);
		open_dealer_stock_profile_button = findViewById(R.id.open_dealer_stock_profile_button);
		
		// Same database file as InstallmentsRegister, so a dealer found here has the id that
		// screen queries by.
		String phoneDatabase = getFilesDir() + File.separator
				+ "LEBPOS/cashier.sqlite3";
		try {
			mdb = SQLiteDatabase.openOrCreateDatabase(phoneDatabase, null);

		} 
		catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
			// On failure the layout is already set, but the ad, spinner listener and button
			// listener are not.
			return;
		}

		AdView mAdView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		 
		profile_type_spinner = findViewById(R.id.profile_type_spinner);
		profile_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the position is stored; the choice is read when the button is clicked.
				profile_type_to_open=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		open_dealer_stock_profile_button
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returns early when UtilityClass.isFormCompleted reports the email field
						// incomplete; otherwise the field text is then checked with
						// UtilityClass.isValidEmail.
						if(!UtilityClass.isFormCompleted(OpenDealerStockProfile.this,R.id.dealer_email_edittext,R.string.dealer_email_address))
							return;
						String dealer_email=dealer_email_edittext.getText().toString();
						
						if(!UtilityClass.isValidEmail(dealer_email)){
							Toast.makeText(
									OpenDealerStockProfile.this,	R.string.error_invalid_email_address,
									Toast.LENGTH_SHORT).show();
							return;
						}
						// At most one dealer per email; limit 1 keeps the first match.
						String query = "select dealer.id,dealer.name from dealer where dealer.email=? limit 1 ;";
						Cursor mcursor=mdb.rawQuery(query, new String[] { dealer_email });

						// An unknown email shows an error toast and opens nothing.
						if(mcursor.getCount()==0){
							mcursor.close();
							Toast.makeText(
									OpenDealerStockProfile.this,	R.string.error_dealer_does_not_exist,
									Toast.LENGTH_SHORT).show();
							return;
						}
						String dealer_id="";
						String dealer_name="";
						// The loop runs at most once because of limit 1, leaving the matched
						// dealer's id and name.
						while( mcursor.moveToNext()){
							dealer_id=mcursor.getString(0);
							dealer_name=mcursor.getString(1);
						}
						mcursor.close();
						Intent intent=new Intent();
						// Maps the stored spinner position to the screen to open, as listed at
						// profile_type_to_open.
						switch (profile_type_to_open) {
						case 0:
							intent =new Intent(OpenDealerStockProfile.this,StocksRegister.class);
							break;
						case 1:
							intent =new Intent(OpenDealerStockProfile.this,InstallmentPlanner.class);
							break;
						case 2:
							intent =new Intent(OpenDealerStockProfile.this,InstallmentsRegister.class);
							break;
						default:
							break;
						}
						// dealer_id is passed as a String; InstallmentsRegister reads it with
						// getStringExtra and binds it in its plan query.
						intent.putExtra("dealer_id", dealer_id);
						intent.putExtra("dealer_name", dealer_name);
						intent.putExtra("dealer_email", dealer_email);
						OpenDealerStockProfile.this.startActivity(intent);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.application_menu, menu);
		return true;
	}

	/**
	 * Unlike InstallmentsRegister, the our-apps item also finishes this screen; about, tutorial
	 * and share keep it open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_about:
			UtilityClass.messageBox(this,R.string.about_message);
			break;
		case R.id.menu_item_application_tutorial:
			// Opens the tutorial video through a vnd.youtube URI built from the video id string
			// resource.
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
		case R.id.menu_item_our_apps:
			startActivity(new Intent(this, OtherApps.class));
			finish();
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
			// Launches the first text/plain send activity whose class name contains "facebook",
			// with the download URL as the text, or shows a toast when none matches.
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
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// mdb stays null if opening the database threw in onCreate.
		if (mdb != null) mdb.close();
		super.onDestroy();
	}
}
