/*
 * Runs MainActivity under Robolectric against a StockService bound to loopback, turning short text
 * steps into user input. start creates the service once per JVM, points the app at it through the
 * picking.base_path property, resets its data and sets up the activity with AsyncTask work run
 * inline. step feeds one command to the activity and then idles the main looper, and rows and
 * texts flatten the visible list rows into strings. play, run as a test, plays the -Dsteps list,
 * prints what the screen shows after each step and saves a PNG per step.
 */
package com.example.picking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stock.StockService;

/**
 * The start: runs MainActivity under Robolectric, the host, against the stand-in stock service and plays
 * the steps given in -Dsteps, printing what the terminal shows and saving each screen in target/screens.
 * Its steps serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Terminal {
    /**
     * Static, so all tests and the play run in one JVM share one server and its port.
     */
    static StockService stock;

    /** Starts the stand-in (once) and the app on it, and lets the app's HTTP tasks end before it goes on. */
    static MainActivity start() throws IOException {
        if (stock == null) {
            stock = new StockService(Paths.get("stubs/stock.json"));
            // Set only once, before the first activity is built, so the property keeps naming the
            // same port.
            System.setProperty("picking.base_path", stock.basePath());
        }
        // Runs on every start, even right after the constructor loaded the file. It resets the
        // tasks, clears the trip and clears down.
        stock.load();
        // AsyncTask work runs on the calling thread, so by the time setup or a step returns, the
        // app's HTTP calls have finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Plays one step: scan CODE, pick N, menu NAME, count N or back. */
    static void step(MainActivity activity, String step) throws Exception {
        // The step is split into at most two parts, so the argument keeps any inner spaces. arg is
        // "" when there is no argument.
        String[] words = step.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "scan":
                // the terminal's scanner broadcast, handed to the receivers registered for it
                Intent scan = new Intent(MainActivity.BROADCAST_ACTION).putExtra("com.symbol.datawedge.data_string", arg);
                // The intent is handed to every receiver that matches it and no other, so a
                // destroyed activity's unregistered receiver gets nothing.
                for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(scan)) {
                    receiver.onReceive(activity, scan);
                }
                break;
            case "pick":
                // Clicks item N (from 0) of the most recent dialog.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(arg));
                break;
            case "menu":
                // The menu name is resolved as a field of R.id, so "menu action_LoadBarcodes"
                // clicks R.id.action_LoadBarcodes. A name that is not there throws
                // NoSuchFieldException.
                shadowOf(activity).clickMenuItem(R.id.class.getField(arg).getInt(null));
                break;
            case "count":
                // Types the number into input_text of the latest dialog and confirms it with the
                // positive button.
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) prompt.findViewById(R.id.input_text)).setText(arg);
                prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "back":
                // a person's pace: one press at a time; "back 2" is a double press
                Thread.sleep(600);
                // A bare "back" presses once, and "back N" presses N times back to back after the
                // single pause.
                for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--) activity.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        // Runs the work the step posted (dialogs, toasts, list refreshes), so callers see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible rows of the visible lists, a row's texts joined by " | ". */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Both lists are checked in this order. One that is absent, not VISIBLE or has no adapter
        // adds nothing.
        for (int id : new int[]{R.id.CellsListView, R.id.GoodsListView}) {
            ListView list = activity.findViewById(id);
            if (list == null || list.getVisibility() != View.VISIBLE || list.getAdapter() == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh with a null convertView. Rows the adapter hides are
                // dropped, which is how finished goods drop out of the output.
                View row = list.getAdapter().getView(i, null, list);
                if (row.getVisibility() == View.VISIBLE) rows.add(texts(row, new StringBuilder()).toString());
            }
        }
        return rows;
    }

    /**
     * Walks the view tree depth-first and appends each TextView in child order. " | " goes between
     * texts but not before the first, and views that are neither TextView nor ViewGroup add
     * nothing.
     */
    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = start();
        File screens = new File("target/screens");
        screens.mkdirs();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        int toastsSeen = 0;
        // "start" is put first so entry 0 shows the initial screen. It is printed but not played,
        // since only n > 0 is stepped. Blank entries are skipped but still take a number, so "scan
        // 2000001;;pick 0" saves 00.png, 01.png and 03.png.
        String[] steps = ("start;" + System.getProperty("steps", "")).split(";");
        for (int n = 0; n < steps.length; n++) {
            if (steps[n].isBlank()) continue;
            if (n > 0) step(activity, steps[n]);
            System.out.println("== " + steps[n].trim());
            System.out.println("title: " + activity.getTitle());
            for (String row : rows(activity)) System.out.println("  " + row);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                EditText input = dialog.findViewById(R.id.input_text);
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " "
                        + (input != null ? "[" + input.getText() + "]" : String.join(", ", shadowOf(dialog).getItems())));
            }
            // The latest toast text stays the same after it is shown, so it is printed only when
            // the shown count has grown.
            if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toastsSeen = ShadowToast.shownToastCount();
            // Every notification posted so far is printed after each step, not only new ones.
            for (Notification note : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + note.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (activity.isFinishing()) System.out.println("the app has closed");
            save(activity, dialog, new File(screens, String.format("%02d.png", n)));
        }
    }

    /** Draws the activity's window, and the open dialog's over it, into a PNG. */
    static void save(MainActivity activity, AlertDialog dialog, File file) throws IOException {
        // The screen is sized by the activity's decor view. The dialog is drawn over it
        // afterwards, centred: a 400-wide dialog on a 480-wide screen is shifted by 40.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
