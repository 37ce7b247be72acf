package com.wellevel.mxp.module.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * [데이터베이스 오픈 헬퍼]
 * 
 * 데이터베이스 접근을 위한 싱글톤 오픈 헬퍼
 */
public class MOpenHelper extends SQLiteOpenHelper {

	/**
	 * The helper of the name asked last; a call with another name makes a new helper, and the
	 * earlier one stays open for whoever holds it.
	 */
	private static MOpenHelper m_openHelper = null;
	
	public static String DB_NAME = "";
	public static int DB_VERSION = 1;
	
	/**
	 * 오픈 헬퍼 생성자 
	 * @param context 콘텍스트
	 */
	private MOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}


	/**
	 * MOpenHelper Instance Call method
	 * @param context : any context
	 * @param dbName : database name
	 * @return MOpenHelper instance
	 */
	public static synchronized MOpenHelper getInstance(Context context, String dbName) {
		if(m_openHelper == null || !dbName.equals(DB_NAME)){
			// The name is stored statically before the constructor runs because the constructor
			// reads DB_NAME.
			DB_NAME = dbName;
			DB_VERSION = 1;
			
			// Schema hooks are empty, so tables come from a copied asset file or from SQL run
			// through DbAccess.
			m_openHelper = new MOpenHelper(context);
		}
		
		return m_openHelper;
	}

	
	/**
	 * 데이터베이스 최초 생성 
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * 데이터베이스 수정 적용시 
	 * (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
