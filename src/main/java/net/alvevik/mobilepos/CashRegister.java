/*
 * Runs the point-of-sale register screen: it opens a local SQLite file, builds its schema on first
 * creation, and looks up each typed or scanned barcode in the item table to add a priced row to an
 * on-screen bill. Each added row gets a generated view id that keys four parallel maps holding the
 * item's barcode, price, description and category, while the float total tracks the running sum.
 * The total button turns the bill into a receipt row plus one receipt_barcode row per item, then
 * passes an HTML summary to UtilityClass for emailing. A scanner flag keeps the ZXing scanner
 * relaunching after every successful scan until a scan is cancelled or an item is typed in. The
 * options menu opens the other screens, and the pause and resume callbacks reopen the database
 * handle.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the database handle and the bill state for the screen. Every map and the total are changed
 * by the row click handler, the dialog buttons and add_one_item_only, so they must be updated
 * together to stay in step.
 */
public class CashRegister extends Activity{

    /**
     * Opened in onCreate and replaced by a new connection in onPause and onResume. Every query on
     * this screen goes through this field, so it must point to an open connection whenever a
     * listener runs.
     */
    SQLiteDatabase mdb = null;
    /**
     * Filled from the trimmed EditText text by the add button's listener just before
     * add_one_item_only is called.
     */
    String barcode_number="";
    TableLayout cash_register_tablelist;
    Button barcode_scanner_Button,add_item_Button,totalButton;
    EditText barcode_number_EditText;
    /**
     * True while the scanner loop is active: add_one_item_only relaunches the scanner after each
     * item only while this is set.
     */
    boolean barcode_scanner_toggle_button_triggered=false;
    /**
     * Row view id to the item's barcode. This map alone decides which items the receipt contains
     * and whether the bill counts as empty.
     */
    Map<Integer,String> bill      =new HashMap<Integer,String>();
    /**
     * Row view id to the price exactly as the item table returned it. The receipt stores these
     * strings and adds them up for the emailed total.
     */
    Map<Integer,String> current_bill_prices      =new HashMap<Integer,String>();
    Map<Integer,String> current_bill_item_descriptions      =new HashMap<Integer,String>();
    /**
     * The description and category maps use the same keys. Removing a row drops that key from all
     * four maps, while both dialog buttons clear only this map's two siblings above.
     */
    Map<Integer,String> current_bill_item_category     =new HashMap<Integer,String>();

    /**
     * Running sum of the row prices on screen. Each Double parsed from the database is narrowed to
     * float when it is added, for example 2.5 + 1.25 gives 3.75.
     */
    float total=0.0f;


    public boolean is_column_exists(SQLiteDatabase db,String table, String new_column_name)
    {

        boolean statusval = false;
        String sql = "pragma table_info(" + table + ")";
        Cursor cols = db.rawQuery(sql, null);
        while(cols.moveToNext())
        {
            String test_field=cols.getString(cols.getColumnIndex("name"));
            if(test_field.equalsIgnoreCase(new_column_name))
        {
        statusval = true;
        break;
        }
        }
        cols.close();
        return statusval;
        }



    /**
     * this method executes SQL commands if the database is not ready when
     * the application runs
     */

