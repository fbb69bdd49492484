/*
 * Shows three income totals for one calendar day: cash register receipts, paid dealer stock and
 * paid installments, each read from the app's SQLite database. onCreate sets the layout, opens the
 * database, sets up the ad banner and text views, and computes all three totals for today. It then
 * initialises the date picker so that each date change recomputes them. Each total method turns
 * the picker's zero-based month and its day into a zero-padded year-month-day string, queries the
 * database and rewrites its own text view. The options menu opens other screens, and onDestroy
 * closes the database.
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
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class DailyIncomeReport extends Activity {

	
	DatePicker				vDatePicker;
	TextView				total_cash_register_income_tView;
	TextView				total_installments_register_income_tView;
	TextView				total_stocks_register_income_tView;
	/**
	 * Opened in onCreate and used by all three total methods; it stays null after a failed open,
	 * which onDestroy checks for.
	 */
	SQLiteDatabase			mdb	= null;

	public void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_report);
		
		String databasefn = getFilesDir()+File.separator+"LEBPOS/cashier.sqlite3";
		// On failure a toast is shown and onCreate returns after the layout is set but before any
		// view is bound or any total computed.
		try{
			mdb = SQLiteDatabase.openOrCreateDatabase(databasefn, null);
		}catch(Exception e){e.printStackTrace();
			Toast.makeText(this,
					R.string.error_creating_database_file,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		//setup the admob object
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		vDatePicker	= findViewById(R.id.datepicker);
		total_cash_register_income_tView= findViewById(R.id.today_total_cash_register_income);
		total_stocks_register_income_tView= findViewById(R.id.today_total_stocks_register_income);
		total_installments_register_income_tView= findViewById(R.id.today_total_installments_register_income);
		
		// Today's date seeds both the first totals and the picker; Calendar.MONTH is zero-based,
		// the same as the month the picker passes to its listener.
		Calendar cal	= Calendar.getInstance();
		int year	= cal.get(Calendar.YEAR);
		int month	= cal.get(Calendar.MONTH);
		int day		= cal.get(Calendar.DAY_OF_MONTH);
		
		 total_cash_register_income(year,month,day);
		 total_stocks_register_income(year,month,day);
		 total_installments_register_income(year,month,day);
		// The listener fires on each date change and reruns all three totals with the picker's
		// year, zero-based month and day.
		vDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int yr, int mn,
					int dy) {
				 total_cash_register_income(yr,mn,dy);
				 total_stocks_register_income(yr,mn,dy);
				 total_installments_register_income(yr,mn,dy);
			}
		});


	}//onCreate
	
	/**
	 * Sums installment_amount over paid single_installment rows whose payment_date text equals the
	 * padded date exactly, so stored dates must be in the same year-month-day form.
	 */
	public void total_installments_register_income(int year, int month, int day){
		// Picker and Calendar months run 0 to 11, so one is added before formatting; month 0 with
		// day 5 becomes 01 and 05.
		month+=1;
		String smonth;String sday;
		if(month<=9) smonth="0"+month;
		else smonth=""+month;
		
		if(day<=9) sday="0"+day;
		else sday=""+day;
		
		String sql	= "select sum(installment_amount) from single_installment "
					+ "where is_paid=1 and payment_date ='"
							+ year+"-"+smonth+"-"+sday+"'";
		Cursor mc = mdb.rawQuery(sql, null);
		// An aggregate query without GROUP BY returns exactly one row, so this single moveToNext
		// lands on the sum.
		mc.moveToNext();
		
		// setText resets the label text, then append adds the date in brackets and the sum.
		total_installments_register_income_tView.setText(R.string.total_installments_register_income);
		total_installments_register_income_tView.append("("+year+"-"+smonth+"-"+sday+")"+" ="+mc.getDouble(0));
		mc.close();
	}
	
	/**
	 * Same date formatting as the installments total, but sums price_at_request over paid
	 * dealer_barcode rows whose date_paid equals the date string.
	 */
	public void total_stocks_register_income(int year, int month, int day){
		month+=1;
		String smonth;String sday;
		if(month<=9) smonth="0"+month;
		else smonth=""+month;
		
		if(day<=9) sday="0"+day;
		else sday=""+day;
		
		String sql	= "select sum(price_at_request) from dealer_barcode "
					+ "where is_paid=1 and date_paid ='"
							+ year+"-"+smonth+"-"+sday+"'";
		Cursor mc = mdb.rawQuery(sql, null);
		mc.moveToNext();
		
		total_stocks_register_income_tView.setText(R.string.total_stocks_register_income);
		total_stocks_register_income_tView.append("("+year+"-"+smonth+"-"+sday+")"+" ="+mc.getDouble(0));
		mc.close();
	}
	
	/**
	 * Works in two queries: first it collects the ids of receipts whose timestamp falls between
	 * 00:00:00 and 23:59:59 of the day, compared as text, then it sums barcode_price over
	 * receipt_barcode rows linked to those ids.
	 */
	public void total_cash_register_income(int year, int month, int day){
		month+=1;
		String smonth;String sday;
		if(month<=9) smonth="0"+month;
		else smonth=""+month;
		
		if(day<=9) sday="0"+day;
		else sday=""+day;
		
		//retrieve ids of all receipts on pressed date
		String sql	= "select receipt.id "
					+ "from receipt where receipt.timestamp >= '"
							+ year+"-"+smonth+"-"+sday+" 00:00:00"
					+ "' and receipt.timestamp <='"
						+year+"-"+smonth+"-"+sday+" 23:59:59"
					+ "'";
		Cursor mc = mdb.rawQuery(sql, null);
		
		//use the ids to fetch barcodes
		String receipt_ids = "where receipt_barcode.rcpt_id=-1 ";//-1 will make sure that nothing's returned if no ids were found.
		while(mc.moveToNext()) receipt_ids+=" OR receipt_barcode.rcpt_id="+mc.getString(0);
		mc.close();
		
		// For receipt ids 7 and 9 the condition reads rcpt_id=-1 OR rcpt_id=7 OR rcpt_id=9; with
		// no receipts that day only the -1 term remains.
		String sql2	= "select sum(barcode_price) from receipt_barcode "
						+ receipt_ids;
		
		mc = mdb.rawQuery(sql2, null);
		// Starts at 0 and is overwritten by the single aggregate row the query returns.
		double total	= 0;
		while(mc.moveToNext()) total=mc.getDouble(0);
		mc.close();
		
		
		// Unlike the other two totals, the label, date and value are joined into one string before
		// setText.
		total_cash_register_income_tView
		.setText(
				getString(R.string.total_cash_register_income)
				+ "("
				+year
				+"-"
				+smonth
				+"-"
				+sday
				+")"
				+" ="+total
				);
		
	}
	

	/* ************ NAVIGATION ***************** */

	// Inflates the application menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.application_menu, menu);
		return true;
	}
	
	// This method is called when any item in the action is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each navigation case starts its target and finishes this screen, except about, share and
		// the tutorial video, which leave it open; super's result is returned for every item.
		switch (item.getItemId()) {
		
		case R.id.menu_item_about:
			UtilityClass.messageBox(this, R.string.about_message);
			break;
			
			case R.id.menu_item_settings:
				Intent settings_intent = new Intent(DailyIncomeReport.this,
						ApplicationSettings.class);
				startActivity(settings_intent);
				finish();
				break;

		case R.id.menu_item_installmenters_list:
				Intent manage_intent = new Intent(DailyIncomeReport.this,
						InstallmentersList.class);
				startActivity(manage_intent);
				finish();
				break;

			case R.id.menu_item_stockers_list:
				Intent manage_dealer_barcode_intent = new Intent(
						DailyIncomeReport.this, StockersList.class);
				startActivity(manage_dealer_barcode_intent);
				finish();
				break;

			case R.id.menu_item_open_dealer_stock_profile:
				Intent view_dealer_barcode_intent = new Intent(
						DailyIncomeReport.this, OpenDealerStockProfile.class);
				startActivity(view_dealer_barcode_intent);
				finish();
				break;

			case R.id.menu_item_progress_graph_report:
				Intent progress_graph_report_intent = new Intent(
						DailyIncomeReport.this, ProgressPlot.class);
				startActivity(progress_graph_report_intent);
				finish();
				break;

			case R.id.menu_item_receipt_editor:
				Intent receipt_layout_intent = new Intent(
						DailyIncomeReport.this, ReceiptEditor.class);
				startActivity(receipt_layout_intent);
				finish();
				break;

			case R.id.menu_item_import_database:
				Intent import_intent = new Intent(
						DailyIncomeReport.this, ImportDatabase.class);
				startActivity(import_intent);
				finish();
				break;

			case R.id.menu_item_dealer_details_editor:
				Intent dealer_details_editor_intent = new Intent(
						DailyIncomeReport.this, DealerDetailsEditor.class);
				startActivity(dealer_details_editor_intent);
				finish();
				break;
				
			case R.id.menu_item_export_database:
				Intent export_intent = new Intent(DailyIncomeReport.this,
						ExportDatabase.class);
				startActivity(export_intent);
				finish();
				break;
				
			// Lists the activities that can receive a plain-text share of the download URL and
			// sends it to the first whose class name contains the fixed substring; if none
			// matches, a toast asks the user to install that app.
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
				
			case R.id.menu_item_update_barcode_number:{
				Intent intent	= new Intent(this,UpdateBarcodeNumber.class);
				startActivity(intent);
				finish();
				break;
			}
				
				
			
			// Builds the URI from a fixed scheme plus the video id resource and opens it with a
			// view intent.
			case R.id.menu_item_application_tutorial:{
				String video_url	= "vnd.youtube://" + getString(R.string.youtube_video_id);
				Intent tutorial_video_intent= new Intent(Intent.ACTION_VIEW, Uri.parse(video_url));
				startActivity(tutorial_video_intent);
				break;
			}

			case R.id.menu_item_cash_register://switch to cash register
				Intent cash_register_intent	= new Intent(DailyIncomeReport.this, CashRegister.class);
				startActivity(cash_register_intent);
				finish();
				break;

			default:
				break;
			}

			return super.onOptionsItemSelected(item);
		}

		/**
		 * Closes the database only when onCreate opened it.
		 */
		@Override
		public void onDestroy() {
			if (mdb != null) mdb.close();
			super.onDestroy();
		}
}
