/*
 * Renders one of eight reference quadrangles, chosen by activeQuadType, into a new bitmap,
 * together with a labelled grid, the blackbody radiation line, the quad's temperature, the
 * measured points and a coordinate readout. getDataRange derives a square data window from the
 * active quad's corners, and canvasPointForDataPoint maps every coordinate into pixels through
 * that window, so all drawing helpers share one scaling. The corner, center and temperature data
 * live in a static map built on first use and shared by all instances; closestQuadForPoint
 * searches it by center distance. Measured coordinates come from the inherited mDataCache as
 * consecutive x, y pairs.
 */
package cc.calraria.asensetek.SpectrumGenius.charts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.HashMap;

public class C78377Chart extends Chart {
    // MARK: Layout Constants
    private static final double DATA_MARGIN = 0.005;
    // MARK: Colors
    public int quadColor = Color.GREEN;
    /**
     * Fill for points whose index is in the data source's special group 1; other points are filled
     * white.
     */
    public int dotColor = Color.YELLOW;
    public int blackRadiationsColor = Color.RED;
    /**
     * Shows x and y to four decimals and the CCT truncated to an int, e.g. 0.4412, 0.4023, 3021.7
     * → "x = 0.4412, y = 0.4023, CCT = 3021K".
     */
    private final String labelStringFormat = "x = %.4f, y = %.4f, CCT = %dK";
    // MARK: Settable properties
    public QuadType activeQuadType;
    // MARK: Reference quads: corner points, center and temperature for each quad type
    private static HashMap<QuadType, Object> mReferenceQuads;
    /**
     * Each value equals the constant's position in declaration order, from 0 for Q2700K to 7 for
     * Q6500K.
     */
    public enum QuadType {
        Q2700K(0),
        Q3000K(1),
        Q3500K(2),
        Q4000K(3),
        Q4500K(4),
        Q5000K(5),
        Q5700K(6),
        Q6500K(7);

        private final int value;

        QuadType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Only displayed, cast to int in the readout; it starts at 0 until a caller assigns it.
     */
    public float dataCCT;

    /**
     * Linear scan for the smallest Euclidean distance to each quad's stored center. The strict <
     * keeps the earlier type on ties, and a NaN point leaves the Q2700K default. Example: (0.44,
     * 0.40) lies about 0.0069 from the Q3000K center, against 0.0205 for Q2700K and 0.0337 for
     * Q3500K, so Q3000K is returned.
     */
    public static QuadType closestQuadForPoint(PointF point) {
        QuadType[] types = {
            QuadType.Q2700K,
            QuadType.Q3000K,
            QuadType.Q3500K,
            QuadType.Q4000K,
            QuadType.Q4500K,
            QuadType.Q5000K,
            QuadType.Q5700K,
            QuadType.Q6500K
        };

        QuadType closest = QuadType.Q2700K;
        double minDistance = Double.MAX_VALUE;

        for (QuadType t : types) {
            PointF center = (PointF) ((HashMap) getReferenceQuads().get(t)).get("center");
            double currentDist = dist(point, center);
            if (currentDist < minDistance) {
                minDistance = currentDist;
                closest = t;
            }
        }

        return closest;
    }

    /**
     * The origin reserves a 100-px left margin for the y labels and 50 px at the bottom for the x
     * labels, and getCanvasWidth and getCanvasHeight subtract these.
     */
    public C78377Chart(int width, int height, TwoDimentionalChartDataSource dataSource) {
        super(width, height, dataSource);
        mCanvasOrigin = new PointF(100d, 50d);
        textColor = Color.WHITE;
        dataCCT = 0.0f;
    }

    /**
     * Layers are painted in this order, so later ones cover earlier ones: black background, grid,
     * quad outline, blackbody line, text, and the points on top.
     */
    @Override
    public Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        drawGrid(canvas);

        Path path = getPathForQuad(activeQuadType);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(quadColor);
        canvas.drawPath(path, paint);
        drawBlackRadiations(canvas);
        drawLabels(canvas);
        drawPoints(canvas);
        return bitmap;
    }