    public void prepare_database(SQLiteDatabase db)
    {

        // Assets are copied before any SQL runs. Every later statement uses IF NOT EXISTS or a
        // column check, so running the method again over an existing schema adds only what is
        // missing.
        UtilityClass.copyAssets(this);

        try{

            db.execSQL("CREATE TABLE if not exists Settings (name Text,app_value Text, PRIMARY KEY (name)  );");
            Cursor c_settings_table_empty_query=db.rawQuery("select settings.name from settings",null);

            // The single default settings row is inserted only when the table has no rows at all,
            // so user-edited settings are never overwritten.
            if( c_settings_table_empty_query.getCount()==0){

                db.execSQL("Insert into settings(name,app_value) values('custom_message_to_dealer','put your message here to the dealer'); ");
            }
            c_settings_table_empty_query.close();
////////////////////////////////////////////////////////////////////////////////////////////////
            String sql_command="CREATE TABLE if not exists dealer_barcode (";

            // The pieces are joined without separators between them, so each fragment has to carry
            // its own comma and the last one its closing parenthesis.
            sql_command+="\n record_id        INTEGER,"   ;
            sql_command+="\n dealer_id        INT( 255 )        NOT NULL,"                      ;
            sql_command+="\n item_barcode     VARCHAR( 255 )    NOT NULL,"                      ;
            sql_command+="\n price_at_request DECIMAL( 10, 0 )  NOT NULL,"                      ;
            sql_command+="\n request_date     DATE              DEFAULT NULL,"                  ;
            sql_command+="is_paid              BOOLEAN   Default 0,"  ;
            sql_command+="\n date_paid        DATE              Default NULL,"                  ;
            sql_command+="\n PRIMARY KEY ( record_id ) );";

            db.execSQL(sql_command);

            ////////////////////////////////////////
            String sql_command_copy="CREATE TABLE if not exists dealer_barcode_paid (";

            sql_command_copy+="\n record_id        INTEGER,"   ;
            sql_command_copy+="    dealer_id        INT( 255 )        NOT NULL,"                      ;
            sql_command_copy+="\n item_barcode     VARCHAR( 255 )    NOT NULL,"                      ;
            sql_command_copy+="\n price_at_request DECIMAL( 10, 0 )  NOT NULL,"                      ;
            sql_command_copy+="\n request_date     DATE              DEFAULT NULL,"                  ;
            sql_command_copy+="\n date_paid        DATE              NOT NULL,"                  ;
            sql_command_copy+="\n PRIMARY KEY ( record_id ));";

            db.execSQL(sql_command_copy);

            ////////////////////////////////////////
            sql_command="CREATE TABLE if not exists item (";
            // The column order fixes the cursor indexes used by add_one_item_only: 0 is the
            // barcode, 1 the description, 2 the price and 3 the category. It also sets the order
            // of the text views in each bill row.
            sql_command+="\n BarcodeNumber   VARCHAR( 255 )  NOT NULL,";
            sql_command+="\n description     TEXT            NOT NULL,";
            sql_command+="\n PurchasePrice   FLOAT           NOT NULL,";
            sql_command+="\n AssetCategoryID TEXT            NOT NULL,";
            sql_command+="\n PRIMARY KEY ( BarcodeNumber ));";

            db.execSQL(sql_command);

            ////////////////////////////////////////
            sql_command=" CREATE TABLE if not exists receipt (";
            // The id column is declared INTEGER PRIMARY KEY, so it becomes SQLite's rowid.
            // Inserting NULL into it, as the total button's dialog does, makes SQLite assign the
            // next id, usually one above the current largest.
            sql_command+="\n id        INTEGER,";
            sql_command+="\n timestamp TIMESTAMP NOT NULL";
            sql_command+="\n DEFAULT CURRENT_TIMESTAMP,";
            sql_command+="    PRIMARY KEY ( id ));";

            db.execSQL(sql_command);

            ////////////////////////////////////////////////////////
            sql_command=" CREATE TABLE if not exists receipt_barcode ( ";
            // Each sold item gets its own AUTOINCREMENT record, so the same barcode can appear
            // several times on one receipt. The price is stored as text copied from the bill map.
            sql_command+="\n record_id        INTEGER PRIMARY KEY AUTOINCREMENT,"   ;
            sql_command+="\n rcpt_id INT( 11 )       NOT NULL,";
            sql_command+="\n barcode VARCHAR( 255 )  NOT NULL ,";
            sql_command+="\n barcode_price VARCHAR( 255 )  DEFAULT (0)";
            sql_command+="\n  );";

            db.execSQL(sql_command);
            /////////////////////////////////////////////////////////
            sql_command=" CREATE TABLE if not exists shortcut_button (";
            sql_command+="\n barcode VARCHAR( 255 )  NOT NULL,";
            sql_command+="\n PRIMARY KEY ( barcode ));";

            db.execSQL(sql_command);
            /////////////////////////////////////////////////////////////////////////////
            sql_command=" CREATE TABLE if not exists dealer ( ";
            sql_command+="\n id        INTEGER,";
            sql_command+="\n name      VARCHAR( 255 )   NOT NULL,";
            sql_command+="\n address   VARCHAR( 1000 )  NOT NULL,";
            sql_command+="\n email     VARCHAR( 1000 )  NOT NULL UNIQUE, ";
            sql_command+="\n telephone VARCHAR( 25 )    NOT NULL UNIQUE,";
            sql_command+="\n PRIMARY KEY ( id ));";

            db.execSQL(sql_command);
            //////////////////////////////////////////////////////////
            db.execSQL("CREATE TABLE if not exists users (   username TEXT PRIMARY KEY,    password TEXT);");
            //////////////////////////////////////////////////////////

            sql_command="CREATE TRIGGER  if not exists  reciept_timestamp_update_trig";
            // Any update to a receipt row restamps its timestamp with the current time. The
            // trigger's own UPDATE does not fire it again, because SQLite's recursive triggers are
            // off by default.
            sql_command+="\n AFTER UPDATE ON receipt";
            sql_command+="\n FOR EACH ROW";
            sql_command+="\n BEGIN";
            sql_command+="\n UPDATE receipt";
            sql_command+="\n SET timestamp = CURRENT_TIMESTAMP";
            sql_command+="\n WHERE id = old.id;";
            sql_command+="\n END;";
            sql_command+="\n  ;";

            db.execSQL(sql_command);

            //////////////////////////////////////////////////////////

            db.execSQL("drop trigger if exists  dealer_barcode_request_date_trig;");


            //////////////////////////////////////////////////////////

            sql_command="CREATE TABLE if not exists dealer_installment_plans (";
            // A plan records one dealer, one item barcode and the price at request time. Its
            // installments point back to it through installment_plan_id_fk in single_installment.
            sql_command+="installment_plan_id        INTEGER,";
            sql_command+="dealer_id        INT( 255 )        NOT NULL,";
            sql_command+="item_barcode     VARCHAR( 255 )    NOT NULL,";
            sql_command+="price_at_request DECIMAL( 10, 2 )  NOT NULL,";
            sql_command+="request_date     DATE              DEFAULT NULL,";
            sql_command+="PRIMARY KEY ( installment_plan_id ));";

            db.execSQL(sql_command);
            //////////////////////////////////////////////////////////

            sql_command="CREATE TABLE if not exists single_installment (";
            sql_command+="installment_id      INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql_command+="deadline_time        DATE    NOT NULL,";
            sql_command+="is_paid              BOOLEAN   Default 0,";
            sql_command+="installment_amount   DECIMAL( 10, 2 )  NOT NULL,";
            sql_command+="payment_date date,";
            sql_command+="installment_plan_id_fk INTEGER REFERENCES dealer_installment_plans ( installment_plan_id ) ON DELETE CASCADE);";

            // The statements after this one add a view summing unpaid dealer_barcode prices per
            // dealer. They then add any missing columns, each guarded by is_column_exists.
            db.execSQL(sql_command);
            //////////////////////////////////////////////////////////

            db.execSQL("create view if not exists stockers_list_unpaid  AS SELECT dealer_id,sum(dealer_barcode.price_at_request) as total from dealer_barcode WHERE dealer_barcode.is_paid = 0  group by dealer_id;");

            //////////////////////////////////////////////////////////
            //add column payment_date
            if(!is_column_exists(db,"single_installment","payment_date"))
            db.execSQL("alter table single_installment add column payment_date date");

            //////////////////////////////////////////////////////////

            //add column is_paid to dealer_barcode if not present
            if(!is_column_exists(db,"dealer_barcode","is_paid"))
            db.execSQL("alter table dealer_barcode add column is_paid boolean default 0");

            //////////////////////////////////////////////////////////

            //add column date_paid to dealer_barcode if not present
            if(!is_column_exists(db,"dealer_barcode","date_paid"))
            db.execSQL("alter table dealer_barcode add column date_paid date default null" );

            //////////////////////////////////////////////////////////
            if(!is_column_exists(db,"receipt_barcode","record_id")){

                // SQLite cannot add a primary key to an existing table, so receipt_barcode is
                // copied into a temporary table, dropped, recreated with record_id and refilled.
                // The transaction keeps the drop and the copy-back together, and endTransaction
                // rolls everything back unless the work was marked successful.
                db.beginTransaction();
                try
                {
                    // receipt_barcode needs a primary key (record_id)
                    Log.e("record_id","creating");
                    // The backup table assigns fresh record_id values through AUTOINCREMENT while
                    // the old rows are copied in. The copy-back then keeps those ids.
                    sql_command= "CREATE TEMPORARY TABLE t1_backup(";
                    sql_command+= "record_id INTEGER        PRIMARY KEY AUTOINCREMENT,";
                    sql_command+= "rcpt_id INT( 11 )       NOT NULL,";
                    sql_command+= "barcode VARCHAR( 255 )  NOT NULL ,";
                    sql_command+= "barcode_price VARCHAR( 255 )  NOT NULL DEFAULT (0) );";

                    db.execSQL(sql_command);
                    // Copy the data
                    db.execSQL("INSERT INTO t1_backup(rcpt_id,barcode,barcode_price) SELECT rcpt_id,barcode,barcode_price  FROM receipt_barcode;");
                    // The old table can only be dropped after its rows are in t1_backup. The
                    // recreate and copy-back below depend on this order.
                    db.execSQL("DROP TABLE receipt_barcode;");
                    // Recreate the table and restore the values
                    sql_command= "CREATE TABLE receipt_barcode (";
                    sql_command+= "record_id INTEGER        PRIMARY KEY AUTOINCREMENT,";
                    sql_command+= "rcpt_id INT( 11 )       NOT NULL,";
                    sql_command+= "barcode VARCHAR( 255 )  NOT NULL ,";
                    sql_command+= "barcode_price VARCHAR( 255 )  NOT NULL DEFAULT (0) );";
                    db.execSQL(sql_command);
                    // Copying record_id explicitly keeps the ids assigned in the backup, for
                    // example 1, 2 and 3 for three old rows, instead of numbering them again.
                    db.execSQL("INSERT INTO receipt_barcode(record_id,rcpt_id,barcode,barcode_price) SELECT record_id,rcpt_id,barcode,barcode_price  FROM t1_backup;");
                    db.execSQL("DROP TABLE t1_backup;");
                    mdb.setTransactionSuccessful();
                }
                catch (Exception e)
                {

                    Log.e("table receipt_bracode","Table receipt_barcode did not get a primary key (record_id");
                    e.printStackTrace();
                }
                finally
                {
                    db.endTransaction();
                }

            }

        }catch(SQLException e){

            e.printStackTrace();
        }

    }


