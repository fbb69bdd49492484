/*
 * Edits an issued receipt: the cashier enters a receipt id, its receipt_barcode lines joined with
 * item are drawn as a clickable table, typed or scanned barcodes append lines, and tapping a row
 * deletes it. Every add or delete is written to SQLite at once, then look_up_receipt redraws the
 * table and recomputes receipt_total from the stored prices. total_cost_change_in_receipt
 * accumulates the session's net change (added prices minus refunded prices), and a lookup or
 * save-and-close resets it. Items can only be added after a successful lookup has set
 * last_opened_receipt_id. The database opened in onCreate is shared by all listeners and closed in
 * onDestroy.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.util.HashMap;
import java.util.Map;

public class ReceiptEditor extends Activity {
    EditText receipt_id_edittext,barcode_number_edittext;
    Button lookup_receipt_button,add_item_btn,save_and_close_receipt_button;
    TableLayout receipt_tablelist;
    ToggleButton barcode_scanner_ToggleButton;
    TextView receipt_total_textview,most_recent_issued_receipt_id_textview;
    String last_opened_receipt_id = null;
    /**
     * Keys are the view ids generated for the drawn rows; values are receipt_barcode.record_id, so
     * a row click knows which stored line to delete. Cleared and refilled on each successful
     * redraw.
     */
    Map<Integer,String> receipt_tablelist_view_id_vs_item_record_id_in_receipt_barcode = new HashMap<Integer,String>();
    /**
     * Same keys, mapped to the barcode_price stored with each line when it was added. Deleting a
     * line refunds this amount, not the item's current price.
     */
    Map<Integer,Double> receipt_tablelist_view_id_vs_item_price_at_request_in_receipt_barcode = new HashMap<Integer,Double>();
    SQLiteDatabase mdb=null;
    /**
     * Sum of the stored prices of the rows last drawn. Each successful redraw recomputes it from
     * zero.
     */
    double receipt_total = 0;
    /**
     * Net money change this session: plus the price for each added item, minus the stored price
     * for each deleted line. For example, adding a 12.5 item and deleting a 20 line gives -7.5,
     * which is shown as what the customer gets back, 7.5.
     */
    double total_cost_change_in_receipt = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The path sits under the app's private files directory, the same relative path
            // SingleInstallmentEditor opens, so both screens work on one database file.
            String database_path = this.getFilesDir() + File.separator +  "LEBPOS/cashier.sqlite3";
            mdb = SQLiteDatabase.openOrCreateDatabase(database_path, null);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.error_creating_database_file,Toast.LENGTH_LONG).show();
            // Returning before setContentView leaves no views or listeners, and mdb stays null,
            // which is what the null check in onDestroy handles.
            return;
        }

        setContentView(R.layout.receipt_editor);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        lookup_receipt_button = findViewById(R.id.lookup_receipt_button);
        add_item_btn = findViewById(R.id.add_item_btn);
        receipt_id_edittext = findViewById(R.id.receipt_id_edittext);
        barcode_number_edittext = findViewById(R.id.barcode_number_edittext);
        receipt_tablelist =  findViewById(R.id.receipt_tablelist);
        receipt_total_textview = findViewById(R.id.receipt_total_textview);
        most_recent_issued_receipt_id_textview = findViewById(R.id.most_recent_issued_receipt_id_textview);
        barcode_scanner_ToggleButton = findViewById(R.id.zxing_barcode_reader_toggle_button);
        save_and_close_receipt_button = findViewById(R.id.save_and_close_receipt_button);

        // Runs a query, so it needs mdb to be open and the text view to have been found above.
        find_most_recent_issued_receipt_id();

        barcode_scanner_ToggleButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Switching scanner mode off starts no scan.
                if (!barcode_scanner_ToggleButton.isChecked()) return;
                IntentIntegrator scanIntegrator = new IntentIntegrator(ReceiptEditor.this);
                scanIntegrator.initiateScan();
            }
        });

        receipt_id_edittext.setOnKeyListener(
            new EditText.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter or numpad Enter on key-down acts as a press of the lookup button.
                    // Returning true consumes the key.
                    if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) && event.getAction()==KeyEvent.ACTION_DOWN){
                        lookup_receipt_button.performClick();
                        return true;
                    }
                    return false;
                }
            }
        );

        barcode_number_edittext.setOnKeyListener(
                new EditText.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only KEYCODE_ENTER is handled here. The scanner toggle is unchecked
                        // first so that add_item_to_receipt does not launch another scan after a
                        // typed barcode.
                        if ((keyCode == KeyEvent.KEYCODE_ENTER)  && event.getAction()==KeyEvent.ACTION_DOWN){
                            if (barcode_scanner_ToggleButton.isChecked()){
                                barcode_scanner_ToggleButton.setChecked(false);
                            }
                            String barcode_in_edittext = barcode_number_edittext.getText().toString().trim();
                            if (!barcode_in_edittext.isEmpty()) add_item_to_receipt(barcode_in_edittext);
                            barcode_number_edittext.setText("");
                            return true;
                        }
                        return false;
                    }
                }
        );

        lookup_receipt_button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // A lookup starts a new editing session, so both totals are reset before
                        // the query and the pay or refund line starts from zero.
                        total_cost_change_in_receipt = 0;
                        receipt_total = 0;
                        barcode_number_edittext.setEnabled(true);
                        last_opened_receipt_id = receipt_id_edittext.getText().toString();
                        // With a blank id the method stops here, after resetting the totals and
                        // enabling the barcode field, and runs no query.
                        if (last_opened_receipt_id.trim().isEmpty()) return;
                        // With no rows, item entry is disabled so nothing can be added to that id.
                        // On success the id field and the lookup button are locked until
                        // save-and-close, which keeps last_opened_receipt_id fixed for adds and
                        // deletes.
                        if (!look_up_receipt(last_opened_receipt_id)){
                            barcode_scanner_ToggleButton.setEnabled(false);
                            barcode_number_edittext.setEnabled(false);
                        } else {
                            barcode_scanner_ToggleButton.setEnabled(true);
                            barcode_number_edittext.setEnabled(true);
                            lookup_receipt_button.setEnabled(false);
                            receipt_id_edittext.setEnabled(false);
                            save_and_close_receipt_button.setEnabled(true);
                        }
                    }
                }
        );

        save_and_close_receipt_button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        lookup_receipt_button.setEnabled(false);
                        receipt_id_edittext.setEnabled(true);
                        receipt_id_edittext.setText("");
                        barcode_number_edittext.setEnabled(false);
                        save_and_close_receipt_button.setEnabled(false);
                        // Keeps the table's first child and removes every child after it. The same
                        // index-1 removal is used wherever the rows are cleared.
                        receipt_tablelist.removeViews(1, receipt_tablelist.getChildCount() - 1);
                        barcode_number_edittext.setText("");
                        receipt_total = 0;
                        total_cost_change_in_receipt = 0;
                        receipt_total_textview.setText(getString(R.string.total)+"="+receipt_total);
                        barcode_scanner_ToggleButton.setEnabled(false);
                        // Makes the framework rebuild the options menu through
                        // onCreateOptionsMenu.
                        invalidateOptionsMenu();
                    }
                }
        );

        receipt_id_edittext.addTextChangedListener(
                new TextWatcher(){
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count){
                        // Any edit to the id, including the setText("") done by save-and-close,
                        // clears the drawn rows, so the table never shows lines for an id other
                        // than the one typed. Lookup is enabled only while the field has text.
                        receipt_tablelist.removeViews(1, receipt_tablelist.getChildCount() - 1);
                        add_item_btn.setEnabled(false);
                        barcode_number_edittext.setText("");
                        if (s.length()>0){
                            lookup_receipt_button.setEnabled(true);
                        } else {
                            lookup_receipt_button.setEnabled(false);
                        }
                    }
                }
        );

        receipt_tablelist.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        // Focus that lands on the table is passed on to the barcode field, so
                        // keyboard-style scanner input keeps arriving there.
                        barcode_number_edittext.requestFocus();
                    }
                    }
                }
        );

        barcode_number_edittext.addTextChangedListener(
                new TextWatcher(){
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after){
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The add button follows whether the barcode field has any characters,
                        // untrimmed.
                        if (s.length() > 0) {
                            add_item_btn.setEnabled(true);
                        } else {
                            add_item_btn.setEnabled(false);
                        }
                    }
                }
        );

        add_item_btn.setOnClickListener(
                new Button.OnClickListener(){
                    public void onClick(View v) {
                        // Unlike the Enter path, the text is only checked after trimming; the
                        // untrimmed string is what gets looked up.
                        String barcode_in_edittext = barcode_number_edittext.getText().toString();
                        if (!barcode_in_edittext.trim().isEmpty()){
                            add_item_to_receipt(barcode_in_edittext);
                        }
                        add_item_btn.setEnabled(false);
                        barcode_number_edittext.setText("");
                    }
                }
        );
    }

    private void find_most_recent_issued_receipt_id(){
        String receipt_id = "";
        String sqlstatement = "select max(id) from receipt";
        Cursor cursor = mdb.rawQuery(sqlstatement,null);
        // max(id) returns exactly one row; the loop keeps its single value.
        while (cursor.moveToNext()) {receipt_id = cursor.getString(0);}
        cursor.close();
        most_recent_issued_receipt_id_textview.setText(getString(R.string.most_recent_issued_receipt_id) + "=" + receipt_id);
    }

    /**
     * Checks that the barcode exists in item and takes its PurchasePrice. It then inserts a
     * receipt_barcode line that copies barcode and price from item, adds the price to the session
     * change, and redraws. If scanner mode is on, it starts the next scan so items can be scanned
     * one after another.
     */
    protected void add_item_to_receipt(String item_barcode_number){
        String sqlstatement = "select BarcodeNumber,Description,PurchasePrice,AssetCategoryID from item where BarcodeNumber=?";
        Cursor  cursor = mdb.rawQuery(sqlstatement,new String[]{String.valueOf(item_barcode_number)});
        // An unknown barcode shows a toast and writes nothing; the totals stay unchanged.
        if (cursor.getCount()==0){
            cursor.close();
            Toast.makeText(this,getString(R.string.undefinded_barcode_number) ,Toast.LENGTH_SHORT).show();
            return;
        }
        double item_purchase_price_at_request= 0;
        while (cursor.moveToNext()) {
            // Column 2 of the select is PurchasePrice. The loop keeps the value from the last row
            // returned.
            item_purchase_price_at_request=cursor.getDouble(2);
        }
        cursor.close();
        // The price is copied into barcode_price at insert time, so a later change to the item's
        // price does not change what this line refunds.
        sqlstatement = "insert into receipt_barcode(rcpt_id,barcode,barcode_price) select ?, item.BarcodeNumber,item.PurchasePrice from item where item.BarcodeNumber=?";
        mdb.execSQL(sqlstatement, new Object[]{last_opened_receipt_id.trim(), String.valueOf(item_barcode_number)});
        total_cost_change_in_receipt += item_purchase_price_at_request;
        // The redraw recomputes receipt_total from the database, new line included, and updates
        // the pay or refund message.
        look_up_receipt(last_opened_receipt_id);
        if (barcode_scanner_ToggleButton.isChecked()) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.initiateScan();
        }
    }

    /**
     * Rebuilds the table for the given receipt and returns false when it has no items. An unused
     * receipt id therefore cannot be opened, and removing its last item makes the redraw report
     * "no such receipt", with the emptied total and what the customer gets back.
     */
    protected boolean look_up_receipt(final String receipt_id){
        // Inner join: lines whose barcode has no matching item row are neither shown nor counted.
        // Columns are 0 record_id, 1 barcode, 2 description, 3 stored price, 4 category.
        final String sqlstatement = "select receipt_barcode.record_id,item.BarcodeNumber,item.description, receipt_barcode.barcode_price, item.AssetCategoryID from receipt_barcode,item where item.BarcodeNumber=receipt_barcode.barcode and receipt_barcode.rcpt_id=?";

        // The rows are cleared before the query so that the failure path leaves an empty table.
        receipt_tablelist.removeViews(1, receipt_tablelist.getChildCount() - 1);
        Cursor cursor = mdb.rawQuery(sqlstatement,new String[]{receipt_id.trim()});
        if (cursor.getCount()==0){
            cursor.close();
            Toast.makeText(this,R.string.error_no_such_receipt,Toast.LENGTH_LONG).show();
            // The text is replaced only when the session is a net refund; otherwise the previous
            // total text stays. For example, deleting the last line, priced 8.0, gives -8.0, so
            // the text shows total 0 and gets back 8.0.
            if (total_cost_change_in_receipt < 0) {
                receipt_total = 0;
                receipt_total_textview.setText(getString(R.string.total) + "=" + receipt_total + "\n" + getString(R.string.customer_gets_back) + "=" + Math.abs(total_cost_change_in_receipt));
            }
            return false;
        }
        TableRow.LayoutParams my_tableRowParams;
        // Five cells of weight 20 in a row with weight sum 100 split the width into equal fifths.
        my_tableRowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,20);
        TableRow tblrow = null;
        receipt_total = 0;
        receipt_tablelist_view_id_vs_item_record_id_in_receipt_barcode.clear();
        receipt_tablelist_view_id_vs_item_price_at_request_in_receipt_barcode.clear();
        while (cursor.moveToNext()) {
            tblrow = new TableRow(this);
            tblrow.setWeightSum(100);
            // Each redraw creates new view ids. The maps were cleared above, so their keys match
            // only the rows drawn now.
            int row_id=UtilityClass.generateViewId();
            TextView delete_txtview=new TextView(this);

            delete_txtview.setLayoutParams(my_tableRowParams);

            tblrow.setId(row_id);
            receipt_tablelist_view_id_vs_item_record_id_in_receipt_barcode.put(row_id,cursor.getString(0));
            receipt_tablelist_view_id_vs_item_price_at_request_in_receipt_barcode.put(row_id,cursor.getDouble(3));
            // Adds the stored price of this row. For example, rows of 2.5 and 4 give a total of
            // 6.5.
            receipt_total += cursor.getDouble(3);

            delete_txtview.setText(R.string.delete);
            // Clicking a row removes that item from the receipt and refunds its price
            tblrow.setOnClickListener(
                    new TableRow.OnClickListener() {
                        public void onClick(View v) {
                            // The listener sits on the whole row, so a click anywhere in it
                            // deletes the line. The record id is found through the clicked row's
                            // view id.
                            String sqlstatement = "Delete from receipt_barcode where record_id="+receipt_tablelist_view_id_vs_item_record_id_in_receipt_barcode.get(v.getId());
                            mdb.execSQL(sqlstatement);
                            double price_to_be_returned = receipt_tablelist_view_id_vs_item_price_at_request_in_receipt_barcode.get(v.getId());
                            total_cost_change_in_receipt-=price_to_be_returned;
                            receipt_tablelist_view_id_vs_item_price_at_request_in_receipt_barcode.remove(v.getId());
                            receipt_tablelist_view_id_vs_item_record_id_in_receipt_barcode.remove(v.getId());
                            // Redraws the receipt_id captured by this call. If no lines are left,
                            // the failure path runs and the button states are not changed.
                            look_up_receipt(receipt_id);
                        }
                    }
            );
            tblrow.addView(delete_txtview);

            TextView barcode_txtview=new TextView(this);
            barcode_txtview.setText(cursor.getString(1));
            barcode_txtview.setLayoutParams(my_tableRowParams);
            tblrow.addView(barcode_txtview);

            TextView description_txtview=new TextView(this);
            description_txtview.setText(cursor.getString(2));
            description_txtview.setLayoutParams(my_tableRowParams);
            tblrow.addView(description_txtview);

            TextView price_txtview=new TextView(this);
            price_txtview.setText(cursor.getString(3));
            price_txtview.setLayoutParams(my_tableRowParams);
            tblrow.addView(price_txtview);

            TextView category_txtview=new TextView(this);
            category_txtview.setText(cursor.getString(4));
            category_txtview.setLayoutParams(my_tableRowParams);
            tblrow.addView(category_txtview);
            receipt_tablelist.addView(tblrow);
        }
        cursor.close();
        // Only the last row drawn gets this focus listener. tblrow is non-null here because the
        // cursor had at least one row.
        tblrow.setOnFocusChangeListener(
                new TableRow.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            barcode_number_edittext.requestFocus();
                        }
                    }
                }
        );

        receipt_total_textview.setText(getString(R.string.total)+"="+receipt_total);

        String additional_text_to_receipt_total_textview = "";
        // The sign of the session change picks the message. For example, adding 5 and deleting 3
        // gives +2, shown as customer pays 2; exactly 0 shows the neutral message.
        if ( total_cost_change_in_receipt > 0 ) additional_text_to_receipt_total_textview = getString(R.string.customer_pays) + "=" + Math.abs(total_cost_change_in_receipt) ;
        if ( total_cost_change_in_receipt < 0 ) additional_text_to_receipt_total_textview = getString(R.string.customer_gets_back) + "=" + Math.abs(total_cost_change_in_receipt);
        if ( total_cost_change_in_receipt == 0 ) additional_text_to_receipt_total_textview = getString(R.string.only_return_and_exchange_the_items_if_needed);

        String total_text_message = getString(R.string.total) + "=" + receipt_total + "\n" + additional_text_to_receipt_total_textview;
        receipt_total_textview.setText(total_text_message);

        // Focus goes back to the barcode field, ready for the next scan or typed code.
        getWindow().getCurrentFocus().clearFocus();
        barcode_number_edittext.requestFocus();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.application_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myintent ;
        // Most entries start their screen and finish this one. Update barcode number, tutorial,
        // share and about leave this activity in place.
        switch (item.getItemId()) {
            case R.id.menu_item_cash_register:
                myintent = new Intent(this,CashRegister.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_daily_report:
                myintent = new Intent(this,DailyIncomeReport.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_dealer_details_editor:
                myintent = new Intent(this,DealerDetailsEditor.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_installmenters_list:
                myintent = new Intent(this,InstallmentersList.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_open_dealer_stock_profile:
                myintent = new Intent(this,OpenDealerStockProfile.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_progress_graph_report:
                myintent = new Intent(this,ProgressPlot.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_receipt_editor:
                myintent = new Intent(this, ReceiptEditor.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_stockers_list:
                myintent = new Intent(this, StockersList.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_settings:
                myintent = new Intent(this,ApplicationSettings.class);
                startActivity(myintent);
                finish();
                break;
            case R.id.menu_item_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.this_app_download_url));
                PackageManager pm = getPackageManager();
                boolean facebook_is_installed = false;
                // Among the activities that accept a plain-text send, the first whose class name
                // contains the searched word is launched directly in a new task. If none matches,
                // a toast asks the user to install that app.
                for (final ResolveInfo app : pm.queryIntentActivities(shareIntent, 0)) {
                    if (app.activityInfo.name.contains("facebook")) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        startActivity(shareIntent);
                        facebook_is_installed =true;
                        break;
                    }
                }
                if (!facebook_is_installed){
                    Toast.makeText(this,R.string.please_install_facebook,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_item_about:
                UtilityClass.messageBox(this,R.string.about_message);
                break;
            case R.id.menu_item_update_barcode_number:
                myintent = new Intent(this,UpdateBarcodeNumber.class);
                startActivity(myintent);
                break;
            case R.id.menu_item_application_tutorial:
                // Builds a view intent from a scheme prefix plus the video id resource.
                String video_code = "vnd.youtube://"+getString(R.string.youtube_video_id);
                myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(video_code));
                startActivity(myintent);
                break;
            case R.id.menu_item_our_apps:
                myintent = new Intent(this,OtherApps.class);
                startActivity(myintent);
                // The last case has no break; every path ends at the super call.
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not the scanner's, and then
        // nothing is added.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String barcode_number_scanned = scanningResult.getContents();
            this.barcode_number_edittext.setText(barcode_number_scanned);
            add_item_to_receipt(barcode_number_scanned);
        }
        // setSelected changes the view's selected state; the checked state that controls scanning
        // is left as it was.
        barcode_scanner_ToggleButton.setSelected(false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // mdb is null when opening the database failed in onCreate.
        if (mdb != null) mdb.close();
    }

}