    // MARK: Helper Functions
    @Override
    protected double getCanvasWidth() {
        // Width less the 100-px left margin and a 15-px right margin; width 800 gives 685.
        return width - mCanvasOrigin.x - 15d;
    }

    @Override
    protected double getCanvasHeight() {
        // Height less the 50-px bottom margin and a 5-px top margin; height 600 gives 545.
        return height - mCanvasOrigin.y - 5d;
    }

    /**
     * Draws the active quad's temperature near its center and, when any point is cached, a readout
     * at the top-right corner. That readout shows either the single point or the mean of all
     * points; with fewer than two cached values no readout is drawn.
     */
    private void drawLabels(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(40f);

        // Color Temperature Label
        HashMap<String, Object> quadInfo = (HashMap<String, Object>) getReferenceQuads().get(activeQuadType);
        PointF center = (PointF) quadInfo.get("center");
        // Lowering the data y by 0.01 moves the text down on screen, since smaller y values map to
        // larger pixel rows; with the default left alignment the text starts at that point.
        PointF ccttextDataPoint = new PointF(center.x, center.y - 0.01);
        int colorTemperature = (Integer) quadInfo.get("temp");
        PointF cctText = canvasPointForDataPoint(ccttextDataPoint);
        canvas.drawText(String.format("%dK", colorTemperature), (float) cctText.x, (float) cctText.y, paint);

        // Current Coordinate
        if (mDataCache.size() == 2) {
            // The window's (right, bottom) corner maps to the top-right of the plot, e.g. pixel
            // (785, 5) for an 800×600 bitmap, so the right-aligned text's baseline sits 30 px
            // below that.
            RectF dataRange = getDataRange();
            PointF rightBottomTextPoint = canvasPointForDataPoint(new PointF(dataRange.right, dataRange.bottom));
            PointF point = new PointF(mDataCache.get(0), mDataCache.get(1));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(30f);
            canvas.drawText(String
                            .format(labelStringFormat, point.x, point.y, (int) dataCCT),
                    (float) rightBottomTextPoint.x,
                    (float) (rightBottomTextPoint.y + 30f),
                    paint);
        } else if (mDataCache.size() > 2) {
            // The cache holds several x, y pairs, so the readout shows their mean.
            RectF dataRange = getDataRange();
            PointF rightBottomTextPoint = canvasPointForDataPoint(new PointF(dataRange.right, dataRange.bottom));
            PointF sum = new PointF(0, 0);
            for (int i = 0; i < mDataCache.size(); i += 2) {
                sum.x += mDataCache.get(i);
                sum.y += mDataCache.get(i + 1);
            }
            // size / 2 is the integer pair count; for [0.44, 0.40, 0.46, 0.42] the mean is (0.45,
            // 0.41).
            sum.x /= (mDataCache.size() / 2);
            sum.y /= (mDataCache.size() / 2);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(30f);
            canvas.drawText(String
                            .format(labelStringFormat, sum.x, sum.y, (int) dataCCT),
                    (float) rightBottomTextPoint.x,
                    (float) (rightBottomTextPoint.y + 30f),
                    paint);
        }
    }

    private void drawPoints(Canvas canvas) {
        // Asks the source for group 1 once; membership is then tested per point by pair index.
        ArrayList<Integer> specialPointIndices = mDataSource.indexesForSpecialGroup(this, 1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < mDataCache.size(); i += 2) {
            PointF dataPoint = new PointF(mDataCache.get(i), mDataCache.get(i + 1));
            PointF canvasPoint = canvasPointForDataPoint(dataPoint);

            paint.setStyle(Paint.Style.FILL);
            // The cache index i steps by 2, so i / 2 is the point's index in the data source.
            if (specialPointIndices.contains(i / 2)) {
                paint.setColor(dotColor);
            } else {
                paint.setColor(Color.WHITE);
            }
            canvas.drawCircle((float) canvasPoint.x, (float) canvasPoint.y, 4f, paint);
            // A black 4-px outline is drawn over the fill so points stay visible against light
            // lines.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawCircle((float) canvasPoint.x, (float) canvasPoint.y, 4f, paint);
        }
    }

