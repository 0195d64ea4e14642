/*
 * Plays the app's user flows end to end against StockService. Each test gets a fresh MainActivity
 * from Terminal.start, which also reloads the service's data, trip and down flag, so no test sees
 * another's changes. The test drives the activity with Terminal step strings (scan, pick, menu,
 * count, back). It then checks the stage, title, toasts, dialogs, list rows, drawn pixels and the
 * service's task counters and trip. openCell builds the shared prefix that most picking tests
 * start from.
 */
package com.example.picking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The jobs of the app, played as a person does through the Terminal's steps against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * BADGE signs in, and CELL is a cell barcode. CABLE and SOCKET are the barcodes of the two
     * goods in CELL's task, as the rows in cellOpensItsTask show.
     */
    static final String BADGE = "2000001", CELL = "3000111", CABLE = "4600000000011", SOCKET = "4600000000028";

    /**
     * Replaced before every test, so each test starts with the app unauthorized.
     */
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // The service state changed by one test (tasks, trip, down) is reset here before the next
        // test.
        activity = Terminal.start();
    }

    /**
     * Steps run strictly in order, and each one ends with the main looper idle, so an assertion
     * after play sees the settled screen.
     */
    void play(String... steps) throws Exception {
        for (String step : steps) Terminal.step(activity, step);
    }

    /** Signed in, room 1 chosen, rack 1-1 and its cell 1-1-1 open, barcodes loaded. */
    void openCell() throws Exception {
        // CELL is scanned twice. In the rack stage the first scan opens the rack's cell list
        // (stage 3), and the second opens that cell's task (stage 4). Barcodes are loaded last
        // because goods scanned before loading are refused with "штрихкод не найден".
        play("scan " + BADGE, "pick 0", "scan " + CELL, "scan " + CELL, "menu action_LoadBarcodes");
    }

    @Test
    public void startShowsUnauthorizedTitleOnToolbarAndListensToScannerUntilDestroyed() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Не авторизован", toolbar.getTitle().toString());
        // This receiver is the one Terminal's scan step hands the scanner intent to.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(MainActivity.BROADCAST_ACTION)));
        // A second activity is built and destroyed on its own, and its receiver br must no longer
        // be registered with the application.
        MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == destroyed.br));
    }

    @Test
    public void badgeSignsInAndOffersRooms() throws Exception {
        play("scan " + BADGE);
        assertEquals(MainActivity.STAGE_1_AUTHORIZED_SECTION_SELECTION, activity.stage);
        assertEquals("Иванов И.И.", activity.getTitle().toString());
        AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rooms.isShowing());
        assertArrayEquals(new String[]{"Комната 1", "Комната 2"}, shadowOf(rooms).getItems());
    }

    @Test
    public void unknownBadgeIsRefused() throws Exception {
        play("scan 999");
        assertEquals(MainActivity.STAGE_0_NON_AUTHORIZED, activity.stage);
        assertEquals("Авторизация - нет такого бейджа 999", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no room choice for one not signed in
    }

    @Test
    public void roomShowsRackMap() throws Exception {
        play("scan " + BADGE, "pick 0");
        assertEquals(MainActivity.STAGE_2_AUTHORIZED_RACK_SELECTION, activity.stage);
        // Choosing a room replaces the content view's first child with the rack map.
        View map = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(map instanceof MainActivity.DrawView2);
        // The map is drawn into a bitmap of its own size, so pixels can be sampled.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The test assumes a rack row three racks wide. With a width of 600, dx is 200: the racks
        // are sampled at x 10, 210 and 410, and the frame at x 401.
        int dx = map.getWidth() / 3;
        assertEquals(Color.rgb(97, 131, 0), bitmap.getPixel(10, 10));       // 1-1: to pick
        assertEquals(Color.rgb(191, 131, 0), bitmap.getPixel(dx + 10, 10));  // 1-2: priority 7
        assertNotEquals(Color.rgb(97, 131, 0), bitmap.getPixel(2 * dx + 10, 10)); // 1-3: nothing to pick, framed
        assertEquals(Color.BLACK, bitmap.getPixel(2 * dx + 1, 10));
    }

    @Test
    public void cellOpensItsRacksCellsToPick() throws Exception {
        play("scan " + BADGE, "pick 0", "scan " + CELL);
        assertEquals(MainActivity.STAGE_3_AUTHORIZED_CELL_SELECTION, activity.stage);
        assertEquals("1-1/Иванов И.И.", activity.getTitle().toString());
        // Only cells with something left to pick are listed, which is what the service's
        // cellsToPick returns.
        assertEquals(List.of("1-1-1", "1-1-2"), Terminal.rows(activity));
    }

    @Test
    public void unknownCellIsRefused() throws Exception {
        play("scan " + BADGE, "pick 0", "scan 123");
        assertEquals(MainActivity.STAGE_2_AUTHORIZED_RACK_SELECTION, activity.stage);
        assertEquals("Ячейка - нет такого штрихкода 123", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cellOpensItsTask() throws Exception {
        play("scan " + BADGE, "pick 0", "scan " + CELL, "scan " + CELL);
        assertEquals(MainActivity.STAGE_4_AUTHORIZED_CELL_SCAN, activity.stage);
        assertEquals("1-1-1/Иванов И.И.", activity.getTitle().toString());
        // Each row is its TextViews joined by " | ": name, hname, code, barcode, then done/quan.
        assertEquals(List.of("Кабель ВВГ 3х1,5 | бухта 100 м | 0001 | " + CABLE + " | 0/2",
                "Розетка двойная | белая | 0002 | " + SOCKET + " | 1/5"), Terminal.rows(activity));
    }

    @Test
    public void cellOfAnotherRackIsRefused() throws Exception {
        // The service refuses a cell barcode that is not in the open rack 1-1. The app prefixes
        // its own text to the error and stays in stage 3.
        play("scan " + BADGE, "pick 0", "scan " + CELL, "scan 3000321");
        assertEquals(MainActivity.STAGE_3_AUTHORIZED_CELL_SELECTION, activity.stage);
        assertEquals("ошибка при получении задании отбора ячейки 3000321: нет в стеллаже 1-1",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goodIsPickedAndHiddenWhenDone() throws Exception {
        openCell();
        play("scan " + CABLE);
        // The first task in the service data is the cable's. One scan moved exactly one unit.
        assertEquals(1, Terminal.stock.data.tasks.get(0).done);
        assertEquals("Кабель ВВГ 3х1,5 | бухта 100 м | 0001 | " + CABLE + " | 1/2", Terminal.rows(activity).get(0));
        play("scan " + CABLE);
        // With done equal to quan (2/2) the cable row is hidden, and the trip holds both one-unit
        // moves.
        assertEquals(List.of("Розетка двойная | белая | 0002 | " + SOCKET + " | 1/5"), Terminal.rows(activity));
        assertEquals(2, Terminal.stock.trip.size());
    }

    @Test
    public void wrongGoodsAreRefused() throws Exception {
        // No barcodes are loaded yet, so the cable is not recognised at all.
        play("scan " + BADGE, "pick 0", "scan " + CELL, "scan " + CELL, "scan " + CABLE);
        assertEquals("штрихкод не найден", ShadowToast.getTextOfLatestToast());
        // After loading, a barcode that is known but not in this cell's task gets a different
        // refusal.
        play("menu action_LoadBarcodes", "scan 4600000000035");
        assertEquals("штрихкод не тот", ShadowToast.getTextOfLatestToast());
        // The first two scans reach 2/2, and the third is refused by the app. The service's done
        // stays at 2, so the third scan was never sent.
        play("scan " + CABLE, "scan " + CABLE, "scan " + CABLE);
        assertEquals("все, хватит уже", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Terminal.stock.data.tasks.get(0).done);
    }

    @Test
    public void pickRefusedByTheServiceIsNotCounted() throws Exception {
        openCell();
        // The service's counter is changed behind the app's back, so the app still shows 0/2 and
        // sends the move. The service refuses it because 2 + 1 > 2, and the row stays at 0/2.
        Terminal.stock.data.tasks.get(0).done = 2;
        play("scan " + CABLE);
        assertEquals("ошибка при отборе больше, чем нужно: 2/2", ShadowToast.getTextOfLatestToast());
        assertEquals("Кабель ВВГ 3х1,5 | бухта 100 м | 0001 | " + CABLE + " | 0/2", Terminal.rows(activity).get(0));
    }

    @Test
    public void barcodesAreLoadedStoredAndKeptAcrossRestarts() throws Exception {
        play("menu action_LoadBarcodes");
        // The loaded barcodes are counted straight from the app's SQLite table.
        assertEquals(4, DatabaseUtils.queryNumEntries(activity.dbHelper.getReadableDatabase(), "barcodes"));
        // The restarted activity gets no menu step, so barcodesInfo can only have been filled from
        // the stored table.
        MainActivity restarted = Terminal.start();
        assertEquals("Выключатель", restarted.barcodesInfo.get("4600000000035").good);
        assertEquals(4, restarted.barcodesInfo.size());
    }

    @Test
    public void countPromptOffersWhatIsLeftAndAddsTheCount() throws Exception {
        openCell();
        play("scan " + SOCKET);
        ListView list = activity.findViewById(R.id.CellsListView);
        // The scanned socket row is built first with a null convertView, so it is freshly
        // inflated.
        View socketRow = list.getAdapter().getView(1, null, list);
        assertEquals(Color.rgb(255, 255, 212), ((ColorDrawable) socketRow.getBackground()).getColor());
        // Passing the socket row back as convertView checks that a reused row loses the selected
        // background.
        View cableRow = list.getAdapter().getView(0, socketRow, list); // the socket's row recycled for the cable
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cableRow.getBackground()).getColor());
        play("menu action_SetGoodCount");
        EditText input = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_text);
        // The prompt offers what is left of the socket: quan 5 minus done 2 (1 before, plus this
        // scan) gives 3. Entering 2 then makes it 4/5.
        assertEquals("3", input.getText().toString());
        play("count 2");
        assertEquals("Розетка двойная | белая | 0002 | " + SOCKET + " | 4/5", Terminal.rows(activity).get(1));
        play("back", "scan 3000112", "scan 3000112", "menu action_SetGoodCount"); // a cell of one good, none scanned
        assertEquals("товар не выделен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorIsReportedByNotificationAndToast() throws Exception {
        // Nothing is selected yet, not even a user, so the count menu's error is raised before any
        // sign-in.
        play("menu action_SetGoodCount");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_error, notification.getSmallIcon().getResId());
        assertEquals("Ошибка", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("товар не выделен", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("товар не выделен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOneSendsTheTrip() throws Exception {
        openCell();
        // SEND1 arrives as an ordinary scan. The service's transfer answers with the trip and
        // empties it.
        play("scan " + CABLE, "scan SEND1");
        assertEquals("Рейс отправлен", ShadowToast.getTextOfLatestToast());
        assertTrue(Terminal.stock.trip.isEmpty());
        // While down is set, every call gets 503, so the second send reports a connection error.
        Terminal.stock.down = true;
        play("scan SEND1");
        assertEquals("Отправка рейса ошибка связи", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesToMapThenRoomsThenLeavesOnDoublePress() throws Exception {
        // Back from an open cell skips the cell list and goes straight to the rack map.
        play("scan " + BADGE, "pick 0", "scan " + CELL, "scan " + CELL, "back");
        assertEquals(MainActivity.STAGE_2_AUTHORIZED_RACK_SELECTION, activity.stage);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof MainActivity.DrawView2);
        // A second back returns to room selection, and the room dialog shows again.
        play("back");
        assertEquals(MainActivity.STAGE_1_AUTHORIZED_SECTION_SELECTION, activity.stage);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        // Terminal sleeps 600 ms before each back step, so separate steps count as single presses.
        // "back 2" presses twice with no pause, and the app finishes.
        play("back 2");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileTheServiceIsDownReportsItAndKeepsTheApp() throws Exception {
        // The test is in stage 3 (a rack's cell list) when the service goes down.
        play("scan " + BADGE, "pick 0", "scan " + CELL);
        Terminal.stock.down = true;
        play("back");
        assertEquals("Загрузка схемы стеллажей ошибка связи", ShadowToast.getTextOfLatestToast());
        View map = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Drawing the map after its failed reload must not throw.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The next back tries to reload the rooms and reports that failure too.
        play("back");
        assertEquals("Загрузка комнат ошибка связи", ShadowToast.getTextOfLatestToast());
    }
}
