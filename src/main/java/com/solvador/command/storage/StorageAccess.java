/*
 * Exposes Android's Storage Access Framework to JavaScript. execute either launches a system
 * picker (a directory tree, one or more documents, or a new document) or opens an existing URI in
 * a viewer app. Picker results come back through onActivityResult, matched by request codes 73000,
 * 73001 and 73002, and are turned into JSON by toJsonArray using the FileKeys names. Directory
 * results are built on a background thread by FileInfoTask, which calls toJsonObject to add child
 * entries when requested. execute must run first, because it stores the callback and the
 * includeSubFilesInfo choice that onActivityResult reads.
 */
package com.solvador.command.storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageAccess extends CordovaPlugin {

    /**
     * JSON key names for each document entry. Every entry gets the first nine, listFilesLength is
     * added only for directories, and listFiles appears only in a tree result with sub-file info
     * requested.
     */
    interface FileKeys {

        String TYPE = "type";

        String NAME = "name";

        String CAN_READ = "canRead";

        String CAN_WRITE = "canWrite";

        String URI = "uri";

        String IS_DIRECTORY = "isDirectory";

        String IS_FILE = "isFile";

        String IS_VIRTUAL = "isVirtual";

        String LENGTH = "length";

        String LIST_FILES = "listFiles";

        String LIST_FILES_LENGTH = "listFilesLength";

    }

    private int lastRequestCode;

    private String lastMimeType;

    /**
     * Replaced on every execute call and answered from onActivityResult, so a picker result goes
     * to the latest call's callback.
     */
    private CallbackContext callbackContext;

    private int lastResultCode;

    private String lastFileName;

    private int lastFlags;

    private String lastUri;

    private String lastAction;

    /**
     * Set only by openDocumentTree when a params object is given. A later call without params
     * keeps the earlier value rather than resetting it to false.
     */
    private boolean includeSubFilesInfo = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        if(action.equals("openDocumentTree")) {
            JSONObject params = args.optJSONObject(0);

            if(params != null) {
                this.includeSubFilesInfo = params.optBoolean("includeSubFilesInfo", false);
            }

            // Carries no flags or extras; the picker lets the user choose a directory, and the
            // result arrives under request code 73000.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            cordova.startActivityForResult(this, intent, 73000);

            return true;
        }

        else if(action.equals("openDocument")) {
            JSONObject params = args.optJSONObject(0);
            if(params == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }

            String mimeType = params.optString("mimeType", "*/*");
            boolean multiSelect = params.optBoolean("multiSelect", false);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Requests read, write and persistable grants so that onActivityResult can later take
            // a persistable permission on the returned URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            intent.setType(mimeType);
               // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
               intent.addCategory(Intent.CATEGORY_OPENABLE);
            // With multiSelect true the picker may return several URIs in ClipData, which
            // onActivityResult checks before the single data URI.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);

            cordova.startActivityForResult(this, intent, 73001);

            return true;
        }

        else if (action.equals("createDocument")) {
            JSONObject params = args.optJSONObject(0);
            if(params == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }

            String mimeType = params.optString("mimeType", "*/*");
            // The name is only the suggested title in the create dialog. The user can change it,
            // and the final name is read back from the returned document.
            String fileName = params.optString("fileName", "Temp.txt");

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            cordova.startActivityForResult(this, intent, 73002);

            return true;
        }

        else if(action.equals("openUri")) {
            JSONObject params = args.optJSONObject(0);
            if (params == null) {
                callbackContext.error(Error.INVALID_PARAM.getError());
                return true;
            }

            // An absent uri key yields the empty default and is rejected the same way as an
            // explicit empty string.
            String uriString = params.optString("uri", "");
            if ("".equals(uriString)) {
                callbackContext.error(Error.INVALID_PARAM.getError(uriString));
                return true;
            }

            // The document's own MIME type is used below so the system can pick a viewer that
            // matches the content.
            DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(),
                    Uri.parse(uriString));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK starts the viewer in its own task, and the read grant lets it open the
            // content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(documentFile.getUri(), documentFile.getType());

            try {
                cordova.getActivity().startActivity(intent);
                // success is sent as soon as the viewer is launched, not when the user leaves it.
                callbackContext.success();
            } catch(ActivityNotFoundException anfe) {
                // Sent when no installed app handles this URI and MIME type.
                callbackContext.error(Error.APP_NOT_FOUND.getError());
            }
            return true;
         }

        return super.execute(action, args, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Tree result: a non-OK result code gives CANCEL, and a missing intent or data URI gives
        // NULL_URI.
        if(requestCode == 73000) {
            if(resultCode == Activity.RESULT_OK) {
                if(intent != null) {
                    if(intent.getData() != null) {
                        Uri uri = intent.getData();

                        // fromTreeUri returns null on platforms before API 21, which is reported
                        // as NULL_URI.
                        DocumentFile documentFile = DocumentFile.fromTreeUri(cordova.getActivity().getApplicationContext(), uri);

                        if(documentFile == null) {
                            callbackContext.error(Error.NULL_URI.getError());
                        } else {
                            // Describing a directory queries its provider, so the reply is built
                            // on the thread pool. The callback and the flag are passed as task
                            // arguments in the order doInBackground casts them.
                            FileInfoTask fileInfoTask = new FileInfoTask();
                            fileInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    callbackContext, documentFile, this.includeSubFilesInfo);
                        }
                    } else {
                        callbackContext.error(Error.NULL_URI.getError());
                    }
                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }
            } else {
                callbackContext.error(Error.CANCEL.getError());
            }
        }

        else if(requestCode == 73001) {
            if(resultCode == Activity.RESULT_OK) {
                // For this request code a missing intent is reported as CANCEL, whereas the other
                // two request codes report it as NULL_URI.
                if(intent == null) {
                    callbackContext.error(Error.CANCEL.getError());
                } else if(intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();

                    if(clipData.getItemCount() > 0) {
                        DocumentFile[] documentFiles = new DocumentFile[clipData.getItemCount()];
                        DocumentFile documentFile;
                        for(int i = 0; i < documentFiles.length; i++) {
                            Uri uri = clipData.getItemAt(i).getUri();

                            documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);

                            // Keeps only the read and write bits of the returned flags, since
                            // those are the grant bits takePersistableUriPermission takes.
                            final int takeFlags = intent.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Persisting the grant keeps access to this URI after the app
                            // restarts, until it is released.
                            cordova.getActivity().getApplicationContext().getContentResolver()
                                    .takePersistableUriPermission(uri, takeFlags);

                            documentFiles[i] = documentFile;
                        }

                        // Entries follow the picker's item order, and an entry that fails to
                        // serialize is dropped from the array.
                        callbackContext.success(toJsonArray(new ArrayList<>(Arrays.asList(documentFiles))));
                    } else {
                        // A ClipData with zero items is answered as CANCEL.
                        callbackContext.error(Error.CANCEL.getError());
                    }
                }

                else if(intent.getData() != null) {
                    Uri uri = intent.getData();
                    DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);

                    final int takeFlags = intent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    cordova.getActivity().getApplicationContext().getContentResolver()
                            .takePersistableUriPermission(uri, takeFlags);

                    if(documentFile != null) {
                        ArrayList<DocumentFile> arrayList = new ArrayList<>();
                        arrayList.add(documentFile);
                        JSONArray jsonArray = toJsonArray(arrayList);

                        // toJsonArray drops an entry whose fields fail to serialize, so an empty
                        // array here means the only document could not be described.
                        if(jsonArray.length() > 0) {
                            callbackContext.success(jsonArray);
                        } else {
                            callbackContext.error(Error.NULL_URI.getError());
                        }
                    } else {
                        callbackContext.error(Error.NULL_URI.getError());
                    }
                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }
            } else {
                callbackContext.error(Error.CANCEL.getError());
            }
        }

        else if(requestCode == 73002) {
            // Create result: on success the reply is the single document's object, not an array.
            if(resultCode == Activity.RESULT_OK) {
                if(intent != null) {
                    if(intent.getData() != null) {
                        Uri uri = intent.getData();
                        DocumentFile documentFile = DocumentFile.fromSingleUri(cordova.getActivity().getApplicationContext(), uri);

                        final int takeFlags = intent.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        cordova.getActivity().getApplicationContext().getContentResolver()
                                .takePersistableUriPermission(uri, takeFlags);

                        if(documentFile != null) {
                            try {
                                ArrayList<DocumentFile> arrayList = new ArrayList<>();
                                arrayList.add(documentFile);
                                JSONArray jsonArray = toJsonArray(arrayList);
                                // getJSONObject(0) throws JSONException when the entry was
                                // dropped, and that case is answered as INVALID_PARAM.
                                JSONObject fileJsonObject = jsonArray.getJSONObject(0);

                                callbackContext.success(fileJsonObject);
                            } catch (JSONException je) {
                                callbackContext.error(Error.INVALID_PARAM.getError());
                            }
                        } else {
                            callbackContext.error(Error.NULL_URI.getError());
                        }
                    } else {
                        callbackContext.error(Error.NULL_URI.getError());
                    }
                } else {
                    callbackContext.error(Error.NULL_URI.getError());
                }
            } else {
                callbackContext.error(Error.CANCEL.getError());
            }
        }

        // Runs for every request code, including ones this plugin did not start.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds one object per document in list order, with each field queried from the document's
     * provider; listFilesLength counts a directory's direct children. A JSONException skips that
     * document, so the result can be shorter than the input.
     */
    private static JSONArray toJsonArray(ArrayList<DocumentFile> arrayList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject fileJsonObject;

        for(DocumentFile file : arrayList) {
            fileJsonObject = new JSONObject();
            try {
                fileJsonObject.put(FileKeys.TYPE, file.getType());
                fileJsonObject.put(FileKeys.NAME, file.getName());
                fileJsonObject.put(FileKeys.CAN_READ, file.canRead());
                fileJsonObject.put(FileKeys.CAN_WRITE, file.canWrite());
                fileJsonObject.put(FileKeys.URI, file.getUri());
                fileJsonObject.put(FileKeys.IS_DIRECTORY, file.isDirectory());
                fileJsonObject.put(FileKeys.IS_FILE, file.isFile());
                fileJsonObject.put(FileKeys.IS_VIRTUAL, file.isVirtual());
                fileJsonObject.put(FileKeys.LENGTH, file.length());

                if(file.isDirectory()) {
                    fileJsonObject.put(FileKeys.LIST_FILES_LENGTH, file.listFiles().length);
                }

                jsonArray.put(fileJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }


    /**
     * Returns the document's own entry when includeSubFilesInfo is false. When it is true, the
     * returned object holds only the listFiles array, with one toJsonArray entry per direct child,
     * and the parent's own fields are not included.
     */
    private JSONObject toJsonObject(DocumentFile documentFile, boolean includeSubFilesInfo) {
        ArrayList<DocumentFile> arrayList = new ArrayList<>();
        arrayList.add(documentFile);
        JSONArray jsonArray = toJsonArray(arrayList);

        JSONObject fileJsonObject = new JSONObject();
        ArrayList<DocumentFile> listFiles;

        if(includeSubFilesInfo) {
            try {
                JSONArray listFilesArray = new JSONArray();
                for (DocumentFile file : documentFile.listFiles()) {
                    listFiles = new ArrayList<>();
                    listFiles.add(file);
                    // If a child's entry was dropped, getJSONObject(0) throws, the loop ends, and
                    // listFiles is never put, so an empty object is returned.
                    listFilesArray.put(toJsonArray(listFiles).getJSONObject(0));
                }

                fileJsonObject.put(FileKeys.LIST_FILES, listFilesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                fileJsonObject = (JSONObject)jsonArray.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return fileJsonObject;
    }


    /**
     * Raw AsyncTask whose three arguments must be, in order, the CallbackContext, the DocumentFile
     * and a Boolean, as onActivityResult passes them.
     */
    public final class FileInfoTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            CallbackContext callbackContext = (CallbackContext) objects[0];
            DocumentFile documentFile = (DocumentFile) objects[1];
            boolean includeSubFilesInfo = (Boolean) objects[2];

            // The reply is sent from the background thread itself, and null is returned because no
            // result is handed on after the task.
            callbackContext.success(toJsonObject(documentFile, includeSubFilesInfo));
            return null;
        }

        private Void sendResult(Object... objects) {
            CallbackContext callbackContext = (CallbackContext) objects[0];
            DocumentFile documentFile = (DocumentFile) objects[1];
            boolean includeSubFilesInfo = (Boolean) objects[2];

            callbackContext.success(toJsonObject(documentFile, includeSubFilesInfo));
            return null;
        }
    }
}