    /**
     * Builds seven horizontal and seven vertical lines, spaced evenly across the data window, into
     * one path, and draws each value label as its line is added. The lines are stroked only after
     * the loop.
     */
    private void drawGrid(Canvas canvas) {
        // const
        final int xSteps = 6;
        final int ySteps = 6;

        RectF dataRange = getDataRange();
        PointF leftTop = new PointF(dataRange.left, dataRange.top);
        double dataWidth = dataRange.width();
        double dataHeight = dataRange.height();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(30f);
        Path path = new Path();
        for (int i = 0; i <= xSteps; i++) {
            paint.setTextAlign(Paint.Align.RIGHT);
            // Row i lies i/6 of the way from the window's top to its bottom. Each line is traced
            // from right to left so that horizontialMovePoint ends at the left edge, where the
            // label goes.
            double horizontalStep = i * dataHeight / ySteps;
            double y = leftTop.y + horizontalStep;
            PointF horizontialMovePoint = canvasPointForDataPoint(new PointF(leftTop.x + dataWidth, y));
            path.moveTo((float) horizontialMovePoint.x, (float) horizontialMovePoint.y);
            horizontialMovePoint = canvasPointForDataPoint(new PointF(leftTop.x, y));
            path.lineTo((float) horizontialMovePoint.x, (float) horizontialMovePoint.y);
            // The label is right-aligned 5 px left of the plot, with its baseline 25 px below the
            // line.
            canvas.drawText(String.format("%.3f", y), (float) (horizontialMovePoint.x - 5), (float) (horizontialMovePoint.y + 15f) + 10, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            // Column i lies i/6 of the way across the window. Each line ends at the data top,
            // which is the lower pixel edge, where the label goes.
            double verticalStep = i * dataWidth / xSteps;
            double x = leftTop.x + verticalStep;
            PointF verticalMovePoint = canvasPointForDataPoint(new PointF(x, leftTop.y + dataHeight));
            path.moveTo((float) verticalMovePoint.x, (float) verticalMovePoint.y);
            verticalMovePoint = canvasPointForDataPoint(new PointF(x, leftTop.y));
            path.lineTo((float) verticalMovePoint.x, (float) verticalMovePoint.y);
            // The baseline falls 50 px below the plot's lower edge, which is the bottom of the
            // bitmap when the origin's y is 50.
            canvas.drawText(String.format("%.3f", x), (float) verticalMovePoint.x, (float) (verticalMovePoint.y + 30f) + 20, paint);
        }
        // Style and color change only after all text is drawn, so the labels keep the fill style
        // and textColor while the grid lines are stroked in light grey.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.parseColor("#FFDDDDDD"));
        canvas.drawPath(path, paint);
    }

    /**
     * Joins, in array order, the precomputed blackbody coordinates that fall inside the current
     * data window into one red path.
     */
    private void drawBlackRadiations(Canvas canvas) {
        RectF dataRange = getDataRange();
        double left = dataRange.left;
        double right = dataRange.right;
        double top = dataRange.top;
        double bottom = dataRange.bottom;

        // MARK: Path through the precomputed points of the blackbody radiation line inside the data range.
        Path blackRadiationsPath = new Path();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(blackRadiationsColor);

        boolean moved = false;
        // Indexing both arrays by the X length requires BlackRadiations_Y to have at least as many
        // entries.
        for (int i = 0; i < ChartConstants.BlackRadiations_X.length; i++) {
            // Points outside the window are skipped rather than clipped, so the path covers only
            // the visible stretch.
            if (ChartConstants.BlackRadiations_X[i] > right
                    || ChartConstants.BlackRadiations_X[i] < left
                    || ChartConstants.BlackRadiations_Y[i] > bottom
                    || ChartConstants.BlackRadiations_Y[i] < top) continue;

            PointF current = new PointF(ChartConstants.BlackRadiations_X[i], ChartConstants.BlackRadiations_Y[i]);
            current = canvasPointForDataPoint(current);
            // The first kept point starts the path; each later one is joined to the one before.
            if (!moved) {
                blackRadiationsPath.moveTo((float)current.x, (float)current.y);
                moved = true;
            } else {
                blackRadiationsPath.lineTo((float)current.x, (float)current.y);
            }
        }
        canvas.drawPath(blackRadiationsPath, paint);
    }

    /**
     * Linear map from the data window to the plot. The data left edge goes to x = 100 and the
     * right edge to width - 15. The data top (smallest y) goes to height - 50 and the bottom to 5,
     * so larger y draws higher. For an 800×600 bitmap and the Q2700K window, the window center
     * (0.4568, 0.4106) maps to (442.5, 277.5).
     */
    private PointF canvasPointForDataPoint(PointF dataPoint) {
        RectF dataRange = getDataRange();
        double x = ((dataPoint.x - dataRange.left) / dataRange.width()) * getCanvasWidth() + mCanvasOrigin.x;
        // The added term always equals the 5-px top margin, because getCanvasHeight is height -
        // origin.y - 5.
        double y = (1 - ((dataPoint.y - dataRange.top) / dataRange.height())) * getCanvasHeight() + (height - getCanvasHeight() - mCanvasOrigin.y);
        return new PointF(x, y);
    }

    /**
     * Uses exactly the first four stored corners, in stored order, and closes the shape back to
     * the first one.
     */
    private Path getPathForQuad(QuadType quadType) {
        HashMap<String, Object> quadInfo = (HashMap<String, Object>) getReferenceQuads().get(quadType);
        PointF[] quadPoints = (PointF[]) quadInfo.get("points");

        Path path = new Path();
        PointF point = canvasPointForDataPoint(quadPoints[0]);
        path.moveTo((float)point.x, (float)point.y);
        for (int i = 1; i < 4; ++i) {
            PointF next = canvasPointForDataPoint(quadPoints[i]);
            path.lineTo((float)next.x, (float)next.y);
        }
        path.close();
        return path;
    }

    /**
     * Rasterises the quad's pixel path into a Region clipped to its bounding box, then tests the
     * point's pixel. Both the bounds and the point are truncated to ints, so the test has
     * one-pixel granularity.
     */
    private boolean doesQuadContainPoint(QuadType quadType, PointF point) {
        RectF bounds = new RectF();
        Path path = getPathForQuad(quadType);
        path.computeBounds(bounds, true);

        Region region = new Region();
        region.setPath(path, new Region((int)bounds.left, (int)bounds.top,
                (int)bounds.right, (int)bounds.bottom));

        PointF canvasPoint = canvasPointForDataPoint(point);
        return region.contains((int)canvasPoint.x, (int)canvasPoint.y);
    }

    /**
     * Pads the bounding box of the active quad's corners, then widens the shorter side about its
     * center to form a square. For Q2700K: x 0.4373–0.4813 becomes 0.4273–0.4863 and y
     * 0.3893–0.4319 becomes 0.3818–0.4394. The side is max(0.059, 0.0576) = 0.059 around (0.4568,
     * 0.4106), giving x 0.4273–0.4863 and y 0.3811–0.4401.
     */
    private RectF getDataRange() {
        HashMap<String, Object> quadInfo = (HashMap<String, Object>) getReferenceQuads().get(activeQuadType);
        PointF[] quadPoints = (PointF[]) quadInfo.get("points");
        double maxPointX = Double.MIN_VALUE;
        double minPointX = Double.MAX_VALUE;
        double maxPointY = Double.MIN_VALUE;
        double minPointY = Double.MAX_VALUE;
        for (PointF point : quadPoints) {
            minPointX = Math.min(minPointX, point.x);
            maxPointX = Math.max(maxPointX, point.x);
            minPointY = Math.min(minPointY, point.y);
            maxPointY = Math.max(maxPointY, point.y);
        }

        double dataLeft = minPointX - DATA_MARGIN * 2;
        double dataRight = maxPointX + DATA_MARGIN;
        double dataTop = minPointY - DATA_MARGIN * 1.5;
        double dataBottom = maxPointY + DATA_MARGIN * 1.5;
        // A square window gives both axes the same data span, so the six grid steps cover equal
        // data distances on x and y.
        double dataDim = Math.max(dataBottom - dataTop, dataRight - dataLeft);

        double dataCenterX = (dataLeft + dataRight) / 2;
        double dataCenterY = (dataTop + dataBottom) / 2;
        return new RectF((float)(dataCenterX - dataDim / 2), (float)(dataCenterY - dataDim / 2),
                (float)(dataCenterX + dataDim / 2), (float)(dataCenterY + dataDim / 2));
    }

    /**
     * Plain Euclidean distance, used only to rank quad centers.
     */
    private static double dist(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Fills the shared static map on the first call and returns the same map after that. Each
     * value is a map with "temp" (Integer kelvin), "points" (four corner PointFs) and "center",
     * read by the drawing and lookup methods through casts.
     */
    private static HashMap<QuadType, Object> getReferenceQuads() {
        if (mReferenceQuads == null) {
            mReferenceQuads = new HashMap<>();

            // QuadType.Q2700K
            HashMap<String, Object> quadInfo = new HashMap<>();
            quadInfo.put("temp", 2700);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.4813, 0.4319),
                            new PointF(0.4562, 0.4260),
                            new PointF(0.4373, 0.3893),
                            new PointF(0.4593, 0.3944)});
            quadInfo.put("center", new PointF(0.4578, 0.4101));
            mReferenceQuads.put(QuadType.Q2700K, quadInfo);

            // QuadType.Q3000K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 3000);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.4562, 0.4260),
                            new PointF(0.4299, 0.4165),
                            new PointF(0.4147, 0.3814),
                            new PointF(0.4373, 0.3893)});
            quadInfo.put("center", new PointF(0.4338, 0.4030));
            mReferenceQuads.put(QuadType.Q3000K, quadInfo);

            // QuadType.Q3500K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 3500);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.4299, 0.4165),
                            new PointF(0.3996, 0.4015),
                            new PointF(0.3889, 0.3690),
                            new PointF(0.4147, 0.3814)});
            quadInfo.put("center", new PointF(0.4073, 0.3917));
            mReferenceQuads.put(QuadType.Q3500K, quadInfo);

            // QuadType.Q4000K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 4000);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.4006, 0.4044),
                            new PointF(0.3736, 0.3874),
                            new PointF(0.3670, 0.3578),
                            new PointF(0.3898, 0.3716)});
            quadInfo.put("center", new PointF(0.3818, 0.3797));
            mReferenceQuads.put(QuadType.Q4000K, quadInfo);

            // QuadType.Q4500K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 4500);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.3736, 0.3874),
                            new PointF(0.3548, 0.3736),
                            new PointF(0.3512, 0.3465),
                            new PointF(0.3670, 0.3578)});
            quadInfo.put("center", new PointF(0.3611, 0.3658));
            mReferenceQuads.put(QuadType.Q4500K, quadInfo);

            // QuadType.Q5000K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 5000);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.3551, 0.3760),
                            new PointF(0.3376, 0.3616),
                            new PointF(0.3366, 0.3369),
                            new PointF(0.3515, 0.3487)});
            quadInfo.put("center", new PointF(0.3447, 0.3553));
            mReferenceQuads.put(QuadType.Q5000K, quadInfo);

            // QuadType.Q5700K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 5700);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.3376, 0.3616),
                            new PointF(0.3207, 0.3462),
                            new PointF(0.3222, 0.3243),
                            new PointF(0.3366, 0.3369)});
            quadInfo.put("center", new PointF(0.3287, 0.3417));
            mReferenceQuads.put(QuadType.Q5700K, quadInfo);

            // QuadType.Q6500K
            quadInfo = new HashMap<>();
            quadInfo.put("temp", 6500);
            quadInfo.put("points", new PointF[] {
                            new PointF(0.3205, 0.3481),
                            new PointF(0.3028, 0.3304),
                            new PointF(0.3068, 0.3113),
                            new PointF(0.3221, 0.3261)});
            quadInfo.put("center", new PointF(0.3123, 0.3282));
            mReferenceQuads.put(QuadType.Q6500K, quadInfo);
        }
        return mReferenceQuads;
    }
}
