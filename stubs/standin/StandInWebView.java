package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the WebView's rendering, which Robolectric's WebView lacks: capturePicture gives
 * null there. This one draws the text of the loaded page (the HTML given to loadData, or the page
 * read from the loaded URL) as plain black lines on a white picture 600 pixels wide, one line per
 * block of text between tags. Tests use it with @Config(shadows = StandInWebView.class).
 */
@Implements(WebView.class)
public class StandInWebView extends ShadowWebView {
	public static final int WIDTH = 600, LINE_HEIGHT = 20;

	@Implementation
	protected Picture capturePicture() {
		List<String> lines = new ArrayList<String>();
		for (String line : html().split("<[^>]*>"))
			if (line.trim().length() > 0)
				lines.add(line.trim());
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(WIDTH, LINE_HEIGHT * (lines.size() + 1));
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(LINE_HEIGHT - 4);
		for (int i = 0; i < lines.size(); i++)
			canvas.drawText(lines.get(i), 10, LINE_HEIGHT * (i + 1), paint);
		picture.endRecording();
		return picture;
	}

	String html() {
		if (getLastLoadData() != null)
			return getLastLoadData().data;
		try (InputStream is = new URL(getLastLoadedUrl()).openStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = is.read(b)) > 0; )
				buf.write(b, 0, n);
			return buf.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
