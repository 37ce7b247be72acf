/*
 * Exposes a local database to a Cordova web view: execute maps each action string to a call on a
 * shared DbAccess instance and reports the outcome through the CallbackContext. Arguments are
 * positional in the JSONArray. Index 0 holds the SQL and index 1 an optional object of named
 * parameters; selectDataPage adds limit and page at indices 2 and 3. The database reference is set
 * in initialize, and all private wrappers delegate to it. The pendingQueries list is filled by
 * execTransactionQuery and replayed or discarded by commit, endTransaction and rollback. Failures
 * come back as JSON objects with a code and message: "200" when the database is closed, "300" for
 * bad paging values and "1" for exceptions or a false update result.
 */
package com.wellevel.mxp.module.db.bridge;

import com.wellevel.mxp.module.maplist.QueryResult;
import com.wellevel.mxp.module.db.DbAccess;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 클래스명 : BDBAccess
 * 설명 : BDBAccess module
 * </pre>
 */
public class BDBAccess extends CordovaPlugin {

	private static final String TAG = "BDBAccess";

	/**
	 * Assigned in initialize and dereferenced by every private wrapper, so execute relies on
	 * initialize having run before the first action.
	 */
	private DbAccess database;
	/**
	 * Null until the first execTransactionQuery creates it, so a non-null list always holds at
	 * least one query in arrival order; commit, endTransaction (when replaying) and rollback set
	 * it back to null.
	 */
	private ArrayList<PendingQuery> pendingQueries = null;

	private String spareText;
	private String spareTextTwo;
	private String spareTextThree;

