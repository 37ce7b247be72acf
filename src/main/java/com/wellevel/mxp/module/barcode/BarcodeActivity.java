/*
 * One activity serves two requests, chosen by the intent's action. An ENCODE intent writes an
 * image file and finishes before any screen is built. Any other intent builds a scan screen, and
 * while the activity is resumed a main-thread handler polls camera frames. Each frame is shown in
 * the preview and decoded, and the first result found is returned to the caller and ends the
 * activity. scanProperty is read once in onCreate and sets the header, the footer, the frame
 * colour and whether the result is also copied to the clipboard.
 */
package com.wellevel.mxp.module.barcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.solvador.log.LogUtil;
import com.wellevel.mxp.module.barcode.bridge.model.MessageProperty;
import com.wellevel.mxp.module.barcode.bridge.model.ScanProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The app's own scanner and encoder, which BBarcode and MBarcode start with the zxing SCAN and
 * ENCODE actions. SCAN decodes what the camera sees and answers SCAN_RESULT and
 * SCAN_RESULT_FORMAT; its screen shows the header and footer of a runScanner call. ENCODE draws
 * ENCODE_DATA as a CODE_128 barcode (ENCODE_FORMAT) or a QR code (ENCODE_TYPE TEXT_TYPE), saves it
 * as FILE_NAME.png in the app's barcode folder and answers its path as ENCODE_RESULT.
 */
public class BarcodeActivity extends Activity {

    /**
     * Compared with the intent's action in onCreate, and only an exact match selects encoding
     * instead of scanning.
     */
    private static final String ENCODE = "com.google.zxing.client.android.ENCODE";
    /**
     * Wait between two tries after a frame with no code, so at most about five frames a second are
     * decoded.
     */
    private static final long FRAME_INTERVAL_MS = 200;

    /**
     * Bound to the main looper, so scanFrame runs on the UI thread and may set the preview's
     * bitmap directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView preview;
    /**
     * Stays null when the intent has no "scanProperty" extra, and every reader checks for that.
     */
    private ScanProperty scanProperty;

    /**
     * The poll posts itself again only when no code was found, so the first decode ends the loop
     * and answerScan finishes the activity.
     */
    private final Runnable scanFrame = new Runnable() {
        @Override
        public void run() {
            Bitmap frame = CameraFrames.take();
            // A null frame is handled like a frame with no code, and the poll is simply retried
            // after the interval.
            Result result = frame == null ? null : decode(frame);
            if (frame != null) {
                preview.setImageBitmap(frame);
            }
            if (result != null) {
                answerScan(result);
            } else {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ENCODE.equals(getIntent().getAction())) {
            encode();
            // The result was already set inside encode, and finish hands it back. The return keeps
            // the scan screen from being built.
            finish();
            return;
        }
        scanProperty = (ScanProperty) getIntent().getSerializableExtra("scanProperty");
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.BLACK);
        addMessage(screen, scanProperty == null ? null : scanProperty.getHeader());
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // An empty string stands for "no colour" here, so a missing property, missing content or
        // empty colour all fall back to DKGRAY. Color.parseColor is reached only for a non-empty
        // value.
        String frameColor = scanProperty == null || scanProperty.getContent() == null ? "" : scanProperty.getContent().getFrameColor();
        preview.setBackgroundColor(frameColor == null || frameColor.isEmpty() ? Color.DKGRAY : Color.parseColor(frameColor));
        preview.setPadding(8, 8, 8, 8);
        // Height 0 with weight 1 gives the preview all the height the header and footer text rows
        // leave over.
        screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addMessage(screen, scanProperty == null ? null : scanProperty.getFooter());
        setContentView(screen);
    }

    /**
     * A null or empty message adds no row at all. The colour falls back to white, the size is
     * applied only when positive, and the margin becomes top and bottom padding.
     */
    private void addMessage(LinearLayout screen, MessageProperty message) {
        if (message == null || message.getText() == null || message.getText().isEmpty()) {
            return;
        }
        TextView text = new TextView(this);
        text.setText(message.getText());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(message.getColor() == null || message.getColor().isEmpty() ? Color.WHITE : Color.parseColor(message.getColor()));
        if (message.getSize() > 0) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, message.getSize());
        }
        text.setPadding(0, message.getMargin(), 0, message.getMargin());
        screen.addView(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts again on every resume, paired with the removal in onPause, so only one
        // poll is queued at a time.
        handler.post(scanFrame);
    }

    @Override
    protected void onPause() {
        // The queued poll is dropped before the activity pauses, so no frame is decoded while it
        // is paused.
        handler.removeCallbacks(scanFrame);
        super.onPause();
    }

    private Result decode(Bitmap frame) {
        // The pixels are copied row by row, with the stride equal to the width, into one ARGB
        // array for RGBLuminanceSource. For example, a 640×480 frame gives 307200 ints.
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // ONE_D_MODE limits decoding to nine linear formats and QR_CODE_MODE to QR only. Any other
        // mode, or none, sets no format list, so the reader tries every format it supports.
        String mode = getIntent().getStringExtra("SCAN_MODE");
        if ("ONE_D_MODE".equals(mode)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR));
        } else if ("QR_CODE_MODE".equals(mode)) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))), hints);
        } catch (NotFoundException noCodeInThisFrame) {
            return null;
        }
    }

    /**
     * The text goes to the clipboard only when scanProperty asks for it. The caller gets the text
     * and the format's enum name, such as "QR_CODE".
     */
    private void answerScan(Result result) {
        if (scanProperty != null && scanProperty.isUseClipboard()) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("barcode", result.getText()));
        }
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText())
                .putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name()));
        finish();
    }

    private void encode() {
        String data = getIntent().getStringExtra("ENCODE_DATA");
        String fileName = getIntent().getStringExtra("FILE_NAME");
        // If the data or the file name is missing or empty, the request is cancelled before
        // anything is written.
        if (data == null || data.isEmpty() || fileName == null || fileName.isEmpty()) {
            setResult(RESULT_CANCELED);
            return;
        }
        // Only the exact text "CODE_128" selects a linear barcode; any other value, or none, gives
        // a QR code.
        boolean oneD = BarcodeFormat.CODE_128.name().equals(getIntent().getStringExtra("ENCODE_FORMAT"));
        File folder = new File(getExternalFilesDir(null), "barcode");
        File image = new File(folder, fileName + ".png");
        try {
            // The image must resolve inside the barcode folder. A FILE_NAME of "../x" resolves to
            // x.png in the parent folder and is cancelled. The trailing separator also rejects a
            // sibling folder whose name begins with "barcode".
            if (!image.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                setResult(RESULT_CANCELED);
                return;
            }
            // 600×200 is requested for CODE_128 and 400×400 for QR. The bitmap is then sized from
            // the matrix, not from these numbers.
            BitMatrix matrix = new MultiFormatWriter().encode(data, oneD ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE,
                    oneD ? 600 : 400, oneD ? 200 : 400);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException when the stream opens.
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(image)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().putExtra("ENCODE_RESULT", image.getAbsolutePath()));
        } catch (WriterException | IOException | IllegalArgumentException e) {
            LogUtil.log("BarcodeActivity", e);
            setResult(RESULT_CANCELED);
        }
    }
}
