/*
 * Replaces the app's SQLite file at files/LEBPOS/cashier.sqlite3 with a cashier.sqlite3 taken from
 * a folder that the user picks. It runs the same picker flow as ExportDatabase but copies in the
 * opposite direction. When the screen opens, it initializes Mobile Ads and loads a banner. The
 * button starts the picker with request code 7, and onActivityResult copies only when that code
 * comes back with RESULT_OK, then reports the path in a toast. The copy overwrites the current
 * database file.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ImportDatabase extends Activity {
	
	Button import_database_button;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_database);

		// The completion callback is empty, so the banner request below does not wait for
		// initialization.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adview = findViewById(R.id.adView);
		adview.loadAd(adRequest);

		import_database_button = findViewById(R.id.import_database_button);
		
		import_database_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImportDatabase.this, FilePickerActivity.class);
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
				intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
				intent.putExtra("nononsense.intent.MODE", 1);
                // Set directory to user's storage area
				intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
				startActivityForResult(intent, 7);
				
			}
		});
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {

		// preprocessing the intent returned
		if (request_code == 7 && result_code == RESULT_OK) {
			
			// Builds the source path as the picked folder plus cashier.sqlite3, then removes the
			// first "/root"; for example, "/root/sdcard/Backup" gives
			// "/sdcard/Backup/cashier.sqlite3".
			String uri = intent.getData().getPath() + File.separator + "cashier.sqlite3";
			uri = uri.replaceFirst("/root", "");
			File import_database_file = new File(uri);
			
			String path = getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
			File database_file = new File(path);

			// import database file
			try {
				// Here the picked file is the source and the app's database file is the target,
				// the reverse of ExportDatabase.
				FileUtils.copyFile(import_database_file, database_file);
				Toast.makeText(ImportDatabase.this, getString(R.string.database_file_been_imported)+uri,
						Toast.LENGTH_LONG).show();
			}

			catch (IOException e) {

				e.printStackTrace();
				// Such as a folder with no cashier.sqlite3: the app's database is left as it was.
				Toast.makeText(ImportDatabase.this, getString(R.string.error_database_file_not_imported)+uri,
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
