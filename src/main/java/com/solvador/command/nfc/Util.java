package com.solvador.command.nfc;

import android.content.Context;
import android.content.res.AssetManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;

import com.wellevel.mxp.module.maplist.QueryResult;
import com.wellevel.mxp.module.db.DbAccess;
import com.solvador.command.multiwebview.AndroidXmlParser;
import com.solvador.command.nfc.model.NFCProperties;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class Util {

	private static final String LOG_TAG = "MMessage";

	private Context context;
	private AndroidXmlParser xmlStore;
	private DbAccess dbStore;

	private static int XML_TYPE = 1;
	private static int DB_TYPE = 2;
	private int resourceType;
	// Default resource type is XML

	private String baseName;
	// eg. message_en_US.xml  --> baseName: message
	private String locale;
	// eg. message_en_US.xml  --> locale: en_US
	private String folder;
	// 메시지 파일이 위치한 폴더(embeded-assets는 assets, external-storage는 db 폴더가 해당)
	private String fileExtension;
	// eg. message_en_US.xml  --> fileExtension: xml
	private boolean useAssets;
	// 메시지 파일 위치가 embeded-assets인지, external-storage인지, 대한 여부 - setFolder() 파라미터로 지정 가능
	private boolean reloadNeeded;
	// 메시지 저장소(message file)를 컨트롤하는 'xmlStore', 'dbStore' 오브젝트 Reference 값 재설정이 필요한 경우
	// setBaseName(), setResourceType(), setFolder(), setLocale() 메소드에서 true로 변경
	// getMessage3() 메소드 값을 리턴할 때에는 reloadNeeded 값이 true인 경우에 메시지를 새로 로딩하도록 재설정 함


	/**
	 * Util 생성자
	 */
	public Util(){
	}

	
	/**
	 * Util 생성자
	 */
	public Util(Context con) {

		// 기본값은 XML 파일로 세팅함
		resourceType = XML_TYPE;
		baseName = "";
		locale = "";
		folder = "";
		fileExtension = "";
		useAssets = true;
		reloadNeeded = false;

		this.context = con;
		xmlStore = new AndroidXmlParser(context);
		dbStore = new DbAccess(context);

		// 로케일 값 Default :  Locale.getDefault()
		setLocale(getLocale());
		updateFileExtension();

	}

	/**
	 * 로케일 값과 파일 확장자를 다시 설정하는 메소드
	 */
	private void reload() {
		setLocale(getLocale());
		updateFileExtension();
	}
	
	/**
	 * 메시지 파일을 처리하는 객체 마다 사용될 리소스 타입을 설정해 주는 메소드
	 * 1:XML, 2:DB
	 * @param type - 1:XML, 2:DB
	 */
	public void setResourceType(int type) {

		// Any type argument that differs, even one that is not valid, marks the store for reload.
		if( resourceType != type ) reloadNeeded = true;

		if(type == XML_TYPE || type == DB_TYPE){
			resourceType = type;
			updateFileExtension();
		}else{
			LogUtil.log(LOG_TAG, "Invalid resource type");
		}
	}

	/**
	 * 메시지 파일 이름을 설정해주는 메소드 
	 * @param name - 메시지 원본 파일 이름, baseName 값과 locale값, fileExtension 값의 조합으로 resource file이 정해진다
	 * ex. baseName = "message", locale = "en_US", fileExtension = "xml"     => "message_en_US.xml"
	 */
	public void setBaseName(String name) {
		if (name != null) {
			if( !baseName.equals(name) ){
				baseName = name;
				reloadNeeded = true;
			}
		}
	}

	/**
	 * 메시지 파일이 위치한 폴더를 설정해주는 메소드
	 * @param folder - 메시지파일이 위치한 경로 지정
	 * @param useAssets - 메시지 파일 위치가 embeded-assets인지, external-storage인지, 대한 여부 - DB 타입이고 이 값이 true인 경우 assets 폴더의 .db 파일을 /data/data/패키지명/databases 폴더로 복사하여 사용한다
	 */
	public void setFolder(String folder, boolean useAssets) {
		if (folder != null) {
			if( !this.folder.equals(folder) ) {
				this.folder = folder;
				reloadNeeded = true;
			}
		}

		// Switching between assets and storage changes where files are read, so the store is
		// reloaded even if the folder is the same.
		if( this.useAssets != useAssets ) {
			this.useAssets = useAssets;
			reloadNeeded = true;
		}
	}

	/**
	 * 메시지 파일 로케일을 설정해주는 메소드
	 * @param locale - 메시지 파일 명에 사용되는 로케일 값 지정
	 */
	public void setLocale(String locale) {
		if (locale != null) {
			if( !this.locale.equals(locale) ){
				this.locale = locale;
				reloadNeeded = true;
			}
		}
	}

	/**
	 * getLocale() 값을 그대로 반환하는 메소드
	 */
	@Deprecated
	public String getLocaleCompat(){
		return getLocale();
	}
	
	/**
	 * 메시지 파일 로케일을 반환하는 메소드 (설정값이 없으면 Locale.getDefault() 값)
	 */
	public String getLocale(){
		if (locale == null || locale.equals("")) {
			return Locale.getDefault().toString();
		}else{
			return locale;
		}
	}

	/**
	 * getMessage3() 메소드 호출시 메시지 파일 읽기를 위해서 File Extension을 세팅한다
	 */
	private void updateFileExtension() {
		if (resourceType == XML_TYPE) {
			fileExtension = ".xml";
		} else if (resourceType == DB_TYPE) {
			fileExtension = ".db";
		}
	}

	/**
	 * 메시지파일로부터 Message 값을 가져오는 메소드
	 * @param code - 메시지파일에 적혀있는 메시지코드 값 XML일경우 :<root><message_code></message_code></root>
	 * @return Message 값 String 
	 */
	public String getMessage3(String code) {
		String fname = "";
		String fpath = this.folder;

		// resourceType에 따라 파일 이름을 재설정
		// XML은 파일이름_로케일, DB는 파일이름 규칙대로 파일 이름이 결정됨
		if(resourceType == XML_TYPE) fname = baseName + "_" + locale;
		else if(resourceType == DB_TYPE)
		{
			// For DB the locale is not part of the file name; it selects the table inside the
			// file.
			fname = baseName;
		} 

		// 설정값이 변경된 경우 메시지 파일을 다시 로딩
		if(reloadNeeded == true)
		{
			// reloadNeeded stays true on failure, so every later call retries the load until a
			// file is found.
			if (!loadMessageFile(fpath, fname)) return null;
			reloadNeeded = false;
		}

		String message = null;
		if (resourceType == XML_TYPE) {

			message = xmlStore.getNodeText(code);

		} else if (resourceType == DB_TYPE) {
			// 메시지 테이블 찾기
			// 이름이 locale이 붙은 파일이름과 같은 테이블
			String table = fname + "_" + locale;
			// Tries the table named baseName_locale first, then drops the last '_' segment until
			// one exists. For "message_en_US" (3 parts) it checks message_en_US, then message_en,
			// then message; null if none match.
			table = findTableName(table, table.split("_").length);
			if (table != null) {
				// Single quotes in the code are doubled so the value stays one SQL string literal.
				// The table name comes from sqlite_master, so it always names an existing table.
				String query = "SELECT MESSAGE FROM " + table + " WHERE CODE = '" + String.valueOf(code).replace("'", "''") + "';";
				HashMap<String, String> row = (HashMap<String, String>) dbStore.queryFirstRow(query, null);
				for (String key : row.keySet()) {
					message = row.get(key);
				}
			} else {
				LogUtil.log(LOG_TAG, "getMessage(): No table in db file");
			}
		}
		return message;
	}

	private String findTableName(String tableName, int numOfElms) {
		// 지정된 테이블 이름을 찾는다 (각각의 '_'까지 사용)
		String query = "SELECT tbl_name FROM sqlite_master WHERE type='table';";
		QueryResult quRes = dbStore.queryRows(query, null);
		ArrayList<Object> tables = quRes.getList("tbl_name");
		// Each pass cuts one '_' segment; the last pass stops before substring so a name with no
		// '_' never calls substring with -1.
		for (int i = 0; i < numOfElms; i++) {
			for (int j = 0; j < tables.size(); j++) {
				if (tableName.equals(tables.get(j).toString())) {
					return tableName;
				}
			}
			if (i == numOfElms - 1) break;
			tableName = tableName.substring(0, tableName.lastIndexOf('_'));
		}
		return null;
	}

	/**
	 * 메시지 파일 로딩
	 * @param path - 메시지 파일이 저장된 폴더 경로(assets, db 폴더 해당)
	 * @param fname - 메시지 파일 명 
	 * @return 메시지 파일 로딩 성공여부
	 */
	//xml, db
	private boolean loadMessageFile(String path, String fname) {

		String[] arrFNames;
		boolean fnameExists = false;
		int fnameSize = fname.split("_").length;

		if (useAssets) {
			try {
				AssetManager assetManager = context.getResources().getAssets();
				// 현재 폴더의 파일 리스트를 가져옴
				arrFNames = assetManager.list(path == null ? "" : path);

				// 파일명_언어_국가.xml(db)이 path 경로에 존재하는지 체크한다.
				// 존재하지 않는다면 fname을 '_'가 없을때까지 '_'의 오른쪽을 잘라가면서 비교한다.

				for (int i = 0; i < fnameSize; i++) {
					// An IOException from list() leaves fnameExists false, so the load reports no
					// message file.
					fnameExists = false;

					for (String str: arrFNames)
					{
						if (fname.concat(fileExtension).equals(str))
						{
							fnameExists = true;
							break;
						}

					}
					if (fnameExists)  break;

					if (i == fnameSize - 1) break;
					// 파일 이름에서 가장 오른쪽에 있는 '_'를 기준으로 잘라낸다.
					fname = fname.substring(0, fname.lastIndexOf('_'));
				}

			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(LOG_TAG, "GetMessage():Invalid message file");
				LogUtil.log(LOG_TAG, e);
			}

		} else {
			// external storage
			fnameExists = false;
			// path is rebuilt from the folder field on every pass, so the path argument is ignored
			// here. The loop keeps going after a match until fnameSize passes, but fname is no
			// longer cut once the file exists.
			for(int i=0;i<fnameSize;i++){
				path = "/data/data/"+context.getPackageName()+"/databases/"+ folder;
				File file = new File(path + "/" + fname + fileExtension);

				if (file.exists()) {
					fnameExists = true;
				}else{
					if (i == fnameSize - 1) break;
					fname = fname.substring(0, fname.lastIndexOf('_'));
				}
			}
		}

		if (fnameExists) {
			if (resourceType == XML_TYPE) {
				xmlStore.load(path, fname + fileExtension, useAssets);
			} else if (resourceType == DB_TYPE) {
				if (useAssets){
					// DB assets must be copied into the databases folder before openDatabase can
					// use them.
					copyAssetToDatabase(path, fname);
				}
				dbStore.openDatabase(fname + fileExtension, useAssets);
			}
			LogUtil.log(LOG_TAG, "loading message file.." + fname + fileExtension);
		} else {
			LogUtil.log(LOG_TAG, "GetMessage(): No message file");
		}
		return fnameExists;
	}

	/**
	 * assets의 DB 파일을 현재 /data/data/패키지명/databases/ 디렉토리에 복사하는 메소드
	 * @param path - 원본 DB 파일이 있는 폴더 경로명
	 * @param fname - 메시지 파일 명
	 */
	private void copyAssetToDatabase(String path, String fname){

		AssetManager assetManager = context.getResources().getAssets();
		if (path == null || path.equals(""))
			path = "";
		else
			path = path + "/";

		String sourcePath = path+fname+fileExtension;
		String outPath = "/data/data/"+context.getPackageName()+"/databases/";

		InputStream input = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		BufferedInputStream bis = null;

		try{
			File outFolder = new File(outPath);
			if (!outFolder.isDirectory()) {
				outFolder.mkdirs();
			}
			// asset의 디비 파일을 읽어 들일 입력 스트림
			input = assetManager.open(sourcePath);
			bis = new BufferedInputStream(input);

			// asset의 디비 파일을 databases 디렉토리에 카피 하기위한 출력 스트림
			File target = new File(outPath + fname + fileExtension);

			// An existing copy is replaced, so each load picks up the asset version.
			if (target.exists()) {
				target.delete();
				target.createNewFile();
			}

			fos = new FileOutputStream(target);
			bos = new BufferedOutputStream(fos);

			// 지정한 디렉토리에 카피를 하자
			int read = -1;
			byte[] buffer = new byte[1024]; 
			while ((read = bis.read(buffer, 0, 1024)) != -1) { 
				bos.write(buffer, 0, read);
			}
			bos.flush();
		}catch (IOException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(LOG_TAG, e);
		}finally{
			try {
				if (fos != null) {
					fos.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (input != null) {
					input.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(LOG_TAG, e);
			}
		}
	}

	/**
	 * 메시지 파일로 부터 Message 값 및 Parameter를 가져오는 메소드
	 * @param code - 메시지 파일에 적혀있는 메시지 코드 값 ex)<root><message_code></message_code></root>
	 * @param params - 메시지에 존재하는 Parameter값( @ : 파라미터 존재 심볼 ) ex)"부정확한 매개변수(@parameter name)입니다."
	 * @return Message 값 뒤에 Parameter를 적용하여 반환하는 메소드()
	 */
	public String getMessageWithParams3(String code, String... params) {

		//getMessage에서 파라미터부분을 포함한 메시지 값을 가져 온다.
		//메시지 값에 @ 파라미터 갯수를 세서 받은 파라미터의 갯수와 다를시 에러 메시지를 보낸다
		//@ 파라미터는 순서대로 적용된다

		String str = getMessage3(code);
		if (str == null) return null;
		int numOfSpecialChars = countParams(str);
		
		// A missing code has already returned null above, so only real messages reach split.
		if (params.length != numOfSpecialChars) {
			LogUtil.log(LOG_TAG, "getMessageWithParams(): invalid message parameter(s)");
			return null;
		}

		// Text before each '@' is followed by the matching parameter in order. For "a@b@c" with
		// ("1","2") the result is "a1b2c". A trailing '@' yields no empty piece from split, so its
		// parameter is dropped.
		String[] strArr = str.split("@");
		
		StringBuffer sb = new StringBuffer("");

		int i=0;

		for( String temp: strArr) {
			if(i < params.length){
				sb.append(temp).append(params[i]);
			}else{
				sb.append(temp);
			}
			i++;
		}

		return sb.toString();
	}
	
	private static int countParams(String str) {
		int cnt = 0;
		int start = 0;
		try{
			Pattern pattern = Pattern.compile("@");
			Matcher matcher = pattern.matcher(str);  
			// Each search starts after the last match, so every '@' is counted once.
			while(matcher.find(start)) { 
				cnt++;
				start = matcher.end();
			} 
		}catch(Exception e){
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(LOG_TAG, "Invalid parameter");
		}
		return cnt;
	}
	
	private boolean containsFile(String[] strList, String str) {

		for (String element : strList) {
			if (str.concat(fileExtension).equals(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 메시지 파일 전체의 Key 값과 저장된 메시지 값을 Map 컬렉션으로 반환
	 * @return 메시지 코드와 메시지 값의 Map
	 */
	public Map<String, String> getMessages() {
		Map<String, String> map = new HashMap<String, String>();

		if (resourceType == XML_TYPE) {

			String fpath = folder;
			String fileName = baseName + "_" + locale;

			if (!loadMessageFile(fpath, fileName)) return map;

			String rootName = xmlStore.getRootName();
			List<Node> nodes = xmlStore.getElementChildren(rootName);

			for (Node node : nodes) {
				String key = node.getNodeName();
				String value = xmlStore.getNodeText(rootName + "/" + key);
				map.put(key, value);
			}
		} else if (resourceType == DB_TYPE) {

			// DB files are named without locale; the locale only selects the table below. The XML
			// branch instead loads baseName_locale with the usual '_' fallback.
			if (!loadMessageFile(folder, baseName)) return map;

			String fileName = baseName + "_" + locale;
			int elem = fileName.split("_").length;
			// A null table here still reaches the query; only getMessage3 checks for it.
			String table = findTableName(fileName, elem);

			String query = "SELECT CODE, MESSAGE FROM " + table;
			QueryResult quRes = dbStore.queryRows(query, null);

			ArrayList<Object> arrProp = quRes.getList("CODE");
			ArrayList<Object> arrValue = quRes.getList("MESSAGE");
			// CODE and MESSAGE come from the same rows, so indexes line up one to one.
			for (int i = 0; i < arrProp.size(); i++) {
				map.put(arrProp.get(i).toString(), arrValue.get(i).toString());
			}
		}

		return map;
	}

	private static JSONArray bytesToJson(byte[] bytes) {
		JSONArray arr = new JSONArray();

		for (byte b : bytes) {
			arr.put(b);
		}
		return arr;
	}

	enum COMMON {
		id,
		techTypes,
		dataType,
		data,
	}

	enum NDEF {
		type,
		maxSize,
		isWritable,
		canMakeReadOnly,
		tnf,
		id,
		payload
	}

	enum NFCV {
		blockSize,
		blockNumber,
		blockInfo,
		readBlockNumber,
	}

	static JSONObject ndefToJson(Ndef ndef) throws JSONException {
		JSONObject json = new JSONObject();

		if (ndef != null) {
			Tag ndfTag = ndef.getTag();
			if (ndfTag != null) {
				json.put(COMMON.id.name(), Util.bytesToJson(ndfTag.getId()));
				json.put(COMMON.techTypes.name(), new JSONArray(Arrays.asList(ndfTag.getTechList())));
			}

			String ndfType;
			ndfType = ndef.getType();
			if (ndfType.equals("org.nfcforum.ndef.type1"))
				ndfType = "NFC Forum Type 1";
			else if (ndfType.equals("org.nfcforum.ndef.type2"))
				ndfType = "NFC Forum Type 2";
			else if (ndfType.equals("org.nfcforum.ndef.type3"))
				ndfType = "NFC Forum Type 3";
			else if (ndfType.equals("org.nfcforum.ndef.type4"))
				ndfType = "NFC Forum Type 4";

			json.put(NDEF.type.name(), ndfType);
			json.put(NDEF.maxSize.name(), ndef.getMaxSize());
			json.put(NDEF.isWritable.name(), ndef.isWritable());
			json.put(COMMON.dataType.name(), Ndef.class.getName());
			// messageToJson returns null when the tag has no cached NDEF message.
			json.put(COMMON.data.name(), messageToJson(ndef.getCachedNdefMessage()));
			try {
				// canMakeReadOnly may throw NullPointerException on some tags; the field is then
				// written as JSON null rather than failing the whole result.
				json.put(NDEF.canMakeReadOnly.name(), ndef.canMakeReadOnly());
			} catch (NullPointerException e) {
				json.put(NDEF.canMakeReadOnly.name(), JSONObject.NULL);
			}

		}
		return json;
	}

	static JSONObject tagToJson(Tag tag, NFCProperties property) throws JSONException, IOException, NFCVException, ArrayIndexOutOfBoundsException {
		JSONObject json = new JSONObject();
		if (tag != null) {
			String[] techTypes = tag.getTechList();
			int blockNumber = -1;
			int blockSize = -1;

			json.put(COMMON.id.name(), Util.bytesToJson(tag.getId()));
			json.put(COMMON.techTypes.name(), new JSONArray(Arrays.asList(techTypes)));
			if (techTypes != null) {
				for (String tech : techTypes) {
					if (NfcV.class.getName().equals(tech)) {
						NfcVReader reader = new NfcVReader(NfcV.get(tag));
						try {
							JSONObject jNfcV = new JSONObject();

							reader.connectAndReadId();
							byte[] extCmd = reader.sendExtendedCommand();
							blockNumber = NfcVReader.getBlockNumber(extCmd);
							blockSize = NfcVReader.getBlockSize(extCmd);

							JSONArray jBlockInfo = new JSONArray();
							if (blockNumber >= 0 && blockSize >= 0) {
								// Extended Command 지원됨
								
								// NFC Tag Reader에 등록된 Tag Property에 Block 갯수가 이미 지정되어 있을 경우 해당 값 사용
								int readBlockNumber = blockNumber;
								// A block count above 0 in the reader properties overrides the
								// count the tag reports; 0 or less means read every block.
								if (property.getNfcvProperties() != null && property.getNfcvProperties().getReadBlockNumber() > 0) readBlockNumber = property.getNfcvProperties().getReadBlockNumber();
								for(int i = 0; i < readBlockNumber; i++) {
									byte[] fullBlock = reader.readBlock(i, blockSize);
									jBlockInfo.put(Util.bytesToJson(fullBlock));
								}
							}else {
								// Extended Command를 읽을수 없음.
								throw new NFCVException();
							}
							jNfcV.put(NFCV.blockInfo.name(), jBlockInfo);

							json.put(COMMON.dataType.name(), NfcV.class.getName());
							json.put(COMMON.data.name(), jNfcV);
							jNfcV.put(NFCV.blockSize.name(), blockSize);
							jNfcV.put(NFCV.blockNumber.name(), blockNumber);
							// This records the configured count, which may be 0, not the number of
							// blocks read.
							jNfcV.put(NFCV.readBlockNumber.name(), property.getNfcvProperties() == null ? 0 : property.getNfcvProperties().getReadBlockNumber());
						} finally {
							// The connection is closed even if a block read or the system-info
							// command throws.
							reader.close();
						}
					}
				}
			}
		}
		return json;
	}

	private static String toNdefTypeName(String ndfType) {
		if (ndfType.equals("org.nfcforum.ndef.type1"))
			ndfType = "NFC Forum Type 1";
		else if (ndfType.equals("org.nfcforum.ndef.type2"))
			ndfType = "NFC Forum Type 2";
		else if (ndfType.equals("org.nfcforum.ndef.type3"))
			ndfType = "NFC Forum Type 3";
		else if (ndfType.equals("org.nfcforum.ndef.type4"))
			ndfType = "NFC Forum Type 4";
		return ndfType;
	}

	static JSONArray messageToJson(NdefMessage nfcMsg) throws JSONException {
		if (nfcMsg == null) return null;

		List<JSONObject> records = new ArrayList<JSONObject>();
		NdefRecord[] nfcRecords = nfcMsg.getRecords();
		// Records keep their order from the NDEF message.
		for (int i = 0; i < nfcRecords.length; i++) {
			JSONObject jsonRecord = recordToJson(nfcRecords[i]);
			records.add(jsonRecord);
		}
		return new JSONArray(records);
	}

	private static JSONObject recordToJson(NdefRecord nfcRecord) throws JSONException {
		JSONObject jsonRecord = new JSONObject();
		jsonRecord.put(NDEF.tnf.name(), nfcRecord.getTnf());
		jsonRecord.put(NDEF.type.name(), Util.bytesToJson(nfcRecord.getType()));
		jsonRecord.put(NDEF.id.name(), Util.bytesToJson(nfcRecord.getId()));
		jsonRecord.put(NDEF.payload.name(), Util.bytesToJson(nfcRecord.getPayload()));
		return jsonRecord;
	}
}
