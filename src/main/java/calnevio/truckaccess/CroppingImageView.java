/*
 * Shows a photo, finds a document's four corners in it with OpenCV on a background task, lets the
 * user drag those corners on a translucent overlay with a magnifier, and warps the marked region
 * into an upright image of a fixed aspect ratio. setSourceImageURI must run first, because it
 * loads the same file twice: as a BGR Mat for detection and cropping, and as a Bitmap for display
 * and the magnifier. Corners move between the parts as fractions of the image (0 to 1). Detection
 * produces them, CropOverlay turns them into view pixels using the image matrix that syncOverlay
 * reads, and cropToFormat scales them back to Mat pixels. Because only fractions are shared, the
 * Mat and the Bitmap need not have the same resolution. crop hides the overlay, and refreshImage
 * brings back the original bitmap and the overlay.
 */
package calnevio.truckaccess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Registers itself as its own touch listener, so every touch on the view reaches the overlay.
 */
public class CroppingImageView extends ImageView implements View.OnTouchListener {

    /**
     * Full-resolution image in OpenCV's BGR channel order, read by detection and by cropToFormat;
     * a crop never replaces it, so it stays the original.
     */
    private Mat sourceMat;
    /**
     * Decoded display bitmap; the magnifier samples it, and refreshImage puts it back after a crop
     * has replaced the view's image.
     */
    private Bitmap sourceBitmap;

    /**
     * Available output aspect ratios; formatIndex selects the one that toggleFormat changes and
     * cropToFormat uses.
     */
    private DocumentFormat[] formats;
    private int formatIndex;

    /**
     * Single overlay instance, created in init, that owns the four corners for the view's whole
     * lifetime.
     */
    private CropOverlay overlay;

    /**
     * Runs corner detection off the UI thread and hands four (x, y) fractions to applyResult on
     * the UI thread.
     */
    private class DetectionTask extends AsyncTask<Void, Void, double[][]> {

        /**
         * About 1/6, stored through a float; it sets both the 320-pixel working size and the
         * minimum contour area in selectLargestQuad.
         */
        private double DETECTION_AREA_FRACTION = (float) 1 / 6;

