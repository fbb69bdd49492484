/*
 * Copies the app's SQLite file from files/LEBPOS/cashier.sqlite3 into a folder that the user
 * picks, under the name cashier.sqlite3. The button opens the file picker with request code 7, and
 * onActivityResult performs the copy only when that code comes back with RESULT_OK. A file of that
 * name already in the folder is overwritten. A toast reports the target path on success or on
 * failure.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ExportDatabase extends Activity {
	
	Button export_database_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_database);
		
		export_database_button = findViewById(R.id.export_database_button);
		
		export_database_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExportDatabase.this, FilePickerActivity.class);
				intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
				intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
				intent.putExtra("nononsense.intent.MODE", 1);
                // Set directory to user's storage area
				intent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
				// onActivityResult acts only on this same request code, 7.
				startActivityForResult(intent, 7);
				
			}
		});
		

	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {

		// preprocessing the intent returned
		if (request_code == 7 && result_code == RESULT_OK) {
			
			// The file name is appended to the picked folder's path, and the first "/root" is then
			// removed; for example, "/root/sdcard/Backup" becomes
			// "/sdcard/Backup/cashier.sqlite3".
			String uri = intent.getData().getPath() + File.separator + "cashier.sqlite3";
			uri = uri.replaceFirst("/root", "");
			File export_database_file = new File(uri);

			
			String path = getFilesDir() + File.separator + "LEBPOS/cashier.sqlite3";
			File database_file = new File(path);

			// copy database file to export it
			try {
				// The app's database is the source and the picked folder is the target.
				FileUtils.copyFile(database_file, export_database_file);
				Toast.makeText(ExportDatabase.this, getString(R.string.database_file_been_exported)+uri,
						Toast.LENGTH_LONG).show();
			}

			catch (IOException e) {

				e.printStackTrace();
				Toast.makeText(ExportDatabase.this, getString(R.string.error_database_file_not_exported)+uri,
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