	/**
	 * <pre>
	 * 설명 : 초기화
	 * </pre>
	 * 
	 * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface, org.apache.cordova.CordovaWebView)
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Only fetches the instance when none is held, so a repeated initialize keeps the same
		// reference.
		if (this.database == null) {
			this.database = DbAccess.getInstance(cordova.getActivity());
		}
		super.initialize(cordova, webView);
	}

	/**
	 * <pre>
	 * 설명 : 플러그인 실행
	 * </pre>
	 * 
	 * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());

		// Never set to false on any path, so execute returns true for every action; in Cordova a
		// false return would be reported to the caller as an invalid action.
		boolean doSuccess = true;

		try {
			// result sent for commit, endTransaction, rollback and unknown actions
			String resultText = "";

			// Answers with the raw boolean and needs no argument or open database.
			if (action.equals("isOpen")) {
				boolean ret = isOpen();
				callbackContext.success(ret);
				return true;
			} else if (action.equals("openDB")) {
				String dbName = data.getString(0);
				// Passed through openDb as the second argument of openDatabase.
				boolean createYn = data.getBoolean(1);
				boolean ret = openDb(dbName, createYn);
				if (ret) {
					callbackContext.success();
				} else {
					callbackContext.error();
				}
				return true;
			} else if (action.equals("closeDB")) {
				boolean ret = closeDb();
				if (ret) {
					callbackContext.success(Boolean.toString(ret));
				} else {
					callbackContext.error();
				}
				return true;
			} else if (action.equals("execQuery")) {
				if (isOpen()) {
					boolean ret;
					// A one-element array means a statement without parameters, so null is passed;
					// otherwise index 1 must be an object, or getJSONObject throws and the outer
					// catch answers with an empty error.
					if (data.length() == 1) {
						ret = execQuery(data.getString(0), null);
					} else {
						JSONObject queryParams = data.getJSONObject(1);
						Iterator<String> paramNames = queryParams.keys();
						Map<String, Object> hashMaps = new HashMap<String, Object>();

						while (paramNames.hasNext()) {
							String key = paramNames.next();
							// Values keep the types org.json parsed them as, for example a number
							// stays numeric rather than becoming a string.
							hashMaps.put(key, queryParams.get(key));
						}
						ret = execQuery(data.getString(0), hashMaps);
					}
					if (ret) {
						callbackContext.success(Boolean.toString(ret));
					} else {
						// Any false result from executeUpdate is reported with this same code and
						// message, whatever made the update fail.
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", "mismatch argument number");
						callbackContext.error(jobj);
					}
				} else {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
				}
				return true;

			} else if (action.equals("execTransactionQuery")) {
				// Nothing runs here: the statement is only queued and success is sent at once, so
				// its SQL errors surface only when commit or endTransaction replays the queue.
				if (isOpen()) {
					if (pendingQueries == null) {
						pendingQueries = new ArrayList<PendingQuery>();
					}
					if (data.length() == 1) {
						pendingQueries.add(new PendingQuery(data.getString(0), null));
					} else {
						JSONObject queryParams = data.getJSONObject(1);
						Iterator<String> paramNames = queryParams.keys();
						Map<String, Object> hashMaps = new HashMap<String, Object>();

						while (paramNames.hasNext()) {
							String key = paramNames.next();
							hashMaps.put(key, queryParams.get(key));
						}
						pendingQueries.add(new PendingQuery(data.getString(0), hashMaps));
					}

					callbackContext.success();
				} else {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
				}
				return true;
			} else if (action.equals("execQueryList")) {
				if (!isOpen()) {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
				} else {
					try {
						boolean ret;
						if (data.length() == 1) {
							ret = execQueryList(data.getString(0), null);
						} else {
							JSONObject queryParams = data.getJSONObject(1);
							Iterator<String> paramNames = queryParams.keys();
							Map<String, Object> hashMaps = new HashMap<String, Object>();

							while (paramNames.hasNext()) {
								String key = paramNames.next();
								// Each parameter value must be a JSON array, else the cast throws
								// and the inner catch reports code 1; elements are read with
								// getString, so {"id":["a","b"]} becomes id mapped to the String
								// array {"a","b"}.
								JSONArray paramValues = (JSONArray) queryParams.get(key);
								String[] values = new String[paramValues.length()];

								for (int i = 0; i < paramValues.length(); i++) {
									values[i] = paramValues.getString(i);
								}
								hashMaps.put(key, values);
							}
							ret = execQueryList(data.getString(0), hashMaps);
						}

						if (ret) {
							callbackContext.success(Boolean.toString(ret));
						} else {
							callbackContext.error();
						}
					} catch (Exception ex) {
						// This inner catch takes any Exception, including JSONException from
						// argument parsing, so those never reach the outer handler for this
						// action.
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
					}
				}
				return true;
			} else if (action.equals("selectSingleData")) {
				try {
					if (!isOpen()) {
						JSONObject jobj = new JSONObject();
						jobj.put("code", "200");
						jobj.put("message", "database is not opened.");
						callbackContext.error(jobj);
					} else {
						// The empty map is replaced by the query result; if that result were null,
						// keySet would throw and the catch would report code 1.
						Map<String, String> ret = new HashMap<String, String>();
						JSONObject jobj = new JSONObject();

						if (data.length() == 1) {
							ret = selectSingleData(data.getString(0), null);
						} else {
							JSONObject queryParams = data.getJSONObject(1);
							Iterator<String> paramNames = queryParams.keys();
							Map<String, Object> hashMaps = new HashMap<String, Object>();

							while (paramNames.hasNext()) {
								String key = paramNames.next();
								hashMaps.put(key, queryParams.get(key));
							}
							ret = selectSingleData(data.getString(0), hashMaps);
						}

						// Each key of the returned map becomes a JSON key with its string value,
						// giving one flat object such as {"name":"x"}.
						Object[] keys = ret.keySet().toArray();
						for (int i = 0; i < keys.length; i++) {
							jobj.put((String) keys[i], ret.get(keys[i]));
						}
						callbackContext.success(jobj);
					}
				} catch (Exception ex) {
					MXPReportHandler.getInstance().reportThrowable(ex);
					LogUtil.log(TAG, ex);
					JSONObject jobj = new JSONObject();
					jobj.put("code", "1");
					jobj.put("message", ex.getMessage());
					callbackContext.error(jobj);
				}
				return true;

			} else if (action.equals("selectDataList")) {
				try {
					if (!isOpen()) {
						JSONObject jobj = new JSONObject();
						jobj.put("code", "200");
						jobj.put("message", "database is not opened.");
						callbackContext.error(jobj);
					} else {
						QueryResult ret = new QueryResult();
						JSONObject jobj = new JSONObject();
						if (data.length() == 1) {
							ret = selectDataList(data.getString(0), null);
						} else {
							JSONObject queryParams = data.getJSONObject(1);
							Iterator<String> paramNames = queryParams.keys();
							Map<String, Object> hashMaps = new HashMap<String, Object>();

							while (paramNames.hasNext()) {
								String key = paramNames.next();
								hashMaps.put(key, queryParams.get(key));
							}
							ret = selectDataList(data.getString(0), hashMaps);
						}

						// Each name from keys() becomes a JSON key whose value is an array of that
						// name's list in list order, for example {"id":[1,2],"name":["a","b"]}
						// when both lists hold two entries.
						String[] keys = ret.keys();
						for (String name : keys) {
							JSONArray item = new JSONArray();
							List<Object> value = ret.getList(name);
							for (Object obj : value) {
								item.put(obj);
							}
							jobj.put(name, item);
						}
						callbackContext.success(jobj);
					}
				} catch (Exception ex) {
					MXPReportHandler.getInstance().reportThrowable(ex);
					LogUtil.log(TAG, ex);
					JSONObject jobj = new JSONObject();
					jobj.put("code", "1");
					jobj.put("message", ex.getMessage());
					callbackContext.error(jobj);
				}
				return true;
			} else if (action.equals("selectDataPage")) {
				try {
					if (!isOpen()) {
						JSONObject jobj = new JSONObject();
						jobj.put("code", "200");
						jobj.put("message", "database is not opened.");
						callbackContext.error(jobj);
					} else {
						Map<String, Object> hashMaps = new HashMap<String, Object>();
						QueryResult ret = new QueryResult();
						JSONObject jobj = new JSONObject();
						{
							// Unlike the other query actions there is no single-argument form:
							// index 1 must be an object and indices 2 and 3 integers, otherwise
							// the inner catch reports code 1.
							JSONObject queryParams = data.getJSONObject(1);
							Iterator<String> paramNames = queryParams.keys();

							while (paramNames.hasNext()) {
								String key = paramNames.next();
								hashMaps.put(key, queryParams.get(key));
							}
						}
						int iLimit = data.getInt(2);
						int iPage = data.getInt(3);

						// Only negative values are rejected with code 300; zero passes for both
						// limit and page.
						if (iLimit >= 0 && iPage >= 0) {
							String statement = data.getString(0);

							ret = selectDataPage(statement, hashMaps, iLimit, iPage);

							String[] keys = ret.keys();
							for (String name : keys) {
								JSONArray item = new JSONArray();
								List<Object> value = ret.getList(name);
								for (Object obj : value) {
									item.put(obj);
								}
								jobj.put(name, item);
							}
							callbackContext.success(jobj);
						} else {
							JSONObject jerror = new JSONObject();
							jerror.put("code", "300");
							jerror.put("message", "invalid parameter value(limit or page)");
							callbackContext.error(jerror);
						}
					}
				} catch (Exception ex) {
					MXPReportHandler.getInstance().reportThrowable(ex);
					LogUtil.log(TAG, ex);
					JSONObject jobj = new JSONObject();
					jobj.put("code", "1");
					jobj.put("message", ex.getMessage());
					callbackContext.error(jobj);
				}
				return true;
			} else if (action.equals("beginTransaction")) {
				if (!isOpen()) {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
				} else {
					try {
						beginTransaction();
						callbackContext.success();
					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
					}
				}
				return true;
			} else if (action.equals("commit")) {
				if (!isOpen()) {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
					return true;
				} else if (pendingQueries != null && pendingQueries.size() > 0) {
					try {
						boolean ret = true;

						for (int i = 0; i < pendingQueries.size(); i++) {
							String statement = pendingQueries.get(i).getSql();
							Map<String, Object> params = pendingQueries.get(i).getParams();
							boolean ok = execQuery(statement, params);

							if (!ok) {
								ret = ok;
								break;
							}
						}

						resultText = Boolean.toString(ret);
						if (ret) {
							commitTransaction();
						} else {
							rollback();
						}

						callbackContext.success(resultText);
					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
					} finally {
						// Runs on success and on failure, so the queue is dropped even when replay
						// throws.
						pendingQueries = null;
					}
					return true;
				} else {
					try {
						// With nothing queued a successful commit falls out of the action chain to
						// the shared success call with an empty string.
						commitTransaction();
					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
						return true;
					}
				}
			} else if (action.equals("endTransaction")) {
				if (!isOpen()) {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
					return true;
				} else if (pendingQueries != null && pendingQueries.size() > 0) {
					try {
						boolean ret = true;

						for (int i = 0; i < pendingQueries.size(); i++) {
							String statement = pendingQueries.get(i).getSql();
							Map<String, Object> params = pendingQueries.get(i).getParams();
							boolean ok = execQuery(statement, params);

							if (!ok) {
								ret = ok;
								break;
							}
						}

						resultText = Boolean.toString(ret);
						endTransaction();

					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
						return true;
					} finally {
						pendingQueries = null;
					}
				} else {
					try {
						endTransaction();
						// Answers here directly with no payload, unlike the replay path above.
						callbackContext.success();
					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
					}
					return true;
				}
			} else if (action.equals("rollback")) {
				if (!isOpen()) {
					JSONObject jobj = new JSONObject();
					jobj.put("code", "200");
					jobj.put("message", "database is not opened.");
					callbackContext.error(jobj);
					return true;
				} else {
					try {
						// On success control falls through to the shared success call with an
						// empty string; the finally clears the queue even when rollback throws.
						rollback();
					} catch (Exception ex) {
						MXPReportHandler.getInstance().reportThrowable(ex);
						LogUtil.log(TAG, ex);
						JSONObject jobj = new JSONObject();
						jobj.put("code", "1");
						jobj.put("message", ex.getMessage());
						callbackContext.error(jobj);
						return true;
					} finally {
						pendingQueries = null;
					}
				}
			}
			// resultText is empty unless the endTransaction replay set it to "true" or "false".
			callbackContext.success(resultText);
		} catch (JSONException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			callbackContext.error();
			doSuccess = true;
		} catch (MXPCreCommonException ex) {
			LogUtil.log(TAG, ex);
			callbackContext.error();
			doSuccess = true;
		}
		return doSuccess;
	}

	/**
	 * <pre>
	 * 설명 : 트랜잭션 처리 시 실행할 쿼리와 파라미터를 담는 클래스
	 * </pre>
	 * 
	 */
	final class PendingQuery {
		private BDBAccess owner;
		private String sql;
		private Map<String, Object> params;

