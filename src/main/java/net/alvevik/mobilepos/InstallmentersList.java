/*
 * Lists dealers who still owe money on installment plans and lets the user contact or edit them.
 * build_installmenters_list joins dealers, their plans and unpaid installment parts, sums the
 * unpaid amounts per dealer, and rebuilds the table with one row for each dealer whose sum is
 * positive. The search field rebuilds the list on every change with a LIKE filter over name, email
 * and telephone. A row's edit cell opens InstallmentsRegister for that dealer through
 * dealer_id_list. The email and telephone cells send the stored custom message.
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
import android.view.Menu;
import android.view.MenuInflater;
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

public class InstallmentersList extends Activity {
	TableLayout installmenters_tablelist;
	EditText search_keyword;
	SQLiteDatabase mdb=null;
	/**
	 * Maps the view id of each edit cell to its dealer id. Entries are added on every rebuild and
	 * not cleared here, but each rebuild generates new ids, so stale entries are never looked up.
	 */
	Map<Integer,String> dealer_id_list=new HashMap<Integer,String>();
	/**
	 * where_clause is pasted into the inner query just before group by, so it must be empty or
	 * start with "and".
	 */
	public  void build_installmenters_list(String where_clause){
		// The inner query sums a dealer's unpaid parts and the outer one keeps only positive
		// totals. For example, unpaid parts of 30 and 20 plus a paid part of 50 give a total of
		// 50.
		String sql_query="select * from (SELECT dealer.id, dealer.name, dealer.email,dealer.telephone,dealer.address,sum(single_installment.installment_amount) as total from dealer,dealer_installment_plans,single_installment WHERE dealer.id=dealer_installment_plans.dealer_id and installment_plan_id=installment_plan_id_fk and is_paid=0 "+where_clause+" group by dealer.id ) where total >0";
		Cursor cursor=mdb.rawQuery(sql_query,null);
		//clear all view of the installmenters_tablelist
		while (installmenters_tablelist.getChildAt(0)!=null) {
			installmenters_tablelist.removeViewAt(0);
		}
		
		while (cursor.moveToNext()) {
			TableRow tr=new TableRow(this);
			// A weight sum of 60 with six cells of weight 10 gives each column one sixth of the
			// row.
			tr.setWeightSum(60);
			int unique_id=UtilityClass.generateViewId();
			tr.setId(unique_id);
			TableRow.LayoutParams tableRowParams=new TableRow.LayoutParams();
			tableRowParams.setMargins(0, 50, 0, 50);
			tr.setLayoutParams(tableRowParams);
			TextView edit_textview=new TextView(InstallmentersList.this);
			int edit_textview_unique_id=UtilityClass.generateViewId();
			edit_textview.setId(edit_textview_unique_id);
			// The cell's own id is the key because the click handler receives only the clicked
			// view.
			dealer_id_list.put(edit_textview_unique_id,cursor.getString(0));
			edit_textview.setText(R.string.edit);
			edit_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			edit_textview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//blink the clicked view
					UtilityClass.blink(v);
					
					Intent  intent=new Intent(InstallmentersList.this,InstallmentsRegister.class);
					intent.putExtra("dealer_id", dealer_id_list.get(v.getId()));
					InstallmentersList.this.startActivity(intent);
					// Finishes the list so that returning from the register does not show totals
					// from before the edit.
					finish();
					
				}
			});
			
			TextView name_textview=new TextView(InstallmentersList.this);
			name_textview.setText(cursor.getString(1));
			name_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			
			TextView email_textview=new TextView(InstallmentersList.this);
			email_textview.setText(cursor.getString(2));
			email_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			email_textview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//blink the clicked view
					UtilityClass.blink(v);
					String the_email_address=((TextView)v).getText().toString();
					// Reads the message setting at click time, so a changed setting applies
					// without a rebuild. If several rows match, the last one wins; if none
					// matches, the message stays empty.
					String sql_query="select settings.app_value from settings where settings.name='custom_message_to_dealer' ";
					Cursor cursor_local=mdb.rawQuery(sql_query,null);
					String custom_message_to_dealer="";
					while (cursor_local.moveToNext()) {
						custom_message_to_dealer=cursor_local.getString(0);
					}
					cursor_local.close();
					
					UtilityClass.email_results(InstallmentersList.this, custom_message_to_dealer, the_email_address);
				}
			});
			
			TextView telephone_textview=new TextView(InstallmentersList.this);
			telephone_textview.setText(cursor.getString(3));
			telephone_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			telephone_textview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//blink the clicked view
					UtilityClass.blink(v);
					// The number comes from the cell's displayed text, which is the dealer's
					// telephone column.
					String the_phonenumber=((TextView)v).getText().toString();
					String sql_query="select settings.app_value from settings where settings.name='custom_message_to_dealer' ";
					Cursor cursor_local=mdb.rawQuery(sql_query,null);
					String custom_message_to_dealer="";
					while (cursor_local.moveToNext()) {
						custom_message_to_dealer=cursor_local.getString(0);
					}
					cursor_local.close();

					UtilityClass.sms_results(InstallmentersList.this, custom_message_to_dealer, the_phonenumber);
				}
			});
			
			TextView address_textview=new TextView(InstallmentersList.this);
			address_textview.setText(cursor.getString(4));
			address_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			
			TextView total_textview=new TextView(InstallmentersList.this);
			// The unpaid total is shown as SQLite returns it as a string, with no formatting.
			total_textview.setText(cursor.getString(5));
			total_textview.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,10f));
			
			tr.addView(edit_textview);
			tr.addView(name_textview);
			tr.addView(email_textview);
			tr.addView(telephone_textview);
			tr.addView(address_textview);
			tr.addView(total_textview);
			
			installmenters_tablelist.addView(tr);
			}
		cursor.close();
	}
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String database_path=getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
			
			try{
				mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
				return;
			}
			setContentView(R.layout.installmenters_list);
			AdView mAdView = findViewById(R.id.adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		    
		  //begin of code to populate the list
			installmenters_tablelist=findViewById(R.id.installmenters_tablelist);
			
			
			// An empty clause lists every dealer with an unpaid total.
			build_installmenters_list("");
		    
		    //add a listener to the searchKeyword EditText
		    search_keyword=findViewById(R.id.search_keyword);
		    search_keyword.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String filter="";
					// Doubling single quotes keeps a typed apostrophe inside the SQL string
					// literal; for example, d'or becomes d''or.
					String keyword=s.toString().replace("'", "''");
					if (keyword.length()!=0){
						// The same keyword is matched anywhere in name, email or telephone, and
						// the group is wrapped in parentheses so the or does not escape the
						// and-chain of the join conditions.
						filter="and (dealer.name like '%"+keyword+"%' or dealer.email like '%"+keyword+"%' or dealer.telephone like '%"+keyword+"%') ";
					}
					build_installmenters_list(filter);
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.application_menu, menu);
	        return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Each navigation case finishes this activity. The about, share and tutorial cases
			// leave it open, and every case then returns the superclass result.
			switch (item.getItemId()) {
			case R.id.menu_item_cash_register:
				startActivity(new Intent(this,CashRegister.class));
				finish();
				break;
			
			case R.id.menu_item_stockers_list:
				startActivity(new Intent(this,StockersList.class));
				finish();
				break;
			
			case R.id.menu_item_daily_report:
				startActivity(new Intent(this,DailyIncomeReport.class));
				finish();
				break;
			case R.id.menu_item_progress_graph_report:
				startActivity(new Intent(this,ProgressPlot.class));
				finish();
				break;
			case R.id.menu_item_dealer_details_editor:
				startActivity(new Intent(this,DealerDetailsEditor.class));
				finish();
				break;
			case R.id.menu_item_import_database:
				startActivity(new Intent(this,ImportDatabase.class));
				finish();
				break;
			case R.id.menu_item_export_database:
				startActivity(new Intent(this,ExportDatabase.class));
				finish();
				break;
			case R.id.menu_item_open_dealer_stock_profile:
				startActivity(new Intent(this,OpenDealerStockProfile.class));
				finish();
				break;
			case R.id.menu_item_settings:
				startActivity(new Intent(this,ApplicationSettings.class));
				finish();
				break;
			case R.id.menu_item_receipt_editor:
				startActivity(new Intent(this,ReceiptEditor.class));
				finish();
				break;
			case R.id.menu_item_update_barcode_number:
				startActivity(new Intent(this,UpdateBarcodeNumber.class));
				finish();
				break;
			case R.id.menu_item_about:
				UtilityClass.messageBox(this, R.string.about_message);
				break;
			case R.id.menu_item_our_apps:
				startActivity(new Intent(this,OtherApps.class));
				finish();
				break;
			case R.id.menu_item_share:
				//sharing to facebook only
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.this_app_download_url));
				PackageManager pm = getPackageManager();
				List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
				boolean found=false;
				 // Uses the first resolved activity whose class name contains the searched text,
				 // pins the intent to that component and starts it. If none matches, a toast is
				 // shown instead.
				 for(final ResolveInfo app : activityList) { 
					  if (app.activityInfo.name.contains("facebook")) {
					  final ActivityInfo activity = app.activityInfo; 
					  final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name); 
					  sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
					  sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					  sharingIntent.setComponent(name); 
					  startActivity(sharingIntent);
					  found=true;
					  break; 
					   }
				  }
				  if (!found){
					  Toast.makeText(this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();
				  }
				break;
			case R.id.menu_item_application_tutorial:
				// Builds a view intent from a custom URI scheme and the video id held in a string
				// resource; whichever app handles that scheme opens it.
				String url = "vnd.youtube://"+ getString(R.string.youtube_video_id);
				 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				 startActivity(intent);
				break;
				
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		protected void onDestroy() {
			// mdb is null if opening failed in onCreate, so the close is guarded.
			if (mdb != null) mdb.close();
			super.onDestroy();
		}
}
