/*
 * Loads encrypted script resources from the app's assets or its files directory, decrypts them
 * with a FileCrypter over AesCipher, and returns the text. getInstance creates one shared instance
 * from the first context it receives. decryptScript is the entry point and hands the reading and
 * decrypting to readResource. JsonFileHandler loads and saves one JSONObject in a file.
 * PacketSpecParser turns a JSON array of field lists into PacketField arrays plus an
 * AttributeMapper. Both nested classes are inner classes, so creating either one needs an
 * enclosing ResourceDecryptManager.
 */
package com.solvador.permission;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.wellevel.mxp.module.comm.socket.search.ByteSearch;
import com.wellevel.mxp.module.comm.packetspec.AttributeMapper;
import com.wellevel.mxp.module.comm.packetspec.PacketField;
import com.wellevel.mxp.module.parser.Parser;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.util.crypto.FileCrypter;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.AesCipher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for decryption of base resources.
 */
public class ResourceDecryptManager {
    /**
     * Holds the object created by the first getInstance call.
     */
    private static ResourceDecryptManager instance;
    private FileCrypter cipher;

    private Context context;
    private String cachedPath;
    private HashMap<String, String> cache;

    /**
     * Leaves every field unset; only the private constructor, used by getInstance, sets up the
     * context, cipher and cache.
     */
    public ResourceDecryptManager() {
        // NO-OP
    }

    private ResourceDecryptManager(Context context) {
        this.context = context;
        // One FileCrypter over an AesCipher serves every readResource call on this instance.
        this.cipher = new FileCrypter(new AesCipher());
        this.cache = new HashMap<String, String>();
    }

    /**
     * Returns instance of ResourceDecryptManager.
     * @param context - application context or activity instance
     * @return ResourceDecryptManager
     */
    public static ResourceDecryptManager getInstance(Context context) {
        // Only the first call's context is kept; later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new ResourceDecryptManager(context);
        }

