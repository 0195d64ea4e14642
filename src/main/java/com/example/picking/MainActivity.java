/*
 * Drives a barcode-scanner picking workflow in one activity that moves through numbered stages. A
 * scan while unauthorized logs the user in, a room is chosen from a dialog, a rack map is drawn, a
 * cell scan fetches that rack's cell list and then the cell's task, and each item scan reports a
 * one-unit pick to the server. Every server call goes through AsTaskHTTPRequest, which posts in
 * the background, stores the body in http_result and passes a routing key to doingAfterAsSync.
 * That method calls the matching parser, which may change stage or start the next request, and
 * then redraws through updateViews. Scans arrive as broadcasts and are routed by stage in
 * barcodeScanned, checked against a barcode catalog held both in SQLite and in the barcodesInfo
 * map.
 */
package com.example.picking;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {


    //базовый путь до сервера 
    static final String base_path = System.getProperty("picking.base_path", "http://203.0.113.10:82/sm.ut/hs/stock");
    //пользователь и пароль
    static final String user_password = "USER:PASSWORD";

    //возможные стадии выполнения, для каждой будет свое окно
    static final int STAGE_0_NON_AUTHORIZED = 0; //ещё неавторизован
    static final int STAGE_1_AUTHORIZED_SECTION_SELECTION = 1; //авторизован выбор секции
    static final int STAGE_2_AUTHORIZED_RACK_SELECTION = 2; //авторизован, выбор стеллажа на схеме
    static final int STAGE_3_AUTHORIZED_CELL_SELECTION = 3; //выбран стеллаж - список ячеек
    static final int STAGE_4_AUTHORIZED_CELL_SCAN = 4; //скан номенклатуры
    /**
     * Cleared just before a pick request is sent and set again when its response is handled, so at
     * most one pick from a scan is in flight; while false, stage 4 scans are dropped without any
     * message.
     */
    public boolean moveGoodFromCellsToUnsorted_can_scan;


    DBHelper dbHelper;
    private final static int NOTIFY_ID = 104;
    public int stage; //переменная - текущая стадия выполнения
    public String userguid;
    public String usercellguid;
    public int goodscount_usercell;
    public String username;  //пользователь
    /**
     * Set by barcodeScanned before routing; the response handlers read it later to record which
     * cell or rack barcode led to the current screen.
     */
    public String currBarcode; //текущий введенный штрих -код
    public ArrayList<Room> rooms; //комнаты
    public String selectedRoom; //выбранная комната
    public String pickingCellGuid;

    /**
     * Replaced by each getCellsMapPicking response and drawn by DrawView2.
     */
    RacksSection racksSection; //наш массив для схемы
    /**
     * Broadcast action the scanner sends; the receiver in onCreate reads the scanned text from its
     * data string extra.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message"; //имя получателя сообщения со сканером
    BroadcastReceiver br; //наш ресивер
    ListView cellsListView; //листвью для ячеек
    myAdapterCell cellsListViewAdapter; //адаптер для ячеек
    ArrayList<String> cellsList; //массив для номеров ячеек
    ListView goodsListView; //листвью для номенклатуры
    myAdapter goodsListViewAdapter; //адаптер для номенклатуры
    ArrayList <CellTaskItem> goodsList; //массив для номенклатуры
    String pickingCellName;
    int soundIdShot;
    SoundPool sp;
    String rackName;
    String lineName;
    public String http_result="";
    /**
     * Catalog keyed by barcode, filled from SQLite in onCreate and extended by each downloaded
     * page; a stage 4 scan must be found here before it is matched against the task list.
     */
    Map<String,barcodeInfo> barcodesInfo=new HashMap<String,barcodeInfo>();

    String current_cell_barcode;
    String current_cell_rack_barcode;

    /**
     * Passed to drawMap2; when it is null drawMap2 builds a new view locally without storing it in
     * this field.
     */
    DrawView2 viewCellsMap;
    /**
     * Time in milliseconds of the last back press, compared in onBackPressed to detect a double
     * press.
     */
    private static long back_pressed;
    /**
     * Checked by the load-barcodes menu item to skip starting a download; both loaders set it to
     * false when they finish.
     */
    public boolean isGetAllBarcodesTask=false;
    /**
     * Paging cursor: the barcode of the last stored row, sent as "barcode" in the next page
     * request; it starts empty and is kept after a failed page so a later menu press resumes from
     * it.
     */
    String lastBarcodeLoading="";
    CellTaskItem current_item;
    /**
     * Index of the selected goods row, or -1 when none is selected; the set-count menu item
     * refuses to act while it is negative.
     */
    int current_goods_position=-1;

    /**
     * Renders the screen for the current stage; stages 3 and 4 inflate the layout again and build
     * a new adapter, because stage 2 replaced the content with the map view and the handlers may
     * have replaced the list object with a fresh one from Gson.
     */
    protected void updateViews() //функция обновления вьюшек
    {
        switch (stage)
        {
            case STAGE_0_NON_AUTHORIZED:
                this.setTitle("Не авторизован");
            break;

            case STAGE_1_AUTHORIZED_SECTION_SELECTION:
                this.setTitle(username);
                break;

            case STAGE_2_AUTHORIZED_RACK_SELECTION:
                //нарисовать нужное = залепить карту расположения
                drawMap2(viewCellsMap, racksSection);
                this.setTitle(Integer.toString(goodscount_usercell)+"/"+username);
            break;

            case STAGE_3_AUTHORIZED_CELL_SELECTION: //визуализировать ячейки
                // The map view set in stage 2 is swapped back for the list layout, so the views
                // are looked up again in the new layout.
                setContentView(R.layout.activity_main);
                setSupportActionBar(findViewById(R.id.toolbar));
                cellsListView = findViewById(R.id.CellsListView);
                cellsListViewAdapter=new myAdapterCell(this, cellsList);
                cellsListView.setAdapter(cellsListViewAdapter);
                cellsListViewAdapter.notifyDataSetInvalidated();
                cellsListView.invalidate();
                cellsListView.setVisibility(View.VISIBLE);
                goodsListView.setVisibility(View.GONE);
                this.setTitle(lineName+"-"+rackName+"/"+username);
                break;

            case STAGE_4_AUTHORIZED_CELL_SCAN: //визуализируем номенклатуру
                setContentView(R.layout.activity_main);
                setSupportActionBar(findViewById(R.id.toolbar));
                // Goods are shown in the same CellsListView widget of the freshly inflated layout,
                // not in GoodsListView.
                goodsListView = findViewById(R.id.CellsListView);
                goodsListViewAdapter=new myAdapter( this, goodsList);
                // Hands the selected row index to the adapter; -1 means no row is selected.
                goodsListViewAdapter.current_position=current_goods_position;
                goodsListView.setAdapter(goodsListViewAdapter);
                goodsListViewAdapter.notifyDataSetInvalidated();
                goodsListView.invalidate();
                this.setTitle(pickingCellName+"/"+username);
                cellsListView.setVisibility(View.GONE);
                goodsListView.setVisibility(View.VISIBLE);
            break;

            default:
            break;

        }

    }



    public void playOk()
    {
          // Full volume on both channels, priority 0, no loop, normal rate; used as the success
          // cue throughout.
          sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    /**
     * Reports an error twice: as a notification with vibration and sound, and as a short toast.
     * The fixed NOTIFY_ID makes each new error replace the previous notification, and the scan
     * receiver cancels all notifications on every scan.
     */
    public void sayErr(String error)
    {

        Intent resultIntent = new Intent();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        getResources();
        NotificationCompat.Builder builder = new    NotificationCompat.Builder(this);
        builder.setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(error)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |=Notification.DEFAULT_VIBRATE;
        notification.defaults |=Notification.DEFAULT_SOUND;
        notificationManager.notify(NOTIFY_ID, notification);
        Toast.makeText(getApplicationContext(),
                error, Toast.LENGTH_SHORT)
                .show();

    }



    /**
     * Handles the getCellInfo response for a stage 2 scan. Every listed key must be present, since
     * a missing one makes getString throw and falls into the generic error. On success the rack
     * and line names are kept for the stage 3 title and the getCellTaskPicking body, and the
     * rack's cell list is requested with the scanned barcode; for example Линия "A" and Стеллаж
     * "5" give the title "A-5/" followed by the user name.
     */
    public void checkCellIsInRack(String http_result)
    {
        try {
            JSONObject jsnobject = new JSONObject(http_result);
            boolean Error = jsnobject.getBoolean("Error");
            String ErrorDes = jsnobject.getString("ErrorDes");
            String Секция = jsnobject.getString("Секция");
            String Линия = jsnobject.getString("Линия");
            String Стеллаж = jsnobject.getString("Стеллаж");
            String Ярус= jsnobject.getString("Ярус");
            String Позиция= jsnobject.getString("Позиция");
            String name = jsnobject.getString("name");
            String guid = jsnobject.getString("guid");
            if (Error==false)
            {
                rackName=Стеллаж;
                lineName=Линия;
               AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                current_cell_barcode=currBarcode;
               asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getCellsListInRackToPicking", user_password, current_cell_barcode, "getCellsListInRackToPicking"});


            }
            else

            {
                sayErr("Ячейка - нет такого "+ErrorDes);

            }
        } catch (Exception e) {
            sayErr("Проверка стеллажа ошибка обработки");
        }

    }

    /**
     * Handles a cell task response. An empty response makes Gson return null, so reading
     * cellTask.Error throws and the user sees the bad cell barcode message. On success updateViews
     * runs while stage is still 3; doingAfterAsSync redraws again after this returns, and that
     * pass builds the stage 4 list.
     */
    public void getCellTask(String http_result)
    {
        try { GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            Type type = new TypeToken<CellTask>(){}.getType();
           CellTask cellTask = gson.fromJson(http_result, type);

            if (cellTask.Error==true)
            {
                sayErr("ошибка при получении задании отбора ячейки "+cellTask.ErrorDes);

            }
            else
            {
                goodsList = cellTask.arr;
                goodsListViewAdapter.notifyDataSetChanged();
                goodsListView.invalidate();
                updateViews();
                stage=STAGE_4_AUTHORIZED_CELL_SCAN;
                current_cell_barcode=currBarcode;
                pickingCellName=cellTask.cell;
                // The list was replaced, so any previous row selection no longer applies.
                current_goods_position=-1;
            }
        } catch (Exception e) {
            sayErr("неверный ШК ячейки");
        }

    }

    /**
     * Runs on the UI thread from onPostExecute with the routing key given as params[4]; each case
     * parses http_result for its request, and a redraw follows whichever case ran.
     */
    public void doingAfterAsSync(String http_action_name) //здесь после выполнения запроса
    {
        switch(http_action_name)
        {
            case "autorize":
             autorize(http_result);
                // autorize moves to stage 1 only on success, so a failed login leaves stage 0 and
                // requests no rooms.
                if (stage!=STAGE_1_AUTHORIZED_SECTION_SELECTION) break; //не авторизован - комнаты не запрашиваем
                AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getRoomsPicking", user_password, "[]", "setRooms"});
                break;

            case "setRooms":
                setRooms(http_result);
                // setRooms leaves rooms null after an empty response, which skips the dialog.
                if (rooms!=null) selectRoom();
            break;

            case "checkCellIsInRack":
            checkCellIsInRack(http_result);
            break;

            case "getCellTask":
              getCellTask(http_result);
                break;

            case "moveGoodFromCellsToUnsorted":
                moveGoodFromCellsToUnsorted(http_result);
                break;

            case "getCellsListInRackToPicking":
                getCellsListInRackToPicking(http_result);
                break;


        case "getCellsMapPicking":
            getCellsMapPicking(http_result);
            drawMap2(viewCellsMap, racksSection);
          // Stage is forced to 2 even when parsing failed; with a null section the map view draws
          // only its background.
          stage=STAGE_2_AUTHORIZED_RACK_SELECTION; //сразу на 2 перезакинуло
            break;

        case "transfer":
            transfer(http_result);
            break;

            case "loadBarcodesFromString":
                loadBarcodesFromString(http_result);
                break;

            case "loadBarcodesFromStringCount":
                loadBarcodesFromStringCount(http_result);
                break;

            // Unknown keys only lead to the redraw below.
            default:

        }

        updateViews();


    }


    public void sayAnything(String greet)
    {
        Toast.makeText(getApplicationContext(),
                greet, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * An empty body is how doInBackground reports any failure, including a response status of 300
     * or more, so it is treated as a connection error.
     */
    public void transfer(String whatDo)
    {
        if (whatDo.equals("")) {
            sayErr("Отправка рейса ошибка связи");
            return;
        }
        playOk();
        sayAnything("Рейс отправлен");


    }


    /**
     * Parses the rack's cell numbers. A null result throws at size() and an empty list is thrown
     * on purpose, so both keep stage 2 and show the error. On success it moves to stage 3, where
     * updateViews builds the adapter over the new list, and records the rack scan.
     */
    protected void getCellsListInRackToPicking(String http_result)
    {
       try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
           cellsList = gson.fromJson(http_result, type);

           if (cellsList.size()==0)
           {
               throw new Exception();
           }
            playOk();

            setContentView(R.layout.activity_main);

        stage=STAGE_3_AUTHORIZED_CELL_SELECTION;
        updateViews();
        cellsListViewAdapter.notifyDataSetChanged();
        cellsListView.invalidate();

        current_cell_rack_barcode=currBarcode;


       }

        catch (Exception e) {
           sayErr("ошибка получения списка ячеек");
       }


    }

    /**
     * Handles the response to a one-unit pick. On success every row with the same iGuid as
     * current_item has iQDone raised by one; for example, two rows of one good at 0 both become 1.
     * The scan flag is set again at the end whatever the outcome, including a parse exception, so
     * scanning resumes.
     */
    protected void moveGoodFromCellsToUnsorted(String http_result)  //после А запроса для перемещения из ячейки в несортированную
    {

        try {
            JSONObject jsnobject = new JSONObject(http_result);
            boolean Error = jsnobject.getBoolean("Error");
            if (Error==true)
            {
                String ErrorDes = jsnobject.getString("ErrorDes");
                sayErr("ошибка при отборе "+ErrorDes);
            }
            else
                {

                    int i;
                    int sz = goodsList.size();
                    for (i = 0; i < sz; i++) {
                        if (current_item.iGuid.equals(goodsList.get(i).iGuid)) {
                            goodsList.get(i).iQDone++;
                           }
                    }

                    playOk();
                    goodsListViewAdapter.notifyDataSetChanged();
                    goodsListView.invalidate();
                    updateViews();
            }

        } catch (Exception e) {
            sayErr("ошибка обработки отбора");
        }

        moveGoodFromCellsToUnsorted_can_scan=true;
        }



    /**
     * Lists room names in the order of rooms, so the clicked index maps back to the same Room; an
     * empty list shows a dialog with no items.
     */
    protected void selectRoom() //здесь показываем диалог выбора комнаты
    {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle("Выбор комнаты");
        String arr[];
        arr = new String[rooms.size()];
        for (int i = 0; i < rooms.size(); i++) {
            arr[i] = rooms.get(i).name;
        }
        builderSingle.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which>=0){
                    // The room id is sent as the raw request body for the map, and goBack sends it
                    // again to reload the map.
                    selectedRoom=rooms.get(which).id;
                    //на следующий этап - схема стеллажей комнаты
                    AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                    asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getCellsMapPicking", user_password, selectedRoom, "getCellsMapPicking"});

                }
            }
        });
        builderSingle.create().show();

    }

    /**
     * The scanned badge was posted as the body; all four keys must be present or the exception
     * branch reports a processing error. Only success moves to stage 1 and stores the user.
     */
    public void autorize(String http_result) //авторизация
    {
        try {
            JSONObject jsnobject = new JSONObject(http_result);
            boolean Error = jsnobject.getBoolean("Error");
            String ErrorDes = jsnobject.getString("ErrorDes");
            String userGuid = jsnobject.getString("userGuid");
            String userName = jsnobject.getString("userName");
            if (Error)
            {
                sayErr("Авторизация - нет такого "+ErrorDes);

            }
            else
            {
                stage=STAGE_1_AUTHORIZED_SECTION_SELECTION; //авторизированы
                userguid=userGuid;
                username=userName;
                playOk();

            }
        } catch (Exception e) {
            sayErr("Авторизация ошибка обработки");
        }
    }

    /**
     * An empty response gives a null list, which is reported as a connection error and leaves
     * rooms null so no room dialog opens.
     */
    public void setRooms(String http_result)
    {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        Type type = new TypeToken<ArrayList<Room>>() {
        }.getType();
        rooms = gson.fromJson(http_result, type);
        if (rooms==null) {
            sayErr("Загрузка комнат ошибка связи");
            return;
        }
        playOk();


    }

