// Stand-in for CameraX's ImageAnalysis use case, built into the app under another name.
package unnamed;

import java.util.concurrent.Executor;

public final class ImageAnalysis {
    Executor executor;
    ResultCallback analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
    }

    public void setAnalyzer(Executor executor, ResultCallback analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }
}
