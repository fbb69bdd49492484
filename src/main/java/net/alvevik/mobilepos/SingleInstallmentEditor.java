/*
 * Lists the single installments of one installment plan, whose id arrives as the intent extra
 * installment_plan_id. Each row shows deadline, amount and a paid-state spinner, ordered by
 * deadline. Choosing a different spinner entry immediately writes is_paid and payment_date for
 * that installment. installment_id_list maps each spinner's view id to its installment id.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SingleInstallmentEditor extends Activity {
    SQLiteDatabase mdb = null;
    TableLayout single_installment_plan_editor_tablelist;
    /**
     * Keys are generated spinner view ids; values are installment_id strings from the query.
     */
    Map<Integer,String> installment_id_list = new HashMap<Integer,String>();
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String database_path = this.getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
            mdb = SQLiteDatabase.openOrCreateDatabase(database_path, null);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.error_creating_database_file,Toast.LENGTH_LONG).show();
            return;
        }
        setContentView(R.layout.single_installment_plan_editor);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Defaults to -1 when the extra is missing, and the query then looks for plan id -1.
        int installment_plan_id = getIntent().getIntExtra("installment_plan_id", -1);
        single_installment_plan_editor_tablelist = findViewById(R.id.single_installment_plan_editor_tablelist);
        Log.e("plan id",installment_plan_id+"");
        refresh_installment_plan_editor_tablelist(installment_plan_id);
    }

    private void refresh_installment_plan_editor_tablelist(final int installment_plan_id_fk){
        // Columns are 0 installment_id, 1 deadline_time, 2 is_paid, 3 installment_amount.
        String sqlStatement = "select installment_id,deadline_time,is_paid,installment_amount from single_installment where installment_plan_id_fk="+installment_plan_id_fk + " order by deadline_time";
        Cursor sqlCursor = mdb.rawQuery(sqlStatement, null);
        while (sqlCursor.moveToNext()) {
            TableRow  tableRow = new TableRow(this);
            // The row's weight is 100 and each of its three cells has weight 33.
            tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100));

            TextView deadline_txtview = new TextView(this);
            deadline_txtview.setText(sqlCursor.getString(1));
            deadline_txtview.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,33));
            tableRow.addView(deadline_txtview);

            TextView amount_txtview = new TextView(this);
            amount_txtview.setText(sqlCursor.getString(3));
            amount_txtview.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,33));
            tableRow.addView(amount_txtview);

            Spinner is_paid_spinner = new Spinner(this);
            int spinner_id = UtilityClass.generateViewId();
            is_paid_spinner.setId(spinner_id);
            installment_id_list.put(spinner_id,sqlCursor.getString(0));
            is_paid_spinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,33));
            is_paid_spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.is_paid)));
            // The stored is_paid value is used directly as the spinner index, so it must lie
            // between 0 and the length of R.array.is_paid minus 1.
            is_paid_spinner.setSelection(sqlCursor.getInt(2));
            // The tag holds the value the row has now; the listener also fires for the initial
            // selection, which matches it and so writes nothing.
            is_paid_spinner.setTag(sqlCursor.getInt(2));
            is_paid_spinner.setOnItemSelectedListener(
                    new Spinner.OnItemSelectedListener(){
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The tag is a boxed Integer and position autoboxes to Integer, so
                            // equals compares the values.
                            if (parent.getTag().equals(position))
                                return;
                            // The tag is updated before the write, so choosing the same entry
                            // again writes nothing.
                            parent.setTag(position);
                            // The spinner position becomes the is_paid value, so the order of
                            // R.array.is_paid defines what each value means. SQLite's CURRENT_DATE
                            // gives the current UTC date as YYYY-MM-DD.
                            String sqlstatement = "update single_installment set is_paid=" + position + ", payment_date=CURRENT_DATE where installment_id=" + installment_id_list.get(parent.getId());
                            mdb.execSQL(sqlstatement);
                            Toast.makeText(SingleInstallmentEditor.this,R.string.updated,Toast.LENGTH_SHORT).show();
                        }
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );
            tableRow.addView(is_paid_spinner);

            single_installment_plan_editor_tablelist.addView(tableRow);
        }
        sqlCursor.close();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // mdb is null when opening the database failed in onCreate.
        if (mdb != null) mdb.close();
    }

}
