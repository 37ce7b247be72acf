/*
 * Buffers bytes read from a socket and turns each complete frame into a JSON result. The load
 * methods fill four configuration lists from JSON arrays: message layouts, decode chains,
 * selectors and mapping chains. They must run before receive, since an empty layout list makes
 * receive return null at once. receive appends the new read to a shared buffer and asks each
 * layout in turn to extract a frame. It decodes that frame with decodeWithChains, maps it to JSON
 * with applySelectors, and trims the handled bytes from the buffer. The trim uses the static
 * counter SplitterParser.consumedBytes, which all instances share.
 */
package com.wellevel.mxp.module.comm.receive;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.frame.parse.ConditionEvaluator;
import com.wellevel.mxp.module.comm.frame.parse.FieldCodec;
import com.wellevel.mxp.module.comm.frame.parse.MessageParser;
import com.wellevel.mxp.module.comm.frame.parse.MessageSelectorDecoder;
import com.wellevel.mxp.module.comm.frame.parse.SplitterParser;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Check;
import com.wellevel.mxp.module.comm.model.Expression;
import com.wellevel.mxp.module.comm.model.Query;
import com.wellevel.mxp.module.comm.packetspec.ByteUtils;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *      소켓으로 부터 read된 데이터를 처리하는 프로세스클래스.
 */
public final class ReceiveManager {
    private int consumedLength;
    private String tag;
    /** Receive 중간 데이터를 저장하는 버퍼. */
    private byte[] buffer = null;
    /** Parse를 위해 전달된 메세지 레이아웃. */
    private ArrayList<Query> packets = new ArrayList<>();
    /** 디코드 Chain 체인. */
    private ArrayList<ArrayList<BinaryField>> decodeChains = new ArrayList<>();
    /** 체크 리턴값 */
    private ArrayList<Check> selectors = new ArrayList<>();
    /** 필드 값을 파싱하기 위해 필요한 필드 매핑 값. */
    private ArrayList<ArrayList<BinaryField>> mappingChains = new ArrayList<>();
    /** 데이터 변환하는 파서. */
    private MessageParser packetParser = MessageParser.getInstance();
    /** 체크 리턴값으로 부터 데이터 디코딩하는 파서. */
    private MessageSelectorDecoder selectorParser = MessageSelectorDecoder.getInstance();
    /** 필드로부터 데이터를 인코드/디코드 하는 파서. */
    private FieldCodec transformParser = FieldCodec.getInstance();

    public ReceiveManager() {
    }

    public final ArrayList<Query> getPackets() {
        return packets;
    }

    private ArrayList<ArrayList<BinaryField>> getDecodeChains() {
        return decodeChains;
    }

    private ArrayList<Check> getSelectors() {
        return selectors;
    }

    private ArrayList<ArrayList<BinaryField>> getMappingChains() {
        return mappingChains;
    }

    /**
     * Clears only the configuration lists; the receive buffer keeps any pending bytes.
     */
    public final void reset() {
        packets.clear();
        decodeChains.clear();
        selectors.clear();
        mappingChains.clear();
    }

    public final boolean hasPackets() {
        return ((packets != null) && (packets.size() > 0));
    }

    /**
     * Appends to the existing layouts, so loading twice without reset duplicates them. A null
     * layout stops the loop, but the method still returns true and keeps the layouts added before
     * it.
     */
    public final boolean loadPackets(JSONArray array) throws JSONException {
        for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject json = array.getJSONObject(i);
            Query packet = parsePacket(json);

            if (packet == null) {
                break;
            }

            packets.add(packet);
        }

