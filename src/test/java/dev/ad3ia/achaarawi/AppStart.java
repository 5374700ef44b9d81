/*
 * Runs the app inside an AppHost under Robolectric, reads one command per line from standard
 * input, and turns each one into a host action such as tap, hold, click, seek, wait, notify, focus
 * or shot. After launch and after every command, show prints the visible rows, the panel text, an
 * open dialog, any new toasts and the notification. A failing command prints its exception and the
 * loop carries on. The run ends at end of input or at "quit", and main runs it as a JUnit test so
 * it can start from a command line.
 */
package dev.ad3ia.achaarawi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, as a user would, and takes commands from standard input,
 * one a line, printing after each what the screen shows. The commands are listed in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * Autoflush and UTF-8 let each line, Arabic names included, appear as soon as it is printed.
     */
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    private AppHost host;
    private int toastsShown;

    /**
     * The out field's PrintStream constructor takes a charset name and declares
     * UnsupportedEncodingException, so the constructor must declare it too.
     */
    public AppStart() throws Exception {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        host = new AppHost().launch(new Intent(Intent.ACTION_MAIN));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // A limit of 2 keeps everything after the command word as a single argument, e.g.
            // "click download_option" gives "click" and "download_option".
            String[] words = line.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "";
            out.println("> " + line.trim());
            // Bad numbers and missing views both end up here, so one mistyped line does not end
            // the session.
            try {
                switch (words[0]) {
                    case "tap": host.tap(Integer.parseInt(argument)); break;
                    case "hold": host.hold(Integer.parseInt(argument)); break;
                    case "click": host.click(argument); break;
                    case "seek": host.seek(Integer.parseInt(argument)); break;
                    case "wait": host.run(Long.parseLong(argument)); break;
                    case "notify": host.notify(argument); break;
                    case "focus": host.focus(argument.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN); break;
                    case "shot": shot(argument); break;
                    default: out.println("unknown command; see README.md");
                }
            } catch (Exception e) {
                out.println("could not: " + e);
            }
            show();
        }
    }

    private void show() {
        ListView list = host.list();
        // Only rows laid out as children are printed, numbered by adapter position through the
        // first visible position.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.println("row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i)));
        }
        out.println("panel: " + texts(host.activity.get().getWindow().getDecorView()));
        Dialog dialog = host.dialog();
        if (dialog != null) out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // toastsShown carries over between calls, so each toast is printed once, in the order
        // shown.
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast's text is read from a field of its shadow by reflection.
            out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        Notification notification = host.notification();
        if (notification != null) {
            StringBuilder actions = new StringBuilder();
            for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append("]");
            out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + actions);
        }
    }

    /** The texts of a view and the views inside it, the list's rows left out. */
    private static String texts(View view) {
        // Hidden views give nothing, and the ListView is skipped because show prints its rows
        // separately.
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView) return "";
        if (view instanceof SeekBar) return " [" + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "]";
        // CompoundButton comes before TextView because it is a TextView subclass and would
        // otherwise lose its check mark.
        if (view instanceof CompoundButton) return " [" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        if (view instanceof TextView) return ((TextView) view).length() == 0 ? "" : " " + ((TextView) view).getText();
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Draws the activity window into a bitmap of its own size and writes it as a PNG. An open
     * dialog is drawn centred over a half-transparent black layer, the way it would look on
     * screen.
     */
    private void shot(String file) throws Exception {
        View screen = host.activity.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = host.dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("saved " + file);
    }
}