        protected double[][] detectQuad(Void... v) {
            // Fallback corners inset 10% from each edge, clockwise from top-left, returned
            // unchanged when no candidate scores.
            double[][] quad = new double[][]{
                    {0.1, 0.1},
                    {0.9, 0.1},
                    {0.9, 0.9},
                    {0.1, 0.9}
            };

            if (sourceMat != null || sourceBitmap != null) {
                // (int)(1600 × 1.2 / 6) gives 320, the length of the longer side of the working
                // copy.
                int detectionAreaWidth = (int)(1600 * 1.2 * DETECTION_AREA_FRACTION);
                Size detectionAreaSize = sourceMat.size();

                // Scales while keeping the aspect ratio: a 4000x3000 Mat becomes 320x240, and a
                // 3000x4000 one becomes 240x320.
                if (detectionAreaSize.width > detectionAreaSize.height) {
                    detectionAreaSize.height *= detectionAreaWidth / detectionAreaSize.width;
                    detectionAreaSize.width = detectionAreaWidth;
                }
                else {
                    detectionAreaSize.width *= detectionAreaWidth / detectionAreaSize.height;
                    detectionAreaSize.height = detectionAreaWidth;
                }

                Mat resizedMat = new Mat();
                // Every detector works on this shrunken copy, so the corners it finds are in the
                // copy's pixels and are divided by its size at the end.
                Imgproc.resize(sourceMat, resizedMat, detectionAreaSize);

                List<Mat> lChannels;
                Mat rChannel;
                Mat gChannel;
                Mat bChannel;
                List<Mat> lhsvChannels;
                Mat hChannel;
                Mat sChannel;
                Mat vChannel;
                Mat grayMat;

                // Channels are in BGR order
                lChannels = new ArrayList<>(3);
                Core.split(resizedMat, lChannels);
                bChannel = lChannels.get(0);
                gChannel = lChannels.get(1);
                rChannel = lChannels.get(2);

                // HSV_FULL spreads hue over 0–255 instead of 0–179, so the hue channel uses the
                // full 8-bit range like the other channels.
                Mat hsvMat = resizedMat.clone();
                Imgproc.cvtColor(hsvMat, hsvMat, Imgproc.COLOR_BGR2HSV_FULL);

                lhsvChannels = new ArrayList<>(3);
                Core.split(hsvMat, lhsvChannels);
                hChannel = lhsvChannels.get(0);
                sChannel = lhsvChannels.get(1);
                vChannel = lhsvChannels.get(2);

                ArrayList<String> algoUsed = new ArrayList<>();

                grayMat = resizedMat.clone();
                Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);

                MatOfPoint2f detectedQuad = null;
                double maxQuadScore = 0.0D;

                // The gray result is kept only with a positive score, and that score becomes the
                // bar each colour-channel candidate must strictly beat.
                detectedQuad = detectAdaptive(grayMat);
                if (detectedQuad != null) {
                    double score = scoreQuad(detectedQuad);
                    algoUsed.add("ADAPTIVE_GRAY|" + score);
                    if (score > 0) {
                        maxQuadScore = score;
                    }
                    else
                        detectedQuad = null;
                }

                // Blue, green, red, hue, saturation and value are tried in turn; on a tied score
                // the earlier result stays.
                MatOfPoint2f detectedQuadTmp = detectAdaptive(bChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_BLUE|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                detectedQuadTmp = detectAdaptive(gChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_GREEN|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                detectedQuadTmp = detectAdaptive(rChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_RED|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                detectedQuadTmp = detectAdaptive(hChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_HUE|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                detectedQuadTmp = detectAdaptive(sChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_SATURATION|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                detectedQuadTmp = detectAdaptive(vChannel);
                if (detectedQuadTmp != null) {
                    double tmpScore = scoreQuad(detectedQuadTmp);
                    algoUsed.add("ADAPTIVE_VALUE|" + tmpScore);
                    if (tmpScore > maxQuadScore) {
                        maxQuadScore = tmpScore;
                        detectedQuad = detectedQuadTmp;
                    }
                }

                // The fixed thresholds 100, 120, 140, 160 and 180 are tried only while nothing has
                // been found, so the first threshold that yields a quad ends this search.
                for (int threshold = 100; threshold < 190; threshold += 20) {
                    if (detectedQuad == null) {
                        detectedQuadTmp = detectSimple(grayMat, threshold);
                        if (detectedQuadTmp != null) {
                            double tmpScore = scoreQuad(detectedQuadTmp);
                            algoUsed.add("SIMPLE_GRAY_" + threshold + "|" + tmpScore);
                            if (tmpScore > maxQuadScore) {
                                maxQuadScore = tmpScore;
                                detectedQuad = detectedQuadTmp;
                            }
                        }
                    }
                }

                // Last resort, working on the value channel of a fresh HSV conversion; detectHsv
                // converts its argument in place, hence the clone.
                if (detectedQuad == null) {
                    detectedQuadTmp = detectHsv(resizedMat.clone());
                    if (detectedQuadTmp != null) {
                        double tmpScore = scoreQuad(detectedQuadTmp);
                        algoUsed.add("HSV_VALUE|" + tmpScore);
                        if (tmpScore > maxQuadScore)
                            detectedQuad = detectedQuadTmp;
                    }
                }

                // Joins every candidate as name|score with commas for the debug log, e.g.
                // ADAPTIVE_GRAY|1500.0,ADAPTIVE_BLUE|1320.5.
                String log = "";
                String prevStr = "";
                for (String str : algoUsed) {
                    log += prevStr;
                    log += str;
                    prevStr = ",";
                }
                Log.d("CROPPING_IMAGE_VIEW", "ALGO_USED=" + log);

                // Divides by the working size to get fractions: a corner at (160, 60) in a 320x240
                // copy becomes (0.5, 0.25). Corners keep approxPolyDP's order; getOrderedCorners
                // sorts them before any crop.
                if (detectedQuad != null) {
                    Point[] corners = detectedQuad.toArray();
                    for (int i = 0; i < 4; ++i) {
                        quad[i][0] = corners[i].x / detectionAreaSize.width;
                        quad[i][1] = corners[i].y / detectionAreaSize.height;
                    }
                }
            }

            return quad;
        }

        @Override
        protected double[][] doInBackground(Void... voids) {
            // Runs on AsyncTask's worker thread and reads sourceMat, so an image must be loaded
            // before detectDocument is called.
            return detectQuad(voids);
        }

        @Override
        protected void onPostExecute(double[][] pts) {
            // Runs on the UI thread, where the overlay and the view can be changed.
            applyResult(pts);
        }

        // Area weighted by how much of its bounding box the quad fills
        private double scoreQuad(MatOfPoint2f quad) {
            MatOfPoint contour = new MatOfPoint();
            // boundingRect takes integer points, hence the CV_32S copy of the float quad.
            quad.convertTo(contour, CvType.CV_32S);
            org.opencv.core.Rect boundingRect = Imgproc.boundingRect(contour);
            // Computes area × (area / box area)². A quad of area 6000 whose bounding box covers
            // 12000 scores 6000 × 0.5 × 0.5 = 1500, so slanted or irregular shapes lose to
            // box-like ones of similar size.
            return Imgproc.contourArea(quad) * (Imgproc.contourArea(quad) / boundingRect.area()) * (Imgproc.contourArea(quad) / boundingRect.area());
        }

        private MatOfPoint2f selectLargestQuad(List<MatOfPoint> contours) {
            // Contours of this area or less are skipped: (1/6) × 320000 × (1/6) ≈ 8889 px², about
            // 12% of a 320x240 working image.
            double maxQuadArea = DETECTION_AREA_FRACTION * 320000.0 * DETECTION_AREA_FRACTION;
            double maxQuadScore = 0.0D;
            MatOfPoint2f bestQuad = null;

            for (MatOfPoint contour : contours) {
                if (Imgproc.contourArea(contour) <= maxQuadArea)
                    continue;
                MatOfPoint2f approxCurve = new MatOfPoint2f(contour.toArray());
                MatOfPoint2f approxQuad = new MatOfPoint2f();
                // The starting tolerance is 2% of the closed contour's perimeter.
                double epsilon = Imgproc.arcLength(approxCurve, true) * 0.02;
                Imgproc.approxPolyDP(approxCurve, approxQuad, epsilon, true);
                // Loosen the approximation until at most four corners remain
                while (approxQuad.toArray().length > 4) {
                    epsilon *= 1.02;
                    Imgproc.approxPolyDP(approxCurve, approxQuad, epsilon, true);
                }

                // Shapes that collapse below four corners are dropped. Among four-cornered ones
                // the highest scoreQuad wins, and only a quad with a positive score can be
                // returned.
                if (approxQuad.toArray().length == 4) {
                    double quadScore = scoreQuad(approxQuad);
                    if (quadScore > maxQuadScore) {
                        bestQuad = approxQuad;
                        maxQuadScore = quadScore;
                    }
                }
            }

            return bestQuad;
        }

        private MatOfPoint2f detectSimple(Mat image, int th) {
            // Works on a copy so the shared gray Mat survives for the later detectors.
            image = image.clone();

            // bilateralFilter cannot write into its own input, so it reads a clone; the filter
            // smooths texture while keeping edges.
            Imgproc.bilateralFilter(image.clone(), image, 11, 17, 17);

            // Pixels above th become 255 and all others become 0.
            Imgproc.threshold(image.clone(), image, th, 255, Imgproc.THRESH_BINARY);

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat(image.rows(), image.cols(), image.type());
            // RETR_LIST returns every contour without nesting, so inner and outer outlines all
            // compete in selectLargestQuad.
            Imgproc.findContours(image, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            return selectLargestQuad(contours);
        }

        private MatOfPoint2f detectAdaptive(Mat image) {
            image = image.clone();

            // The blur kernel is about 1/25 of the width, forced odd as GaussianBlur requires: a
            // width of 320 gives 12, bumped to 13.
            int blockSize = (int)(image.size().width / 25);
            if (blockSize % 2 == 0)
                ++blockSize;
            Imgproc.GaussianBlur(image.clone(), image, new Size(blockSize, blockSize), 0);

            // The local threshold's neighbourhood is about 1/10 of the width and odd, as
            // adaptiveThreshold requires: 320 gives 33.
            int thresholdBlockSize = (int)(image.size().width / 10);
            if (thresholdBlockSize % 2 == 0)
                ++thresholdBlockSize;
            // Inverted, so darker-than-local pixels such as edges and lines become white
            // foreground; the constant 4 is subtracted from the local Gaussian mean.
            Imgproc.adaptiveThreshold(image, image, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, thresholdBlockSize, 4);

            // Closing bridges small gaps in the outlines, then opening removes specks; the kernel
            // side is width/50, about 6 px at a width of 320.
            Imgproc.morphologyEx(image, image, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(image.size().width / 50, image.size().width / 50)));
            Imgproc.morphologyEx(image, image, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(image.size().width / 50, image.size().width / 50)));

            // Edge thresholds around the mean intensity
            Scalar m = Core.mean(image);
            // With a mean of 60 the thresholds are 40 and 79; the clamp keeps both within 0–255.
            Imgproc.Canny(image, image, (int)Math.max(0, m.val[0] * 0.6699999999999999), (int)Math.min(255, m.val[0] * 1.33));

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat(image.rows(), image.cols(), image.type());
            // CHAIN_APPROX_NONE keeps every boundary pixel, which approxPolyDP reduces later.
            Imgproc.findContours(image, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
            return selectLargestQuad(contours);
        }

        private MatOfPoint2f detectHsv(Mat image) {
            // Converts the caller's Mat in place; the only caller passes a clone.
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2HSV_FULL);

            List<Mat> lhsvChannels = new ArrayList<>(3);
            Core.split(image, lhsvChannels);
            Mat vChannel = lhsvChannels.get(2);

            Imgproc.bilateralFilter(vChannel.clone(), vChannel, 9, 75, 75);

            // Uses a fixed 115-pixel neighbourhood without inversion, unlike detectAdaptive, which
            // scales its neighbourhood with the width.
            Imgproc.adaptiveThreshold(vChannel, vChannel, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 115, 4);

            Scalar m = Core.mean(vChannel);
            Imgproc.Canny(vChannel, vChannel, (int)Math.max(0, m.val[0] * 0.6699999999999999), (int)Math.min(255, m.val[0] * 1.33));

            List<MatOfPoint> contours = new ArrayList<>();
            Mat hierarchy = new Mat(vChannel.rows(), vChannel.cols(), vChannel.type());
            Imgproc.findContours(vChannel, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
            return selectLargestQuad(contours);
        }

        /**
         * Takes one (x, y) fraction pair per corner, in point order; pts must hold no more than
         * the overlay's four points.
         */
        protected void applyResult(double[][] pts) {
            super.onPostExecute(pts);

            for (int i = 0; i < pts.length; ++i) {
                // setScreenPosition stores the fraction and converts it to view pixels with the
                // current transform.
                CropOverlay.CropPoint p = overlay.getPoint(i);
                p.setScreenPosition(pts[i][0], pts[i][1]);
            }

            overlay.enable();

            // The listener is called unconditionally, so setOnDocumentFoundListener must be called
            // before detection finishes.
            listener.onDocumentFound();
        }
    }

    /**
     * Every constructor ends in init, so the formats, the touch routing and the overlay exist
     * however the view is created.
     */
    public CroppingImageView(Context ctx) {
        super(ctx);
        init(ctx);
    }
    public CroppingImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }
    public CroppingImageView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        init(ctx);
    }

    /**
     * Sets up the format list, the touch routing and the overlay, and schedules one syncOverlay
     * after the first layout pass.
     */
    private void init(Context ctx) {
        // The ratio is width divided by height, so the only format starts out portrait.
        formats = new DocumentFormat[] {
                new DocumentFormat("Ax", 0.7070707070707071)
        };
        formatIndex = 0;

        setOnTouchListener(this);
        overlay = new CropOverlay();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                syncOverlay();
                // Removes itself after the first call, so later size changes reach the overlay
                // through onMeasure.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

    }

    /**
     * Euclidean distance, used both in view pixels and in fraction space.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * The ratio is width over height: below 1 means portrait and above 1 means landscape.
     */
    public class DocumentFormat {
        private String name;
        private double ratio;

        DocumentFormat(String name, double ratio) {
            this.name = name;
            this.ratio = ratio;
        }

        public double getRatio() {
            return ratio;
        }

        public boolean isPortrait() {
            return ratio < 1;
        }

        public boolean isLandscape() {
            return ratio > 1;
        }

        public boolean isSquare() {
            return ratio == 1;
        }

        /**
         * Flips in place by inverting the ratio, so about 0.707 and 1.414 alternate; a square
         * ratio stays unchanged.
         */
        void toPortrait() {
            if (isLandscape())
                ratio = 1.0 / ratio;
        }

        void toLandscape() {
            if (isPortrait())
                ratio = 1.0 / ratio;
        }

        /**
         * Equal only when both the name and the exact double ratio match.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof DocumentFormat) {
                DocumentFormat fOther = (DocumentFormat)other;
                if (fOther.ratio == ratio && fOther.name.equals(name))
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A portrait format flips to landscape. A landscape or square one moves to the next format,
     * wrapping around, and that format is made portrait. With the single format the ratio goes
     * 0.707, 1.414, 0.707.
     */
    public void toggleFormat() {

        if (formats[formatIndex].isLandscape() || formats[formatIndex].isSquare()) {
            formatIndex++;
            if (formatIndex >= formats.length)
                formatIndex = 0;
            formats[formatIndex].toPortrait();
        }
        else
            formats[formatIndex].toLandscape();

    }

    public DocumentFormat getDocumentFormat() {
        return formats[formatIndex];
    }

    /**
     * Shows the original image again after a crop and lets the corners be edited again; the
     * corners keep their fractions.
     */
    public void refreshImage() {
        setImageBitmap(sourceBitmap);
        overlay.enable();
    }

    public void crop() {
        cropToFormat(false);
    }

    /**
     * Warps the quad marked on the overlay out of the full-resolution sourceMat into an upright
     * image of the current format and shows it; the overlay stays hidden until refreshImage.
     */
    public void cropToFormat(boolean autoFlip) {
        overlay.disable();

        Size size = sourceMat.size();

        List<Point> srcQuad = new ArrayList<>();
        // Corners come ordered top-left, top-right, bottom-right, bottom-left to match dstQuad,
        // and each fraction is scaled to Mat pixels.
        for (CropOverlay.CropPoint p : overlay.getOrderedCorners()) {
            srcQuad.add(new Point(p.getImageX() * size.width, p.getImageY() * size.height));
        }

        if (autoFlip) {
            // -1 marks each minimum as not yet set.
            double minX = -1;
            double maxX = 0;
            double minY = -1;
            double maxY = 0;
            for (Point pt : srcQuad) {
                if (minX < 0 || pt.x < minX)
                    minX = pt.x;
                if (minY < 0 || pt.y < minY)
                    minY = pt.y;
                if (pt.x > maxX)
                    maxX = pt.x;
                if (pt.y > maxY)
                    maxY = pt.y;
            }

            // Picks the orientation from the marked box's width over height: a 1000x1400 box gives
            // 0.71, so the format turns portrait.
            if ((maxX - minX) / (maxY - minY) < 1)
                formats[formatIndex].toPortrait();
            else
                formats[formatIndex].toLandscape();
        }

        Size dstSize = new Size();
        // The longer output side is 2048 px: a portrait ratio of 0.707 gives about 1448x2048, and
        // landscape 1.414 gives 2048x1448.
        double maxWidth = 2048.0;
        if (formats[formatIndex].getRatio() >= 1) {
            dstSize.width = maxWidth;
            dstSize.height = maxWidth / formats[formatIndex].getRatio();
        }
        else {
            dstSize.width = maxWidth * formats[formatIndex].getRatio();
            dstSize.height = maxWidth;
        }

        List<Point> dstQuad = new ArrayList<>();
        dstQuad.add(new Point(0, 0));
        dstQuad.add(new Point(dstSize.width - 1, 0));
        dstQuad.add(new Point(dstSize.width - 1, dstSize.height - 1));
        dstQuad.add(new Point(0, dstSize.height));

        // Maps the four marked corners onto the output rectangle; warpPerspective then samples
        // sourceMat through this mapping at dstSize.
        Mat transform = Imgproc.getPerspectiveTransform(Converters.vector_Point2f_to_Mat(srcQuad), Converters.vector_Point2f_to_Mat(dstQuad));
        Mat newMat = new Mat(sourceMat.rows(), sourceMat.cols(), sourceMat.type());
        Imgproc.warpPerspective(sourceMat, newMat, transform, dstSize);

        // imread yields BGR while Bitmap pixels are RGB, so the channels are swapped before
        // matToBitmap.
        Imgproc.cvtColor(newMat, newMat, Imgproc.COLOR_BGR2RGB);
        Bitmap newBitmap = Bitmap.createBitmap(newMat.cols(), newMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(newMat, newBitmap);
        // Only the view's image changes; sourceMat and sourceBitmap keep the original for
        // refreshImage and any further crop.
        setImageBitmap(newBitmap);
    }

    public void detectDocument() {
        // Creates a new task on each call, because an AsyncTask instance can be executed only
        // once.
        new DetectionTask().execute();
    }

    public interface DocumentFoundListener {
        void onDocumentFound();
    }
    private DocumentFoundListener listener;
    public void setOnDocumentFoundListener(DocumentFoundListener l) {
        listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The image matrix can change with the view's size, so the overlay transform is refreshed
        // after each measure.
        syncOverlay();
    }

    /**
     * Reads only the scale and translation entries of the image matrix, ignoring rotation and
     * skew, and passes on the displayed image's offset and its on-screen size in view pixels. It
     * dereferences getDrawable, so an image has to be set before this runs.
     */
    private void syncOverlay() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        Drawable d = getDrawable();
        int origW = d.getIntrinsicWidth();
        int origH = d.getIntrinsicHeight();

        // Example: a 4000x3000 drawable shown at scale 0.27 from offset (0, 135) gives a size of
        // 1080x810 at that offset.
        overlay.setTransform(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
                Math.round(origW * scaleX), Math.round(origH * scaleY));
    }

    public void setSourceImageURI(Uri imageUri) {
        // Only the URI's path is used, read as a file path; the resulting Mat is in BGR order.
        sourceMat = Imgcodecs.imread(imageUri.getPath());
        setImageURI(imageUri);
        // Keeps the decoded bitmap for the magnifier and refreshImage; the cast expects
        // setImageURI to have produced a BitmapDrawable.
        sourceBitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        setImageBitmap(sourceBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay is drawn after the image, so it appears on top.
        overlay.draw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch goes to the overlay, which always consumes it.
        return overlay.onTouchEvent(event);
    }

    /**
     * Holds the four draggable corners in view pixels, the image's on-screen offset and size, and
     * the magnifier buffers.
     */
    private class CropOverlay {
        private float density;
        private boolean active;
        /**
         * Index of the corner being dragged, or -1 when no corner is.
         */
        private int activeIndex;
        /**
         * downX and downY mark where the current gesture started; touchX and touchY hold the
         * latest finger position, also used to keep the lens away from the finger.
         */
        private float downX, downY, touchX, touchY;
        /**
         * The magnifier buffer is 100 dp square, twice the 50 dp lens radius, and is reused on
         * every frame.
         */
        private Canvas cropCanvas;
        private Bitmap cropBitmap;
        private Rect srcRect, fullRect;
        private Paint strokePaint, fillPaint, maskPaint;
        /**
         * Displayed image size and offset in view pixels, set by setTransform; they convert
         * between fractions and view pixels.
         */
        private float scaleX, scaleY, offsetX, offsetY;
        private Path outlinePath;
        private CropPoint[] points;
        private Xfermode xfermode;

        CropOverlay() {
            points = new CropPoint[] {
                    new CropPoint(),
                    new CropPoint(),
                    new CropPoint(),
                    new CropPoint()
            };
            active = false;
            activeIndex = -1;
            density = getResources().getDisplayMetrics().density;
            cropBitmap = Bitmap.createBitmap((int)(50 * density * 2), (int)(50 * density * 2), Bitmap.Config.ARGB_8888);
            cropCanvas = new Canvas(cropBitmap);
            srcRect = new Rect();
            fullRect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(0xFF000000);
            // SRC_IN keeps drawn pixels only where the buffer already has alpha, so the bitmap is
            // clipped to the circle drawn just before it.
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(0xFF22678D);
            strokePaint.setStrokeWidth(density * 2);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);
            outlinePath = new Path();
            downX = -1;
            downY = -1;
        }

        void draw(Canvas canvas) {
            if (active) {
                outlinePath.reset();
                // Starting at the last point and drawing a line to every point closes the quad in
                // point order.
                outlinePath.setLastPoint((float) points[points.length - 1].getCurrentX(),
                        (float) points[points.length - 1].getCurrentY());
                for (CropPoint pt : points)
                    outlinePath.lineTo((float) pt.getCurrentX(), (float) pt.getCurrentY());
                // The quad gets a quarter-opaque white fill, then full alpha is restored because
                // fillPaint also fills the handles.
                fillPaint.setAlpha(64);
                canvas.drawPath(outlinePath, fillPaint);
                fillPaint.setAlpha(255);
                canvas.drawPath(outlinePath, strokePaint);

                for (int i = 0; i < points.length; ++i) {
                    // Handles are 6 dp circles; the dragged one is left out so that the lens shows
                    // it instead.
                    if (activeIndex != i) {
                        canvas.drawCircle((float) points[i].getCurrentX(), (float) points[i].getCurrentY(), 6 * density, fillPaint);
                        canvas.drawCircle((float) points[i].getCurrentX(), (float) points[i].getCurrentY(), 6 * density, strokePaint);
                    }
                }

                if (activeIndex >= 0 && activeIndex < 4) {
                    float activeX = (float) points[activeIndex].getCurrentX();
                    float activeY = (float) points[activeIndex].getCurrentY();
                    float sourceX = (float) points[activeIndex].getImageX();
                    float sourceY = (float) points[activeIndex].getImageY();

                    float radius = 50.0f * density;
                    float padding = 5.0f * density;
                    // By default the lens centre sits at the top-left, 55 dp in from both edges.
                    float lensX = radius + padding;
                    float lensY = radius + padding;
                    // The threshold is the corner-to-centre distance plus 25 dp, about 102.8 dp.
                    // If the dragged corner or the finger comes that close, the lens moves to the
                    // top-right.
                    float threshold = (float) distance(0, 0, lensX, lensY) + 25.0f * density;
                    if (distance(lensX, lensY, activeX, activeY) < threshold || distance(lensX, lensY, touchX, touchY) < threshold)
                        lensX = getWidth() - radius - padding;

                    // View pixels per bitmap pixel, since scaleX and scaleY hold the displayed
                    // size.
                    float bitmapScaleX = scaleX / sourceBitmap.getWidth();
                    float bitmapScaleY = scaleY / sourceBitmap.getHeight();
                    // The source window spans the buffer width / scale / 2 bitmap pixels, which
                    // covers half the lens width on screen, so stretching it into the buffer
                    // magnifies by two. At 0.5 view px per bitmap px and a 200 px buffer, the
                    // window is 200 bitmap px wide around the corner.
                    int borderX = (int) (sourceX * sourceBitmap.getWidth() - cropBitmap.getWidth() / bitmapScaleX / 2 / 2);
                    int borderY = (int) ((sourceY) * sourceBitmap.getHeight() - cropBitmap.getHeight() / bitmapScaleY / 2 / 2);
                    srcRect.set(borderX,
                            borderY,
                            (int) (sourceX * sourceBitmap.getWidth() + cropBitmap.getWidth() / bitmapScaleX / 2 / 2),
                            (int) (sourceY * sourceBitmap.getHeight() + cropBitmap.getHeight() / bitmapScaleY / 2 / 2)
                    );

                    // Draws an opaque circle first with no transfer mode, then the bitmap with
                    // SRC_IN, so the bitmap shows only inside the circle.
                    maskPaint.setXfermode(null);
                    cropCanvas.drawCircle(radius, radius, radius, maskPaint);
                    maskPaint.setXfermode(xfermode);
                    cropCanvas.drawBitmap(sourceBitmap, srcRect, fullRect, maskPaint);
                    // The buffer's top-left is placed so that its circle is centred on the lens,
                    // followed by the ring and the crosshair.
                    canvas.drawBitmap(cropBitmap, lensX - radius, lensY - radius, strokePaint);
                    canvas.drawCircle(lensX, lensY, radius, strokePaint);

                    // Crosshair arms of 5 dp mark the exact corner under the finger.
                    float crossLen = 5.0f * density;
                    canvas.drawLine(lensX - crossLen, lensY, lensX + crossLen, lensY, strokePaint);
                    canvas.drawLine(lensX, lensY - crossLen, lensX, lensY + crossLen, strokePaint);

                }
            }
        }

        boolean onTouchEvent(MotionEvent event) {
            // An inactive overlay ignores the gesture but still returns true.
            if (active) {
                touchX = event.getX();
                touchY = event.getY();
                switch (event.getAction()) {
                    // Picks the nearest corner within 100 dp of the finger; a farther touch leaves
                    // activeIndex as it was, which is -1 after a completed gesture.
                    case MotionEvent.ACTION_DOWN:
                        downX = touchX;
                        downY = touchY;
                        double minDist = -1;
                        for (int i = 0; i < points.length; ++i) {
                            double pDist = distance(touchX, touchY, points[i].getCurrentX(), points[i].getCurrentY());
                            if (pDist < 100 * density) {
                                if (minDist < 0 || pDist < minDist) {
                                    minDist = pDist;
                                    activeIndex = i;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The offset is measured from where the gesture started, not from the
                        // previous move, so moveBy replaces the pending drag each time.
                        float dx = touchX - downX;
                        float dy = touchY - downY;
                        if (activeIndex >= 0 && activeIndex < 4) {
                            points[activeIndex].moveBy(dx, dy);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Committing all four corners changes nothing for the untouched ones,
                        // whose drag is 0.
                        activeIndex = -1;
                        for (int i = 0; i < 4; ++i)
                            points[i].commitDrag();
                        invalidate();
                        break;
                }
            }

            return true;
        }

        void enable() {
            active = true;
        }

        void disable() {
            active = false;
        }

        /**
         * Recomputes each corner's view position from its stored fraction, so the corners stay on
         * the same spot of the image when the image moves or is rescaled.
         */
        void setTransform(float offsetX, float offsetY, float scaleX, float scaleY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            for (int i = 0; i < 4; ++i)
                points[i].updateScreenPosition();
        }

        /**
         * Greedily takes the point nearest to each image corner (0,0), (1,0), (1,1), (0,1) in that
         * order, measured in fraction space, and removes it so each point is used once. Points at
         * (0.9,0.1), (0.1,0.1), (0.1,0.9), (0.9,0.9) come out as the second, first, fourth and
         * third.
         */
        List<CropPoint> getOrderedCorners() {
            List<CropPoint> viewPoints = new ArrayList<>();
            viewPoints.addAll(Arrays.asList(points));
            List<CropPoint> orderedPoints = new ArrayList<>();
            double[][] cornerRatios = new double[][] {
                    {0.0, 0.0},
                    {1.0, 0.0},
                    {1.0, 1.0},
                    {0.0, 1.0}
            };
            for (int i = 0; i < cornerRatios.length; ++i) {
                double minDist = -1;
                int minIndex = 0;
                for (int j = 0; j < viewPoints.size(); ++j) {
                    double pointDist = distance(viewPoints.get(j).getImageX(),
                            viewPoints.get(j).getImageY(),
                            cornerRatios[i][0],
                            cornerRatios[i][1]);
                    if (minDist < 0 || pointDist < minDist) {
                        minDist = pointDist;
                        minIndex = j;
                    }
                }
                orderedPoints.add(viewPoints.remove(minIndex));
            }
            return orderedPoints;
        }

        CropPoint getPoint(int i) {
            return points[i];
        }

        /**
         * Each corner is kept three ways: originX/Y holds the committed view pixels, dragX/Y a
         * pending offset during a gesture, and screenX/Y the image fraction, which survives
         * transform changes.
         */
        class CropPoint {
            private double originX, originY, dragX, dragY, screenX, screenY;

            CropPoint() {
                new CropPoint(0, 0);
            }

            CropPoint(float originX, float originY) {
                this.originX = originX;
                this.originY = originY;
                this.dragX = 0;
                this.dragY = 0;
                this.screenX = getImageX();
                this.screenY = getImageY();
            }

            /**
             * Folds the drag into the origin and derives the fraction again from the new view
             * position.
             */
            void commitDrag() {
                originX += dragX;
                originY += dragY;
                dragX = 0;
                dragY = 0;
                screenX = getImageX();
                screenY = getImageY();
            }

            /**
             * Clamps the pending offset so the corner stays inside the view: an origin of 50 with
             * x = -80 gives dragX = -50, which puts the corner at 0.
             */
            void moveBy(double x, double y) {
                if (originX + x < 0)    //Minimum screen x
                    dragX = -originX;
                else if (originX + x > getWidth())  //Maximum screen x
                    dragX = getWidth() - originX;
                else
                    dragX = x;

                if (originY + y < 0)    //Minimum screen y
                    dragY = -originY;
                else if (originY + y > getHeight())  //Maximum screen y
                    dragY = getHeight() - originY;
                else
                    dragY = y;

                invalidate();
            }

            /**
             * Takes fractions of the image, not view pixels, and converts them to view pixels at
             * once.
             */
            void setScreenPosition(double screenX, double screenY) {
                this.screenX = screenX;
                this.screenY = screenY;
                updateScreenPosition();
            }

            /**
             * Converts view pixels back to a fraction: with offset 0 and a displayed width of
             * 1080, x = 540 gives 0.5.
             */
            double getImageX() {
                return (getCurrentX() - offsetX) / scaleX;
            }

            double getImageY() {
                return (getCurrentY() - offsetY) / scaleY;
            }

            /**
             * Converts the fraction to view pixels: 0.5 at offset 0 and a width of 1080 gives 540.
             * Any pending drag is kept.
             */
            void updateScreenPosition() {
                originX = scaleX * screenX + offsetX;
                originY = scaleY * screenY + offsetY;
                invalidate();
            }

            double getCurrentX() {
                return originX + dragX;
            }

            double getCurrentY() {
                return originY + dragY;
            }
        }

    };

}
