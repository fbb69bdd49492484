/*
 * Builds an installment plan for one stocked item and stores it in the local SQLite database. A
 * barcode, typed or scanned, is looked up in the item table to show the item's details and to set
 * item_request_price. Each added row pairs a spinner date picker with an amount field, and two
 * maps key those child view ids by the row's id. Every amount edit re-sums all rows against the
 * price, showing the total red while it falls short. Saving re-reads the price, checks that every
 * row is filled and that the sum covers the price, then writes the parts and the plan in one
 * transaction and returns to the cash register.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstallmentPlanner extends Activity {
	
	ToggleButton barcode_scanner_toggle_button;
	EditText barcode_number_edittext;
	TextView item_details_textview;
	TextView total_sum_of_installment_parts_textview;
	Button lookup_item_button;
	Button add_new_installment_milestone_date;
	Button clear_form_button;
	TableLayout installment_milestone_dates_tablelist;
	Button save_plan_button;
	
	/**
	 * Price of the last item looked up, parsed from its PurchasePrice column. It stays 0 until a
	 * lookup succeeds, so before that any non-negative total is shown green.
	 */
	double item_request_price;
	/**
	 * Maps each added row's view id to its date picker's view id. The views are found again by id
	 * at save time, so an entry has to be removed whenever its row is deleted.
	 */
	Map<Integer,Integer> date_pickers_list;
	/**
	 * Maps each row's view id to its amount field's view id, using the same keys as
	 * date_pickers_list. sum_of_all_installment_parts walks this map.
	 */
	Map<Integer, Integer> installment_amount_editTextslist;
	  
	/**
	 * Shared by lookup_barcode, the save handler and the email and phone lookups; onDestroy closes
	 * it only when it is non-null.
	 */
	SQLiteDatabase mdb=null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database file lives under the app's internal files dir, not external storage.
		String database_path=getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
		
		
		// If opening fails, a toast is shown and onCreate returns before setting a layout, so none
		// of the listeners below are attached.
		try{
			mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
			return;
		}
		setContentView(R.layout.installments_planner);
		
		AdView mAdView = findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    // Both maps are filled only by the add-row handler and emptied by clearing the form or
	    // deleting rows.
	    date_pickers_list=new HashMap<Integer,Integer>();
	    installment_amount_editTextslist=new HashMap<Integer,Integer>();
	    //Referencing to the resource in the view
	    barcode_scanner_toggle_button = findViewById(R.id.zxing_barcode_reader_toggle_button);
		barcode_number_edittext = findViewById(R.id.barcode_number_edittext);
		item_details_textview = findViewById(R.id.item_details_textview);
		total_sum_of_installment_parts_textview = findViewById(R.id.total_sum_of_installment_parts_textview);
		lookup_item_button = findViewById(R.id.lookup_item_button);
		add_new_installment_milestone_date = findViewById(R.id.add_new_installment_milestone_date);
		clear_form_button = findViewById(R.id.clear_form_button);
		installment_milestone_dates_tablelist = findViewById(R.id.installment_milestone_dates_tablelist);
		save_plan_button = findViewById(R.id.save_plan_button);
		
		//begin of triggers
		barcode_scanner_toggle_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the scanner. Its result comes back through onActivityResult, which fills
				// the barcode field and the item details.
				new IntentIntegrator(InstallmentPlanner.this).initiateScan();
			}
		});
		barcode_number_edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Lookup is enabled only while the field holds at least one character. Whether the
				// text is a valid barcode is checked later, by lookup_barcode.
				if (s.length()>0) {
					lookup_item_button.setEnabled(true);
				}
				else{
					lookup_item_button.setEnabled(false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		clear_form_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the table's first child and drops every added row. When there are no rows
				// the count is 1, so zero views are removed.
				installment_milestone_dates_tablelist.removeViews(1, installment_milestone_dates_tablelist.getChildCount()-1);
				//forget the removed rows so that no stale view ids are looked up later
				date_pickers_list.clear();
				installment_amount_editTextslist.clear();
				save_plan_button.setVisibility(View.GONE);
			}
		});
		add_new_installment_milestone_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TableRow add_new_row_to_plan_table_row=new TableRow(InstallmentPlanner.this);
				TableRow.LayoutParams add_new_row_to_plan_table_row_layout_params=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,100f);
				add_new_row_to_plan_table_row.setLayoutParams(add_new_row_to_plan_table_row_layout_params);
				// A fresh generated id for each row becomes the key that links its picker and
				// amount field in the two maps.
				int add_new_row_to_plan_table_row_unique_id=UtilityClass.generateViewId();
				add_new_row_to_plan_table_row.setId(add_new_row_to_plan_table_row_unique_id);
				
				DatePicker date_picker=new DatePicker(InstallmentPlanner.this);//add a date picker
				int date_picker_unique_id=UtilityClass.generateViewId();
				date_pickers_list.put(add_new_row_to_plan_table_row_unique_id,date_picker_unique_id);
				//if there are date picker created then allow saving the plan
				if (date_pickers_list.isEmpty()==false) {
					save_plan_button.setVisibility(View.VISIBLE);
				}
				date_picker.setId(date_picker_unique_id);
				date_picker.setSpinnersShown(true);
				date_picker.setCalendarViewShown(false);
				EditText installment_amount_editText=new EditText(InstallmentPlanner.this);//add a decimal field to have the installment amount to be added
				installment_amount_editText.setHint(R.string.installment_value);
				int installment_amount_editText_unique_id=UtilityClass.generateViewId();
				installment_amount_editTextslist.put(add_new_row_to_plan_table_row_unique_id,installment_amount_editText_unique_id);
				installment_amount_editText.setId(installment_amount_editText_unique_id);
				installment_amount_editText.setGravity(Gravity.CENTER_VERTICAL); 
				TableRow.LayoutParams installment_amount_editText_layout_params=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,33f);
				installment_amount_editText.setLayoutParams(installment_amount_editText_layout_params);
				// The field accepts digits and a decimal point, so it can hold just "."; both
				// summing and saving treat that as empty.
				installment_amount_editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				
				installment_amount_editText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Recomputes the whole total on every keystroke instead of adjusting it by
						// the change, so the shown sum always matches what the fields contain.
						sum_of_all_installment_parts();
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
				
				TextView delete_item_textviewbutton=new TextView(InstallmentPlanner.this);
				delete_item_textviewbutton.setText(R.string.delete);
				delete_item_textviewbutton.setGravity(Gravity.CENTER_VERTICAL); 
				TableRow.LayoutParams delete_item_textviewbutton_layout_params=new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,33f);
				delete_item_textviewbutton.setLayoutParams(delete_item_textviewbutton_layout_params);
				delete_item_textviewbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//delete the parent row
						int parent_id=((ViewGroup)v.getParent()).getId();
						// The clicked cell's parent is the row, and the row's id is the key into
						// both maps. Dropping the entries here stops summing and saving from
						// looking up views that no longer exist.
						date_pickers_list.remove(parent_id);
						installment_amount_editTextslist.remove(parent_id);						
						((ViewGroup)v.getParent()).removeAllViews();
						//hide the save plan button in case there is not date picker available
						if (date_pickers_list.isEmpty()==true) {
							save_plan_button.setVisibility(View.GONE);
						}
						//update the overall total sum of all installment portions
						sum_of_all_installment_parts();
						}
				});
				installment_amount_editText.setTextSize(12);
				delete_item_textviewbutton.setTextSize(12);
				// The order of addView sets the column order: date, amount, then delete.
				add_new_row_to_plan_table_row.addView(date_picker);
				add_new_row_to_plan_table_row.addView(installment_amount_editText);
				add_new_row_to_plan_table_row.addView(delete_item_textviewbutton);
				
				installment_milestone_dates_tablelist.addView(add_new_row_to_plan_table_row);
				
			}
		});
		
		lookup_item_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is passed untrimmed. lookup_barcode checks the trimmed text against its
				// pattern but queries with the original string.
				String barcodeNumber=barcode_number_edittext.getText().toString();
				String[] the_result=lookup_barcode(barcodeNumber);
				if(the_result==null){
					Toast.makeText(InstallmentPlanner.this, R.string.error_barcode_number_not_defined, Toast.LENGTH_LONG).show();
					return;
				}
				//set the details to the text view item_details_textview
				item_details_textview.setText(R.string.item_details);
				item_details_textview.append("\n"+getString(R.string.item_description)+the_result[1]);
				item_details_textview.append("\n"+getString(R.string.item_price)+the_result[2]);
				// Sets the price the running total is compared against. The total's colour is not
				// refreshed until the next amount edit.
				item_request_price=Double.parseDouble(the_result[2]);
				item_details_textview.append("\n"+getString(R.string.item_category)+the_result[3]);
				
			}
		});
	
	save_plan_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//barcode field can't be empty
				
				final String barcodeNumber=barcode_number_edittext.getText().toString();
				if (barcodeNumber.trim().isEmpty()==true) {
					Toast.makeText(InstallmentPlanner.this, R.string.error_barcode_number_not_defined, Toast.LENGTH_LONG).show();
					return;
				}
				// The price is read again for the barcode being saved, which may have been typed
				// or changed since the last lookup.
				String[] the_item=lookup_barcode(barcodeNumber);
				if(the_item==null){
					Toast.makeText(InstallmentPlanner.this, R.string.error_barcode_number_not_defined, Toast.LENGTH_LONG).show();
					return;
				}
				// Overwrites any price from an earlier lookup, so the shortfall check below uses
				// the price of the barcode being saved.
				item_request_price=Double.parseDouble(the_item[2]);
				
				//generate new unique ID for the current installment plan 
				Cursor cursor=mdb.rawQuery("select Max(installment_plan_id) as max from dealer_installment_plans;",null);
				int installment_plan_id=0;
				while (cursor.moveToNext()) {
					installment_plan_id=cursor.getInt(0) +1;
				}
				cursor.close();
				
				
				
				//iterate over each date picker and its corresponding installment amount
				//dealer id 
				String dealer_id=getIntent().getStringExtra("dealer_id");
				List<Object[]> installment_parts=new ArrayList<Object[]>();
				// One-based position shown only in the error toast. It follows the HashMap's
				// iteration order, which need not match the order of rows on screen.
				int counter=1;
				double installment_parts_total=0.0; 
				// Walks the rows through the picker map and finds each row's amount field through
				// the other map, using the same row key.
				for (Map.Entry<Integer, Integer> entry_ptr: date_pickers_list.entrySet()) 
		            {
					DatePicker dp_obj=findViewById(entry_ptr.getValue());
					// DatePicker months are zero-based, hence the +1, and no part is zero-padded;
					// for example, getMonth() 2 with day 5 gives "-3-5" after the year.
					String the_date= dp_obj.getYear()+"-"+(dp_obj.getMonth()+1)+"-"+dp_obj.getDayOfMonth();
		            EditText et_obj=findViewById(installment_amount_editTextslist.get(entry_ptr.getKey()));
		            String the_amount=et_obj.getText().toString();
					// An empty or lone-"." amount in any row stops the whole save before anything
					// is written.
					if (the_amount.trim().isEmpty()==true || the_amount.trim().equals(".")) {
						Toast.makeText(InstallmentPlanner.this, R.string.error_please_fill_all_installment_values, Toast.LENGTH_LONG).show();
						Toast.makeText(InstallmentPlanner.this, getString(R.string.fix_installment_at_row)+" "+counter, Toast.LENGTH_LONG).show();
						return;
					}
					else{
						installment_parts_total+=Double.parseDouble(the_amount);
					}
					
					//increment the tables rows counter
					counter++;
		            // Each part keeps the amount exactly as typed, not the parsed double, and
		            // carries the new plan id as its foreign key.
		            installment_parts.add(new Object[]{installment_plan_id, the_date, the_amount});
		            
		            }
				//the sum of all installment parts is less than the item value
				if (installment_parts_total< item_request_price) {
					Toast.makeText(InstallmentPlanner.this, R.string.error_fix_the_sum_of_all_installments, Toast.LENGTH_LONG).show();
					return;
				}
				//create two SQL queries: to save the installment parts and to save the plan itself
				//first the installment parts
				
				String save_installment_parts_query="insert into single_installment (installment_plan_id_fk,deadline_time,installment_amount) values (?,?,?)";
				
				
				
				//generate the current date of plan creation
				final Calendar calendar =  Calendar.getInstance();
			  	// Locale.US keeps the digits in the yyyy-MM-dd creation date ASCII whatever the
			  	// device language.
			  	final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			  	String creation_date=date_format.format(calendar.getTime());
				
			  	
				String save_plan_query="insert into dealer_installment_plans(installment_plan_id,dealer_id,item_barcode,price_at_request,request_date) values(?,?,?,?,?);";
				
				// The parts and the plan row are written together. If any insert throws,
				// endTransaction runs without setTransactionSuccessful, so nothing is kept, and
				// the exception leaves the handler before the toast and navigation.
				mdb.beginTransaction();
				
		      	try {
		      		for (Object[] installment_part : installment_parts) {
		      			mdb.execSQL(save_installment_parts_query, installment_part);
		      		}
		      		mdb.execSQL(save_plan_query, new Object[]{installment_plan_id, dealer_id, barcodeNumber, item_request_price, creation_date});
		      		mdb.setTransactionSuccessful();
		      	}
		      	finally {
		      		mdb.endTransaction();			 
		      		}
				// After saving, moves to the cash register and finishes this activity, so Back
				// does not return to the submitted form.
				Intent intent=new Intent(InstallmentPlanner.this,CashRegister.class);
				
				Toast.makeText(InstallmentPlanner.this, R.string.plan_saved, Toast.LENGTH_SHORT).show();
				InstallmentPlanner.this.startActivity(intent);
				finish();
				}
		});
	}
	//end of onCreate method
	
	public void sum_of_all_installment_parts() {
		// Reads every amount field through its stored id, skips empty and lone-"." values, and
		// writes the label followed by the total. The total is red below item_request_price and
		// green at or above it; for example, price 100 with fields "60" and "." gives 60, shown
		// red.
		double sum_of_all=0;
		for(Map.Entry<Integer, Integer> entry_ptr: installment_amount_editTextslist.entrySet()){
			EditText et_obj=findViewById(entry_ptr.getValue());
			String amount=et_obj.getText().toString().trim();
			// A lone "." typed as the first character is no number yet and counts as nothing.
			if (!amount.isEmpty() && !amount.equals(".")){
				sum_of_all+=Double.parseDouble(amount);
			}
			
		}
		total_sum_of_installment_parts_textview.setText(R.string.total_sum_of_installment_parts);
		total_sum_of_installment_parts_textview.append(" "+sum_of_all);
		//install parts total is less than the item value
		if (sum_of_all<item_request_price) {
			//set the text color to red
			total_sum_of_installment_parts_textview.setTextColor(Color.RED);
		}
		else {
			//set the text color to green
			total_sum_of_installment_parts_textview.setTextColor(Color.GREEN);
		}
	}
	/**
	 * Returns null when the trimmed code fails the pattern check or no item has that barcode.
	 * Otherwise it returns four strings: barcode, description, PurchasePrice and AssetCategoryID,
	 * in the column order of the query.
	 */
	public String[] lookup_barcode(String barcode_code){
		if (barcode_code.trim().matches("\\b[a-zA-z0-9]*\\b")==false) {//has special character							
			Log.d("method lookup_barcode","does match regexp NO");
			return null;
		}
		else{
        // The code is bound as a parameter rather than concatenated, and limit 1 means the loop
        // below runs at most once.
        String sql_query="select BarcodeNumber, description, PurchasePrice,AssetCategoryID from item where BarcodeNumber=? limit 1;";
		Cursor cursor_var=mdb.rawQuery(sql_query,new String[]{barcode_code});
		String[] result_array=new String[4];
			// With no match the cursor is closed here, because this early return skips the close
			// at the end.
			if (cursor_var.getCount()==0) {
				//barcode number is not found return null
				Log.d("method lookup_barcode","barcode not found");
				cursor_var.close();
				return null;
				}
			//the barcode is found, return its details
			
			while (cursor_var.moveToNext()){
			Log.d("method lookup_barcode","barcode found and returning");
			result_array[0]=cursor_var.getString(0);
			result_array[1]=cursor_var.getString(1);
			result_array[2]=cursor_var.getString(2);
			result_array[3]=cursor_var.getString(3);
			}
			cursor_var.close();
			return result_array;
			}
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes that the scanner did not start, so
		// other results are ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String scanContent = scanResult.getContents();
			//unselect the barcode scanner from the toggle button
			if (barcode_scanner_toggle_button.isChecked()) {
				barcode_scanner_toggle_button.setChecked(false);
			}
			// A cancelled scan gives null contents: there is nothing to look up.
			if (scanContent==null) return;
			String[] the_result=lookup_barcode(scanContent);
			if(the_result==null){
				Toast.makeText(InstallmentPlanner.this, R.string.error_barcode_number_not_defined, Toast.LENGTH_LONG).show();
				return;
			}
			//set the barcode to the edit text field
			barcode_number_edittext.setText(scanContent);
			//set the details to the text view item_details_textview
			item_details_textview.setText(R.string.item_details);
			item_details_textview.append("\n"+getString(R.string.item_description)+the_result[1]);
			item_details_textview.append("\n"+getString(R.string.item_price)+the_result[2]);
			item_request_price=Double.parseDouble(the_result[2]);
			item_details_textview.append("\n"+getString(R.string.item_category)+the_result[3]);
			}
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // mdb stays null when the database failed to open in onCreate.
	    if (mdb!=null) mdb.close();
	    
	}
}
