/*
 * Manages one dealer's unpaid stock list, which is kept in a local SQLite table of barcode
 * records. The activity opens the database, reads the dealer id from the launching intent, and
 * then rebuilds an on-screen table of that dealer's unpaid records, each priced from the item
 * table. Items can be added by typing a barcode with a repeat count or by scanning. Each row can
 * be deleted or moved to paid, and whole-list buttons do the same for every row shown. Every
 * change updates the database, the two maps keyed by row view id, and the running total together,
 * so the three stay in step with the visible rows.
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
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen for one dealer's stock profile. The database must be open before any listener runs,
 * because every handler here issues SQL through mdb.
 */
public class StocksRegister extends Activity {

    /**
     * Stays null until onCreate opens the database file, and is closed in onDestroy.
     */
    SQLiteDatabase mdb = null;

    TableLayout stock_register_tablelist;
    Button barcode_scanner_Button;
    Button add_item_Button;
    Button delete_all_items_from_stock_profile_btn;
    Button move_all_items_to_paid_btn;

    EditText barcode_number_EditText;
    EditText number_of_times_to_repeat_adding_same_barcode_EditText;
    TextView display_total_stock_textview;

    /**
     * Both maps hold exactly the rows currently in the table. lookup_stock_profile refills them,
     * and each delete or move handler removes the clicked row's entries along with its view.
     */
    Map<Integer, Integer> dealer_stock_records = new HashMap<Integer, Integer>();//key is view id. value is record id
    Map<Integer, Double> dealer_stock_record_price_at_request = new HashMap<Integer, Double>();//key is view id. value is price at request

    /**
     * Sum of price_at_request over the rows on screen. The per-row handlers subtract from it, and
     * the whole-list handlers and lookup_stock_profile reset it to zero.
     */
    double stock_total_due = 0;
    String dealer_id = "";

    /**
     * When true, each successful add relaunches the scanner, so items can be scanned one after
     * another. The scanner button sets it to true and the manual add button sets it back to false.
     * A cancelled scan adds nothing and so ends the loop.
     */
    private boolean barcode_scanner_toggle_button_triggered = false;

    /**
     * Rebuilds the table from the database for unpaid records of this dealer and resets the total
     * and the maps, so they hold only the rows on screen.
     */
    public void lookup_stock_profile(final String dealer_id) {

        stock_total_due = 0;
        dealer_stock_records.clear();
        dealer_stock_record_price_at_request.clear();

        // Child 0 is the header row, so removing index 1 until it is gone clears every data row
        // and keeps the header.
        while (stock_register_tablelist.getChildAt(1) != null)/*remove previously added barcode items except
         for the header columns which is called labels*/ {
            stock_register_tablelist.removeViewAt(1);/*remove previously added barcode items everytime*/
        }

        String query = "select record_id, item_barcode, price_at_request, request_date from dealer_barcode where dealer_id = ? and is_paid=0 order by request_date, item_barcode";

        Cursor c = mdb.rawQuery(query, new String[]{String.valueOf(dealer_id)});
        // With no unpaid records the method returns early, so the table keeps only the header and
        // the maps stay empty.
        if (c.getCount() == 0)
        {
            c.close();
            Toast.makeText(StocksRegister.this, R.string.this_dealer_has_an_empty_stocks_profile, Toast.LENGTH_LONG).show();
            return;
        }

        while (c.moveToNext())/* load the unpaid items associated with this dealer*/
        {
            //use item barcode to lookup description
            String item_query = "select description from item where barcodenumber=?";
            // Looks up the item's description by barcode. If several items match, the last one
            // read wins; if none match, the description stays empty.
            Cursor item_cursor = mdb.rawQuery(item_query, new String[]{String.valueOf(c.getString(1))});
            String description = "";
            while (item_cursor.moveToNext()) {
                description = item_cursor.getString(0);
            }
            item_cursor.close();

            double price_at_request = c.getDouble(2);

            // Example: records priced 4.5 and 2.0 give a total of 6.5, which is shown after the
            // loop.
            stock_total_due += price_at_request;

            String request_date = c.getString(3);

            //create a single table row
            TableRow row = new TableRow(this);
            // Five cells, each with weight 20, fill the weight sum of 100, so each cell gets an
            // equal share of the row width.
            row.setWeightSum(100);
            row.setId(UtilityClass.generateViewId());
            row.setPadding(0,0,0,10);
            TableRow.LayoutParams lp =  new TableRow.LayoutParams();
            lp.setMargins(0,0,0,10);
            row.setLayoutParams(lp);

            int record_id = c.getInt(0);
            // The generated view id is the key that ties this row's click handler back to its
            // database record and its price.
            dealer_stock_records.put(row.getId(), record_id);
            dealer_stock_record_price_at_request.put(row.getId(), price_at_request);


            TextView item_edit_txtview = new TextView(this);//edit button
            item_edit_txtview.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20f));
            item_edit_txtview.setText(R.string.edit);
            row.addView(item_edit_txtview, 0);