		/**
		 * Keeps the caller's map reference as given; params is null for statements queued without
		 * parameters.
		 */
		public PendingQuery(String sql, Map<String, Object> params) {
			this.sql = sql;
			this.params = params;
		}

		public final String getSql() {
			return this.sql;
		}

		public final Map<String, Object> getParams() {
			return this.params;
		}
	}

	/**
	 * <pre>
	 * 설명 : DB가 열렸는지 확인
	 * </pre>
	 */
	private boolean isOpen() {
		return this.database.isDatabaseOpen();
	}

	/**
	 * <pre>
	 * 설명 : DB열기
	 * </pre>
	 */
	private boolean openDb(String databaseName, boolean autoIncrement) {
		// The flag comes from the openDB action's second argument; the result is passed back
		// unchanged.
		boolean ret = this.database.openDatabase(databaseName, autoIncrement);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : DB닫기
	 * </pre>
	 */
	private boolean closeDb() {
		boolean ret = this.database.closeDatabase();
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : query execute
	 * </pre>
	 */
	private boolean execQuery(String statement, Map<String, Object> params) throws MXPCreCommonException {
		// Shared by the execQuery action and the queue replay in commit and endTransaction; its
		// exception goes to the outer catch in the first case and to the inner catch in the
		// replays.
		boolean ret = this.database.executeUpdate(statement, params);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : 리스트 형태로 받은 query 실행
	 * </pre>
	 */
	private boolean execQueryList(String sql, Map<String, Object> params) throws MXPCreCommonException {
		// Receives a map whose values are String arrays built by the execQueryList action.
		boolean ret = this.database.executeBatch(sql, params);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : 단일 데이터 select
	 * </pre>
	 */
	private Map<String, String> selectSingleData(String statement, Map<String, Object> params) {
		// Returns the map as given; the selectSingleData action copies each entry into a JSON
		// object.
		Map<String, String> ret = this.database.queryFirstRow(statement, params);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : 리스트 select
	 * </pre>
	 */
	private QueryResult selectDataList(String statement, Map<String, Object> params) {
		QueryResult ret = this.database.queryRows(statement, params);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : 페이지 단위 select
	 * </pre>
	 */
	private QueryResult selectDataPage(String statement, Map<String, Object> params, int limit, int page) {
		// Limit and page reach this point only after the caller has rejected negative values.
		QueryResult ret = this.database.queryPage(statement, params, limit, page);
		return ret;
	}

	/**
	 * <pre>
	 * 설명 : beginTransaction
	 * </pre>
	 */
	private void beginTransaction() throws MXPCreCommonException {
		this.database.beginTransaction();
	}

	/**
	 * <pre>
	 * 설명 : commitTransaction
	 * </pre>
	 */
	private void commitTransaction() throws MXPCreCommonException {
		this.database.commitTransaction();
	}

	/**
	 * <pre>
	 * 설명 : end transaction
	 * </pre>
	 */
	private void endTransaction() throws MXPCreCommonException {
		// Kept separate from commitTransaction and rollback; which of them takes effect is decided
		// inside DbAccess.
		this.database.endTransaction();
	}

	/**
	 * <pre>
	 * 설명 : rollback
	 * </pre>
	 */
	private void rollback() throws MXPCreCommonException {
		// Called by the rollback action and by commit when a queued statement returns false.
		this.database.rollbackTransaction();
	}
}
