/*
 * Wraps one SQLite file for subclasses. The constructor makes sure the file exists, and every
 * query or statement first goes through CheckDB, which opens the handle lazily with openDB. openDB
 * runs the subclass hooks initDatabase and CreateTable around the open. Rows come back flattened
 * into tag strings that Tools.getMarkString can read back, and CloseDB drops the handle so the
 * next call reopens it.
 */
package DataBase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Every subclass points at the same carmate.db file, but each one holds its own handle.
 */
public class DataBase {
	
	/**
	 * This is null until the first CheckDB and null again after CloseDB. Every public method
	 * reaches it through CheckDB instead of using it directly.
	 */
	SQLiteDatabase sqliteDatabase = null;
	protected String databaseFilename;
	
	public DataBase(){
    	databaseFilename = "/data/data/com.calriria.carmate/carmate.db";
    	// An IOException here is only printed. openOrCreateDatabase in openDB creates the file
    	// anyway when it is still missing.
    	if(!new File(databaseFilename).exists()){
            try {
                new File(databaseFilename).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	//初始化数据库调用
	protected void initDatabase(){}
	
	protected void openDB() {
		// initDatabase runs before the open so a subclass can act on the file first. CreateTable
		// runs after it, so its statements have a live handle.
		initDatabase();
        sqliteDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
        CreateTable();
	}
	
	public void CloseDB() {
		try{
			sqliteDatabase.close();
		}catch(Exception e){
			
		}
		// The handle is nulled so that the next CheckDB call reopens it.
		sqliteDatabase = null;
	}
	
	//创建表
	public void CreateTable(){
		
	}
	
	/**检查数据库*/
	public void CheckDB(){
		// The handle is reopened lazily, both when it was never opened and when it was closed.
		if(sqliteDatabase == null){
			openDB();
		}else{
			if(!sqliteDatabase.isOpen()){
				openDB();
			}
		}
	}
	
	//数据库适配器查询
	public ArrayList<String> selectCMD(String sqlCMD) {
		CheckDB();
		ArrayList<String> list = new ArrayList<String>();
		if(sqliteDatabase==null){
			return list;
		}
		// The statement runs with no bind arguments, so sqlCMD must be complete SQL text. String
		// literals in it can be passed through escapeSql.
		Cursor cursor = sqliteDatabase.rawQuery(sqlCMD, null);
		while (cursor.moveToNext()) {
			String temp = "";
			for(int i=0;i<cursor.getColumnCount();i++){
				// A row is flattened to tags, e.g. "<id>3</id><isuse>1</isuse>". A NULL column
				// becomes the text "null".
				temp += "<"+cursor.getColumnName(i)+">"+cursor.getString(i)+"</"+cursor.getColumnName(i)+">";
			}
			list.add(temp);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * This returns "" when there is no row, and callers test for that with equals("").
	 */
	public String SelectCMDOne(String sqlCMD){
		String ReturnString = "";
		// Only the first row is kept. For example, a query matching ids 3 and 5 returns
		// "<id>3</id>".
		ArrayList<String> Al = selectCMD(sqlCMD);
		if(Al.size() > 0 ){
			ReturnString = Al.get(0);
		}
		return ReturnString;
	}
	
	//数据库适配器查询
	public ArrayList<String> select(String table, String[] columns,
			String selection, String[] selectionArgs) {
		CheckDB();
		ArrayList<String> list = new ArrayList<String>();
		if(sqliteDatabase==null){
			return list;
		}
		// No grouping, having or ordering is passed, so rows come in whatever order SQLite returns
		// them. columns must hold at least one name, because columns[0] is read below.
		Cursor cursor = sqliteDatabase.query(table, columns, selection,
				selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			// Only the first requested column is collected from each row.
			list.add(cursor.getString(cursor.getColumnIndex(columns[0])));
		}
		cursor.close();
		return list;
	}
	
	//数据库适配器执行
	public void execSql(String sqlCMD){
		// CheckDB may reopen a handle that CloseDB dropped, so execSql works after a close.
		CheckDB();
		try{
			// Errors are dropped, so callers cannot tell whether a statement ran.
			sqliteDatabase.execSQL(sqlCMD);
		}catch(Exception ex){}
	}
	
	//转义SQL字符串字面量中的单引号
	protected static String escapeSql(String value){
		// Each quote is doubled, so it's becomes it''s. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Turns base64 picture text, such as a stored photo, back into a Bitmap by decoding it to
	 * bytes and reading them from memory.
	 */
	protected Bitmap getBitmapWithBase64(String base64String){
        // An invalid base64 string throws. Bytes that are not an image make decodeStream return
        // null.
        byte[] bitmapArray = Base64.decode(base64String, Base64.DEFAULT);
        InputStream Is = new ByteArrayInputStream(bitmapArray);
        return BitmapFactory.decodeStream(Is);
    }
}
