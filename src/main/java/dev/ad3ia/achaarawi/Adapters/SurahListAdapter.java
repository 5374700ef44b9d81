/*
 * Shows one list row per surah, using name arrays from Database and a verse-count array held by
 * the adapter, all indexed by row position. Each row shows the Arabic name joined to the qari
 * name, its verse count, and a status. The status reads "Downloaded" when a matching mp3 exists in
 * the FileManager download folder and "Online" when it does not. The getters return these same
 * arrays, so a caller can map a clicked position back to the names used to build that row.
 */
package dev.ad3ia.achaarawi.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dev.ad3ia.Database;
import dev.ad3ia.achaarawi.FileManager.FileManager;
import dev.ad3ia.achaarawi.R;

import java.io.File;

public class SurahListAdapter extends BaseAdapter {
    private Context context;
    private File downloadDirectory;
    private String[] surahNamesEng;
    private String[] surahNamesArb;
    private String[] surahTotalVersus;
    private String qariName;
    private Typeface arabicFont;

    public SurahListAdapter(Context context) {
        this.context = context;
        qariName = Database.QARI_NAMES_ARB;
        surahNamesEng = Database.surahNamesEng;
        surahNamesArb = Database.surahNamesArb;
        // Verse counts share row positions with the name arrays; getView reads
        // surahTotalVersus[position] for every position below getCount, so this array must be at
        // least as long as surahNamesArb.
        surahTotalVersus = new String[]{"7", "286", "200", "176", "120", "165", "206", "75", "129", "109", "123", "111", "43", "52", "99", "128", "111", "110", "98", "135", "112", "78", "118", "64", "77", "227", "93", "88", "69", "60", "34", "30", "73", "54", "45", "83", "182", "88", "75", "85", "54", "53", "89", "59", "37", "35", "38", "29", "18", "45", "60", "49", "62", "55", "78", "96", "29", "22", "24", "13", "14", "11", "11", "18", "12", "12", "30", "52", "52", "44", "28", "28", "20", "56", "40", "31", "50", "40", "46", "42", "29", "19", "36", "25", "22", "17", "19", "26", "30", "20", "15", "21", "11", "8", "8", "19", "5", "8", "8", "11", "11", "8", "3", "9", "5", "4", "7", "3", "6", "3", "5", "4", "5", "6"};

        // The font is loaded once here and reused for every row rather than on each getView call.
        arabicFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.surah_list_font));
        // The folder is read once at construction; every status check in getView looks in it.
        downloadDirectory = FileManager.getDownloadFolder();
    }

    @Override
    public int getCount() {
        // The row count comes from the Arabic names alone, so a shorter English-name or
        // verse-count array would throw in getView.
        return surahNamesArb.length;
    }

    @Override
    public Object getItem(int position) {
        // Item and id are both just the position; callers fetch the names through the getters.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, and all text below is set again because recycled
        // rows keep the previous row's values.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.surah_list_item, parent, false);

        TextView surahNameEng = convertView.findViewById(R.id.surah_name_eng);
        TextView surahNameArb = convertView.findViewById(R.id.surah_name_arb);
        TextView surahVerses = convertView.findViewById(R.id.surah_versus);
        TextView downloadStatus = convertView.findViewById(R.id.surah_download_status);

        surahNameEng.setTypeface(arabicFont);
        surahNameArb.setTypeface(arabicFont);
        downloadStatus.setTypeface(arabicFont);

        surahNameArb.setText(surahNamesArb[position] + "-" + qariName);
        surahVerses.setText("Verses: " + surahTotalVersus[position]);

        // For English name "X", Arabic name "Y" and qari "Q" this checks "X(Y)-Q.mp3"; the status
        // only reads Downloaded when saved files follow this exact pattern.
        File file = new File(downloadDirectory, surahNamesEng[position] + "(" + surahNamesArb[position] + ")-" + qariName + ".mp3");
        if (file.exists())
            downloadStatus.setText("Downloaded");
        else downloadStatus.setText("Online");

        return convertView;
    }

    /**
     * Returns the adapter's own array rather than a copy, so changes by a caller show up in later
     * rows.
     */
    public String[] getSurahNamesEng() {
        return surahNamesEng;
    }

    public String[] getSurahNamesArb() {
        return surahNamesArb;
    }

    public String[] getSurahTotalVersus() {
        return surahTotalVersus;
    }
}