/**
 * Makes the map the whole content view, either reusing the given view with the new section or
 * creating one; the field passed in is not assigned here.
 */
protected void drawMap2(DrawView2 viewCellsMapL, RacksSection racksSectionL)
{
   if (viewCellsMapL==null) viewCellsMapL= new DrawView2(this, racksSectionL);
    else viewCellsMapL.racksSection=racksSectionL;
        setContentView(viewCellsMapL);


}


/**
 * Draws the section as a grid: one row per line with the height split evenly, and each row's width
 * split evenly among its racks. For a 720x1200 canvas with 4 lines, dy is 300 and the label text
 * size is 100; a line of 6 racks gives dx 120.
 */
public class DrawView2 extends View {
    Paint p = new Paint();
    Paint p_pick = new Paint();
    Paint p_pick_text = new Paint();
    Rect rect=new Rect();
    RacksSection racksSection;


    public DrawView2(Context context, RacksSection racksSectionL) {
        super(context);
        racksSection=racksSectionL;
    }

    public DrawView2(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) { //отрисовка схемы
        // Translucent light grey background, drawn before the null check so it appears even
        // without a section.
        canvas.drawARGB(80, 220, 220, 220);

        //цвет рамок для стеллажей
        p.setColor(Color.BLACK);
        p.setStrokeWidth(5);
        p.setStyle(Paint.Style.STROKE);

//цвет заливки для отобранных
        p_pick.setColor(Color.rgb(97,131,0));
        p_pick.setStrokeWidth(10);
        p_pick.setStyle(Paint.Style.FILL);

//цвет букв для отобранных
        p_pick_text.setColor(Color.WHITE);

        int width=canvas.getWidth();
        int height=canvas.getHeight();

        RacksLine line;
        RacksRack rack;
        int startX=0;
        int startY=0;
        int dx;
        int dy;
        int lines_count;

        if (racksSection==null) return; //схема не получена
        lines_count=racksSection.Lines.size();
        // Integer division: an empty Lines list makes this throw ArithmeticException, and a line
        // with no racks does the same at the dx step.
        dy=height/lines_count;

        //шрифт для отобранных
        p_pick_text.setTextSize(dy/3);


        for(int i=0;i<lines_count;i++)
        {
            line=racksSection.Lines.get(i);
            dx = width / line.Racks.size();

            startX=0;
            for(int j=0;j<line.Racks.size();j++)
            {
                rack=line.Racks.get(j);
                //рамки рисуем только для лент -берем кол-во символов линии
                if(line.name.length()<=2)
                    if(rack.status==0)  {
                        canvas.drawRect(startX, startY, startX + dx-1, startY + dy - 1, p);
                    }
                else    {
                        // Priority above 5 switches the fill to the amber shade; for example
                        // priority 7 uses rgb(191,131,0) and priority 5 uses the green one.
                        if(rack.priority>5)
                            p_pick.setColor(Color.rgb(191,131,0));
                          else
                            p_pick.setColor(Color.rgb(97,131,0));
                            // The fill is drawn first so the black outline stays visible on top;
                            // both stop one pixel short of the next cell.
                            canvas.drawRect(startX, startY, startX + dx-1, startY + dy - 1, p_pick);
                            canvas.drawRect(startX, startY, startX + dx-1, startY + dy - 1, p);
                            canvas.drawText(line.name+"-"+rack.name, startX+dx/3, startY+dy/1.5f, p_pick_text);

                }

                // Advances to the next rack column; startY below moves to the next line row, and
                // startX is reset at the start of each row.
                startX+=dx;

            }
            startY+=dy;

        }

    }

}


