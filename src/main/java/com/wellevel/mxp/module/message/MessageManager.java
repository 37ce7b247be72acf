/*
 * Resolves message codes to localized text from either an XML file or an SQLite database, kept in
 * app assets or under the app's databases directory. Setters record the resource type, base name,
 * folder, asset flag and locale, and mark the manager as changed. The next getMessage2 call then
 * reloads the source through loadMessageFile, which falls back from the most specific locale
 * suffix to the bare name. Database assets are first copied into the databases directory and then
 * opened. Parameterized messages fill "@" markers in order, and getAllMessages returns every code
 * and text pair of the current source.
 */
package com.wellevel.mxp.module.message;

import android.content.Context;
import android.content.res.AssetManager;

import com.wellevel.mxp.module.maplist.QueryResult;
import com.wellevel.mxp.module.db.DbAccess;
import com.wellevel.mxp.module.parser.XmlParser;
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * MXP 메시지 관리 매니저
 */
public final class MessageManager {

    private static final String LOG_TAG = "MMessage";

    
    /**
     * Resource type codes accepted by setResourceType: 1 selects XML files with the ".xml"
     * extension and 2 selects SQLite files with ".db".
     */
    private static int TYPE_XML = 1;
    private static int TYPE_DB = 2;

    private Context context = null;
    private int resourceType = TYPE_XML;
    /**
     * Base name of the message source; XML lookups append "_" and the locale to it, database
     * lookups use it alone as the file name.
     */
    private String resourceName = "";
    /**
     * Locale string such as "ko_KR"; it is appended to names both for file lookup and for database
     * table lookup.
     */
    private String locale = "";
    /**
     * Folder relative to the assets root, or relative to the app's databases directory when
     * useAssets is false.
     */
    private String directory = "";
        
    
    /**
     * Extension matching resourceType, kept in step by updateFileExtension and appended to every
     * file name checked or opened.
     */
    private String fileExtension = "";

    /**
     * When true, sources are read from the APK assets; when false, from files under the app's data
     * databases directory.
     */
    private boolean useAssets = true;

    private XmlParser xmlStore = null;
    private DbAccess dbStore = null;

    /**
     * Dirty flag: true means getMessage2 must reload the source before reading; it stays true
     * after a failed load so the next call retries.
     */
    private boolean changed = false;
    
    
    /**
     * MXP 메시지 매니저 생성자
     * 
     * @param context
     */
    public MessageManager(Context context) {
        this.context = context;
        xmlStore = new XmlParser(this.context);
        dbStore = new DbAccess(this.context);
        // Since locale starts empty, getLocale returns the device default (for example "en_US"),
        // which is stored and sets changed, so the first getMessage2 always loads the source.
        this.setLocale(getLocale());
        this.updateFileExtension();
    }
    
    private void reload() {
        this.setLocale(getLocale());
        this.updateFileExtension();
    }

    /**
     * 메시지 소스를 결정한다
     * 
     * @param resourceType 메시지 소스 유형(TYPE_XML: xml, TYPE_DB: db)
     */
    public void setResourceType(int resourceType) {
        if (this.resourceType != resourceType) {
            this.changed = true;
        }

        // Only 1 and 2 are accepted; other values are logged and the stored type and extension are
        // left as they were.
        if (resourceType != TYPE_XML && resourceType != TYPE_DB) {
            LogUtil.log(LOG_TAG, "Invalid resource type");
            return;
        }
        this.resourceType = resourceType;
        this.updateFileExtension();
    }

    /**
     * 메시지 소스 파일의 기본 이름을 결정한다
     * 
     * @param resourceName 메시지 소스 파일의 기본 이름
     */
    public void setResourceName(String resourceName) {
        // Null or identical names are ignored, so a repeated call does not force a reload.
        if (resourceName != null && !this.resourceName.equals(resourceName)) {
            this.resourceName = resourceName;
            this.changed = true;
        }
    }


    /**
     * 메시지 소스 파일의 위치를 결정한다
     * 
     * @param folder 소스 파일의 폴더구조
     * @param useAssets assets의 사용 유무
     */
    public void setDirectory(String folder, boolean useAssets) {
        // A null folder keeps the current one; the asset flag is compared separately, and either
        // change forces a reload on the next lookup.
        if (folder != null && !this.directory.equals(folder)) {
            this.directory = folder;
            this.changed = true;
        }
        if (this.useAssets != useAssets) {
            this.useAssets = useAssets;
            this.changed = true;
        }
    }

