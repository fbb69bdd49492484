/*
 * Export and import are checked against real files under external storage. pick_folder taps the
 * screen's button, takes the picker intent it started and runs the picker on that intent. It then
 * selects the folder by name and feeds the picker's result back into the screen, whose toast and
 * files are then checked.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** Export and import go through the file picker: tap the folder, then choose it. */
public class DatabaseFilesTest extends AppFixture {

	static void pick_folder(Activity screen, int button, File folder) {
		click(screen, button);
		// The picker is expected to open in the folder's parent, where the folder appears as a
		// list entry.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(folder.getParent(), request.intent.getStringExtra("nononsense.intent.START_PATH"));
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
		// Children are found by position in the picker's layout: the list at index 2, and the
		// button that confirms the choice at index 1.
		ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		ListView folders = (ListView) layout.getChildAt(2);
		for (int i = 0; i < folders.getCount(); i++) {
			if (folder.getName().equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
		}
		click(layout.getChildAt(1));
		// Hands the picker's result code and data to the screen as a finished activity's result,
		// then idles so the screen's toast is shown.
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void export_copies_the_database_into_the_picked_folder() throws Exception {
		item("111", "Tea", 2.5);
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "backup");
		folder.mkdirs();
		pick_folder(open(ExportDatabase.class), R.id.export_database_button, folder);
		File copy = new File(folder, "cashier.sqlite3");
		// The copy must match the open database file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(db.getPath()).toPath()), Files.readAllBytes(copy.toPath()));
		assertEquals("The database file has been exported to " + copy.getPath(), toast());
	}

	@Test
	public void import_replaces_the_database_with_the_picked_folders_copy() throws Exception {
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "incoming");
		folder.mkdirs();
		File source = new File(folder, "cashier.sqlite3");
		SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(source, null);
		other.execSQL("create table item (BarcodeNumber text, description text, PurchasePrice float, AssetCategoryID text)");
		other.execSQL("insert into item values ('777','Imported',1,'Misc')");
		other.close();
		// The fixture's handle is closed first; first_launch below opens a new one on the imported
		// file, and @After closes that one.
		db.close();

		pick_folder(open(ImportDatabase.class), R.id.import_database_button, folder);
		assertEquals("The database file has been imported from " + source.getPath(), toast());
		first_launch();
		// Only the imported row is left, so the old data was replaced, not merged.
		assertEquals("Imported", query("select group_concat(description) from item"));
	}

	@Test
	public void import_from_a_folder_without_a_database_says_so_and_changes_nothing() throws Exception {
		item("111", "Tea", 2.5);
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "empty");
		folder.mkdirs();
		pick_folder(open(ImportDatabase.class), R.id.import_database_button, folder);
		// A folder without cashier.sqlite3 gives an error naming the expected path, and Tea stays
		// in the database.
		assertEquals("Error: the database file could not be imported from " + new File(folder, "cashier.sqlite3").getPath(), toast());
		assertEquals("Tea", query("select description from item"));
	}
}
