/*
 * Keeps the app's local records (brushes, palette colours, materials, canvases, blocked users and
 * heart history) in one SQLite file under the activity's document folder, with each kind in its
 * own table keyed by a text _identifier. openDatabase must run first: it builds the helper, which
 * opens the file and runs any version upgrade, and ensureTables then creates whichever of the six
 * tables are still missing. Each save method writes a list of model objects with replace, so a row
 * is inserted or is overwritten when its identifier already exists. Each query method builds an
 * OR-joined WHERE clause from its filters and maps the rows onto new model objects. Each delete
 * method builds the same kind of clause and removes every row when no filter is given.
 */
package jp.co.telteno.kakooyo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ErrorInfo;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.Notice;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * かこよ用データベース
 *
 */
public class KakooyoDatabase {
    private BaseSession store = new BaseSession();
    /**
     * データベースファイル
     */
    public String dbPath;

    private DatabaseHelper dbHelper;

    /**保持点*/
    private WeakReference<AppRoot> activityRef;

    /**アプリケーションの取得*/
    private AppRoot getHost(){
        // Returns null once the AppRoot has been garbage collected, because a weak reference does
        // not keep it alive; openDatabase stores the reference and reads it back straight away.
        return activityRef.get();
    }

    /**アクティビティの取得*/
    private ActivityBase getActivityBase(){
        // Goes through the host, so it works only after openDatabase has stored an AppRoot that is
        // still reachable; documentPath and the application context both come from this activity.
        return this.getHost().getActivity();
    }

    /**
     * かこよ用データベースを開く
     *
     * @param activity アクティビティ
     */
    public void openDatabase(AppRoot activity){
        // The weak reference lets this object outlive the AppRoot without holding it in memory; it
        // has to be set before getActivityBase is used on the next lines.
        this.activityRef = new WeakReference<AppRoot>( activity);

        // dbPath must be set before the helper is built, because the DatabaseHelper constructor
        // passes this outer field to SQLiteOpenHelper as the database name; the file is kakooyo.db
        // inside documentPath.
        this.dbPath = this.getActivityBase().documentPath + File.separator + "kakooyo.db";
        // The helper is given the application context, not the activity object.
        Context context = this.getActivityBase().getApplicationContext();

        this.dbHelper = new DatabaseHelper(context);
        // Opening once here makes SQLiteOpenHelper create the file or run onUpgrade at open time
        // rather than on the first save or query. The returned handle is not kept, because every
        // method asks the helper again and the helper caches the open database.
        dbHelper.getWritableDatabase();
    }

    /**
     * かこよ用データベースを閉じる
     */
    public void closeDatabase(){
        // The null check turns a second call, or a call made before openDatabase, into a no-op.
        // After this the field is null, so every other method fails until openDatabase runs again.
        if( this.dbHelper != null ){
            this.dbHelper.close();
            this.dbHelper = null;
        }
    }