    /**
     * 사용자 locale 을 설정한다
     * 
     * @param locale String. ex)"ko_KR" 
     */
    public void setLocale(String locale) {
        // Null and unchanged values are ignored; a new locale takes effect on the next getMessage2
        // call, which reloads the source.
        if (locale != null && !this.locale.equals(locale)) {
            this.locale = locale;
            this.changed = true;
        }
    }
    
    /**
     * 사용자 locale 을 반환한다<br>
     * TODO Deprecated
     * @return String
     */
    @Deprecated
    public String getLocaleLegacy() {
        return getLocale();
    }
    
    public String getLocale() {
        String result = this.locale;
        
        // Falls back to the device default locale, in Locale.toString form such as "ko_KR", when
        // no locale is stored.
        if (result == null || result.equals("")) {
            Locale locale = Locale.getDefault();
            result = locale.toString();
        }
        
        return result;
    }

    
    
    private void updateFileExtension() {
        // Any type other than XML or DB leaves the previous extension in place.
        if (this.resourceType == TYPE_XML) {
            this.fileExtension = ".xml";
        } else if (this.resourceType == TYPE_DB) {
            this.fileExtension = ".db";
        }
    }
    
    /**
     * 코드에 해당하는 메시지를 가져온다
     * 
     * @param code 메시지 코드
     * @return messageContent
     */
    public String getMessage2(String code) {
        String file = this.directory;
        String baseName = "";

        // For XML the locale is part of the file name, e.g. name "msg" and locale "ko_KR" give
        // base "msg_ko_KR"; for DB the file is just "msg" and the locale selects a table inside
        // it.
        if (this.resourceType == TYPE_XML) {
            baseName = this.resourceName + "_" + this.locale;
        } else if (this.resourceType == TYPE_DB) {
            baseName = this.resourceName;
        }

        // Reloads only after a setter changed something; a failed load returns null and leaves
        // changed set, so the next call retries.
        if (this.changed) {
            if (!loadMessageFile(file, baseName)) {
                return null;
            }
            this.changed = false;
        }
        
        String result = null;
        
        if (this.resourceType == TYPE_XML) {
            result = xmlStore.getText(code);
        } else if (this.resourceType == TYPE_DB) {
            String fileName = baseName + "_" + this.locale;
            // level is the number of "_"-separated parts, i.e. how many names findTableName may
            // try while trimming suffixes.
            int level = fileName.split("_").length;
            String tableName = findTableName(fileName, level);
            
            if (tableName != null) {
                // single quotes are doubled so the code stays inside the SQL literal
                String queryString = "SELECT MESSAGE FROM " + tableName + " WHERE CODE = '"
                        + (code == null ? null : code.replace("'", "''"))
                        + "';";
                HashMap<String, String> res = (HashMap<String, String>) dbStore.queryFirstRow(queryString, null);
                // Only the MESSAGE column is selected, so the loop leaves result holding that
                // single column's value.
                for (String key : res.keySet()) {
                    result = res.get(key);
                }
            } else {
                LogUtil.log(LOG_TAG, "getMessage(): No table in db file");
            }
        }
        return result;
    }
    
    /**
     * Tries fileName against every table listed in sqlite_master, trimming the last "_" segment
     * after each miss: "msg_ko_KR" with level 3 tries "msg_ko_KR", then "msg_ko", then "msg".
     * Returns the first match, or null when none exists.
     */
    private String findTableName(String fileName, int level) {
        String queryString = "SELECT tbl_name FROM sqlite_master WHERE type='table';";
        QueryResult queryResult = dbStore.queryRows(queryString, null);
        ArrayList<Object> tables = queryResult.getList("tbl_name");
        boolean flag = false;
        String tableName = null;
        
        for (int i = 0; i < level; i++) {
            for (int j = 0; j < tables.size(); j++) {
                if (fileName.equals(tables.get(j).toString())) {
                    flag = true;
                    tableName = fileName;
                    break;
                }
            }
            if (flag) {
                break;
            } else if ( i < (level - 1) ) {
                fileName = fileName.substring(0, fileName.lastIndexOf('_'));
            }
        }
        return tableName;
    }

