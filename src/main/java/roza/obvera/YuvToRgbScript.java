/*
 * Wraps RenderScript's YUV-to-RGB intrinsic with four unsigned bytes per output pixel. setInput
 * must bind the YUV allocation before convert fills the RGBA one, and destroy frees the intrinsic.
 */
package roza.obvera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

/**
 * Converts the camera's YUV frames to RGBA.
 */
public class YuvToRgbScript {
	private final ScriptIntrinsicYuvToRGB script;

	public YuvToRgbScript(RenderScript renderScript) {
		script = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
	}

	public void setInput(Allocation yuv) {
		script.setInput(yuv);
	}

	public void convert(Allocation rgba) {
		script.forEach(rgba);
	}

	public void destroy() {
		script.destroy();
	}
}
