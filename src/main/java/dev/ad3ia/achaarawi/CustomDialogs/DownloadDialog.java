/*
 * Offers four actions on one named file: copy it out of the app's assets, or make it the ringtone,
 * notification or alarm sound. The download action runs only when FileManager reports the file
 * absent. It copies the asset at downloadURL on an AsyncTask and hides the dialog without waiting
 * for the copy. The three sound actions run only when the file is present, and each goes through
 * setSoundAs, which registers the file in MediaStore and makes it the default for one alert type.
 * fileName ties both paths together, naming both the copied file and the file that is looked up.
 */
package dev.ad3ia.achaarawi.CustomDialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import dev.ad3ia.achaarawi.FileManager.FileManager;
import dev.ad3ia.achaarawi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadDialog extends Dialog {
    public String fileName, downloadURL;
    Context context;
    LinearLayout downloadWrapper, setRingtoneWrapper, setNotificationWrapper, setAlarmWrapper;
    /** The alert types, passed to setActualDefaultRingtoneUri as they are. */
    private final int RINGTONE = RingtoneManager.TYPE_RINGTONE, NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION, ALARM = RingtoneManager.TYPE_ALARM;
    private AssetManager assetManager;

    public DownloadDialog(@NonNull Context context, String downloadURL, String fileName) {
        super(context);
        this.context = context;
        this.downloadURL = downloadURL;
        this.fileName = fileName;

        assetManager = context.getAssets();

        // The layout must be set before the findViewById calls below, or they return null and the
        // listener setup fails.
        setContentView(R.layout.download_dialog_layout);

        downloadWrapper = findViewById(R.id.download_option);
        setRingtoneWrapper = findViewById(R.id.set_ringtone_option);
        setNotificationWrapper = findViewById(R.id.set_notification_option);
        setAlarmWrapper = findViewById(R.id.set_alarm_option);

        downloadWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on download after a finished copy only shows a toast and starts no
                // new copy.
                if (FileManager.isFileDownloaded(fileName))
                    Toast.makeText(context, "يبدو أن هذه الاغنية تم تحميلها من قبل", Toast.LENGTH_LONG).show();
                else downloadFile();
            }
        });

        setRingtoneWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is looked up in the FileManager download folder by the same fileName
                // the copy writes.
                if (FileManager.isFileDownloaded(fileName))
                    setSoundAs(RINGTONE, new File(FileManager.getDownloadFolder(), fileName));
                else
                    Toast.makeText(context, "يرجى أولا تحميل هذا الملف ", Toast.LENGTH_LONG).show();
            }
        });

        setNotificationWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileManager.isFileDownloaded(fileName))
                    setSoundAs(NOTIFICATION, new File(FileManager.getDownloadFolder(), fileName));
                else
                    Toast.makeText(context, "يرجى أولا تحميل هذا الملف ", Toast.LENGTH_LONG).show();
            }
        });

        setAlarmWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileManager.isFileDownloaded(fileName))
                    setSoundAs(ALARM, new File(FileManager.getDownloadFolder(), fileName));
                else
                    Toast.makeText(context, "يرجى أولا تحميل هذا الملف ", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns as soon as the task is queued; the outcome is reported later by a toast from
     * onPostExecute, which runs on the UI thread.
     */
    private void downloadFile() {
        new AsyncTask<Void, Void, Void>() {
            // The streams are task fields so the finally block can close whichever ones were
            // actually opened.
            InputStream in = null;
            OutputStream out = null;
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            boolean failed = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Toast.makeText(context, "Downloading File", Toast.LENGTH_LONG).show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    //open source file
                    in = assetManager.open(downloadURL);
                    //open dest file
                    File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    // FileOutputStream creates the file or truncates an existing one, so a retry
                    // overwrites bytes left by an earlier attempt.
                    out = new FileOutputStream(outFile);

                    byte[] buffer = new byte[1024]; // 1 KB
                    int read;
                    // read returns -1 at end of stream; only the first read bytes are written on
                    // each pass, since the last chunk is usually shorter than 1024.
                    while ((read = in.read(buffer)) != -1) {
                        // Write this page to the output file.
                        out.write(buffer, 0, read);
                    }

                } catch (IOException e) {
                    // A failed copy is logged and reported; onPostExecute removes any partly
                    // written output file, so it is not taken for a download.
                    Log.e("tag", "Failed to copy asset file: " + fileName, e);
                    failed = true;
                } finally {
                    // Each close has its own guard, so a failed or never-opened input stream still
                    // lets the output stream close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (failed) {
                    new File(FileManager.getDownloadFolder(), fileName).delete();
                    Toast.makeText(context, "تعذر التنزيل المرجو المحاولة مرة أخرى", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, "اكتمل التنزيل", Toast.LENGTH_LONG).show();

            }
        }.execute();

        hide();
    }

    /**
     * Marks the file as ringtone, notification and alarm all at once in MediaStore, but makes it
     * the default only for givenAlertType.
     */
    private void setSoundAs(int givenAlertType, File tone) {
        ContentValues values = new ContentValues();
        // The absolute path is also the key used to delete any earlier entry below, so both must
        // use the same path string.
        values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, tone.length());
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(tone.getAbsolutePath());
        // Removing an existing row with this path first keeps repeated taps from adding duplicate
        // MediaStore entries for one file.
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{tone.getAbsolutePath()});
        Uri newUri = context.getContentResolver().insert(uri, values);
        try {
            // Throwing here sends a null insert result to the same failure toast as an exception
            // from setActualDefaultRingtoneUri.
            if (newUri == null) throw new IllegalStateException("MediaStore insert failed");
            RingtoneManager.setActualDefaultRingtoneUri(context, givenAlertType, newUri);
            Toast.makeText(context, "تم حفظ التغييرات بنجاح", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "يتعذر استخدام النغمة المرجو المحاولة مرة أخرى", Toast.LENGTH_SHORT).show();
        }

        // The dialog hides after either outcome, so the user sees only the toast.
        this.hide();
    }

}
