package com.wellevel.mxp.module.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellevel.mxp.module.maplist.QueryResult;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 
 * [데이터베이스 접근 지원자 클래스]
 * 
 * 데이터베이스 접근을 위한 기능 지원 클래스 
 */
public final class DbAccess {

	/**
	 * 콘텍스트
	 */
	private Context m_Context = null;
	
	/**
	 * 데이터베이스 핸들러 
	 */
	private MOpenHelper m_OpenHelper = null;
	private SQLiteDatabase m_database = null;
	private final static String m_LogTag = "MDBAccess";

	/**
	 * 트랜잭션 처리 플래그　
	 */
	private static boolean m_InTransaction = false;
	
	/**
	 * Binding 객체를 구분하기 위한 여는 중알호
	 */
	private static final String m_Open_FL = "{";
	
	/**
	 * Binding 객체를 구분하기 위한 닫는 중알호
	 */
	private static final String m_Close_FL = "}";

	/**
	 * 싱클톤 객체 
	 */
	private static DbAccess mInstance = null;

	/**
	 * 생성자
	 * @param context 콘텍스트
	 */
	public DbAccess(Context context) {
		m_Context = context;
	}
	
	/**
	 * 트랜잭션 상태 설정　Lock
	 * @param inTransaction : 트랜잭션　플래그　
	 */
	private static synchronized void setInTransaction(boolean inTransaction){
		// The flag is static and shared across all DbAccess objects, not tied to one database.
		m_InTransaction = inTransaction;
	}
	

	/**
	 * 데이터 베이스 연결 상태 확인 
	 * @return 연결되어 있으면 True
	 */
	public final boolean isDatabaseOpen() {
		if(m_database == null) {
			return false;
		} else {
			return m_database.isOpen();
		}
	}

	/**
	 * Database Open 메소드
	 * 
	 * @param  DB_NAME 데이터베이스 이름
	 * @param  copyDb assets 의 데이터베이스 파일 복사 여부
	 * @return Exception공통 처리, 성공 True 실패  False
	 */
	public final boolean openDatabase(String DB_NAME,boolean copyDb) {
		try{
			boolean isOpen = false;
			
			if (copyDb==true)
				copyDatabaseFromAssets(DB_NAME);

			m_OpenHelper = MOpenHelper.getInstance(m_Context,DB_NAME);		
			m_database = m_OpenHelper.getWritableDatabase();
	
			if(m_database != null) {
				isOpen = m_database.isOpen();
			}
			return isOpen;
		}catch(Exception e){
			
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(m_LogTag, e);
		}
		return false;
	}

	/**
	 * assets 의 데이터베이스 파일을 앱의 databases 폴더로 복사 (기존 파일은 덮어씀)
	 * @param DB_NAME 데이터베이스 이름
	 * @return 복사 성공 여부
	 */
	private boolean copyDatabaseFromAssets(String DB_NAME) {
		boolean isCopyDatabase = true;
		// An asset name without ".db" gets the suffix added, both for the asset read and the
		// copied file.
		if (DB_NAME.contains(".db")==false)
			DB_NAME =  DB_NAME + ".db";

		AssetManager am = m_Context.getResources().getAssets();

		// The app's databases folder, where MOpenHelper opens the database by name.
		String databasePath = new File(m_Context.getApplicationInfo().dataDir, "databases") + "/";
		InputStream myInput = null;
		FileOutputStream myOutput = null;
		BufferedInputStream bufferIn = null;
		BufferedOutputStream bufferOut = null;
		try {
			File d = new File(databasePath);
			if (!d.isDirectory())
				d.mkdirs();

			myInput = am.open(DB_NAME);
			bufferIn = new BufferedInputStream(myInput);
			File outputFile = new File(databasePath + DB_NAME);
			// An existing file is overwritten, so any local changes to the database are lost on
			// each copy.
			if(outputFile.exists()) {
				outputFile.delete();
				outputFile.createNewFile();
			} 
			myOutput = new FileOutputStream(outputFile);
			bufferOut = new BufferedOutputStream(myOutput);

			byte[] buffer = new byte[1024];
			int nread = bufferIn.read(buffer, 0, 1024);

			while(nread != -1) {
				bufferOut.write(buffer, 0, nread);
				nread = bufferIn.read(buffer, 0, 1024);
			}

			bufferOut.flush();	

			// The output is closed before its buffer, and the finally block closes both raw
			// streams again.
			try {
				myOutput.close();
				bufferOut.close();
				myInput.close();
				bufferIn.close();
			} catch (Exception e) {
				LogUtil.log(m_LogTag, e);
			}
		} catch (IOException ex) {
			isCopyDatabase = false;
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex);
		} finally {
			
			try {
				if(myInput != null) {
					myInput.close();
				}
			} catch (IOException e) {
				LogUtil.log(m_LogTag, e);
			}
			try {
				if(myOutput != null) {
					myOutput.close();
				}
			} catch (IOException e) {
				LogUtil.log(m_LogTag, e);
			}
		}

