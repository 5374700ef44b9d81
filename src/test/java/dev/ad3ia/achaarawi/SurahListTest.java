/*
 * Launches the main screen through AppHost and checks that the surah list holds 114 rows and that
 * a row's status turns from Online to Downloaded once its MP3 exists in the download folder.
 */
package dev.ad3ia.achaarawi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dev.ad3ia.achaarawi.FileManager.FileManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurahListTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEverySurahAndShowsWhichAreDownloaded() throws Exception {
        ListView list = new AppHost().launch(new Intent(Intent.ACTION_MAIN)).list();
        ListAdapter adapter = list.getAdapter();
        assertEquals(114, adapter.getCount());

        // Index 113 is the last of the 114 rows; a null convertView asks for a fresh row.
        View row = adapter.getView(113, null, list);
        assertEquals("الناس-الشعراوي", text(row, R.id.surah_name_arb));
        assertEquals("Verses: 6", text(row, R.id.surah_versus));
        assertEquals("Online", text(row, R.id.surah_download_status));

        new File(FileManager.getDownloadFolder(), "An-Nas(الناس)-الشعراوي.mp3").createNewFile();
        // Reusing that row as convertView checks that the status is recomputed per position: 113
        // now finds its file, while 112 must not keep Downloaded.
        assertEquals("Downloaded", text(adapter.getView(113, row, list), R.id.surah_download_status));
        assertEquals("Online", text(adapter.getView(112, row, list), R.id.surah_download_status));
    }
}