/**
 * Opens database "myDB" at version 1; onCreate builds three tables with IF NOT EXISTS, and only
 * barcodes is read or written in this activity. onUpgrade does nothing, so raising the version
 * leaves the tables as they are.
 */
class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, "myDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // barcode is the primary key, so INSERT OR REPLACE keeps one row per barcode and later
        // pages overwrite earlier values.
        db.execSQL("create table if not exists barcodes (barcode text primary key,good text,goodkind text,guid text);");
        db.execSQL("create table if not exists scanlist (barcode text ,guid text ,count int,good text,goodkind text);");
        db.execSQL("create table if not exists curr_val (cellguid text,orderguid text,userguid text,cellname text,ordername text,username text);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}


/**
 * Parameters in order: method, URL, credentials, body and routing key. As an inner class,
 * onPostExecute writes the activity's http_result and dispatches on the UI thread. Each instance
 * can execute only once, which is why every call site creates a new one.
 */
public class AsTaskHTTPRequest extends AsyncTask<String, Void, String> {
    public String whatDo; //что делать после выполнения запроса

    @Override
    protected String doInBackground(String... params) {
        String method = params[0];
        String url = params[1];
        String userPassword = params[2];
        String body = params[3];
        whatDo = params[4];
        String result = "";
        try {
            HttpClient client = new DefaultHttpClient();
            HttpRequestBase request;
            // GET ignores the body. Any other method leaves request null, so setHeader throws and
            // the result stays empty.
            if (method.equals("GET")) {
                request = new HttpGet(url);
            } else if (method.equals("POST")) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
                request = post;
            } else {
                request = null;
            }
            // Basic authentication: the credentials are encoded with the platform default charset
            // and Base64 without line breaks.
            request.setHeader("Authorization", "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP));
            // BasicResponseHandler returns the body for a status below 300 and throws otherwise;
            // any exception is swallowed and leaves "" as the result.
            result = client.execute(request, new BasicResponseHandler());
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The body is stored in the shared field before dispatch, and each handler receives that
        // field as its argument.
        http_result = result;
        doingAfterAsSync(whatDo);
    }
}




   /**
    * Sets up both lists and their adapters, the sound, the database and the scan receiver, then
    * loads the local catalog and starts unauthorized with scanning allowed.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

       cellsList = new ArrayList<String>();
        cellsListView = findViewById(R.id.CellsListView);
        cellsListViewAdapter=new myAdapterCell(this, cellsList);
        cellsListView.setAdapter(cellsListViewAdapter);



        goodsList = new ArrayList<CellTaskItem>();
        goodsListView = findViewById(R.id.GoodsListView);
        goodsListViewAdapter=new myAdapter( this, goodsList);
        goodsListView.setAdapter(goodsListViewAdapter);


        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.shot, 1);

       dbHelper = new DBHelper(this);

       // Each scan first cancels all notifications, clearing the last error, then passes the
       // scanner's data string to barcodeScanned.
       br = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
               String dwdata = intent.getStringExtra("com.symbol.datawedge.data_string");

               NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
               notificationManager.cancelAll();
               barcodeScanned(dwdata);
           }
       };







        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(br, intentFilter); //зарегистрировали на прием сообщений с широковещательным адресом BROADCAST_ACTION

        loadLocalBarcodes();
        stage = STAGE_0_NON_AUTHORIZED;
        updateViews();
        moveGoodFromCellsToUnsorted_can_scan=true;

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(br);
        super.onDestroy();
    }


    /**
     * Parses the rack map; an empty response gives null, which is reported and leaves racksSection
     * null for the redraw that follows.
     */
    public void  getCellsMapPicking(String http_result)
    {
        //полумим экземпляр racksSection
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        Type type = new TypeToken<RacksSection>(){}.getType();
        racksSection = gson.fromJson(http_result, type);
        if (racksSection==null) {
            sayErr("Загрузка схемы стеллажей ошибка связи");
            return;
        }
        playOk();


    }

    /**
     * Replaces the whole catalog. All rows are deleted first, outside the transaction, and then
     * every downloaded row is inserted in one transaction and added to the map. The map itself is
     * not cleared, so barcodes the server dropped stay in memory until restart.
     */
    public void loadBarcodesFromString(String http_result)
    {

        if (http_result.equals("")) {
            sayErr("Загрузка базы штрихкодов ошибка связи");
            return;
        }
        try
        {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<barcodeInfo>>(){}.getType();
            ArrayList<barcodeInfo> bInfo=gson.fromJson(http_result, type);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from barcodes");

            db.beginTransactionNonExclusive(); //устанавливаем режим блокировки
            try {


            String sql = "INSERT OR REPLACE INTO  barcodes  ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )";
            SQLiteStatement statement = db.compileStatement(sql); //подготавливаем запрос в БД
            //вставляем из json массива bInfo в sqlite

            for(int i=0;i<bInfo.size();i++)
            {
                barcodeInfo inf=bInfo.get(i);

                String barcode=inf.barcode;
                String good=inf.good;
                String goodkind=inf.goodkind;
                String guid=inf.guid;

                // Apostrophes are removed from names before they are stored in both the table and
                // the map. A null name throws here, which ends the transaction without marking it
                // successful, so its inserts roll back.
                good=good.replace("'","");
                goodkind=goodkind.replace("'","");

                statement.bindString(1,barcode);
                statement.bindString(2,good);
                statement.bindString(3,goodkind);
                statement.bindString(4,guid);
                statement.execute();
                statement.clearBindings();
                barcodesInfo.put(barcode, new barcodeInfo(barcode,good,goodkind, guid));
            }

// устанавливаем признак успешного выполнения транзакции

            db.setTransactionSuccessful();
            } finally {
// заканчиваем транзакцию

            db.endTransaction();

            // Closed in finally, so the database handle is released even when an insert fails.
            db.close();
            }
            playOk();
        } catch (Exception e) {
            sayErr("Загрузка базы штрихкодов ошибка обработки");
        }
        // Runs after both success and failure, but not after the early return on an empty
        // response.
        isGetAllBarcodesTask=false;

    }

    /**
     * Loads the catalog in pages without deleting old rows. Each page is inserted in one
     * transaction and added to the map, lastBarcodeLoading moves to its last barcode, and a
     * non-empty page requests the next 5000 after it with the same routing key, so
     * doingAfterAsSync calls this method again. Pages of 5000, 5000 and 1200 lead to a fourth
     * request, whose empty page ends the chain with the success sound. An empty response stops the
     * chain.
     */
    public void loadBarcodesFromStringCount(String http_result) //загрузка штрихкодов порциями
    {


        if (http_result.equals(""))
        {
            sayErr("Загрузка базы штрихкодов ошибка связи");
            return;
        }
        try
        {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            Type type = new TypeToken<ArrayList<barcodeInfo>>(){}.getType();
            ArrayList<barcodeInfo> bInfo=gson.fromJson(http_result, type);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.beginTransactionNonExclusive(); //устанавливаем режим блокировки
            try {

            String sql = "INSERT OR REPLACE INTO  barcodes  ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )";
            SQLiteStatement statement = db.compileStatement(sql); //подготавливаем запрос в БД
            //вставляем из json массива bInfo в sqlite

            for(int i=0;i<bInfo.size();i++)
            {
                barcodeInfo inf=bInfo.get(i);

                String barcode=inf.barcode; //сам ШК
                String good=inf.good;       //название номенклатуры
                String goodkind=inf.goodkind; //вид номенклатуры
                String guid=inf.guid;

                good=good.replace("'","");
                goodkind=goodkind.replace("'","");

                statement.bindString(1,barcode);
                statement.bindString(2,good);
                statement.bindString(3,goodkind);
                statement.bindString(4,guid);
                statement.execute();
                statement.clearBindings();
                barcodesInfo.put(barcode, new barcodeInfo(barcode,good,goodkind, guid));
                // Advances the paging cursor row by row, so it holds the last barcode inserted
                // before any failure.
                lastBarcodeLoading=barcode;
            }

// устанавливаем признак успешного выполнения транзакции

            db.setTransactionSuccessful();
            } finally {
// заканчиваем транзакцию

            db.endTransaction();

            db.close();
            }
            if (bInfo.size()==0){playOk();}
            else
            {
            //запрос следующей порции после последнего загруженного ШК
            AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
            try {
                JSONObject jsnobject1 = new JSONObject();
                jsnobject1.put("barcode",lastBarcodeLoading);
                // Page size; any page with at least one row triggers another request, even one
                // smaller than this.
                jsnobject1.put("count",5000);

                asTaskHTTPRequest.execute(new String[]{"POST",base_path+ "/getAllBarcodesCount", user_password, jsnobject1.toString(), "loadBarcodesFromStringCount"});

            } catch (Exception e) {

            }
            }



        } catch (Exception e) {
            sayErr("Загрузка базы штрихкодов ошибка обработки");
        }
        isGetAllBarcodesTask=false;


    }

    /**
     * Runs on the UI thread in onCreate and copies every stored barcode row into the map inside
     * one transaction. With an empty table moveToFirst is false and the map stays empty; the sound
     * plays either way.
     */
    protected void loadLocalBarcodes()
    {
        String barcode;
        String good;
        String goodkind;
        String guid;

        SQLiteDatabase db = dbHelper.getReadableDatabase(); //открыли db

        // начинаем неисключительную транзакцию
        db.beginTransactionNonExclusive();

        Cursor c = db.rawQuery("SELECT barcode, good, goodkind, guid FROM barcodes", null);

        if (c.moveToFirst()) {
            do {
                 barcode = c.getString(0);
                 good= c.getString(1);
                 goodkind = c.getString(2);
                 guid = c.getString(3);
                barcodesInfo.put(barcode, new barcodeInfo(barcode,good,goodkind, guid));
            }
            while (c.moveToNext());

        }
        c.close();
        // устанавливаем признак успешного выполнения транзакции
        db.setTransactionSuccessful();
        // заканчиваем транзакцию
        db.endTransaction();
        db.close();
        playOk();
    }



   @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Both handled items return true; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean is_opt=false;

        switch (id)
        {
            case R.id.action_LoadBarcodes:
                is_opt=true;
                if(isGetAllBarcodesTask) break;
                AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                try {
                    JSONObject jsnobject1 = new JSONObject();
                    // Starts from lastBarcodeLoading, so a second press continues where the
                    // previous chain stopped instead of starting over.
                    jsnobject1.put("barcode",lastBarcodeLoading);
                    jsnobject1.put("count",5000);

                    asTaskHTTPRequest.execute(new String[]{"POST",base_path+ "/getAllBarcodesCount", user_password, jsnobject1.toString(), "loadBarcodesFromStringCount"});

                } catch (Exception e) {

                }

                break;
            case R.id.action_SetGoodCount:
                is_opt=true;
                //ТОВАР НЕ ВЫБРАН -нельзя задать

               if (current_goods_position<0)
               {
                   sayErr("товар не выделен");
                   break;
               }


                //диалог с просьбой ввести
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater li = LayoutInflater.from(this);
                View promptsView = li.inflate(R.layout.prompt, null);
                builder.setView(promptsView);
                final EditText userInput = promptsView.findViewById(R.id.input_text);
                // The remaining quantity, iQuan minus iQDone, is captured when the dialog opens;
                // for example 10 ordered and 3 done prefills 7.
                final int max_count_to_enter=goodsList.get(current_goods_position).iQuan-goodsList.get(current_goods_position).iQDone;

                userInput.setText(Integer.toString(max_count_to_enter));
                builder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        //код отработки, если нажат ок
                                        //получаем значение
                                        int count;
                                        try {
                                            count=Integer.parseInt(userInput.getText().toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        // Non-numeric input is ignored, and only 1 to the captured
                                        // remaining amount is accepted. The count is added to
                                        // iQDone locally only; no request is sent to the server.
                                        if ((goodsList.size()>0)&&(count > 0))
                                            if(count<=max_count_to_enter)
                                            {
                                                goodsList.get(current_goods_position).iQDone+=count;

                                                updateViews();

                                            }




                                    }
                                })
                        .setNegativeButton("Отмена",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();   //код отработки отмены
                                    }
                                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;
        }


        if (is_opt) return true;


        return super.onOptionsItemSelected(item);
    }

    /**
     * A second press within 500 ms calls the default handling and finishes the activity; goBack
     * runs on every press, including that one.
     */
    @Override
    public void onBackPressed() { //выход по двойному нажатию

        if ((back_pressed + 500) > System.currentTimeMillis()){
            super.onBackPressed();
        }
        else
        {back_pressed = System.currentTimeMillis();}

        goBack(); //назад
    }


    /**
     * Stage 2 goes back to stage 1 and requests the rooms again so the room dialog reopens. Stages
     * 3 and 4 request the rack map again and set stage 2 before its response arrives. Stages 0 and
     * 1 do nothing.
     */
    private void goBack() //кнопка назад
    {
        switch (stage)
        {
            case STAGE_0_NON_AUTHORIZED: break;
            case STAGE_1_AUTHORIZED_SECTION_SELECTION: break;
            case STAGE_2_AUTHORIZED_RACK_SELECTION:
                //переход на стадию 1
                stage=STAGE_1_AUTHORIZED_SECTION_SELECTION;
                //вернуться на выбор комнаты
                AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getRoomsPicking", user_password, "[]", "setRooms"});
            break;

            case STAGE_3_AUTHORIZED_CELL_SELECTION:
                //на вторую для выбора стеллажа
                 asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
               asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getCellsMapPicking", user_password, selectedRoom, "getCellsMapPicking"});
                stage=STAGE_2_AUTHORIZED_RACK_SELECTION; //условно сразу на псоле стадии следующий этап выбора стеллажа

            break;

            case STAGE_4_AUTHORIZED_CELL_SCAN:
                asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getCellsMapPicking", user_password, selectedRoom, "getCellsMapPicking"});
                stage=STAGE_2_AUTHORIZED_RACK_SELECTION; //условно сразу на псоле стадии следующий этап выбора стеллажа
                break;
            default: break;
        }
    }

    /**
     * Routes a scan by stage. The special code SEND1 posts an empty body to transfer at any stage
     * and leaves currBarcode unchanged.
     */
    private void barcodeScanned(String currBarcodeL)
    {

        if (currBarcodeL.equals("SEND1"))
        {
            AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
            asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/transfer", user_password, "", "transfer"});
            return;
        }
        currBarcode=currBarcodeL;

        switch (stage)
        {

            case STAGE_0_NON_AUTHORIZED:
               //авторизируемся
                AsTaskHTTPRequest asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/autorize", user_password, currBarcode, "autorize"});

            break;

            // Stage 1 scans are ignored; the room is chosen from the dialog.
            case STAGE_1_AUTHORIZED_SECTION_SELECTION: //выбор секции, еще не выбрана секция
            break;

            case STAGE_2_AUTHORIZED_RACK_SELECTION: //есть отсканированный стеллаж, ждем ячейку
                asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                // The cell barcode goes to getCellInfo, and the response is handled under the key
                // checkCellIsInRack.
                asTaskHTTPRequest.execute(new String[]{"POST", base_path+"/getCellInfo", user_password, currBarcode, "checkCellIsInRack"});
            break;

            case STAGE_3_AUTHORIZED_CELL_SELECTION: //есть отсканированная клетка
                //дернуть задание у сервака
                asTaskHTTPRequest=new AsTaskHTTPRequest(); //сделали экземпляр нашего асинхронного http запроса
                try {
                    // Sends the cell barcode with the line and rack names kept by
                    // checkCellIsInRack and an empty mass array.
                    JSONObject jsnobject1 = new JSONObject();
                    jsnobject1.put("barcode",currBarcode);
                    jsnobject1.put("line",lineName);
                    jsnobject1.put("Rack",rackName);
                    JSONArray arr=new JSONArray();
                    jsnobject1.put("mass",arr);

                    asTaskHTTPRequest.execute(new String[]{"POST",base_path+ "/getCellTaskPicking", user_password, jsnobject1.toString(), "getCellTask"});

                } catch (Exception e) {

                }

            break;
            case STAGE_4_AUTHORIZED_CELL_SCAN:  //это сканируем номенклатуру
                // A stage 4 scan must first be in the catalog map and then match the iBarcode of a
                // task row; the first matching row is selected and highlighted even if it is then
                // rejected for quantity.
                if(moveGoodFromCellsToUnsorted_can_scan) {
                    //проверить, из наш ли это штрих-код
                    barcodeInfo barcodeInfoL = barcodesInfo.get(currBarcode);
                    if (barcodeInfoL != null) {
                        current_goods_position=-1;
                        for (int i = 0; i < goodsList.size(); i++) {
                            if (goodsList.get(i).iBarcode.equals(currBarcode)) {
                                    current_goods_position=i;
                                break;
                            }
                        }
                        if (current_goods_position==-1) {
                            sayErr("штрихкод не тот");
                        }
                        else
                            {
                                goodsListViewAdapter.current_position=current_goods_position; goodsListViewAdapter.notifyDataSetChanged();
                               current_item=goodsList.get(current_goods_position);
                                // Each scan picks one unit, so a row at 3 of 3 is rejected and a
                                // row at 2 of 3 sends one more pick.
                                if (current_item.iQDone<current_item.iQuan) {
                                  //тут мы начнем процесс переноса из ячейки в несортированную
                                    AsTaskHTTPRequest asTaskHTTPRequestP= new AsTaskHTTPRequest();
                                    //генерим класс
                                    JSONObject jsnobject1=new JSONObject();
                                     try {
                                        jsnobject1.put("goodguid", current_item.iGuid);
                                        jsnobject1.put("cellGuid", current_item.iCellGuid);
                                        jsnobject1.put("quantity", 1);
                                        jsnobject1.put("source", 1);
                                        jsnobject1.put("userguid", userguid);
                                    } catch (Exception ex) {

                                    }
                                    // Cleared before execute so further scans are dropped until
                                    // moveGoodFromCellsToUnsorted handles the response.
                                    moveGoodFromCellsToUnsorted_can_scan=false;
                                    asTaskHTTPRequestP.execute(new String[]{"POST", base_path+"/moveGoodFromCellsToUnsorted", user_password, jsnobject1.toString(), "moveGoodFromCellsToUnsorted"});
                                }
                                else {
                                    sayErr("все, хватит уже");
                                }
                            }

                      }
                    else {
                            sayErr("штрихкод не найден");
                         }
                }

            break;
            default: break;
        }
        // Redraws after every routed scan; in stage 4 this rebuilds the adapter with the new
        // selection.
        updateViews();
    }



}
