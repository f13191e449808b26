/*
 * Adapter that waits for an analyzer input to be attached. It then packs its stored analyzer,
 * input and output images, rotation matrix, crop rectangle and callback, together with that input,
 * into one AnalyzeImageTask and hands the task to the stored executor.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisAbstractAnalyzer;
import androidx.camera.core.ImageProxy;

import java.util.concurrent.Executor;

public final class ImageAnalyzerWrapper implements ImageAnalysisApi.Analyzer {
    public final ImageAnalysisAbstractAnalyzer analyzer;
    public final Executor executor;
    public final ImageProxy inputImage;
    public final Matrix rotationMatrix;
    public final ImageProxy outputImage;
    public final Rect cropRect;
    public final ImageAnalysis.Analyzer callback;

    public ImageAnalyzerWrapper(ImageAnalysisAbstractAnalyzer analyzer, Executor executor, ImageProxy inputImage, Matrix rotationMatrix, ImageProxy outputImage, Rect cropRect, ImageAnalysis.Analyzer callback) {
        this.analyzer = analyzer;
        this.executor = executor;
        this.inputImage = inputImage;
        this.rotationMatrix = rotationMatrix;
        this.outputImage = outputImage;
        this.cropRect = cropRect;
        this.callback = callback;
    }

    @Override // unnamed.ImageAnalysisApi.Analyzer
    public final String attach(ImageAnalysisApi.AnalyzerInput input) {
        AnalyzeImageTask task = new AnalyzeImageTask(analyzer, inputImage, rotationMatrix, outputImage, cropRect, callback, input);
        // attach returns as soon as the task is submitted; whether the task has already run
        // depends on the executor. The returned string is a fixed label, not an analysis result.
        this.executor.execute(task);
        return "analyzeImage";
    }
}