            TextView item_barcode_TextView = new TextView(this);//barcode number
            item_barcode_TextView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20f));
            item_barcode_TextView.setText(c.getString(1));
            row.addView(item_barcode_TextView, 1);

            TextView item_description_txtview = new TextView(this);//description
            item_description_txtview.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20f));
            item_description_txtview.setText(description);
            row.addView(item_description_txtview, 2);

            TextView item_price_txtview = new TextView(this);//price at request
            item_price_txtview.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20f));
            // Shows the price column read as a string, so it appears as stored and not reformatted
            // from the double.
            item_price_txtview.setText(c.getString(2));
            row.addView(item_price_txtview, 3);

            TextView item_request_date_txtview = new TextView(this);//request date
            item_request_date_txtview.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20f));
            item_request_date_txtview.setText(request_date);
            row.addView(item_request_date_txtview, 4);

            Log.e("request date", "" + request_date);

            // Keeps a final reference so the dialog callbacks can look up this row's id and remove
            // this row.
            final View clicked_row = row;

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(StocksRegister.this);
                    builder.setTitle(R.string.important);
                    builder.setMessage(R.string.what_do_you_want_to_do_with_this_item_from_stock);

                    // Delete this item from the stock profile
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            UtilityClass.blink(clicked_row);

                            // Deletes the single record mapped to this row. The total is then
                            // reduced by the same price that was added for the row when it was
                            // loaded.
                            String query = "Delete from dealer_barcode where record_id="+dealer_stock_records.get(clicked_row.getId());
                            mdb.execSQL(query);

                            // Must run before the map entries are removed below, because it reads
                            // the price by row id.
                            stock_total_due -= dealer_stock_record_price_at_request.get(clicked_row.getId());

                            dealer_stock_record_price_at_request.remove(clicked_row.getId());
                            dealer_stock_records.remove(clicked_row.getId());
                            stock_register_tablelist.removeView(clicked_row);

                            display_total_stock_textview.setText(getString(R.string.total_stock)+" "+stock_total_due);

                        }
                    });

                    // Move this item to paid
                    builder.setNegativeButton(R.string.move_to_paid, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                            // The record id is read first, because both statements below need it
                            // and the map entry is removed afterwards.
                            int record_id = dealer_stock_records.get(clicked_row.getId());

                            String query = "update dealer_barcode set is_paid=1 , date_paid=CURRENT_DATE where record_id="+record_id;

                            // Copies the record into the paid table, with today's date as
                            // date_paid. It selects by record_id alone, so the copy does not
                            // depend on the is_paid update that follows.
                            String query_2 = "INSERT INTO dealer_barcode_paid(dealer_id, item_barcode, price_at_request, request_date,date_paid ) SELECT dealer_barcode.dealer_id, dealer_barcode.item_barcode, dealer_barcode.price_at_request, dealer_barcode.request_date,date() FROM dealer_barcode where record_id= "+record_id;

                            // The copy runs first and then the status update, both for the same
                            // record id.
                            mdb.execSQL(query_2);
                            mdb.execSQL(query);

                            stock_total_due -= dealer_stock_record_price_at_request.get(clicked_row.getId());

                            dealer_stock_record_price_at_request.remove(clicked_row.getId());
                            dealer_stock_records.remove(clicked_row.getId());
                            stock_register_tablelist.removeView(clicked_row);

                            display_total_stock_textview.setText(getString(R.string.total_stock)+" "+stock_total_due);

                        }
                    });

                    // A null listener just closes the dialog and changes nothing.
                    builder.setNeutralButton(R.string.cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Appended after the header, so rows keep the query order of request date and then
            // barcode.
            stock_register_tablelist.addView(row);

        }
        c.close();

        display_total_stock_textview.setText(getString(R.string.total_stock)+" "+stock_total_due);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The database file sits in a subfolder of the app's private files directory.
        String databaseName = getFilesDir()+File.separator+"LEBPOS/cashier.sqlite3";
        try {
            mdb = SQLiteDatabase.openOrCreateDatabase(databaseName, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(StocksRegister.this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
            // If the database cannot be opened, the method returns before setContentView, so no
            // listeners are attached.
            return;
        }

        setContentView(R.layout.stock_register);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        stock_register_tablelist = findViewById(R.id.stock_register_tablelist);
        barcode_scanner_Button = findViewById(R.id.zxing_barcode_reader_toggle_button);
        add_item_Button = findViewById(R.id.add_item_btn);
        barcode_number_EditText = findViewById(R.id.barcode_number_edittext);
        display_total_stock_textview = findViewById(R.id.display_total_stock_textview);
        delete_all_items_from_stock_profile_btn = findViewById(R.id.delete_all_items_from_stock_profile_btn);
        number_of_times_to_repeat_adding_same_barcode_EditText = findViewById(R.id.number_of_times_to_repeat_adding_the_same_barcode_edittext);
        move_all_items_to_paid_btn = findViewById(R.id.move_all_items_to_paid_btn);
                

        // The dealer id comes from the launching intent. It is stored in the field and also used
        // by the add and scan paths.
        dealer_id = getIntent().getStringExtra("dealer_id");

        // Fills the table and the total before any button can act on the maps.
        lookup_stock_profile(dealer_id);

        add_item_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String barcode_number = barcode_number_EditText.getText().toString();

                // Resets scan mode, so an item added by hand does not relaunch the scanner.
                barcode_scanner_toggle_button_triggered = false;

                // Stops here when the barcode field fails the form check, leaving both inputs as
                // they are.
                if(!UtilityClass.isFormCompleted(StocksRegister.this, R.id.barcode_number_edittext, R.string.barcode_number)){
                    return;
                }
                
                // Example: an empty field or "abc" gives 1, "0" or "-2" gives 1, and "3" gives 3.
                // The count is always at least 1 when passed on.
                int number_of_times_to_repeat_adding_same_barcode = 1;
                
                if(!number_of_times_to_repeat_adding_same_barcode_EditText.getText().toString().isEmpty()){
                    try{
                        
                        // Shows the typed count back to the user before it is parsed.
                        Toast.makeText(StocksRegister.this, number_of_times_to_repeat_adding_same_barcode_EditText.getText().toString(), Toast.LENGTH_LONG).show();
                        number_of_times_to_repeat_adding_same_barcode = Integer.parseInt(number_of_times_to_repeat_adding_same_barcode_EditText.getText().toString());
                        if(number_of_times_to_repeat_adding_same_barcode <=0){
                            number_of_times_to_repeat_adding_same_barcode = 1;
                        }
                    }
                    catch(Exception ex){
                        number_of_times_to_repeat_adding_same_barcode = 1;
                    }
                }
                
                add_item_barcode_to_stock_profile(barcode_number, dealer_id, number_of_times_to_repeat_adding_same_barcode);
                
                // Both inputs are cleared after the add, whether or not the barcode was found.
                barcode_number_EditText.setText("");
                number_of_times_to_repeat_adding_same_barcode_EditText.setText("");
                

            }

        });

        barcode_scanner_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Turns on scan mode before the scan starts. The result arrives later in
                // onActivityResult.
                barcode_scanner_toggle_button_triggered = true;
                IntentIntegrator scanIntegrator = new IntentIntegrator(StocksRegister.this);
                scanIntegrator.initiateScan();

            }

        });

        delete_all_items_from_stock_profile_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.e("clicks delete all", "delete all");

                // The map mirrors the visible rows, so an empty map means there is nothing to
                // delete.
                if(dealer_stock_records.isEmpty()){
                    Toast.makeText(StocksRegister.this, R.string.there_is_nothing_to_do, Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(StocksRegister.this);
                builder.setTitle(R.string.important);
                builder.setMessage(R.string.are_you_sure_you_want_to_delete_all_items_from_this_stock_profile);

                // What happens if OK is clicked
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        // Clears every data row from the display first, keeping the header. The
                        // database delete follows.
                        while (stock_register_tablelist.getChildAt(1) != null)/*remove previously added items from display*/ {
                            stock_register_tablelist.removeViewAt(1);
                        }

                        // The -1 term is a starting condition, so each appended term can begin
                        // with " or". Example: records 7 and 9 give "where record_id=-1  or
                        // record_id=7 or record_id=9".
                        String query = "Delete from dealer_barcode where record_id=-1 ";
                        String record_conditions = "";
                        Iterator<Map.Entry<Integer, Integer>> iterator = dealer_stock_records.entrySet().iterator();

                        while(iterator.hasNext()){
                            Map.Entry<Integer, Integer> entry = iterator.next();
                            record_conditions += " or record_id="+entry.getValue();
                        }


                        Log.e("delete query", query);

                        // One statement deletes every record shown, because the ids come from the
                        // map of visible rows.
                        mdb.execSQL(query + record_conditions);

                        // Clears the maps and the total to match the emptied table.
                        dealer_stock_records.clear();
                        dealer_stock_record_price_at_request.clear();
                        stock_total_due = 0;
                        display_total_stock_textview.setText(getString(R.string.total_stock)+" "+stock_total_due);

                    }
                });

                // What happens if NO is clicked
                builder.setNeutralButton(R.string.no, null);
                AlertDialog alert = builder.create();
                alert.show();


            }

        });

        move_all_items_to_paid_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.e("clicks move all", "move all");

                // Same empty guard as the delete-all button, for the same reason.
                if(dealer_stock_records.isEmpty()){
                    Toast.makeText(StocksRegister.this, R.string.there_is_nothing_to_do, Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(StocksRegister.this);
                builder.setTitle(R.string.important);
                builder.setMessage(R.string.are_you_sure_you_want_to_move_all_items_from_this_stock_profile_to_paid);

                // What happens if OK is clicked
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        while (stock_register_tablelist.getChildAt(1) != null)/*remove previously added items from display*/ {
                            stock_register_tablelist.removeViewAt(1);
                        }

                        // query_1 is rebuilt for each record. query collects every id onto the
                        // same -1 starting condition used by delete-all.
                        String query_1 = "", query = "update dealer_barcode set is_paid=1, date_paid=CURRENT_DATE where record_id=-1 ";

                        Iterator<Map.Entry<Integer, Integer>> iterator = dealer_stock_records.entrySet().iterator();

                        while(iterator.hasNext()) {

                            Map.Entry<Integer, Integer> entry = iterator.next();

                            int record_id = entry.getValue();

                            query += " or record_id="+record_id;
                            query_1 = "INSERT INTO dealer_barcode_paid(dealer_id, item_barcode, price_at_request, request_date, date_paid ) SELECT dealer_barcode.dealer_id, dealer_barcode.item_barcode, dealer_barcode.price_at_request, dealer_barcode.request_date,date() FROM dealer_barcode where record_id= "+ record_id;

                            // Each record is copied into the paid table inside the loop, and a
                            // single update then marks them all paid.
                            mdb.execSQL(query_1);
                        }

                        mdb.execSQL(query);

                        // Leaves the maps, the total and the display all empty, in line with the
                        // cleared table.
                        dealer_stock_records.clear();
                        dealer_stock_record_price_at_request.clear();
                        stock_total_due = 0;
                        display_total_stock_textview.setText(getString(R.string.total_stock)+" "+stock_total_due);

                    }
                });

                // What happens if NO is clicked
                builder.setNeutralButton(R.string.no, null);
                AlertDialog alert = builder.create();
                alert.show();


            }

        });

    }

    /**
     * Prices the barcode from the item table, inserts the requested number of unpaid records for
     * the dealer, and rebuilds the table. The count must be at least 1, which both callers ensure.
     */
    public void add_item_barcode_to_stock_profile(String barcode_number, final String dealer_id, int number_of_times_to_repeat_adding_same_barcode) {


        // Takes at most one matching item. Its purchase price becomes the price stored on every
        // inserted record.
        String item_query = "select PurchasePrice as purchase_price from item where BarcodeNumber=? limit 1";
        Cursor item_cursor = mdb.rawQuery(item_query, new String[]{String.valueOf(barcode_number)});
        // An unknown barcode shows an error and inserts nothing, so scan mode stops relaunching
        // the scanner too.
        if(item_cursor.getCount()==0){
            item_cursor.close();
            Toast.makeText(StocksRegister.this, R.string.error_barcode_number_not_defined, Toast.LENGTH_LONG).show();
            return;
        }
        double price_at_request = 0;
        while (item_cursor.moveToNext()) {
            price_at_request = item_cursor.getDouble(0);
        }
        item_cursor.close();

        String query ="insert into dealer_barcode";
        query+="(dealer_id,item_barcode,price_at_request,request_date) values";

        String query_2 = "";
        // dealer id and barcode arguments shared by every inserted row
        String[] insert_args = new String[]{this.dealer_id, String.valueOf(barcode_number)};

        // Example: with a count of 3 and a price of 4.5, this builds three "
        // (?1,?2,4.5,CURRENT_DATE)," groups. Each group reuses the two numbered arguments.
        for(int counter = 1; counter <= number_of_times_to_repeat_adding_same_barcode; counter++){
            query_2 += " (?1,?2,"+price_at_request+",CURRENT_DATE),";
        }

        // Removes the trailing comma. With a count of 0 the string would be empty and length()-1
        // would be -1, so the count must be at least 1.
        query_2 = new StringBuilder(query_2).deleteCharAt(query_2.length()-1).toString();
        query+=query_2;


        // The numbered placeholders ?1 and ?2 bind the same dealer id and barcode into every
        // values group.
        mdb.execSQL(query, insert_args); // SQL to insert the record to the database

        // Rebuilds the whole table from the database, so the new rows, the maps and the total all
        // reflect the insert.
        lookup_stock_profile(dealer_id);

        // In scan mode the next scan starts right after each successful add.
        if(barcode_scanner_toggle_button_triggered){
            IntentIntegrator scanIntegrator = new IntentIntegrator(StocksRegister.this);
            scanIntegrator.initiateScan();
        }
    }

    /**
     * Receives the scanner's result and adds one record for the scanned barcode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // get the result of scanning
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the returning activity was not a scan; a cancelled scan has null
        // contents and adds nothing.
        if (scanningResult != null && scanningResult.getContents() != null)
        {
            //we have a result
            String scanContent = scanningResult.getContents();

            // Shows the scanned code in the barcode field before adding it.
            barcode_number_EditText.setText(scanContent);
            
            // A scan always adds one record, whatever the repeat field holds.
            add_item_barcode_to_stock_profile(scanContent, dealer_id, 1);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.application_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Most entries open another screen and finish this one. The tutorial, about and share entries
     * leave this screen open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {

        Intent intent;
        switch(menu_item.getItemId())
        {
            case R.id.menu_item_cash_register:
                intent = new Intent(this, CashRegister.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_application_tutorial:
                // The vnd.youtube scheme asks the YouTube app to open the video with the
                // configured id.
                String tutorial_video_url = "vnd.youtube://" + getString(R.string.youtube_video_id);
                Intent youtube_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tutorial_video_url));
                startActivity(youtube_intent);
                break;

            case R.id.menu_item_daily_report:
                intent = new Intent(this, DailyIncomeReport.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_installmenters_list:
                intent = new Intent(this, InstallmentersList.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_stockers_list:
                intent = new Intent(this, StockersList.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_progress_graph_report:
                intent = new Intent(this, ProgressPlot.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_dealer_details_editor:
                intent = new Intent(this, DealerDetailsEditor.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_settings:
                intent = new Intent(this, ApplicationSettings.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_update_barcode_number:
                intent = new Intent(this, UpdateBarcodeNumber.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_open_dealer_stock_profile:
                intent = new Intent(this, OpenDealerStockProfile.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_receipt_editor:
                intent = new Intent(this, ReceiptEditor.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_our_apps:
                intent = new Intent(this, OtherApps.class);
                startActivity(intent);
                finish();
                break;

            case R.id.menu_item_about:
                UtilityClass.messageBox(this, R.string.about_message);
                break;

            case R.id.menu_item_share:

                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");

                String share_link = getString(R.string.this_app_download_url);

                share_intent.putExtra(Intent.EXTRA_TEXT, share_link);


                //Narrow down to a Facebook app in the package manager
                boolean facebook_exists = false;
                final PackageManager pm = getPackageManager();
                // Lists every activity that can handle a plain-text send. The first one whose
                // class name contains "facebook" is chosen and launched directly.
                final List<ResolveInfo> matches = pm.queryIntentActivities(share_intent, 0);
                for (final ResolveInfo info : matches) {
                    if (info.activityInfo.name.contains("facebook")) {
                        final ActivityInfo activity = info.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        share_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // The launcher category and the new-task flags open the chosen app in its
                        // own task, with the share link as text.
                        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        share_intent.setComponent(name);

                        startActivity(share_intent);
                        facebook_exists = true;

                        break;
                    }
                }

                // When no such activity is found, the user is asked to install the app and nothing
                // is shared.
                if(!facebook_exists){
                    Toast.makeText(StocksRegister.this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();
                }

                break;

        }
        // The super call handles the selection after the switch for every item, including the ones
        // already acted on above.
        return super.onOptionsItemSelected(menu_item);

    }

    @Override
    protected void onDestroy() {
        // Closes the database only if onCreate managed to open it.
        if (mdb != null) mdb.close();
        super.onDestroy();
    }
}