        return instance;
    }

    /**
     * Decrypts base resource.
     * @param url  - accessing url of decrypted resource
     * @param path - requested url to load resource
     * @return decrypted resource
     */
    public String decryptScript(String url, String path) {
        LogUtil.log("MXPResourceDecryptManager", "Javascript is decrypting[" + url + "] [" + path + "]");

        String decryptedResource = "";

        if (url.indexOf("file://") == 0) {
            try {
                decryptedResource = readResource(path);
                LogUtil.log("MXPResourceDecryptManager", "Success => Javascript is decrypted[" + path + "]");
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("MXPResourceDecryptManager", e);
                e.printStackTrace();
            }
        }

        return decryptedResource;
    }

    /**
     * Reads resource and returns decrypted resouce data.
     * @param path - requested url to load resource
     * @return decrypted resource
     */
    private String readResource(String path) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidAlgorithmParameterException {
        InputStream is = null;

        try {
            // A set FLAG_DEBUGGABLE bit in the application flags marks a debuggable build.
            boolean isDebugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            // useResourcePatch is read on every call, so changing it switches the source for every
            // later load.
            if (MxpBaseProperties.useResourcePatch || isDebugMode) {
                // patched or debug resources are read from the files dir instead of assets
                String hr_path = path;

                // Ensures a separator between the files directory and the path: "js/app.js" is
                // opened as the files directory plus "/js/app.js", while "/js/app.js" is used
                // unchanged.
                if (!path.startsWith("/")) {
                    hr_path = "/" + path;
                }

                is = new FileInputStream(context.getFilesDir().getAbsolutePath() + hr_path);

            } else {
                is = context.getAssets().open(path);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the encrypted input and writes the plain bytes into the in-memory buffer; any
            // cipher or I/O exception propagates up to decryptScript.
            cipher.decryptStream(is, baos);

            try {
                // Closing a ByteArrayOutputStream has no effect, and its bytes stay readable
                // through toByteArray afterwards.
                baos.close();
            } catch (Exception e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("MXPResourceDecryptManager", e);
                e.printStackTrace();
            }

            // Converts the decrypted bytes to text with the platform default charset.
            return new String(baos.toByteArray());
        } finally {
            // Runs on success and on failure. is stays null when opening the file or asset failed,
            // so there is nothing to close; a failed close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.log("MXPResourceDecryptManager", e);
                }
            }
        }
    }

    /**
     * Reads and writes a JSON file.
     */
    public class JsonFileHandler implements Parser {

        private static final String TAG = "MJsonParser";

        /**
         * The in-memory document; it starts empty and only a successful load replaces it.
         */
        private JSONObject json;

        /**
         * Remembers the last file given to load or save, even when that call failed.
         */
        private File file;

        private static final String OPTION_ALWAYS = "always";
        private static final String OPTION_FALSE_SELECTED = "falseSelected";
        private static final String OPTION_NONE = "none";

        public JsonFileHandler() {
            json = new JSONObject();
        }

        /**
         * Reads the whole file as text and parses it. It returns true after replacing json, and
         * false without changing json when the file is missing, unreadable or not a JSON object.
         */
        @Override
        public boolean load(String dir, String filename, boolean doValidate) {
            file = new File(dir, filename);
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
                return false;
            }

            StringBuffer raw = new StringBuffer(1024);
            // Reads 1024 characters at a time until read returns -1; a 2500-character file takes
            // reads of 1024, 1024 and 452 characters, then one more that returns -1.
            char[] readBuffer = new char[1024];

            try {
                int readSize = br.read(readBuffer);
                while (readSize != -1) {
                    raw.append(readBuffer, 0, readSize);
                    readSize = br.read(readBuffer);
                }
                try {
                    // A failed close is reported, but the text already read is still parsed.
                    br.close();
                } catch (Exception e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log(TAG, e);
                }
                // new JSONObject throws JSONException for text that is not a single JSON object,
                // such as an array or an empty file.
                json = new JSONObject(raw.toString());
                return true;
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
                return false;
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
                return false;
            }
        }

        /**
         * Overwrites the file with the compact text of json. It returns false if the file cannot
         * be opened or written, and true once the write succeeds, even if closing fails
         * afterwards.
         */
        @Override
        public boolean save(String dir, String filename) {
            file = new File(dir, filename);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
                return false;
            }
            try {
                // toString gives compact JSON, and getBytes encodes it in the platform default
                // charset.
                fos.write(json.toString().getBytes());
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log(TAG, e);
                return false;
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log(TAG, e);
                }
            }
            return true;
        }

        /**
         * Accepts any input; load never calls it, whatever doValidate is.
         */
        @Override
        public boolean validate(String json) {
            return true;
        }
    }

    /**
     * Parses packet specifications from JSON.
     */
    public class PacketSpecParser {

        private static final int    KEY_CODE                = 119900;
        private static final String KEY_NAME                = "key";
        private static final int    LENGTH_CODE             = 119901;
        private static final String LENGTH_NAME             = "length";
        private static final int    LENGTH_INDEX_REF_CODE   = 119902;
        private static final String LENGTH_INDEX_REF_NAME   = "length-index-ref";
        private static final int    PACKET_TYPE_CODE        = 119903;
        private static final String PACKET_TYPE_NAME        = "packetType";
        private static final int    COMMAND_CODE            = 119904;
        private static final String COMMAND_NAME            = "command";
        private static final int    COMPRESSED_CODE         = 119905;
        private static final String COMPRESSED_NAME         = "compressed";
        private static final int    INDEX_REF_CODE          = 119906;
        private static final String INDEX_REF_NAME          = "index-ref";
        private static final int    TYPE_CODE               = 119907;
        private static final String TYPE_NAME               = "type";
        private static final int    MASK_CODE               = 119908;
        private static final String MASK_NAME               = "mask";
        private static final int    INT_CODE                = 119909;
        private static final String INT_NAME                = "int";
        private static final int    CHAR_CODE               = 119910;
        private static final String CHAR_NAME               = "char";
        private static final int    BYTE_ARRAY_CODE         = 119911;
        private static final String BYTE_ARRAY_NAME         = "byte[]";
        private static final int    ATTRIBUTES_CODE         = 119912;
        private static final String ATTRIBUTES_NAME         = "attributes";
        private static final int RESERVED_CODE_1            = 119913;
        private static final int RESERVED_CODE_2            = 119915;
        private static final int RESERVED_CODE_3            = 119916;
        private static final int RESERVED_CODE_4            = 119917;

        /**
         * Holds one PacketField array per inner JSON array from the last parse, in input order;
         * attributes entries add no field.
         */
        private ArrayList<PacketField[]> packetSpecs;

        /**
         * Receives every attributes entry of the last parse through its load method.
         */
        private AttributeMapper attributeParser;

        public PacketSpecParser() {
            // Stays null until parse runs; hasSpecs returns false before the first parse.
            packetSpecs = null;
            attributeParser = null;
        }

        /**
         * Returns false before any parse, and also after parsing an empty outer array.
         */
        public boolean hasSpecs() {
            return packetSpecs != null && packetSpecs.size() > 0;
        }

        /**
         * Expects an array of arrays of field objects. Each call starts a fresh mapper and list,
         * so earlier results are dropped. If an exception is thrown partway, the specs already
         * added stay in packetSpecs, so hasSpecs can return true.
         */
        public void parse(JSONArray jsonSpecs) throws JSONException {
            attributeParser = new AttributeMapper();
            packetSpecs = new ArrayList<PacketField[]>();

            int numSpecs = jsonSpecs.length();
            for (int i = 0; i < numSpecs; i++) {
                JSONArray jsonSpec = jsonSpecs.getJSONArray(i);
                int specLength = jsonSpec.length();

                ArrayList<PacketField> dataSpec = new ArrayList<PacketField>();
                for (int j = 0; j < specLength; j++) {
                    JSONObject packetField = jsonSpec.getJSONObject(j);

                    String key = null;
                    // getString throws JSONException when packetType is missing, so every entry
                    // must have one.
                    String packetType = packetField.getString("packetType");
                    // An attributes entry goes whole to the mapper and adds no PacketField; a spec
                    // of three entries, one of them attributes, yields an array of two fields.
                    if (ATTRIBUTES_NAME.equals(packetType)) {
                        attributeParser.load(packetField);
                        continue;

                    } else {
                        PacketField field = new PacketField();
                        // Every entry that is not attributes must have a key, or getString throws.
                        key = packetField.getString("key");
                        field.setKey(key);

                        field.setPacketType(packetType);


                        // length or length-index-ref
                        int fixedLength = packetField.optInt("length");
                        // optInt gives 0 when length is absent or not a number, so 0 or a negative
                        // value falls through to length-index-ref.
                        if (fixedLength > 0) {
                            field.setLength(fixedLength);

                        } else {
                            JSONArray jsonRefs = packetField.optJSONArray("length-index-ref");
                            if (jsonRefs == null) {
                                // The index in the message is the entry's position inside its own
                                // spec (j), not the spec's position in the outer array (i).
                                throw new JSONException("Invalid data spec [index = " + j + "] : invalid length");
                            }
                            int refLength = jsonRefs.length();
                            int[] refs = new int[refLength];
                            // Every element must be an int, or getInt throws; for [2, 3] the field
                            // gets refs {2, 3}.
                            for (int r = 0; r < refLength; r++) {
                                refs[r] = jsonRefs.getInt(r);
                            }
                            field.setLengthIndexRefs(refs);
                        }


                        // compressed
                        JSONObject jsonCompressed = packetField.optJSONObject("compressed");
                        // compressed is optional. Inside it, a missing index-ref or mask becomes 0
                        // and a missing type becomes optString's empty default before ByteSearch
                        // is built.
                        if (jsonCompressed != null) {
                            int indexRef = jsonCompressed.optInt("index-ref");
                            String type = jsonCompressed.optString("type");
                            int mask = jsonCompressed.optInt("mask");

                            field.setCompression(new ByteSearch(indexRef, type, mask));

                        }


                        // command
                        String command = packetField.optString("command");
                        // command is optional; optString returns an empty string when it is
                        // absent, so every field gets a non-null command.
                        field.setCommand(command);

                        dataSpec.add(field);
                    }
                }

                // Because the array is sized to dataSpec, toArray fills it in place instead of
                // allocating a new one.
                PacketField[] specArray = new PacketField[dataSpec.size()];
                specArray = dataSpec.toArray(specArray);
                packetSpecs.add(specArray);
            }
        }
    }

}
