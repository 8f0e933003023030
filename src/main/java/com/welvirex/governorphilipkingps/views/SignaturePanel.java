/*
 * Collects a handwritten signature and, when Save is pressed, scales it to 800 pixels wide while
 * keeping its aspect ratio. It returns the result to the caller as a Base64 JPEG string in the
 * encodedImage extra; Clear wipes the pad.
 */
package com.welvirex.governorphilipkingps.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.welvirex.governorphilipkingps.R;
import com.welvirex.governorphilipkingps.views.util.SystemUiHider;

import java.io.ByteArrayOutputStream;

public class SignaturePanel extends Activity {

	public static final String EXTRA_DELEGATE = "au.com.welvirex.welvirex.DELEGATE";

	private SystemUiHider mSystemUiHider;

	private SignaturePad signaturePad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signature_panel);

		signaturePad = findViewById(R.id.signature_pad);
	}

	private void savesignature() {
		Bitmap image = signaturePad.getSignatureBitmap();
		
		int imagewidth = image.getWidth();
		int imageheight = image.getHeight();
		
		int newwidth = 800;
		
		// Keeps the aspect ratio: a 400x200 drawing gives a factor of 2.0 and a new height of 400,
		// while a 1600x900 one gives 0.5 and 450.
		float resizefactor = ((float) newwidth / imagewidth);
		
		int newheight = (int) (imageheight * resizefactor);
		
		// Scaling is skipped when the width is zero or the computed height truncates to zero, and
		// the unscaled bitmap is encoded instead.
		if(imagewidth > 0 && newheight > 0) {
			image = Bitmap.createScaledBitmap(image, newwidth, newheight, false);
		}
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		image.compress(Bitmap.CompressFormat.JPEG, 80,byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();

		String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
		
		Intent newIntent = new Intent();
        newIntent.putExtra("encodedImage", encoded);
        // onSaveButtonClicked calls this before finish, so the result is set by the time the
        // activity closes.
        setResult(RESULT_OK, newIntent);
	}

	public void onClearButtonClicked(View view) {
		signaturePad.clear();
	}

	public void onSaveButtonClicked(View view) {
		savesignature();
		finish();
	}

	public interface SignaturePanel_Delegate {
		public void SignaturePanel_onSave(String encodedImage);
	}

}