    /**
     * Finds the most specific existing file for fileName using the same suffix trimming as
     * findTableName, then loads it into the XML parser or opens it as a database. Returns whether
     * a file was found.
     */
    private boolean loadMessageFile(String file, String fileName) {
        int level = fileName.split("_").length;
        boolean isExist = true;

        if (useAssets) {
            isExist = false;
            try {
                AssetManager assets = context.getResources().getAssets();
                // A null folder lists the assets root.
                String[] fileList = assets.list(file == null ? "" : file);

                // E.g. "msg_ko_KR" with level 3 checks "msg_ko_KR.xml", "msg_ko.xml", then
                // "msg.xml" against the listing.
                for (int i = 0; i < level; i++) {
                    boolean bExist = containsFile(fileList, fileName);
                    if (bExist) {
                        isExist = true;
                        break;
                    } else if ( i < (level - 1) ) {
                        fileName = fileName.substring(0, fileName.lastIndexOf('_'));
                    }
                }
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(LOG_TAG, "GetMessage():Invalid message file");
                LogUtil.log(LOG_TAG, e);
            }
        } else {
            isExist = false;
            File baseDir = new File(this.context.getApplicationInfo().dataDir, "databases");
            for (int i = 0; i < level; i++) {
                // file is replaced by the absolute folder path under databases, and that path is
                // what the XML branch later passes to the parser.
                file = baseDir + "/" + this.directory;
                File confirmFile = new File(file + "/" + fileName + this.fileExtension);
                
                // Canonical path checks require both the candidate and its bare name to stay
                // inside the databases directory, so a name or folder that resolves outside it
                // through ".." is not accepted.
                if (confirmFile.exists() && isWithin(baseDir, confirmFile)
                        && isWithin(baseDir, new File(baseDir, fileName + this.fileExtension))) {
                    isExist = true;
                    break;
                } else if ( i < (level - 1) ) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('_'));
                }
            }
        }
        
        if (isExist) {
            if (this.resourceType == TYPE_XML) { 
                xmlStore.load(file, fileName + this.fileExtension, this.useAssets);
            } else if (this.resourceType == TYPE_DB) {
                // Asset databases are copied to dataDir/databases/<name>.db before openDatabase is
                // called with the same name.
                if (this.useAssets) {
                    copyDatabase(file, fileName);
                }
                dbStore.openDatabase(fileName + this.fileExtension, this.useAssets);
            }
            LogUtil.log(LOG_TAG, "loading message file.." + fileName + this.fileExtension);
        } else {
            LogUtil.log(LOG_TAG, "GetMessage(): No message file");
        }
        
        return isExist;
    }
    
    /**
     * Copies assets/<folder>/<fileName><ext>, or the root-level asset when the folder is null or
     * empty, to dataDir/databases/<fileName><ext>, replacing any existing copy. I/O errors are
     * reported and logged, not thrown, so the caller still goes on to open the database.
     */
    private void copyDatabase(String file, String fileName) {
        AssetManager assets = context.getResources().getAssets();
        String sourceFile = (file == null || file.equals("")) 
                ? fileName : file + '/' + fileName;
        File dbFile = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream os = null;
        BufferedOutputStream bos = null;
        final String DIR = new File(this.context.getApplicationInfo().dataDir, "databases") + "/";
        try {
            File file2 = new File(DIR);
            if (!file2.isDirectory()) {
                file2.mkdirs(); 
            }
            dbFile = new File(DIR + fileName + this.fileExtension);
            // The destination must resolve inside the databases directory; otherwise nothing is
            // copied.
            if (!isWithin(file2, dbFile)) {
                LogUtil.log(LOG_TAG, "copyDatabase(): Invalid message file path");
                return;
            }
            is = assets.open(sourceFile + this.fileExtension);
            bis = new BufferedInputStream(is);
            if (dbFile.exists()) {
                dbFile.delete();
                dbFile.createNewFile();
            }
            os = new FileOutputStream(dbFile);
            bos = new BufferedOutputStream(os);
            
            // Streams in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buf = new byte[1024];
            int length = 0;
            
            while ((length = bis.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, length);
            }
            bos.flush();
        } catch(IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(LOG_TAG, e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception ex) {
                MXPReportHandler.getInstance().reportThrowable(ex);
                LogUtil.log(LOG_TAG, ex);
            }
        }
    }

    /**
     * 코드에 해당하는 메시지를 가져온다. 메시지에 파라미터 값이 포함된 메시지를 가져올 때 사용한다
     * 
     * @param code 메시지 코드
     * @param paramsString 메시지에 입력될 파라미터 값
     * @return messageContent
     */
    public String getMessageWithParams2(String code, String... paramsString) {
        String result = getMessage2(code);
        // The number of "@" markers in the message must equal the number of parameters; e.g.
        // "Hello @, @ items" needs exactly two.
        int level = countParams(result);

        if (paramsString.length != level) {
            LogUtil.log(LOG_TAG, "getMessageWithParams(): invalid message parameter(s)");
            return null;
        }
        // A missing message counts as zero markers, so with no parameters the length check passes
        // and null is returned here.
        if (result == null) {
            return null;
        }
        // Each piece before a marker is followed by the next parameter: "Hello @, @ items" with
        // ["A", "3"] splits into "Hello ", ", ", " items" and yields "Hello A, 3 items". A
        // trailing "@" leaves no empty last piece, but its parameter is still appended after the
        // previous piece.
        String[] messages = result.split("@");
        StringBuffer buf = new StringBuffer("");
        int a = 0;

        for (String message : messages) {
            if (a < paramsString.length) {
                buf.append(message).append(paramsString[a]);
            } else {
                buf.append(message);
            }
            a++;
        }

        return buf.toString();
    }

    /**
     * Counts non-overlapping "@" occurrences by restarting find at the end of each match; for a
     * null string the matcher throws, the exception is reported and 0 is returned.
     */
    private static int countParams(String string) {
        int count = 0;
        int start = 0;
    
        try {
            Pattern p = Pattern.compile("@");
            Matcher m = p.matcher(string);
            while (m.find(start)) {
                count++;
                start = m.end();
            }
        } catch (Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(LOG_TAG, "Invalid parameter");
        }
        
        return count;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; appending the
     * separator keeps a sibling such as "databases2" from passing as inside "databases". A path
     * that cannot be resolved counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            LogUtil.log(LOG_TAG, e);
            return false;
        }
    }

    /**
     * Exact, case-sensitive match of fileName plus the current extension against an asset listing.
     */
    private boolean containsFile(String[] fileList, String fileName) {
        for (String item : fileList) {
            if ((fileName + this.fileExtension).equals(item)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 전체 메시지 정보를 Map에 담아 반환한다
     * 
     * @return Map
     */
    public Map<String, String> getAllMessages() {
        // Loads the source on every call regardless of changed, and returns an empty map when no
        // file is found.
        String file = this.directory; 
        String baseName = "";

        Map<String, String> result = new HashMap<String, String>();
        
        if (this.resourceType == TYPE_XML) {
            baseName = this.resourceName + "_" + this.locale;
            
            if (loadMessageFile(file, baseName)) {
                String rootName = xmlStore.getRootName();
                // XML entries are the root's child elements; each element name becomes the map
                // key, and its text is read by the path "root/name".
                for (Node item : xmlStore.getChildElements(rootName)) {
                    String codeName = item.getNodeName();
                    String key = rootName + "/" + codeName;
                    
                    result.put(codeName, xmlStore.getText(key));
                }
            }
        } else if (this.resourceType == TYPE_DB) {
            baseName = this.resourceName;

            if (loadMessageFile(file, baseName)) {
                String fileName = baseName + "_" + this.locale;
                int level = fileName.split("_").length;
                // The table is chosen with the same locale fallback as getMessage2, and codes and
                // messages are paired by row index.
                String tableName = findTableName(fileName, level);
                
                String queryString = "SELECT CODE, MESSAGE FROM " + tableName;
                QueryResult queryResult = dbStore.queryRows(queryString, null);
                ArrayList<Object> codeList = queryResult.getList("CODE");
                ArrayList<Object> messageList = queryResult.getList("MESSAGE");
                
                for (int i = 0; i < codeList.size(); i++) {
                    String codeKey = codeList.get(i).toString();
                    String messageValue = messageList.get(i).toString();
                    result.put(codeKey, messageValue);
                }
            }
        }
        return result;
    }
    
}
