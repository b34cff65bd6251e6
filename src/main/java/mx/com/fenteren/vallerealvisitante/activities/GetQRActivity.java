/*
 * Reads the access code that QRMessageActivity puts in the intent and encodes it with ZXing into a
 * square QR bit matrix. It then copies that matrix pixel by pixel into a bitmap and shows the
 * bitmap in the layout's image view. If encoding throws a WriterException, the image view is left
 * unset and a retry toast is shown instead.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;

/**
 * Shows the access code from QRMessageActivity as a QR image for the gate.
 */
public class GetQRActivity extends BaseUtility {

    /**
     * Side length in pixels for both the encoded matrix and the bitmap, so the loops below can
     * index both with the same x and y.
     */
    private static final int size = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_qr);

        String accessCode = getIntent().getStringExtra(QRMessageActivity.VISITORQR);

        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(accessCode, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // Set modules become black and clear ones white; with size 600 the nested
                    // loops write 600 × 600 = 360,000 pixels.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.imageQR)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
            Toast.makeText(this, "Ocurrió un error al generar el QR. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
        }
    }
}