    /**
     * Looks up the barcode in the item table. For each matching row it adds a clickable table row,
     * adds the price to total and records the row under its view id in all four bill maps. An
     * unknown barcode or any exception shows the same undefined-barcode toast. The total label is
     * refreshed and the scanner relaunched in both cases.
     */
    public void add_one_item_only(String barcode_number){

        try{

            // BarcodeNumber is the item table's primary key, so at most one row comes back and one
            // scan adds one bill line.
            String sql_query="select * from item where barcodenumber=?";
            Cursor c=mdb.rawQuery(sql_query,new String[]{String.valueOf(barcode_number)});
            // With no match, the method returns before the total label is refreshed and before the
            // scanner is relaunched. A scan of an unknown barcode therefore ends the scanner loop.
            if(c.getCount()==0){
                c.close();

                Toast.makeText(this,getString(R.string.undefinded_barcode_number) ,Toast.LENGTH_SHORT).show();
                return;
            } else {
                TableRow tr;
                while (c.moveToNext())
                {
                    // The indexes follow the item table's column order: 1 is the description, 2
                    // the price and 3 the category.
                    String temp_category=c.getString(3);
                    String temp_price=c.getString(2);
                    String temp_item_description=c.getString(1);
                    // A price that cannot be parsed throws here, before the row is built, and the
                    // catch below reports it as an undefined barcode.
                    total+=Double.parseDouble(temp_price);
                    tr = new TableRow(this);
                    // Each of the four text views gets weight 25 out of the row's sum of 100, so
                    // the item table's four columns split the width evenly.
                    tr.setWeightSum(100.0f);
                    // The generated id is the only link between this view and its entries in the
                    // four bill maps. The click handler reads it back through view.getId().
                    tr.setId(UtilityClass.generateViewId());
                    for (int column_number=0;column_number<c.getColumnCount();column_number++)
                    {
                        TextView td =new TextView(this);
                        td.setLayoutParams(new TableRow.LayoutParams(
                                android.widget.TableRow.LayoutParams.WRAP_CONTENT,
                                android.widget.TableRow.LayoutParams.WRAP_CONTENT, 25));
                        td.setText(c.getString(column_number));
                        tr.addView(td,column_number);
                    }
                    // Tapping a row removes its key from all four maps and subtracts its displayed
                    // price from total. It reads text view 1 for the description and text view 2
                    // for the price. For example, removing a 1.25 row from a total of 3.75 leaves
                    // 2.5.
                    tr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            bill.remove(view.getId());
                            current_bill_prices.remove(view.getId());
                            current_bill_item_descriptions.remove(view.getId());
                            current_bill_item_category.remove(view.getId());
                            TableRow tr=(TableRow)view;
                            // Child positions follow the column order of select * on item, so
                            // child 1 holds the description and child 2 the price.
                            TextView description=(TextView)tr.getChildAt(1);
                            TextView temp_selected_price=(TextView)tr.getChildAt(2);
                            Toast.makeText(CashRegister.this,getString(R.string.removed) +" "+getString(R.string.product_name)+"="+description.getText()+"\nselected price="+temp_selected_price.getText().toString(),Toast.LENGTH_LONG).show();

                            // The price is read back from the row's text, not from
                            // current_bill_prices, whose entry was removed just above.
                            float temp_price=Float.parseFloat(temp_selected_price.getText().toString().trim());
                            total-=temp_price;
                            cash_register_tablelist.removeView(view);
                            totalButton.setText(getString(R.string.total)+"="+total);
                        }
                    });
                    cash_register_tablelist.addView(tr);
                    // Adding this bill item to the bill list
                    bill.put(tr.getId(),barcode_number);
                    // The same tr id keys all four maps, so the dialog handlers can rebuild an
                    // item from any one key.
                    current_bill_prices.put(tr.getId(),temp_price);
                    current_bill_item_descriptions.put(tr.getId(),temp_item_description);
                    current_bill_item_category.put(tr.getId(),temp_category);
                    Log.e("tr id",""+tr.getId());
                }
                c.close();
            }
        }catch (Exception e){
            Toast.makeText(this,getString(R.string.undefinded_barcode_number) ,Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Runs after both success and failure, so the label always shows the current total. A
        // failed lookup leaves the total unchanged.
        totalButton.setText(getString(R.string.total)+"="+total);
        // In scanner mode the next scan starts at once, which makes a continuous scanning loop
        // that onActivityResult feeds back into this method.
        if( barcode_scanner_toggle_button_triggered==true){
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();

        }
        // Clearing focus after an item is added moves the cursor out of whichever view had it.
        getWindow().getCurrentFocus().clearFocus();

    }

    /**
     * Sets up the screen's views, opens the database and attaches the listeners that drive the
     * bill. If the database cannot be opened, the method returns before any listener is attached,
     * so the buttons do nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cash_register);

        // The Mobile Ads SDK is initialized with an empty completion callback, and the banner
        // request below is sent without waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Both reminder toasts are queued one after the other on each creation of the activity.
        Toast.makeText(this,R.string.please_write_a_review_on_this_app, Toast.LENGTH_LONG).show();
        Toast.makeText(this,R.string.never_forget_to_make_a_daily_database_file_backup_copy, Toast.LENGTH_LONG).show();

        barcode_scanner_Button =findViewById(R.id.zxing_barcode_reader_toggle_button);
        cash_register_tablelist=findViewById(R.id.cash_register_tablelist);
        add_item_Button=findViewById(R.id.add_item_btn);
        totalButton    =findViewById(R.id.display_total_btn);
        barcode_number_EditText=findViewById(R.id.barcode_number);

        // The database lives at LEBPOS/cashier.sqlite3 under the app's private files directory.
        // The same path is rebuilt in onPause and onResume.
        String database_path= getFilesDir().getPath()+File.separator+"LEBPOS"+ "/cashier.sqlite3";

        try {
            File database_file=new File(database_path);

            // prepare_database runs only when the file did not exist beforehand. The directory is
            // created first so that createNewFile has a parent to write into.
            if(!database_file.exists()){
                new File(getFilesDir().getPath()+File.separator+"LEBPOS").mkdirs();
                database_file.createNewFile();
                mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);
                prepare_database(mdb);
            }
            else{
                // An existing file is opened as it is, without running prepare_database.
                mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);

            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure while creating or opening the file leaves mdb unusable. The user sees
            // the toast and the method returns early.
            Toast.makeText(this,R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
            return;
        }

        barcode_scanner_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marks scanner mode so add_one_item_only relaunches the scanner after each item.
                // Typed entry and a cancelled scan reset the flag.
                barcode_scanner_toggle_button_triggered=true;
                // Starts the ZXing scan activity, whose result comes back through
                // onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(CashRegister.this);
                integrator.initiateScan();
            }
        });


        // Enter and numpad Enter are handled only on key down, so one key press adds the item
        // once.
        barcode_number_EditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag_event_captured=false;
                // Typed entry turns off scanner mode, so adding the item does not relaunch the
                // scanner.
                if(((keyCode == KeyEvent.KEYCODE_ENTER)||(keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))&&(event.getAction()==KeyEvent.ACTION_DOWN)){
                    barcode_scanner_toggle_button_triggered=false;
                    // Reuses the add button's listener so that typed input goes through the same
                    // trim and empty check.
                    add_item_Button.performClick();
                    barcode_number_EditText.requestFocus();
                    flag_event_captured=true;
                }
                return flag_event_captured;
            }
        });


        // Trims the typed text and ignores it if empty. A non-empty barcode is added and the field
        // is cleared, whether or not the barcode was found.
        add_item_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcode_number=barcode_number_EditText.getText().toString();
                barcode_number=barcode_number.trim();
                if(!barcode_number.isEmpty()){
                    add_one_item_only(barcode_number);
                    barcode_number_EditText.setText("");
                }
            }
        });


        // If the bill table takes focus, focus goes back to the barcode field, so a hardware
        // scanner's keystrokes keep landing in the input.
        cash_register_tablelist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View cash_register_tablelist, boolean gotFocus) {
                if(gotFocus==true){
                    barcode_number_EditText.requestFocus();
                }
            }
        });

        // Email the receipt in HTML format to customers
        totalButton.setOnClickListener(new View.OnClickListener() {
            // Asks before finishing the sale. Buy saves and emails the receipt, No thanks discards
            // the bill, and Cancel keeps everything as it is. An empty bill map shows no dialog at
            // all.
            @Override
            public void onClick(View view) {

                //No bill items in the bill list
                if(bill.isEmpty()==true) return;
                // The user will be asked the following question:
                AlertDialog.Builder builder = new AlertDialog.Builder(CashRegister.this);
                // Both the buy and discard buttons keep the first child of the table and remove
                // every child after it.
                builder.setTitle(R.string.important);
                builder.setMessage(R.string.are_you_sure_you_want_to_buy_the_list_of_items_below);

                builder.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The buy handler clears the screen and the running total first, then
                        // writes the receipt from the maps, which still hold the items at that
                        // point.
                        barcode_number_EditText.setText("");
                        // delete the table
                        while(cash_register_tablelist.getChildAt(1)!=null)
                            cash_register_tablelist.removeViewAt(1);

                        // The label is set with the zeroed total and then overwritten with the
                        // bare total label, which is what stays shown.
                        total=0;
                        totalButton.setText(getString(R.string.total)+"="+total);
                        totalButton.setText(getString(R.string.total));
                        double total_in_email=0;
                        // Save the new receipt to the database
                        mdb.execSQL("insert into receipt(id,timestamp) values(NULL,CURRENT_TIMESTAMP)");
                        // The new receipt's id is read back as the largest id in the table. For
                        // example, with receipts 1 to 7 already stored, the insert creates 8 and
                        // this returns "8".
                        String receipt_id ="";
                        Cursor c=mdb.rawQuery("select max(receipt.id) as m from receipt",null);
                        while (c.moveToNext())
                            receipt_id =c.getString(0);
                        c.close();
                        Calendar calendar = Calendar.getInstance();
                        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device
                        // locale is.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String date = dateFormat.format(calendar.getTime());

                        String email_text="";
                        // HashMap iteration order is unspecified, so the receipt lines and their
                        // stored rows may not follow the order in which the items were added.
                        for (Map.Entry<Integer,String> m : bill.entrySet()) {
                            Integer key=m.getKey();
                            String current_item_barcode=bill.get(key);
                            String current_item_description=current_bill_item_descriptions.get(key);
                            String current_item_category=current_bill_item_category.get(key);
                            String current_item_price=current_bill_prices.get(key);
                            // The emailed total is rebuilt from the stored price strings rather
                            // than taken from the float total, which was already reset above.
                            total_in_email+=Double.parseDouble(current_item_price);
                            // Each line joins barcode, description and price with a four-equals
                            // separator, after two HTML line breaks.
                            email_text+="\n\n<br><br>"+current_item_barcode+"===="+current_item_description+"===="+current_item_price;
                            String sql_query="insert into receipt_barcode (rcpt_id,barcode,barcode_price) values (?,?,?)";
                            // The values are bound as parameters, one receipt_barcode row per bill
                            // item, all tied to the same receipt id.
                            mdb.execSQL(sql_query,new Object[]{receipt_id,current_item_barcode,current_item_price});
                        }

                        // Only the barcode and price maps are cleared here, and the next sale's
                        // isEmpty check looks only at the bill map.
                        bill.clear();
                        current_bill_prices.clear();
                        // The HTML is built from the header lines, the item lines and the total,
                        // and handed to UtilityClass together with the receipt number.
                        String html_content="<html><body>";
                        html_content+=getString(R.string.date)+" "+date+"\n<br>";
                        html_content+=getString(R.string.your_receipt_number)+" "+ receipt_id+"\n<br>";
                        html_content+=getString(R.string.barcode_number)+"==="+getString(R.string.item_description)+"==="+getString(R.string.item_price)+"\n<br>";
                        html_content+=email_text;
                        html_content+="\n<br>"+getString(R.string.total)+"==="+total_in_email+"</br>";
                        html_content+="</body></html>";

                        UtilityClass.email_receipt_as_html(CashRegister.this, receipt_id, html_content);
                    }
                });

                // Discards the sale: it resets the screen and the total without writing anything
                // to the database.
                builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        barcode_number_EditText.setText("");

                        // delete the table
                        while(cash_register_tablelist.getChildAt(1)!=null)
                            cash_register_tablelist.removeViewAt(1);
                        // Resetting total keeps the next sale's running sum starting from zero.
                        total=0;
                        totalButton.setText(getString(R.string.total)+"="+total);
                        //Delete the bill
                        bill.clear();
                        current_bill_prices.clear();
                    }
                });
                // A null listener makes Cancel just close the dialog, leaving the bill and the
                // table untouched.
                builder.setNeutralButton(R.string.cancel,null);
                AlertDialog alert_dialog= builder.create();
                alert_dialog.show();


            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.application_menu,menu);
        return true;
    }

    /**
     * Opens the screen chosen from the menu. Most entries also finish this activity. The
     * exceptions are the barcode update screen, the video tutorial, sharing, about and exit. The
     * result always comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Set only when the share loop finds a matching activity. Otherwise the install prompt
        // toast is shown.
        boolean flag_is_found_installed_program=false;
        switch (item.getItemId()){


            case R.id.menu_item_update_barcode_number:

                // This screen stays on the back stack, so returning lands here again and onResume
                // reopens the database.
                Intent into_update_barcode_number=new Intent(this,UpdateBarcodeNumber.class);
                startActivity(into_update_barcode_number);
                break;

            // From here on, each screen that is started also finishes this one, so the bill in
            // memory is lost.
            case R.id.menu_item_our_apps:
                Intent into_other_apps=new Intent(this,OtherApps.class);
                startActivity(into_other_apps);
                finish();
                break;
            case R.id.menu_item_daily_report:
                Intent into_daily_report=new Intent(this,DailyIncomeReport.class);
                startActivity(into_daily_report);
                finish();
                break;

            case R.id.menu_item_progress_graph_report:
                Intent into_progress_plot=new Intent(this,ProgressPlot.class);
                startActivity(into_progress_plot);
                finish();
                break;

            case R.id.menu_item_stockers_list:
                Intent into_stockers_list =new Intent(this,StockersList.class);
                startActivity(into_stockers_list);
                finish();
                break;
            case R.id.menu_item_installmenters_list:
                Intent into_installmenters_list=new Intent(this,InstallmentersList.class);
                startActivity(into_installmenters_list);
                finish();
                break;
            case R.id.menu_item_export_database:
                Intent into_export_database=new Intent(this,ExportDatabase.class);
                startActivity(into_export_database);
                finish();
                break;

            case R.id.menu_item_import_database:
                Intent i_Import_Database=new Intent(this,ImportDatabase.class);
                startActivity(i_Import_Database);
                finish();
                break;

            case R.id.menu_item_open_dealer_stock_profile:
                Intent into_open_dealer_stock_profile=new Intent(this,OpenDealerStockProfile.class);
                startActivity(into_open_dealer_stock_profile);
                finish();
                break;

            case R.id.menu_item_dealer_details_editor:
                Intent into_dealer_details_editor =new Intent(this,DealerDetailsEditor.class);
                startActivity(into_dealer_details_editor);
                finish();
                break;

            case R.id.menu_item_application_tutorial:
                String video_id = getString(R.string.youtube_video_id);
                // Builds a view intent with the vnd.youtube scheme and the video id from
                // resources. No check is made that something can handle it.
                Intent i_video = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" +video_id));
                startActivity(i_video);
                break;

            case R.id.menu_item_receipt_editor:
                Intent receipt_editor_i= new Intent(this, ReceiptEditor.class);
                startActivity(receipt_editor_i);
                finish();
                break;


            case R.id.menu_item_share:
                // A plain-text send intent carrying the app's download URL from resources.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.this_app_download_url));
                PackageManager pm = getPackageManager();
                // Lists the activities able to handle the send intent so that one target can be
                // picked directly.
                List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
                // loop through the applications
                for(int j=0;j<resInfo.size();j++) {
                    ResolveInfo ri = resInfo.get(j);
                    // The first activity whose class name contains the fixed substring is launched
                    // directly, with no chooser shown. The loop stops there.
                    if (ri.activityInfo.name.contains("facebook")) {
                        // get the package name and the application name
                        ComponentName name = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                        // The launcher category, the new-task flags and the explicit component all
                        // apply to that one chosen activity.
                        shareIntent.addCategory("android.intent.category.LAUNCHER");
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);

                        //start application
                        startActivity(shareIntent);
                        flag_is_found_installed_program=true;
                        break; //This means that you will share only by this app without showing app list
                    }
                }
                // Reached with the flag still false when no listed activity matched.
                if(!flag_is_found_installed_program){
                    Toast.makeText(this, R.string.please_install_facebook, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.menu_item_settings:
                Intent into_settings=new Intent(this,ApplicationSettings.class);
                startActivity(into_settings);
                finish();
                break;
            // Ends the whole process right away rather than just finishing this activity.
            case R.id.menu_item_exit:
                System.runFinalization();
                System.exit(0);
                break;
            case R.id.menu_item_about:
                UtilityClass.messageBox(this,R.string.about_message);
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Receives the ZXing scan result. A scan with contents is shown in the field and added through
     * add_one_item_only, which relaunches the scanner while scanner mode is on. A cancel or an
     * empty result turns scanner mode off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent_integrator_into_this_activity) {

        // Returns null for request codes that do not belong to the scanner, and that case also
        // falls into the else branch.
        IntentResult scanResults = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent_integrator_into_this_activity);

        // A cancelled scan has no contents: it adds nothing and ends the loop.
        if (scanResults != null && scanResults.getContents() != null) {
            String scanned_barcode_number=scanResults.getContents();
            // The scanned text stays in the field, because add_one_item_only does not clear it.
            barcode_number_EditText.setText(scanned_barcode_number);
            // here other actions to take depending on the result...
            add_one_item_only(scanned_barcode_number);
        }
        else
            barcode_scanner_toggle_button_triggered=false;
    }


    /**
     * On resume an open handle is closed and replaced by a new connection on the same path, which
     * reads the file as it now stands on disk.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String database_path=getFilesDir().getPath()+File.separator+"LEBPOS"+ "/cashier.sqlite3";

        // The reopen happens only if the current handle is still open.
        if(mdb.isOpen()){
            mdb.close();
            mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);
        }

    }

    /**
     * Every pause closes the handle and opens a new one on the same file, so mdb points to a fresh
     * connection while other screens run.
     */
    @Override
    public void onPause(){
        super.onPause();
        String database_path=getFilesDir().getPath()+File.separator+"LEBPOS"+ "/cashier.sqlite3";
        // Closing before reopening means only one connection from this activity is held on the
        // file at a time.
        mdb.close();
        mdb=SQLiteDatabase.openOrCreateDatabase(database_path,null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void save_new_receipt(){

    }
}
