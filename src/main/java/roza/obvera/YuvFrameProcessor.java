/*
 * Turns camera frames written to a RenderScript input surface into scaled bitmaps and can also run
 * a motion-measurement script on each frame. Each frame is converted from YUV to RGBA at input
 * size and resized bicubically into an allocation backed by outputBitmap. While a timing listener
 * is set, the frame then goes through the denoise script, whose one-float result is passed on when
 * it is positive. The constructor builds all allocations and scripts; release destroys them
 * together with every RenderScript context.
 */
package roza.obvera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

import app.obvera.util.BillingDiagnostics;

public class YuvFrameProcessor implements Allocation.OnBufferAvailableListener {
    private Allocation yuvInput;
    private Allocation rgbaInput;
    private Allocation outputAllocation;
    private YuvToRgbScript colorConverter;
    private ScriptIntrinsicResize resizer;
    private RenderScript renderScript;
    private DenoiseScript denoiser;
    private Bitmap outputBitmap;

    private FrameListener frameListener = null;
    private TimingListener timingListener;

    public interface FrameListener {
        void onFrame(final Bitmap scaledBitmap);
    }
    public interface TimingListener {
        void onTiming(final float msTime);
    }

    public void release(){
        colorConverter.destroy();
        resizer.destroy();
        outputAllocation.destroy();
        rgbaInput.destroy();
        yuvInput.destroy();
        denoiser.destroy();

        // releaseAllContexts destroys every RenderScript context in the process, not only this
        // one.
        RenderScript.releaseAllContexts();
    }

    public Surface getInputSurface(){
        // The camera writes into this surface, and each queued frame triggers onBufferAvailable.
        return yuvInput.getSurface();
    }

    private void setup(final Context ctx, final Size inputSize, final Size outputSize) {
        renderScript = RenderScript.create(ctx, RenderScript.ContextType.NORMAL,
                RenderScript.CREATE_FLAG_LOW_LATENCY);

        Type.Builder yuvType = new Type.Builder(renderScript, Element.YUV(renderScript))
                .setX(inputSize.getWidth())
                .setY(inputSize.getHeight())
                .setYuvFormat(ImageFormat.YUV_420_888);
        yuvInput = Allocation.createTyped(renderScript, yuvType.create(),
                Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_INPUT);

        Type rgbType = Type.createXY(renderScript, Element.RGBA_8888(renderScript),
                inputSize.getWidth(), inputSize.getHeight());
        rgbaInput = Allocation.createTyped(renderScript, rgbType,
                Allocation.USAGE_SCRIPT);

        // The larger ratio makes the output cover the requested size in both dimensions and keeps
        // the aspect ratio. For a 1280x720 input and a 360x360 output the ratios are 0.28125 and
        // 0.5, so scale is 0.5 and the bitmap is 640x360.
        float scale = Math.max((float)outputSize.getWidth()/inputSize.getWidth(),
                (float)outputSize.getHeight()/inputSize.getHeight());

        outputBitmap = Bitmap.createBitmap((int)(inputSize.getWidth()*scale),
                (int)(inputSize.getHeight()*scale), Bitmap.Config.ARGB_8888);

        // The resize writes into this allocation, and the same bitmap object is passed to the
        // frame listener on every frame.
        outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);


        resizer = ScriptIntrinsicResize.create(renderScript);
        resizer.setInput(rgbaInput);

        colorConverter = new YuvToRgbScript(renderScript);
        colorConverter.setInput(yuvInput);

        denoiser = new DenoiseScript(renderScript);

        // A single zeroed float receives the script's result; onBufferAvailable reads it back
        // after each process call.
        Allocation progress = Allocation.createSized(renderScript,
                Element.F32(renderScript), 1);
        float[] p = {0};
        progress.copyFrom(p);
        denoiser.bindResult(progress);

        // Registered last, once every allocation and script exists.
        yuvInput.setOnBufferAvailableListener(this);

    }

    public YuvFrameProcessor(final Context ctx, final Size inputSize, final Size outputSize, FrameListener listener){
        frameListener = listener;
        setup(ctx, inputSize, outputSize);
    }

    public void stopMotionDetection(){
        // Only clears the listener; onBufferAvailable then skips the denoise step.
        timingListener = null;
    }

    public void startMotionDetection(final int level, TimingListener timingListener){
        if(renderScript != null) {
            // Levels 0 to 2 select a pair, and any other value uses 0.15 and 0.005, the same as
            // level 1. Without a RenderScript context the call does nothing.
            float[] levels = {0.2f, 0.15f, 0.07f};
            float[] thresholds = {0.008f, 0.005f, 0.0025f};
            float lvl = 0.15f;
            float thr = 0.005f;

            if (level >= 0 && level < 3) {
                lvl = levels[level];
                thr = thresholds[level];
            }

            denoiser.configure(outputAllocation, lvl, thr);
            this.timingListener = timingListener;
        }
    }

    @Override
    public void onBufferAvailable(Allocation allocation) {
            // With no frame listener the buffer is not received at all.
            if (frameListener == null)
                return;

            // ioReceive latches the newest frame into yuvInput before the conversion reads it.
            allocation.ioReceive();

            colorConverter.convert(rgbaInput);

            BillingDiagnostics.logTrace("bench onBufferAvailable start1");

            resizer.forEach_bicubic(outputAllocation);

            if(timingListener !=null ) {
                denoiser.process(outputAllocation);

                float[] r = new float[1];
                denoiser.getResult().copyTo(r);

                // Results of zero or below are not reported.
                if (r[0] > 0) {
                    try{
                        timingListener.onTiming(r[0]);
                    }catch (NullPointerException ex){
                        ex.printStackTrace();
                    }
                }
            }
            frameListener.onFrame(outputBitmap);
    }
}
