/* Stand-in for the barcode decoder SDK: plain replacement with only the members this app calls. Decoding is done by ZXing. */
package com.etao.kaka.decode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class KakaDecode {
	private KakaDecode() {
	}

	/**
	 * Looks for a QR code in the whole bitmap. Returns null when none is found or it cannot be
	 * read.
	 */
	public static DecodeResult codeDecodePictureWithQr(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new QRCodeReader().decode(image, hints);
			DecodeResult decodeResult = new DecodeResult();
			decodeResult.strCode = result.getText();
			return decodeResult;
		} catch (ReaderException e) {
			return null;
		}
	}
}