    /**
     * An inner class rather than a static one, so its constructor can read the outer dbPath. It
     * creates no tables itself: onCreate is empty, and the six tables come from ensureTables.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade for files stored with a lower
         * version; each new step there needs its own oldVersion guard.
         */
        public static final int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context) {
            // A null cursor factory means the default cursors are used.
            super( context, dbPath, null, DATABASE_VERSION);
        }

        /* (非 Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /* (非 Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps run in order and fall through, so a version 1 file gets both the step-2
            // changes and the step-3 table in one call, and a version 2 file gets only the
            // hearthist table.
            if( oldVersion < 2 )
            {
                    // The default gives existing canvas rows a _type_id of 0, which queryCanvases
                    // then reads back as typeId. The table built by createCanvasTable already has
                    // this column, so a new file needs no alter.
                    db.execSQL("alter table canvas add column _type_id integer default 0;");
                    db.execSQL("CREATE table blockuser(" +
                        "_identifier text primary key," +
                        "_tw_id text," +
                        "_order integer" +
                        ");");
            }
            // This definition must match createHearthHistTable, because a file can get the table
            // from either path.
            if( oldVersion < 3 )
            {
                db.execSQL("CREATE table hearthist(" +
                    "_identifier text primary key," +
                    "_canvas_id text," +
                    "_order integer" +
                    ");");
            }
        }
    }

    /**
     * データベースにテーブルがあるか確認する
     *
     * @param tableName
     * @return true データベースにテーブルが存在する false データベースにテーブルが存在しない
     */
    public boolean hasTable(String tableName){
        SQLiteDatabase db = null;
        Cursor cur = null;
        try{
            // The helper owns the connection, so db is not closed here; only the cursor is.
            db = dbHelper.getReadableDatabase();

            // テーブルの要素数を取得
            String selectCountSql = String.format( "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='%s';", tableName );

            // sqlite_master lists the schema objects. The name is placed in the SQL text and
            // compared with =, so it must match exactly: "brush" finds the brush table and "Brush"
            // does not.
            cur = db.rawQuery(selectCountSql, null);
            if( cur.moveToFirst() )
            {
                // A count of 0 falls through to the final return false; any other count means the
                // table exists.
                if( cur.getInt(0) != 0 )
                {
                    // テーブルが存在する
                    return true;
                }
            }

        }finally {
            // Closing in finally also covers the early return true inside the try block.
            if( cur != null )
            {
                cur.close();
            }
        }

        // テーブルが存在しない
        return false;
    }

    /**
     * ブラシテーブル作成
     *
     * @return
     */
    public boolean createBrushTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            // If execSQL throws, for example because the table already exists,
            // setTransactionSuccessful is skipped, endTransaction rolls back, and the exception
            // leaves the method. Every path that returns gives true.
            db.beginTransaction();

            // _identifier is the primary key, so saveBrushes' replace overwrites a brush saved
            // under the same identifier; queryBrushes reads the columns by name, not by position.
            db.execSQL("CREATE table brush(" +
                    "_identifier text primary key," +
                    "_size integer," +
                    "_alpha integer," +
                    "_brush_type integer," +
                    "_hardness integer," +
                    "_material_rec_id text," +
                    "_order integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                // endTransaction commits only if setTransactionSuccessful ran. The null check
                // covers getWritableDatabase throwing before db is assigned.
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * パレットテーブル作成
     *
     * @return
     */
    public boolean createPaletteTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Colours are stored as three separate integer channels, which savePalettes fills from
            // the RgbColor returned by getSettings.
            db.execSQL("CREATE table palette(" +
                    "_identifier text primary key," +
                    "_red integer," +
                    "_green integer," +
                    "_blue integer," +
                    "_order integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ハート質履歴テーブル作成
     *
     * @return
     */
    public boolean createHearthHistTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Same definition as the one onUpgrade creates, so both paths give identical tables.
            db.execSQL("CREATE table hearthist(" +
                    "_identifier text primary key," +
                    "_canvas_id text," +
                    "_order integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ブロックユーザーテーブル作成
     *
     * @return
     */
    public boolean createBlockUserTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Same definition as the one onUpgrade creates for files older than version 2.
            db.execSQL("CREATE table blockuser(" +
                    "_identifier text primary key," +
                    "_tw_id text," +
                    "_order integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * 素材テーブル作成
     *
     * @return
     */
    public boolean createMaterialTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Fifteen columns. _add_date is text in the yyyy/MM/dd HH:mm:ss form written by
            // saveMaterials, and the other columns map one to one onto MaterialLoader fields in
            // saveMaterials and queryMaterials.
            db.execSQL("CREATE table material(" +
                    "_identifier text primary key," +
                    "_add_date text," +
                    "_data_src integer," +
                    "_desc text," +
                    "_dl_status integer," +
                    "_err_code integer," +
                    "_material_id text," +
                    "_material_type text," +
                    "_service_id text," +
                    "_setting_url text," +
                    "_thumb_url text," +
                    "_title text," +
                    "_url text," +
                    "_sub_dir text," +
                    "_order integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * キャンバステーブル作成
     *
     * @return
     */
    public boolean createCanvasTable(){

        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Holds two sizes per canvas: the _rreso columns take canvasSizeDoubleDensity and the
            // _vreso columns take canvasSize. _create_date is text, so ordering by it in
            // queryCanvases compares the formatted strings.
            db.execSQL("CREATE table canvas(" +
                    "_identifier text primary key," +
                    "_create_date text," +
                    "_title text," +
                    "_rreso_w integer," +
                    "_rreso_h integer," +
                    "_vreso_w integer," +
                    "_vreso_h integer," +
                    "_type_id integer" +
                    ");");

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * 必要なテーブルを作成する
     *
     * @return
     */
    public boolean ensureTables(){

        // Each table is checked and created separately. On a file already upgraded by onUpgrade,
        // the blockuser and hearthist steps are skipped while any other missing table is still
        // created. On a new file, where onCreate makes nothing, all six are created here in this
        // order.
        if( this.hasTable("brush") != true ){
            // The create methods return true or throw. An exception here propagates out and leaves
            // the later tables uncreated, while tables made before it stay, because each create
            // commits its own transaction.
            if( this.createBrushTable() != true ){
                return false;
            }
        }

        if( this.hasTable("palette") != true ){
            if( this.createPaletteTable() != true ){
                return false;
            }
        }

        if( this.hasTable("material") != true ){
            if( this.createMaterialTable() != true ){
                return false;
            }
        }

        if( this.hasTable("canvas") != true ){
            if( this.createCanvasTable() != true ){
                return false;
            }
        }

        if( this.hasTable("blockuser") != true ){
            if( this.createBlockUserTable() != true ){
                return false;
            }
        }
        if( this.hasTable("hearthist") != true ){
            if( this.createHearthHistTable() != true ){
                return false;
            }
        }

        // Reached only when every table either already existed or was created.
        return true;
    }

    /**
     * テーブルを削除する
     *
     * @param tableName テーブル名
     * @return
     */
    public boolean dropTable(String tableName){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            // The name is placed in the SQL text as a quoted literal. DROP throws when the table
            // is missing, and the rollback in finally runs before the exception propagates;
            // ensureTables recreates a dropped table, empty, on its next call.
            String dropSql = String.format( "DROP table '%s';", tableName );
            db.execSQL( dropSql );

            db.setTransactionSuccessful();

        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ブラシを保存する
     *
     * @param saveBrushes ブラシ設定
     * @return
     */
    public boolean saveBrushes(List<BrushSettings3> saveBrushes){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            // The whole list is written in one transaction, so either every row is committed or,
            // if an exception escapes, none is; an empty list commits nothing and still returns
            // true.
            db.beginTransaction();

            for( int i=0;i<saveBrushes.size();i++){

                // A new ContentValues for each row keeps one brush's values out of the next.
                ContentValues values = new ContentValues();

                BrushSettings3 v = saveBrushes.get(i);
                // queryBrushes reverses this mapping exactly: label to _identifier, size to _size,
                // color to _alpha, toolIndex to _brush_type, opacity to _hardness, imagePath to
                // _material_rec_id, and alpha to _order. The alpha value therefore decides where
                // the brush appears in queryBrushes' ordering.
                values.put( "_identifier", v.label );
                values.put( "_size", v.size );
                values.put( "_alpha", v.color );
                values.put( "_brush_type", v.toolIndex );
                values.put( "_hardness", v.opacity );
                values.put( "_material_rec_id", v.imagePath );
                values.put( "_order", v.alpha );

                // replace acts as INSERT OR REPLACE on the _identifier primary key. A brush whose
                // label already exists overwrites that row, new labels are added, and stored rows
                // whose labels are not in the list remain.
                db.replace( "brush", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ブラシを検索する
     *
     * @param identifier 識別子(エントリID)
     * @param brushType ブラシの種類
     * @return 失敗時は null
     */
    public List<BrushSettings3> queryBrushes(List<String> identifier, String brushType){

        // Stays empty when no row matches, which callers can tell apart from the null returned on
        // an exception.
        List<BrushSettings3> list = new ArrayList<BrushSettings3>();

        StringBuffer query = new StringBuffer("SELECT * FROM brush");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // Every condition is joined with OR, so the result is the union of the matches. For
        // example, identifier [a, b] with brushType "2" gives "WHERE _identifier=? OR _identifier=?
        // OR _brush_type=?" with args [a, b, 2]. A null or empty list with a null brushType returns
        // all rows.
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(brushType != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            // brushType filters on _brush_type; sorting is always by _order. The
            // value is bound as text, but SQLite applies the column's integer affinity when
            // comparing, so "2" matches 2.
            whereClause.append("_brush_type=?");
            whereArgs.add(brushType);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(" ORDER BY _order ASC");

        query.append(";");

        // The logged SQL holds the ? placeholders; the bound values are not part of the text.
        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            // whereArgs becomes the String[] that rawQuery expects; its order matches the ? marks
            // because both were appended in the same steps.
            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            // moveToFirst is false for an empty result, so the do-while body runs only when at
            // least one row exists.
            if( cur.moveToFirst() )
            {
                do {

                    BrushSettings3 brush = new BrushSettings3();

                    // getColumnIndex finds columns by name, so the column order of SELECT * does
                    // not matter.
                    brush.label = cur.getString(cur.getColumnIndex("_identifier"));
                    brush.size = cur.getInt(cur.getColumnIndex("_size"));
                    brush.color = cur.getInt(cur.getColumnIndex("_alpha"));
                    brush.toolIndex = cur.getInt(cur.getColumnIndex("_brush_type"));
                    brush.opacity = cur.getInt(cur.getColumnIndex("_hardness"));
                    brush.imagePath = cur.getString(cur.getColumnIndex("_material_rec_id"));
                    brush.alpha = cur.getInt(cur.getColumnIndex("_order"));

                    list.add(brush);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            // Any exception during the query or the row reading gives null. The finally block
            // still closes the cursor and ends the transaction, which rolls back because it was
            // never marked successful.
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * ブラシを削除する
     *
     * @param identifier 識別子(エントリID)
     * @param brushType ブラシの種類
     * @param materialId 素材識別子
     * @return
     */
    public boolean deleteBrushes(List<String> identifier, String brushType, List<String> materialId){

        StringBuffer query = new StringBuffer("DELETE FROM brush");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // Unlike the query methods, this checks only for null. An empty list adds no condition, so
        // an empty list with a null brushType and a null materialId deletes every brush.
        if(identifier != null){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(brushType != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_brush_type=?");
            whereArgs.add(brushType);
        }
        // Each materialId entry adds an OR-ed _material_rec_id term. For example, identifier [a]
        // and materialId [m1, m2] give "_identifier=? OR _material_rec_id=? OR _material_rec_id=?"
        // with args [a, m1, m2].
        if(materialId != null){
            for(int i = 0; i < materialId.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_material_rec_id=?");
                whereArgs.add(String.valueOf(materialId.get(i)));
            }
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            if(whereClause.length() != 0){
                // execSQL binds the Object[] args to the ? marks in order; when there are no
                // conditions, the else branch clears the table with a null where clause.
                db.execSQL(query.toString(), whereArgs.toArray());
            }
            else{
                db.delete("brush", null, null );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * パレットを保存する
     *
     * @param savePalettes パレット設定
     * @return
     */
    public boolean savePalettes(List<PaintState> savePalettes){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            for( int i=0;i<savePalettes.size();i++){

                ContentValues values = new ContentValues();

                PaintState v = savePalettes.get(i);
                // name goes to _identifier and index to _order, so a palette saved again under the
                // same name replaces its old row, and index sets its place in queryPalettes'
                // ordering.
                values.put( "_identifier", v.name );
                values.put( "_order", v.index );

                // The colour is split into separate channel columns here and rebuilt into an
                // RgbColor when read back.
                RgbColor rgb = v.getSettings();
                values.put( "_red", rgb.red );
                values.put( "_green", rgb.green );
                values.put( "_blue", rgb.blue );

                db.replace( "palette", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * パレットを検索する
     *
     * @param identifier 識別子(エントリID)
     * @return 失敗時は null
     */
    public List<PaintState> queryPalettes(List<String> identifier){

        List<PaintState> list = new ArrayList<PaintState>();

        StringBuffer query = new StringBuffer("SELECT * FROM palette");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // A null or empty list leaves out the WHERE clause, so every palette is returned, sorted
        // by _order.
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(" ORDER BY _order ASC");

        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            if( cur.moveToFirst() )
            {
                do {

                    PaintState palette = new PaintState();

                    palette.name = cur.getString(cur.getColumnIndex("_identifier"));
                    palette.index = cur.getInt(cur.getColumnIndex("_order"));

                    int r = cur.getInt(cur.getColumnIndex("_red"));
                    int g = cur.getInt(cur.getColumnIndex("_green"));
                    int b = cur.getInt(cur.getColumnIndex("_blue"));

                    // The three channels are rebuilt into one RgbColor and handed to the palette
                    // through applySettings, the counterpart of getSettings in savePalettes.
                    RgbColor rgb = new RgbColor( r, g, b);
                    palette.applySettings(rgb);

                    list.add(palette);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            // Returns null on any failure, the same way queryBrushes does.
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * パレットを削除する
     *
     * @param identifier 識別子(エントリID)
     * @return
     */
    public boolean deletePalettes(List<String> identifier){

        StringBuffer query = new StringBuffer("DELETE FROM palette");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // A null or empty list adds no condition, and the else branch below then clears every
        // palette.
        if(identifier != null){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                // Each identifier adds one OR-ed term: [p1, p2] gives "WHERE _identifier=? OR
                // _identifier=?" with args [p1, p2].
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            if(whereClause.length() != 0){
                db.execSQL(query.toString(), whereArgs.toArray());
            }
            else{
                db.delete("palette", null, null );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ハート履歴を保存する
     *
     * @param saveHearths ハート履歴設定
     * @return
     */
    public boolean saveHearthHistories(List<Notice> saveHearths){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            for( int i=0;i<saveHearths.size();i++){

                ContentValues values = new ContentValues();

                Notice v = saveHearths.get(i);
                // Notice fields are stored as title to _identifier, type to _order and message to
                // _canvas_id, and queryHearthHistories reads them back the same way.
                values.put( "_identifier", v.title );
                values.put( "_order", v.type );
                values.put( "_canvas_id", v.message );

                // Replacing on _identifier keeps one row per title; saving a notice whose title
                // already exists overwrites its canvas and order.
                db.replace( "hearthist", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ハート履歴を検索する
     *
     * @param identifier 識別子(エントリID)
     * @param canvasId キャンバスID
     * @return 失敗時は null
     */
    public List<Notice> queryHearthHistories(List<String> identifier, String canvasId){

        List<Notice> list = new ArrayList<Notice>();

        StringBuffer query = new StringBuffer("SELECT * FROM hearthist");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // canvasId filters on _canvas_id with OR, so the result holds rows matching any listed
        // identifier or that canvas.
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(canvasId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_canvas_id=?");
            whereArgs.add(canvasId);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        // Rows come back ascending by _order, which holds the Notice type value.
        query.append(" ORDER BY _order ASC");

        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            if( cur.moveToFirst() )
            {
                do {

                    Notice hearth = new Notice();

                    hearth.title = cur.getString(cur.getColumnIndex("_identifier"));
                    hearth.type = cur.getInt(cur.getColumnIndex("_order"));
                    hearth.message = cur.getString(cur.getColumnIndex("_canvas_id"));

                    list.add(hearth);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            // Returns null on any failure; an empty history gives an empty list instead.
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * ハート質履歴を削除する
     *
     * @param identifier 識別子(エントリID)
     * @param canvasId キャンバスID
     * @return
     */
    public boolean deleteHearthHistories(List<String> identifier, String canvasId){

        StringBuffer query = new StringBuffer("DELETE FROM hearthist");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // With a null or empty list and a null canvasId, the else branch below deletes the whole
        // history.
        if(identifier != null){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(canvasId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            // Example: identifier [h1] with canvasId c gives "WHERE _identifier=? OR
            // _canvas_id=?", which removes h1 and every entry for canvas c.
            whereClause.append("_canvas_id=?");
            whereArgs.add(canvasId);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            if(whereClause.length() != 0){
                db.execSQL(query.toString(), whereArgs.toArray());
            }
            else{
                db.delete("hearthist", null, null );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ブロックユーザーを保存する
     *
     * @param saveBlockUsers ブロックユーザー設定
     * @return
     */
    public boolean saveBlockUsers(List<ErrorInfo> saveBlockUsers){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            for( int i=0;i<saveBlockUsers.size();i++){

                ErrorInfo v = saveBlockUsers.get(i);
                ContentValues values = new ContentValues();

                // ErrorInfo fields map as message to _identifier, errorCode to _order and detail
                // to _tw_id. queryBlockUsers reads them back the same way.
                values.put( "_identifier", v.message );
                values.put( "_order", v.errorCode );
                values.put( "_tw_id", v.detail );

                // One row per message value; a later save with the same message replaces the
                // stored _tw_id and _order.
                db.replace( "blockuser", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * ブロックユーザーを検索する
     *
     * @param identifier 識別子(エントリID)
     * @param twitterId ツイッターID
     * @return 失敗時は null
     */
    public List<ErrorInfo> queryBlockUsers(List<String> identifier, String twitterId){

        List<ErrorInfo> list = new ArrayList<ErrorInfo>();

        StringBuffer query = new StringBuffer("SELECT * FROM blockuser");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // Only a non-empty list adds identifier terms; an empty list with a null twitterId returns
        // every blocked user.
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(twitterId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            // twitterId filters on _tw_id and is OR-ed with the identifier matches; the sort is
            // always by _order.
            whereClause.append("_tw_id=?");
            whereArgs.add(twitterId);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(" ORDER BY _order ASC");

        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            if( cur.moveToFirst() )
            {
                do {

                    ErrorInfo blockUser = new ErrorInfo();

                    blockUser.message = cur.getString(cur.getColumnIndex("_identifier"));
                    blockUser.errorCode = cur.getInt(cur.getColumnIndex("_order"));
                    blockUser.detail = cur.getString(cur.getColumnIndex("_tw_id"));

                    list.add(blockUser);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            // Returns null on any failure, and the finally block still closes the cursor and ends
            // the transaction.
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * 素材を保存する
     *
     * @param saveMaterials 素材設定
     * @return
     */
    public boolean saveMaterials(List<MaterialLoader> saveMaterials){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            // All rows share one transaction, so an exception that escapes partway through the
            // loop rolls back the materials already written in this call.
            db.beginTransaction();

            for( int i=0;i<saveMaterials.size();i++){

                MaterialLoader v = saveMaterials.get(i);
                ContentValues values = new ContentValues();

                // queryMaterials parses the date back with this same pattern string, so the two
                // must change together.
                values.put( "_add_date", Utils.formatDate(v.modified,"yyyy/MM/dd HH:mm:ss") );
                // Field and column names differ: revision goes to _dl_status, pageCount to
                // _err_code, checksum to _material_id, categoryKey to _material_type, iconName to
                // _service_id, colorName to _setting_url, thumbnail to _thumb_url, label to
                // _title, path to _url and folder to _sub_dir. queryMaterials reverses the same
                // pairs.
                values.put( "_data_src", v.sourceIndex );
                values.put( "_desc", v.shape );
                values.put( "_dl_status", v.revision );
                values.put( "_err_code", v.pageCount );
                // name is the primary key, so a material saved again under the same name replaces
                // the whole earlier row.
                values.put( "_identifier", v.name );
                values.put( "_material_id", v.checksum );
                values.put( "_material_type", v.categoryKey );
                values.put( "_order", v.sortOrder );
                values.put( "_service_id", v.iconName );
                values.put( "_setting_url", v.colorName );
                values.put( "_thumb_url", v.thumbnail );
                values.put( "_title", v.label );
                values.put( "_url", v.path );
                values.put( "_sub_dir", v.folder );

                db.replace( "material", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * 素材を検索する
     *
     * @param identifier 識別子(エントリID)
     * @param materialType 素材の種類
     * @return 失敗時は null
     */
    public List<MaterialLoader> queryMaterials(List<String> identifier, String materialType){

        List<MaterialLoader> list = new ArrayList<MaterialLoader>();

        StringBuffer query = new StringBuffer("SELECT * FROM material");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // Only a non-empty list adds identifier terms; with an empty list and a null materialType,
        // every material is returned, sorted by _order.
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(materialType != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            // materialType filters on _material_type, OR-ed with the identifier matches.
            whereClause.append("_material_type=?");
            whereArgs.add(materialType);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(" ORDER BY _order ASC");

        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            if( cur.moveToFirst() )
            {
                do {

                    MaterialLoader material = new MaterialLoader();

                    material.name = cur.getString(cur.getColumnIndex("_identifier"));
                    // Parsed with the pattern that saveMaterials used to write it.
                    material.modified = Utils.parseDate(cur.getString(cur.getColumnIndex("_add_date")),"yyyy/MM/dd HH:mm:ss");
                    material.sourceIndex = cur.getInt(cur.getColumnIndex("_data_src"));
                    material.shape = cur.getString(cur.getColumnIndex("_desc"));
                    material.revision = cur.getInt(cur.getColumnIndex("_dl_status"));
                    material.pageCount = cur.getInt(cur.getColumnIndex("_err_code"));
                    material.checksum = cur.getString(cur.getColumnIndex("_material_id"));
                    material.categoryKey = cur.getString(cur.getColumnIndex("_material_type"));
                    material.iconName = cur.getString(cur.getColumnIndex("_service_id"));
                    material.colorName = cur.getString(cur.getColumnIndex("_setting_url"));
                    material.thumbnail = cur.getString(cur.getColumnIndex("_thumb_url"));
                    material.label = cur.getString(cur.getColumnIndex("_title"));
                    material.path = cur.getString(cur.getColumnIndex("_url"));
                    material.folder = cur.getString(cur.getColumnIndex("_sub_dir"));
                    material.sortOrder = cur.getInt(cur.getColumnIndex("_order"));

                    list.add(material);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * 素材を削除する
     *
     * @param identifier 識別子(エントリID)
     * @param materialType 素材の種類
     * @param serviceId サービスID
     * @param materialId 素材ID
     * @param dlStatus ダウンロード状況
     * @param dataSrc データの在処
     * @return
     */
    public boolean deleteMaterials(List<String> identifier, String materialType,
                                   String serviceId, String materialId, String dlStatus, String dataSrc){

        StringBuffer query = new StringBuffer("DELETE FROM material");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // A null or empty list adds nothing, so calling with every filter null or empty deletes
        // all materials through the else branch.
        if(identifier != null){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        if(materialType != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_material_type=?");
            whereArgs.add(materialType);
        }
        if(serviceId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_service_id=?");
            whereArgs.add(serviceId);
        }
        if(materialId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_material_id=?");
            whereArgs.add(materialId);
        }
        // dlStatus and dataSrc arrive as strings but are compared with integer columns; the column
        // affinity lets "0" match 0, as it does for the brush-type filter.
        if(dlStatus != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_dl_status=?");
            whereArgs.add(dlStatus);
        }
        if(dataSrc != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_data_src=?");
            whereArgs.add(dataSrc);
        }
        // All six filters are OR-ed, so the rows deleted are a union. For example, materialType
        // "x" and dlStatus "0" with the rest null give "WHERE _material_type=? OR _dl_status=?"
        // with args [x, 0], which deletes every row of type x and every row with status 0.
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            if(whereClause.length() != 0){
                db.execSQL(query.toString(), whereArgs.toArray());
            }
            else{
                db.delete("material", null, null );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * キャンバスを保存する
     *
     * @param saveCanvases キャンバス設定
     * @return
     */
    public boolean saveCanvases(List<CanvasInfo> saveCanvases){

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            for( int i=0;i<saveCanvases.size();i++){

                CanvasInfo v = saveCanvases.get(i);

                ContentValues values = new ContentValues();

                // id is the primary key, so saving a canvas whose id already exists overwrites its
                // title, date, sizes and type.
                values.put( "_identifier", v.id );
                // Same pattern that queryCanvases parses; the date ordering there compares these
                // strings.
                values.put( "_create_date", Utils.formatDate(v.createdAt,"yyyy/MM/dd HH:mm:ss") );
                values.put( "_title", v.title );
                // The double-density size fills the _rreso columns and the plain canvasSize fills
                // the _vreso columns, and queryCanvases reads them back into the same two fields.
                values.put( "_rreso_w", v.canvasSizeDoubleDensity.width );
                values.put( "_rreso_h", v.canvasSizeDoubleDensity.height );
                values.put( "_vreso_w", v.canvasSize.width );
                values.put( "_vreso_h", v.canvasSize.height );
                values.put( "_type_id", v.typeId );

                db.replace( "canvas", null, values );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }

    /**
     * キャンバスを検索する
     *
     * @param identifier 識別子(エントリID)
     * @param title キャンバスのタイトル
     * @param typeId タイプID
     * @param sort_type ソートタイプ
     * @return 失敗時は null
     */
    public List<CanvasInfo> queryCanvases(List<String> identifier, String title, String typeId, int sort_type){

        List<CanvasInfo> list = new ArrayList<CanvasInfo>();

        StringBuffer query = new StringBuffer("SELECT * FROM canvas");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        if(identifier != null && identifier.size() > 0){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        // An empty title is skipped like a null one. Any other title becomes a substring match, so
        // "sky" is bound as "%sky%". SQLite LIKE ignores ASCII case by default, and a % or _
        // inside the title acts as a wildcard.
        if(title != null && title.length() > 0){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_title LIKE ?");
            whereArgs.add("%"+title+"%");
        }
        // typeId is bound as text against the integer _type_id column, and the column affinity
        // converts it for the comparison.
        if(typeId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_type_id=?");
            whereArgs.add(typeId);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(" ORDER BY ");
        // sort_type picks the order: 1 oldest first, 2 title Z to A, 3 title A to Z, and any other
        // value, 0 included, newest first. Date ordering compares the stored date text.
        switch(sort_type){
            case 1:   //作成日順
                query.append("_create_date ASC");
                break;
            case 2:   //タイトル順
                query.append("_title DESC");
                break;
            case 3:   //タイトル順
                query.append("_title ASC");
                break;
            default:
                query.append("_create_date DESC");
                break;
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        Cursor cur = null;

        SQLiteDatabase db = null;
        try {

            db = this.dbHelper.getReadableDatabase();
            db.beginTransaction();

            cur = db.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));

            if( cur.moveToFirst() )
            {
                do {

                    CanvasInfo canvas = new CanvasInfo();

                    canvas.id = cur.getString(cur.getColumnIndex("_identifier"));
                    // Parsed back with the pattern that saveCanvases used.
                    canvas.createdAt = Utils.parseDate(cur.getString(cur.getColumnIndex("_create_date")),"yyyy/MM/dd HH:mm:ss");
                    canvas.title = cur.getString(cur.getColumnIndex("_title"));
                    canvas.typeId = cur.getInt(cur.getColumnIndex("_type_id"));

                    int renderWidth = cur.getInt(cur.getColumnIndex("_rreso_w"));
                    int renderHeight = cur.getInt(cur.getColumnIndex("_rreso_h"));
                    // The _rreso values go to canvasSizeDoubleDensity and the _vreso values to
                    // canvasSize, mirroring saveCanvases.
                    canvas.canvasSizeDoubleDensity.set(renderWidth,renderHeight);

                    int virtualWidth = cur.getInt(cur.getColumnIndex("_vreso_w"));
                    int virtualHeight = cur.getInt(cur.getColumnIndex("_vreso_h"));
                    canvas.canvasSize.set(virtualWidth,virtualHeight);

                    list.add(canvas);

                }while( cur.moveToNext() );
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            // Any failure gives null, while no matching canvas gives an empty list.
            return null;
        }
        finally{
            if( cur != null ){
                cur.close();
            }

            if( db != null ) {
                db.endTransaction();
            }
        }

        return list;
    }

    /**
     * キャンバスを削除する
     *
     * @param identifier 識別子(エントリID)
     * @param title タイトル
     * @param typeId タイプID
     * @return
     */
    public boolean deleteCanvases(List<String> identifier, String title, String typeId){

        StringBuffer query = new StringBuffer("DELETE FROM canvas");
        StringBuffer whereClause= new StringBuffer();
        List<String> whereArgs = new ArrayList<String>();
        // A null or empty list with a null title and a null typeId deletes every canvas through
        // the else branch.
        if(identifier != null){
            for(int i = 0; i < identifier.size(); i += 1) {
                if(whereClause.length() != 0){
                    whereClause.append(" OR ");
                }
                whereClause.append("_identifier=?");
                whereArgs.add(String.valueOf(identifier.get(i)));
            }
        }
        // Here title is matched exactly with =, not with the LIKE substring match of
        // queryCanvases, and an empty string is not skipped: "" adds _title=? and deletes canvases
        // whose title is empty.
        if(title != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_title=?");
            whereArgs.add(title);
        }
        if(typeId != null){
            if(whereClause.length() != 0){
                whereClause .append(" OR ");
            }
            whereClause.append("_type_id=?");
            whereArgs.add(typeId);
        }
        if(whereClause.length() != 0){
            query.append(" WHERE ");
            query.append(whereClause);
        }
        query.append(";");

        Utils.logMessage("KKDB", "QUERY = "+query.toString());

        SQLiteDatabase db = null;

        try {
            db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();

            if(whereClause.length() != 0){
                // The args are bound in the order the terms were appended: identifiers first, then
                // title, then typeId.
                db.execSQL(query.toString(), whereArgs.toArray());
            }
            else{
                db.delete("canvas", null, null );
            }

            db.setTransactionSuccessful();
        }finally{
            if( db != null ) {
                db.endTransaction();
            }
        }

        return true;
    }
}
