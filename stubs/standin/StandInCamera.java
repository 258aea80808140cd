package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * STAND-IN for the camera's sensor, which Robolectric's camera lacks: its pictures are empty. This
 * camera has a 4000 x 3000 sensor, and takePicture delivers a JPEG of the picture size the app set,
 * showing what it is pointed at: a sheet of light gray paper with black lines of writing across its
 * middle. Like a device's camera, it refuses a preview size that it does not list. Tests use it
 * with @Config(shadows = StandInCamera.class).
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
	public static final int SENSOR_WIDTH = 4000, SENSOR_HEIGHT = 3000;

	@RealObject Camera realCamera;
	boolean _bSensorSet;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!_bSensorSet) {
			parameters.setPictureSize(SENSOR_WIDTH, SENSOR_HEIGHT);
			_bSensorSet = true;
		}
		return parameters;
	}

	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()))
			throw new RuntimeException("setParameters failed");
		super.setParameters(parameters);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap page = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.rgb(200, 200, 200));
		Paint ink = new Paint();
		ink.setColor(Color.BLACK);
		Canvas canvas = new Canvas(page);
		for (int y = size.height / 4; y < size.height * 3 / 4; y += size.height / 10)
			canvas.drawRect(size.width / 10, y, size.width * 9 / 10, y + size.height / 40, ink);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		page.compress(Bitmap.CompressFormat.JPEG, 90, os);
		if (shutter != null)
			shutter.onShutter();
		jpeg.onPictureTaken(os.toByteArray(), realCamera);
	}
}