        return true;
    }

    private Query parsePacket(JSONObject json) throws JSONException {
        return packetParser.parseLayout(json);
    }

    /**
     * Each inner array becomes one chain. The first chain that fails to parse stops loading and
     * returns false, but chains added before it stay in the list.
     */
    public final boolean loadDecodeChains(JSONArray array) throws JSONException {
        boolean result = true;

        for (int i = 0, size = array.length(); i < size; i++) {
            JSONArray arrayFields = array.getJSONArray(i);
            ArrayList<BinaryField> transforms = parseTransforms(arrayFields);

            if (transforms == null) {
                result = false;
                break;
            }

            decodeChains.add(transforms);
        }

        return result;
    }

    /**
     * All or nothing: one unparsable field makes the whole chain null. An empty array gives an
     * empty, non-null chain.
     */
    private ArrayList<BinaryField> parseTransforms(JSONArray array) throws JSONException {
        ArrayList<BinaryField> transforms = new ArrayList<>();
        boolean result = true;

        for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject json = array.getJSONObject(i);
            BinaryField transform = parseTransform(json);

            if (transform == null) {
                result = false;
                break;
            }

            transforms.add(transform);
        }

        if (result == false) {
            transforms = null;
        }

        return transforms;
    }

    /**
     * Each Check is built here from "condition" and "selectIndex". A missing condition leaves a
     * null expression, and a missing selectIndex defaults to 0. A null entry returns false and
     * keeps the selectors already added.
     */
    public final boolean loadSelectors(JSONArray array) throws JSONException {
        boolean result = true;

        for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject node = array.getJSONObject(i);
            Check control = null;

            if (node != null) {
                Expression condition = null;
                if (node.has("condition")) {
                    condition = ConditionEvaluator.parseExpression(node.getJSONObject("condition"));
                }
                int selectIndex = node.has("selectIndex") ? node.getInt("selectIndex") : 0;
                control = new Check.Builder().setExpression(condition).setIndex(selectIndex).build();
            }

            if (control == null) {
                result = false;
                break;
            }

            selectors.add(control);
        }

        return result;
    }

    private Check parseSelector(JSONObject json) throws JSONException {
        return selectorParser.parseSelector(json);
    }

    /**
     * Same contract as loadDecodeChains: stop at the first chain that fails, return false, keep
     * earlier chains.
     */
    public final boolean loadMappingChains(JSONArray array) throws JSONException {
        boolean result = true;

        for (int i = 0, size = array.length(); i < size; i++) {
            JSONArray arrayFields = array.getJSONArray(i);
            ArrayList<BinaryField> fields = parseTransformChain(arrayFields);

            if (fields == null) {
                result = false;
                break;
            }

            mappingChains.add(fields);
        }

        return result;
    }

    private ArrayList<BinaryField> parseTransformChain(JSONArray array) throws JSONException {
        ArrayList<BinaryField> fields = new ArrayList<>();
        boolean result = true;

        for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject json = array.getJSONObject(i);
            BinaryField transform = parseTransform(json);

            if (transform == null) {
                result = false;
                break;
            }

            fields.add(transform);
        }

        if (result == false) {
            fields = null;
        }

        return fields;
    }

    private BinaryField parseTransform(JSONObject json) throws JSONException {
        return transformParser.parseField(json);
    }

    /**
     * On the first call the caller's array itself becomes the buffer, with no copy. Later calls
     * concatenate: a 10-byte buffer plus a 4-byte read gives a 14-byte array with the new bytes
     * starting at index 10.
     */
    private synchronized void appendBuffer(byte[] bs) {
        if (buffer == null) {
            buffer = bs;
        } else {
            if ((buffer == null) || (buffer.length < 0)) {
                return;
            }

            int s1 = buffer.length;
            int s2 = bs.length;
            int size = s1 + s2;
            byte[] dest = new byte[size];

            System.arraycopy(buffer, 0, dest, 0, s1);
            System.arraycopy(bs, 0, dest, buffer.length, s2);
            buffer = dest;
        }
    }

    private synchronized byte[] getBuffer() {
        return buffer;
    }

    /**
     * Any buffer over 50000 bytes is dropped entirely. For example, 50001 pending bytes become
     * null, so the next append starts a fresh buffer and never grows without limit.
     */
    public final synchronized void setBuffer(byte[] fields) {
        this.buffer = fields;

        if ((buffer != null) && (buffer.length > 50000)) {
            buffer = null;
        }
    }

    /**
     *
     * read된 데이터를 파싱하는 매소드.
     *
     * @param bytes 소켓으로부터 read한 데이터 바이트단위 배열
     * @param socketListener 리시브 결과 리스너
     */
    public final JSONObject receive(byte[] bytes, RequestInfo.SocketListener socketListener) {
        // Appending first means parsing sees all pending bytes, including partial frames left by
        // earlier reads, not just this read.
        appendBuffer(bytes);
        bytes = getBuffer();
        boolean extracted = false;

        for (int i = 0; i < packets.size(); i++) {
            try {
                Query packet = packets.get(i);
                // A null or empty result means this layout found no frame in the buffer, and the
                // loop tries the next layout.
                byte[] packetBytes = packetParser.extract(packet, bytes);

                if (packetBytes != null && packetBytes.length > 0) {
                    extracted = true;
                    byte[] buffer;
                    try {
                        buffer = decodeWithChains(packetBytes);
                    } catch (Exception ex) {
                        MXPReportHandler.getInstance().reportThrowable(ex);
                        LogUtil.log("MSocketReceiveManager", ex);

                        // A decode failure on any layout but the last is rethrown, so the outer
                        // catch logs it and the loop moves to the next layout. On the last layout
                        // the listener receives code -3, and selectors then run on a null buffer.
                        if (i != packets.size() - 1) {
                            throw ex;

                        } else {
                            buffer = null;
                            try {
                                JSONObject jo = new JSONObject();
                                jo.put("code", -3);
                                jo.put("message", "unable to parse the received data");
                                socketListener.onJsonReceived(jo);

                                MxpLogger.getInstance().debug("parsing error " + ByteUtils.toHex(packetBytes, null));
                            } catch (JSONException e) {
                                LogUtil.log("MSocketReceiveManager", e);
                            }
                        }
                    }

                    JSONObject result;
                    try {
                        result = applySelectors(buffer);
                    } catch (Exception ex) {
                        MXPReportHandler.getInstance().reportThrowable(ex);
                        LogUtil.log("MSocketReceiveManager", ex);
                        throw ex;
                    }

                    if (result != null) {

                        // On a match, the handled bytes are cut from the front. For example, a
                        // 30-byte buffer with consumedBytes 12 becomes an 18-byte buffer starting
                        // at old index 12. The counter is reset to 0 so the next frame is not
                        // trimmed by a stale count.
                        byte[] fields = new byte[getBuffer().length - SplitterParser.consumedBytes];
                        System.arraycopy(getBuffer(), SplitterParser.consumedBytes, fields, 0, getBuffer().length - SplitterParser.consumedBytes);

                        setBuffer(fields);
                        SplitterParser.setConsumedBytes(0);

                        return result;
                    }

                    // Only the last layout reports a mapping failure to the listener. Earlier
                    // layouts reach the trim below silently.
                    if (i == packets.size() - 1) {
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("code", -3);
                            jo.put("message", "unable to parse the received data");
                            socketListener.onJsonReceived(jo);
                            MxpLogger.getInstance().debug("mapping error " + ByteUtils.toHex(packetBytes, null));
                        } catch (JSONException e) {
                            LogUtil.log("MSocketReceiveManager", e);
                        }
                    }

                    // remove packet from buffer
                    byte[] fields = new byte[getBuffer().length - SplitterParser.consumedBytes];
                    System.arraycopy(getBuffer(), SplitterParser.consumedBytes, fields, 0, getBuffer().length - SplitterParser.consumedBytes);
                    bytes = getBuffer();

                    setBuffer(fields);
                    SplitterParser.setConsumedBytes(0);
                    return null;
                }
            } catch (DataFormatException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (IOException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
                LogUtil.log("MSocketReceiveManager", e);
            } catch (ArrayIndexOutOfBoundsException ex) {
                MXPReportHandler.getInstance().reportThrowable(ex);
                LogUtil.log("MSocketReceiveManager", ex);
            } catch (NumberFormatException ex) {
                MXPReportHandler.getInstance().reportThrowable(ex);
                LogUtil.log("MSocketReceiveManager", ex);
            } catch (Exception ex) {
                // Any failure on one layout is reported and logged, then the loop moves on to the
                // next layout. When every layout fails, null is returned and the extracted frame
                // is dropped from the buffer before the next read.
                MXPReportHandler.getInstance().reportThrowable(ex);
                LogUtil.log("MSocketReceiveManager", ex);
            }
        }

        // Reached when every layout either found no frame or threw. If some layout did extract a
        // frame and a consumed count was recorded, those bytes are still removed, so a frame that
        // cannot be handled is not parsed again on every read.
        if (extracted && SplitterParser.consumedBytes > 0) {
            byte[] fields = new byte[getBuffer().length - SplitterParser.consumedBytes];
            System.arraycopy(getBuffer(), SplitterParser.consumedBytes, fields, 0, getBuffer().length - SplitterParser.consumedBytes);

            setBuffer(fields);
            SplitterParser.setConsumedBytes(0);
        }

        return null;
    }

    /**
     * Chains are tried in list order, and fields within each chain in order. A null result, or one
     * equal to the input, counts as no change. When nothing changes the data, including when there
     * are no chains, the input is returned as is.
     */
    private byte[] decodeWithChains(byte[] bytes) throws DataFormatException, IOException, JSONException {
        for (ArrayList<BinaryField> transforms : decodeChains) {
            for (BinaryField transform : transforms) {
                // 각 변환은 원본 데이터에 적용되며, 데이터를 바꾼 첫 결과를 반환한다.
                byte[] buffer = transformParser.decodeField(transform, bytes);
                int transformCase;

                if ((bytes != null) && (buffer != null)) {
                    transformCase = Arrays.equals(buffer, bytes) ? 0 : 1;
                } else {
                    transformCase = 0;
                }

                if (transformCase == 1) {
                    return buffer;
                }
            }
        }

        return bytes;
    }

    /**
     * Every selector is tried against all mapping chains, and the first non-null JSON wins. With
     * no selectors, or none matching, the result is null, which receive treats as a mapping
     * failure.
     */
    private JSONObject applySelectors(byte[] bytes) throws JSONException, DataFormatException, IOException {
        JSONObject jo = null;

        for (Check control : selectors) {
            jo = selectorParser.decodeMessage(control, mappingChains, bytes);
            if (jo != null) {
                break;
            }
        }

        return jo;
    }
}