		return isCopyDatabase;
	}

	/**
	 * 데이터 베이스 기능 지원 싱클톤 객체 
	 * @param context : 콘텍스트
	 * @return 데이터 베이스 기능을 지원하는 객체 리턴 
	 */
	public synchronized static DbAccess getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new DbAccess(context);
		}

		return mInstance;
	}

	/**
	 * SQL 쿼리 실행 지원 
	 * @param query : 실행할 쿼리 
	 * @param changeKeyValue : 쿼리 바인딩 속성 파라미터 " {key}:value "
	 * @return 처리 성공 실패 여부
	 * @throws MXPCreCommonException : 처리 중 발생한 예외상황
	 */
	public final boolean executeUpdate(String query,Map<String, Object> changeKeyValue) throws MXPCreCommonException {

		boolean returnResult = false;

		try {
			ArrayList<Object> data = new ArrayList<Object>();
			String keyOne = "";
			String keyTwo = "";

			// The loop stops when no "{" lies past index 0, so a placeholder at the very start of
			// the query is never bound. A key missing from the map returns false without running
			// anything.
			while(query.indexOf(m_Open_FL) > 0) {
				keyOne = query.substring(query.indexOf(m_Open_FL),query.indexOf(m_Close_FL) + 1);
				if(changeKeyValue.containsKey(keyOne.substring(1, keyOne.length() -1))) {
					keyTwo = keyOne.substring(1, keyOne.length() -1);
				}else {
					return returnResult;
				}
				data.add(changeKeyValue.get(keyTwo));
				// Only the first copy of "{key}" is swapped per pass, so a repeated key adds one
				// value for each "?" mark.
				query = query.replaceFirst(Pattern.quote(keyOne), "?");
			}

			Object[] values = null;
			if(data.size() > 0) {
				// values stays null when there are no placeholders so the plain execSQL overload
				// is used below.
				values = new Object[data.size()];
			}
			for(int i = 0; i < data.size(); i++) {
				values[i] = data.get(i);
			}

			if(values != null) {
				m_database.execSQL(query, values);
			}else {
				m_database.execSQL(query);
			}
			returnResult = true;
		} catch(Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex);
			throw new MXPCreCommonException(ex);
		} 
		return returnResult;
	}

	/**
	 * SQL 쿼리 실행 지원 
	 * @param query : 실행할 쿼리 
	 * @param changeKeyValue : 쿼리 바인딩 속성 파라미터 " {key}:Object[] "
	 * @return 처리 성공 실패 여부
	 * @throws MXPCreCommonException : 처리 중 발생한 예외상황
	 */
	public final boolean executeBatch(String query,Map<String, Object> changeKeyValue) throws MXPCreCommonException {

		boolean returnResult = false;

		try {

			// Without a transaction opened by beginTransaction, each batch call opens and closes
			// its own, so all rows of one call commit or roll back together.
			if(m_InTransaction == false)
				 m_database.beginTransaction();

			ArrayList<Object> data = new ArrayList<Object>();
			String keyOne = "";
			String keyTwo = "";
			String orgin = query;
			Object[] tempValues = null;
			int Fl = 0;
			int length = 0;

			while(query.indexOf(m_Open_FL) > 0) {
				keyOne = query.substring(query.indexOf(m_Open_FL),query.indexOf(m_Close_FL) + 1);
				keyTwo = keyOne.substring(1, keyOne.length() -1);
				// Each "{key}" must map to an Object[]; a non-array value makes the cast throw.
				// Rows run by index, with row 0 bound in this first pass.
				tempValues = (Object[])changeKeyValue.get(keyTwo);
				// 실행 횟수는 바인딩 배열 중 가장 긴 길이
				if(Fl == 0 && length < tempValues.length) {
					length = tempValues.length;
				}
				data.add(tempValues[Fl]);
				query = query.replaceFirst(Pattern.quote(keyOne), "?");
			}
			if(data.size() > 0) {
				Object[] values = new Object[data.size()];
				for(int i = 0; i < data.size(); i++) {
					values[i] = data.get(i);
				}
				this.m_database.execSQL(query, values);
				data = new ArrayList<Object>();
			}

			// Each later row starts again from the unbound query text kept in orgin.
			for(int ori = 1; ori < length; ori++) {
				query = orgin;
				while(query.indexOf(m_Open_FL) > 0) {
					keyOne = query.substring(query.indexOf(m_Open_FL),query.indexOf(m_Close_FL) + 1);
					keyTwo = keyOne.substring(1, keyOne.length() -1);
					tempValues = (Object[])changeKeyValue.get(keyTwo);
					data.add(tempValues[ori]);
					query = query.replaceFirst(Pattern.quote(keyOne), "?");
				}
				Object[] values = new Object[data.size()];
				for(int i = 0; i < data.size(); i++) {
					values[i] = data.get(i);
				}
				this.m_database.execSQL(query, values);
				data = new ArrayList<Object>();
			}

			// Success is only marked for the transaction this call opened itself; an outer
			// transaction is left to the caller.
			if(m_InTransaction == false){
				m_database.setTransactionSuccessful();
			}
			returnResult = true;
		} catch(Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex);
			throw new MXPCreCommonException(ex);

		} finally {
			
			if(m_InTransaction == false){
				m_database.endTransaction();
			}
		}
		return returnResult;

	}

	/**
	 * SQL 쿼리 실행 지원 - 호출 단건 조회 결과 확인  
	 * @param query : 실행할 쿼리 
	 * @param changeKeyValue : 쿼리 바인딩 속성 파라미터 " {key}:value "
	 * @return 첫 번째 행의 컬럼명:값 맵
	 */
	public final Map<String, String> queryFirstRow(String query,Map<String, Object> changeKeyValue) {

		Map<String, String> returnMap = new HashMap<String, String>();
		String returnKey = "";
		ArrayList<Object> data = new ArrayList<Object>();

		String keyOne = "";
		String keyTwo = "";

		while(query.indexOf(m_Open_FL) > 0) {
			keyOne = query.substring(query.indexOf(m_Open_FL), query.indexOf(m_Close_FL) + 1);
			keyTwo = keyOne.substring(1, keyOne.length() - 1);
			// Every value is bound as text through String.valueOf, so a missing key binds the
			// literal "null".
			data.add(String.valueOf(changeKeyValue.get(keyTwo)));
			query = query.replaceFirst(Pattern.quote(keyOne), "?");
		}

		String[] values = null;
		if(data.size() > 0) {
			values = new String[data.size()];
		}
		for(int i = 0; i < data.size(); i++) {
			values[i] = (String) data.get(i);
		}

		Cursor cursor = null;
		if(values != null) {
			cursor = m_database.rawQuery(query, values);
		}else {
			cursor = m_database.rawQuery(query, null);
		}

		// Only the first row is read; an empty result gives an empty map, not null.
		cursor.moveToFirst();

		String[] columnNames = cursor.getColumnNames();
		if(cursor.getCount() > 0) {
			for(int index = 0 ; index < columnNames.length; index++) {
				returnKey = columnNames[index];
				returnMap.put(returnKey, cursor.getString(cursor.getColumnIndex(columnNames[index])));
			}
		}

		cursor.close();

		return returnMap;
	}

	/**
	 * SQL 쿼리 실행 지원 - 목록성 다건 조회  
	 * @param query : 실행할 쿼리 
	 * @param changeKeyValue : 쿼리 바인딩 속성 파라미터 " {key}:value "
	 * @return 조회 결과
	 */
	public final QueryResult queryRows(String query,Map<String, Object> changeKeyValue) {

		ArrayList<Object> data = new ArrayList<Object>();
		String keyOne = "";
		String keyTwo = "";

		while(query.indexOf(m_Open_FL) > 0) {
			keyOne = query.substring(query.indexOf(m_Open_FL), query.indexOf(m_Close_FL) + 1);
			keyTwo = keyOne.substring(1, keyOne.length() - 1);
			data.add(String.valueOf(changeKeyValue.get(keyTwo)));
			query = query.replaceFirst(Pattern.quote(keyOne), "?");
		}

		String[] values = null;
		if(data.size() > 0) {
			values = new String[data.size()];
		}

		for(int i = 0; i < data.size(); i++) {
			values[i] = (String) data.get(i);
		}

		Cursor cursor = null;
		if(values != null) {
			cursor = m_database.rawQuery(query, values);
		}else {
			cursor = m_database.rawQuery(query, null);
		}

		cursor.moveToFirst();
		int CursorCount = cursor.getCount();

		String[] columnNames = cursor.getColumnNames();
		QueryResult queryResult = new QueryResult();

		// Each row's columns are put in order into queryResult, whose storage of repeated column
		// names is its own rule.
		for(int index = 0; index < CursorCount; index++) {

			for(int Headindex = 0; Headindex < columnNames.length; Headindex++) {
				String returnKey = columnNames[Headindex];
				queryResult.add(returnKey, cursor.getString(cursor.getColumnIndex(columnNames[Headindex])));
			}
			cursor.moveToNext();

		}
		cursor.close();

		return queryResult;
	}
	
	
	/**
	 * SQL 쿼리 실행 지원 - 목록성 다건 조회 (LIMIT / OFFSET 페이징)
	 * @param query : 실행할 쿼리 
	 * @param changeKeyValue : 쿼리 바인딩 속성 파라미터 " {key}:value "
	 * @param page : LIMIT 값, OFFSET 은 page * (row - 1)
	 * @param row : OFFSET 계산에 쓰는 값
	 * @return 조회 결과
	 */
	public final QueryResult queryPage(String query,Map<String, Object> changeKeyValue,int page, int row) {

		ArrayList<Object> data = new ArrayList<Object>();
		String keyOne = "";
		String keyTwo = "";

		while(query.indexOf(m_Open_FL) > 0) {
			keyOne = query.substring(query.indexOf(m_Open_FL), query.indexOf(m_Close_FL) + 1);
			keyTwo = keyOne.substring(1, keyOne.length() - 1);
			data.add(String.valueOf(changeKeyValue.get(keyTwo)));
			query = query.replaceFirst(Pattern.quote(keyOne), "?");
		}

		String[] values = null;
		if(data.size() > 0) {
			// Two extra slots hold the LIMIT and OFFSET values appended below.
			values = new String[data.size()+2];
		}else{
			values = new String[2];
		}

		for(int i = 0; i < data.size(); i++) {
			values[i] = (String) data.get(i);
		}
		
		// Every ";" is removed, including ones inside string literals, so the appended clause ends
		// the statement.
		query = query.replaceAll(";", "") + " LIMIT ? OFFSET ? ; ";
		
		values[data.size()] = Integer.toString(page);
		// OFFSET is page * (row - 1): page 20, row 3 gives LIMIT 20 OFFSET 40; row 0 or less gives
		// a negative offset.
		values[data.size()+1] = Integer.toString(page * (row-1));

		Cursor cursor = null;
		cursor = m_database.rawQuery(query, values);

		cursor.moveToFirst();
		int CursorCount = cursor.getCount();

		String[] columnNames = cursor.getColumnNames();
		QueryResult queryResult = new QueryResult();

		for(int index = 0; index < CursorCount; index++) {

			for(int Headindex = 0; Headindex < columnNames.length; Headindex++) {
				String returnKey = columnNames[Headindex];
				queryResult.add(returnKey, cursor.getString(cursor.getColumnIndex(columnNames[Headindex])));
			}
			cursor.moveToNext();

		}
		cursor.close();

		return queryResult;
	}

	/**
	 * DB 종료 지원 메소드
	 * @return 종료했으면 True
	 */
	public final boolean closeDatabase() {
		try{
			if(m_database!=null)
			{
				if(m_database.isOpen()) {
					m_database.close();
					return true;
				} else {
					return false;
				}
			}
		}catch(Exception ex){
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex);
		}
		return false;
	}

	/**
	 * DB 트랜젝션 시작 지원
	 * @throws MXPCreCommonException : 트랜젝션 처리 
	 */
	public final void beginTransaction() throws MXPCreCommonException {
		
			try {	
				// The transaction uses raw SQL, separate from SQLiteDatabase's own transaction
				// calls used in executeBatch.
				m_database.execSQL("BEGIN TRANSACTION;");
				setInTransaction(true);
			} catch(Exception ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(m_LogTag, "Transaction is already started");
				throw new MXPCreCommonException(ex);
			}
		
	}
	/**
	 * DB 트랜젝션 종료 지원
	 * @throws MXPCreCommonException : 트랜젝션 처리 
	 */
	public final void endTransaction() throws MXPCreCommonException {
		
			try {
				m_database.execSQL("END TRANSACTION;");	
			} catch(Exception ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(m_LogTag, "Transaction is already finished");
				throw new MXPCreCommonException(ex);
			} finally {
				// The flag is cleared even when END fails, so executeBatch goes back to opening
				// its own transactions.
				setInTransaction(false);
			}
		
	}
	/**
	 * DB 트랜젝션 커밋 지원
	 * @throws MXPCreCommonException : 트랜젝션 처리 
	 */
	public final void commitTransaction() throws MXPCreCommonException {
		try {
			m_database.execSQL("COMMIT TRANSACTION;");
		} catch(Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex.toString());
			throw new MXPCreCommonException(ex);
		} finally {
			setInTransaction(false);
		}
	}

	/**
	 * DB 트랜젝션 롤백　지원
	 * @throws MXPCreCommonException : 트랜젝션 처리 
	 */
	public final void rollbackTransaction() throws MXPCreCommonException {
		try{
			m_database.execSQL("ROLLBACK TRANSACTION;");
		} catch(Exception ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(m_LogTag, ex.toString());
			throw new MXPCreCommonException(ex);	
		} finally {
			setInTransaction(false);
		}
	}
}
