/*
 * Shows the result of a barcode scan: the decoded text and a preview of the captured image, both
 * read from the launching intent. When the views are ready, one method sizes the preview and both
 * text fields from the window width. Another fills them, decoding the image file at a reduced
 * sample size so it fits a square of 90% of the window width. The upload button handler has an
 * empty body.
 */
package com.dalbedor.frontline.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.util.SystemUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.scanresults_activity)
public class ScanResultsActivity extends BaseActivity {

	@ViewById
	TextView codeIdentifiedField;
	@ViewById
	ImageView btnUpload;
	@ViewById(R.id.preview)
	ImageView previewImageView;
	@ViewById
	TextView barcodeField;

	@Click(R.id.btnUpload)
	public void btnUploadOnClick(View v) {
	}

	/*
	 * Uses width values for every view so can be different on different devices.
	 */
	@AfterViews
	protected void setImageSize() {

		// Worked example: a window width of 1080 gives a width and height of (1080*9)/10 = 972 and
		// margins of 1080/20 = 54. The multiplication runs before the division, so the 9/10 is
		// never truncated to zero.
		int width = SystemUtil.getWindowWidth(this);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)previewImageView.getLayoutParams();
		params.width = width * 9/10;
		params.height = width * 9/10;
		params.leftMargin = width/20;
		params.topMargin = width/20;
		previewImageView.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)codeIdentifiedField.getLayoutParams();
		params1.width = width * 9/10;
		params1.leftMargin = width/20;
		codeIdentifiedField.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)barcodeField.getLayoutParams();
		params2.width = width * 9/10;
		params2.leftMargin = width/20;
		barcodeField.setLayoutParams(params2);
	}


	@AfterViews
	protected void setBarcodeImageAndText() {
		Intent intent = getIntent();
		String barcode = intent.getStringExtra("BarcodeTextExtra");
		barcodeField.setText(barcode);
		Uri mUri = intent.getParcelableExtra("BarcodeImageURIExtra");
		// getPath turns the passed URI into a file path for BitmapFactory. If decoding yields
		// null, the preview keeps whatever the layout gave it.
		Bitmap barcodeImage = decodeBitmap(mUri.getPath());	
		if (barcodeImage != null) {
			previewImageView.setImageBitmap(barcodeImage);
		}	
	}

	private Bitmap decodeBitmap(String path) {
		// The target box is the same square that setImageSize gives the preview, so the decoded
		// image matches the view.
		int dw = SystemUtil.getWindowWidth(this) * 9/10;
		int dh = dw;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight; no pixels are allocated.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bmOptions);
		int photoHeight = bmOptions.outHeight;
		int photoWidth = bmOptions.outWidth;

		// Determine how much to scale down the image
		int scaleHeight = (int) Math.ceil((float)photoHeight/(float)dh);
		int scaleWidth = (int) Math.ceil((float)photoWidth/(float)dw);

		// Decode the image file into a Bitmap sized to fill the view
		if(scaleHeight > 1 && scaleWidth > 1) {
			if(scaleHeight > scaleWidth) {
				bmOptions.inSampleSize = scaleHeight; 
			}
			else {
				bmOptions.inSampleSize = scaleWidth;    
			}
		}
		bmOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);

		return bitmap;
	}	

}
