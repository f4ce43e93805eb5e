/*
 * Finds and decodes bar codes in an image. A BarReader wraps the image in a BarImageable intensity
 * source chosen by pixel format. readBars builds one collector per requested symbology, drives the
 * one-dimensional collectors through up to three readPass passes, and hands the two-dimensional
 * ones to scanTwoDimensional. readPass turns rows or columns into run-length arrays (scanLines,
 * readRunLengths, optionally split over RowScanWorker threads), lets the collectors link edge
 * segments, and traces lines between paired edges to confirm codes. A shared BlackPointEstimator
 * counts intensities during the first scan and then supplies clamped or alternative thresholds,
 * while duplicateFilter, built from codes already found, is applied to rows and segments in later
 * passes.
 */
package lorvitra.bars;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

/*
 * Core bar reader class.
 *
 * Image data is accessed through BarImageable implementations.
 */
public class BarReader {
    private static final boolean fastMode = false;
    private static final boolean verboseMode = false;
    private static LicenseChecker licenseChecker = null;
    /**
     * Read by index through getMessage; entries 8, 9 and 10 are the texts of the
     * IllegalArgumentExceptions thrown by readBars and readPass when no symbology, no direction or
     * a scan interval below 1 is given.
     */
    private static final String messages[] = {"", "", "", "License is for Code39 only.", "License is for 1D only.", "META-INF/LADING.MF", "eval.ini", "Expired evaluation period or invalid license key. ", "No symbology specified.", "No read direction specified.", "ReadOptions.scanInterval out of allowed range (>=1)."};
    /**
     * Set once by the static initialiser below; when false the constructor taking an Image skips
     * BufferedImage handling entirely.
     */
    private static boolean rasterAvailable = true;
    /**
     * Image size in pixels, fixed at construction; every scan, bounds test and buffer size in this
     * class is derived from these two fields.
     */
    private int width;
    private int height;
    /**
     * Gathers intensity counts from readRunLengths until compute() is called, then decides whether
     * the image is bimodal and which thresholds later scans use. It lives as long as the reader,
     * so once computed in one readBars call it stays computed for later calls.
     */
    private BlackPointEstimator histogram;
    /**
     * Null during the first pass of each readBars call; set from the codes found so far before the
     * second pass and the two-dimensional rescan, after which readRunLengths passes every row or
     * column through it and pass 2 drops segments that overlap it.
     */
    private BarCodeRaster duplicateFilter;
    /**
     * Rebuilt from options.reserved on every readBars call and handed to every collector, to the
     * histogram and to bound refinement.
     */
    private ScanContext hints;
    private boolean code39NoGuard = false;
    private boolean code39NoGuardFFNX = false;
    /**
     * 1 by default; 2, 3 or 4 from the small/tiny quiet-zone options and 100 when noQuietZone is
     * set. It is passed unchanged to most one-dimensional readers.
     */
    private int quietZoneMode;
    private boolean despeckleMore = false;
    /**
     * Stays null until a call supplies xOptions; both null and the empty string mean no filtering
     * in readPass.
     */
    private String regexFilter = null;
    /**
     * 0 keeps scanLines on the calling thread; any positive value makes it split each direction
     * over that many RowScanWorker threads. It is also passed on to the two-dimensional decoders.
     */
    private int threadCount = 0;
    /**
     * The source that every scan and binarize call reads; readBars resets it to formatReader on
     * each call and switches it to defaultIntensity only when the defaultIntensityGetter option is
     * true.
     */
    private BarImageable intensitySource;
    /**
     * A general raster-based reader kept beside the format-specific one, so the
     * defaultIntensityGetter option can select it.
     */
    private BarImageable defaultIntensity;
    /**
     * Intensity reader picked for the image's pixel layout by the constructor, or the caller's own
     * BarImageable.
     */
    private BarImageable formatReader;
    private static final int[] barWidths = {32, 48, 64, 80, 96, 112, 144, 160, 176, 192, 208, 224};

    static {
        // Probing for the class at load time lets the reader run where java.awt.image is absent;
        // both the checked and the linkage error are caught because either can signal that
        // absence.
        try {
            Class.forName("java.awt.image.Raster");
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
            rasterAvailable = false;
        }

    }

    private static final void startLicenseCheck() {
        licenseChecker = new LicenseChecker(getMessage(5), getMessage(6), getMessage(7));
        new Thread(licenseChecker).start();
    }

    /**
     * No bounds check, so only indices 0 to 10 are valid.
     */
    private static final String getMessage(int index) {
        return messages[index];
    }

    /**
     * BarReader constructor.
     * Falls back to plain AWT image access when java.awt.image.Raster is not
     * available.
     *
     * @param image image to read
     */
    public BarReader(Image image) {
        // The histogram is created first so that both construction paths leave it ready for
        // readRunLengths.
        this.histogram = new BlackPointEstimator();
        // Without Raster support the image is read through plain AWT access, so no format-specific
        // reader and no defaultIntensity are set up on this path.
        if (!rasterAvailable) {
            this.formatReader = new AwtImageIntensities(image);
            this.width = formatReader.getWidth();
            this.height = formatReader.getHeight();
            return;
        }

        java.awt.image.BufferedImage memImg;
        if (image instanceof java.awt.image.BufferedImage) {
            width = image.getWidth(null);
            height = image.getHeight(null);
            memImg = (java.awt.image.BufferedImage) image;
        } else {
            // A non-buffered image may still be loading, so a throwaway Panel serves as the
            // MediaTracker's component and image observer while the image is waited for and
            // redrawn.
            Panel p = new Panel();
            MediaTracker vidTracker = new MediaTracker(p);
            vidTracker.addImage(image, 0);

            try {
                // Blocks until the image has loaded; an interrupt is swallowed, and the width and
                // height read next may then come from a partly loaded image.
                vidTracker.waitForID(0);
            } catch (InterruptedException ex) {
            }

            width = image.getWidth(p);
            height = image.getHeight(p);
            // Redrawing into a fresh ARGB buffer gives every non-buffered image the same pixel
            // layout, so the switch below always picks IntIntensitySource for them.
            memImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = memImg.createGraphics();
            g.drawImage(image, 0, 0, p);
            g.dispose();
        }

        // Built for every buffered image, whatever its type, so the defaultIntensityGetter option
        // always has a generic reader to fall back on.
        this.defaultIntensity = new RasterIntensities(memImg);
        // Chooses a reader matched to how the BufferedImage stores its pixels; any type not
        // listed, including TYPE_CUSTOM, falls to the generic raster reader.
        switch (memImg.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_BGR:
                formatReader = new IntIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_3BYTE_BGR:
                formatReader = new Bgr3ByteIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                formatReader = new RgbaIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
                formatReader = new ByteGrayIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_USHORT_555_RGB:
                formatReader = new Rgb555IntensityReader(memImg);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                formatReader = new ByteIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                formatReader = new ShortIntensitySource(memImg);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                formatReader = new BufferedImageIntensities(memImg);
                break;
            case BufferedImage.TYPE_BYTE_INDEXED:
                formatReader = new BufferedImageIntensities(memImg);
                break;
            default:
                formatReader = new RasterIntensities(memImg);
                break;
        }
    }

    /**
     * BarReader constructor.
     *
     * @param implementation implementation of a BarImageable interface that
     * gives access to the image data
     */
    public BarReader(BarImageable implementation) {
        // The caller's implementation serves as both the format reader and the default reader, so
        // the defaultIntensityGetter option makes no difference here.
        this.width = implementation.getWidth();
        this.height = implementation.getHeight();
        this.histogram = new BlackPointEstimator();
        this.formatReader = implementation;
        this.defaultIntensity = implementation;
    }

    /**
     * Read the bar codes in the image to the limits specified by the
     * ReadOptions argument.
     *
     * @param options structure describing scan parameters, including the
     * symbologies to search for
     * @return an array of successfully read bar codes
     */
    public BarCode[] readBars(ReadOptions options) throws IllegalArgumentException {
        // Only a HashMap or a StringBuffer in options.reserved produces scan hints; any other
        // object is ignored just like null.
        if (options.reserved == null) {
            hints = null;
        } else if (options.reserved instanceof java.util.HashMap) {
            hints = new ScanContext((HashMap) options.reserved);
        } else if (options.reserved instanceof StringBuffer) {
            hints = new ScanContext((StringBuffer) options.reserved);
        } else {
            hints = null;
        }
        // The histogram sees the same hints as the collectors, and it is updated before any scan
        // starts.
        this.histogram.context = hints;
        int i;
        boolean bitonal = false;

        // Reset on every call so that a defaultIntensityGetter choice made by an earlier call does
        // not carry over.
        intensitySource = formatReader;
        // quietZoneMode is reset here, but the code39, despeckle, regex and thread fields below
        // change only when xOptions is present, so a call without xOptions keeps the values from
        // the previous call.
        quietZoneMode = 1;

        boolean noChecksum = false;
        // Each option is on only when its property equals the exact string true; any other value,
        // including True or 1, counts as false.
        if (options.xOptions != null) {
            Properties xOptions = options.xOptions;
            this.code39NoGuard = xOptions.getProperty("code39NoGuard", "false").equals("true");
            this.code39NoGuardFFNX = xOptions.getProperty("code39NoGuardFFNX", "false").equals("true");
            boolean smallQuietZone = xOptions.getProperty("smallQuietZone", "false").equals("true");
            boolean tinyQuietZone = xOptions.getProperty("tinyQuietZone", "false").equals("true");
            boolean noQuietZone = xOptions.getProperty("noQuietZone", "false").equals("true");
            noChecksum = xOptions.getProperty("noChecksum", "false").equals("true");
            despeckleMore = xOptions.getProperty("despeckleMore", "false").equals("true");
            // An empty regex means no filtering in readPass. A malformed one throws
            // PatternSyntaxException here, an IllegalArgumentException, rather than drop every code.
            regexFilter = xOptions.getProperty("regex", "");
            Pattern.compile(regexFilter);
            // A non-numeric threads value throws NumberFormatException, which is an
            // IllegalArgumentException, before any scanning starts.
            threadCount = Integer.parseInt(xOptions.getProperty("threads", "0"));
            // Both flags together give 4 rather than either single value; noQuietZone then
            // overrides all three, so setting it with the others still yields 100.
            if (smallQuietZone && tinyQuietZone) {
                quietZoneMode = 4;
            } else if (tinyQuietZone) {
                quietZoneMode = 3;
            } else if (smallQuietZone) {
                quietZoneMode = 2;
            }
            if (noQuietZone) {
                quietZoneMode = 100;
            }
            bitonal = xOptions.getProperty("bitonal", "false").equals("true");
            // Switches every later read in this call to the generic raster reader instead of the
            // format-specific one.
            if (xOptions.getProperty("defaultIntensityGetter", "false").equals("true")) {
                this.intensitySource = defaultIntensity;
            }
        }

        ArrayList oneDReaders = new ArrayList();
        ArrayList twoDReaders = new ArrayList();
        if (options.code128) {
            oneDReaders.add(new Code128Reader(hints, noChecksum, quietZoneMode));
        }
        if (options.code32) {
            oneDReaders.add(new DataBarDecoder(hints, quietZoneMode));
        }
        if (options.code39) {
            oneDReaders.add(new Code39Reader(hints, options.enforceChecksum, code39NoGuard, code39NoGuardFFNX, quietZoneMode));
        }
        if (options.code93) {
            oneDReaders.add(new Code93Reader(hints, options.enforceChecksum, quietZoneMode));
        }
        if (options.codeUPCa) {
            oneDReaders.add(new UpcAReader(hints, quietZoneMode));
        }
        if (options.codeUPCe) {
            oneDReaders.add(new PostalBarcodeReader(hints, quietZoneMode));
        }
        if (options.codeEAN13) {
            oneDReaders.add(new UpcEReader(hints, quietZoneMode));
        }
        if (options.codeEAN8) {
            oneDReaders.add(new DigitPatternReader(hints, quietZoneMode));
        }
        // Both flags share one reader, which is told which of the two to accept. ITF14 raises the
        // quiet-zone mode to at least 2, so with default options it gets 2, while an explicit 3, 4
        // or 100 is kept.
        if (options.codeI2of5 || options.codeITF14) {
            int x = quietZoneMode;
            if (options.codeITF14 && x < 2) {
                x = 2;
            }
            oneDReaders.add(new EanUpcReader(hints, options.enforceChecksum, options.codeI2of5, options.codeITF14, x));
        }
        if (options.codeCodabar) {
            oneDReaders.add(new CodabarReader(hints, quietZoneMode));
        }
        if (options.codePDF417) {
            oneDReaders.add(new Pdf417Reader(hints, quietZoneMode));
        }
        if (options.codeRSS14) {
            oneDReaders.add(new Rss14Decoder(hints));
        }
        if (options.codeRSSLimited) {

            oneDReaders.add(new RssLimitedReader(hints));
        }
        if (options.codeTelepen) {
            oneDReaders.add(new TelepenReader(hints, quietZoneMode));
        }
        if (options.code11) {
            oneDReaders.add(new Code2of5Reader(hints, options.enforceChecksum, quietZoneMode));
        }
        if (options.codePatch) {
            oneDReaders.add(new PatchReader(hints, quietZoneMode));
        }
        if (options.codeDataMatrix) {
            twoDReaders.add(new BarScanner(width, height, options.scanInterval, hints));
        }
        if (options.codeQR) {
            twoDReaders.add(new BarcodeScanner(width, height, options.scanInterval, hints));
        }
        if (options.codePostnet) {
            oneDReaders.add(new PostalCodeReader(hints, 21, quietZoneMode, this));
        }
        if (options.codePlanet) {
            oneDReaders.add(new PostalCodeReader(hints, 20, quietZoneMode, this));
        }
        if (options.codeRM4SCC) {
            oneDReaders.add(new PostalCodeReader(hints, 22, quietZoneMode, this));
        }

        // Raised only after every flag has been checked, so an options object that selects nothing
        // fails here, before any pixel is read.
        if (oneDReaders.size() == 0 && twoDReaders.size() == 0) {
            throw new IllegalArgumentException(getMessage(8));
        }

        ArrayList symbols = new ArrayList();
        // Cleared so that the first pass of this call reads raw pixels even when an earlier call
        // left a filter behind.
        duplicateFilter = null;

        // Pass 0 scans at the caller's threshold. Passes 1 and 2 run only when the image is not
        // marked bitonal, the histogram is not bimodal and fewer codes than scanBarsToRead have
        // been found.
        if (oneDReaders.size() != 0) {
            symbols.addAll(readPass(oneDReaders, options, 0));
            // The histogram is normally computed by the end of pass 0, because each scanLines call
            // computes it after its first full sweep.
            if (!bitonal && !histogram.isBimodal() && symbols.size() < options.scanBarsToRead) {
                duplicateFilter = new BarCodeRaster(symbols);
                // Pass 1 rescans at the histogram's candidate thresholds while the filter built
                // from pass 0's codes is active.
                symbols.addAll(readPass(oneDReaders, options, 1));
                if (symbols.size() < options.scanBarsToRead) {
                    // Pass 2 reads no pixels at all; it relinks the segments the collectors
                    // already hold, leaving out those that overlap codes found so far.
                    symbols.addAll(readPass(oneDReaders, options, 2));
                }
            }
            // Collectors are cleared and their edges released only after all passes, because
            // passes 1 and 2 reuse the segments gathered earlier.
            releaseSymbologies(oneDReaders);
        }

        if (twoDReaders.size() != 0) {
            // The two-dimensional search is always asked for at least one code, even when the
            // one-dimensional passes already reached scanBarsToRead.
            int codesToGo = options.scanBarsToRead - symbols.size();
            if (codesToGo <= 0) {
                codesToGo = 1;
            }
            // Found codes are collected into twoDCollectors through codeCollector, which is given
            // codesToGo.
            ArrayList twoDCollectors = new ArrayList();
            CodeCollector codeCollector = new CodeCollector(codesToGo, twoDCollectors);
            // The first two-dimensional search always uses the fixed threshold 128, which
            // scanTwoDimensional clamps only if the histogram is already computed and bimodal.
            scanTwoDimensional(twoDReaders, 128, codeCollector);
            // Computed again here so the bitonal and bimodal test below reflects whatever the
            // two-dimensional search has added.
            histogram.compute();
            if (!bitonal && !histogram.isBimodal() && twoDCollectors.size() < codesToGo) {
                int[] thresholds = histogram.candidateThresholds();
                duplicateFilter = new BarCodeRaster(twoDCollectors);
                // The rescan with candidate thresholds runs on its own thread but readBars joins
                // it at once, so the call stays blocking; an interrupt ends the wait early and is
                // ignored.
                Runnable regionScanWorker = new RegionScanWorker(codeCollector, this, twoDReaders, thresholds, hints);
                Thread myThread = new Thread(regionScanWorker);
                myThread.start();
                try {
                    myThread.join();
                } catch (InterruptedException e) {
                }
            }
            // Two-dimensional results are appended after all one-dimensional ones, so the output
            // array lists one-dimensional codes first.
            symbols.addAll(twoDCollectors);
        }

        // Copied into a typed array; an image with no readable code gives a zero-length array,
        // never null.
        BarCode[] output = new BarCode[symbols.size()];
        for (i = 0; i < symbols.size(); i++) {
            output[i] = (BarCode) symbols.get(i);
        }
        return output;
    }

    /**
     * Function called every time a BarCode symbol is read.
     *
     * @param bc Bar code identified
     */
    protected void readListener(BarCode bc) {
    }

    /**
     * Runs one pass over the given collectors and returns the codes kept. Pass 0 scans each
     * enabled direction at the caller's threshold, pass 1 scans them at the histogram's candidate
     * thresholds, and pass 2 scans nothing and only relinks existing segments. Every pass then
     * links, joins, refines and filters codes in the same way.
     */
    private ArrayList readPass(ArrayList collectors, ReadOptions options, int pass) throws IllegalArgumentException {
        boolean anyDirection = options.readEast || options.readSouth || options.readWest || options.readNorth;
        if (!anyDirection) {
            throw new IllegalArgumentException(getMessage(9));
        }
        if (options.scanInterval < 1) {
            throw new IllegalArgumentException(getMessage(10));
        }
        // Run buffer sized by width plus height, with a floor of 100; it is shared by the line
        // scans, edge-pair tracing and add-on reading below.
        int s = width + height > 100 ? width + height : 100;
        int t[] = new int[s];

        // The caller's threshold is clamped only when the histogram is already computed and
        // bimodal, which happens on later passes or later readBars calls.
        int threshold = options.threshold;
        if (histogram.isComputed() && histogram.isBimodal()) {
            threshold = histogram.clampThreshold(threshold);
        }

        ArrayList barCodeList = new ArrayList();
        // Each scanLines call may return a clamped threshold, and that value is carried into the
        // next direction so the histogram's adjustment applies to every later direction.
        // Directions 90, 180, 270 and 360 correspond to east, south, west and north.
        if (pass == 0) {
            if (options.readEast) {
                threshold = scanLines(collectors, t, threshold, 90, options.scanInterval);
            }
            if (options.readSouth) {
                threshold = scanLines(collectors, t, threshold, 180, options.scanInterval);
            }
            if (options.readWest) {
                threshold = scanLines(collectors, t, threshold, 270, options.scanInterval);
            }
            if (options.readNorth) {
                threshold = scanLines(collectors, t, threshold, 360, options.scanInterval);
            }
        } else if (pass == 1) {
            if (options.readEast) {
                scanDirections(collectors, t, 90, options.scanInterval);
            }
            if (options.readSouth) {
                scanDirections(collectors, t, 180, options.scanInterval);
            }
            if (options.readWest) {
                scanDirections(collectors, t, 270, options.scanInterval);
            }
            if (options.readNorth) {
                scanDirections(collectors, t, 360, options.scanInterval);
            }
        }

        // Codes are cleared before linking, so each pass returns only the codes built in that
        // pass.
        for (int i = 0; i < collectors.size(); i++) {
            BarCodeCollector collector = (BarCodeCollector) collectors.get(i);
            collector.clearBarCodes();
            // Only segments lying outside every code found so far survive pass 2. Pass 1 always
            // runs before pass 2, so duplicateFilter is set here.
            if (pass == 2) {
                ArrayList list = new ArrayList();
                Iterator segs = collector.getHorizontalSegments().iterator();
                while (segs.hasNext()) {
                    Edge edge = (Edge) (segs.next());
                    if (!duplicateFilter.overlapsRegion(edge)) {
                        list.add(edge);
                    }
                }
                collector.horizontalSegments = list;
                list = new ArrayList();
                segs = collector.getVerticalSegments().iterator();
                while (segs.hasNext()) {
                    Edge edge = (Edge) (segs.next());
                    if (!duplicateFilter.overlapsRegion(edge)) {
                        list.add(edge);
                    }
                }
                collector.verticalSegments = list;
            }

            // Pdf417Reader, Rss14Decoder and RssLimitedReader collectors are recognised by their
            // symbology values 10, 18 and 19 and get an extra preparation step after filtering and
            // before linking.
            collector.filterSegments(collector.getSymbology());
            if (collector.getSymbology() == 10) {
                ((Pdf417Reader) collector).prepare(this, t);
            } else if (collector.getSymbology() == 18) {
                ((Rss14Decoder) collector).filterCandidates(this);
            } else if (collector.getSymbology() == 19) {
                ((RssLimitedReader) collector).prepareCandidates(this);
            }

            // Linking receives the pass number, and each horizontal segment then offers its linked
            // partners for joining; segments already marked done, on either side, are skipped.
            collector.linkSegments(pass);
            Iterator segs = collector.getHorizontalSegments().iterator();
            while (segs.hasNext()) {
                Edge edge1 = (Edge) (segs.next());
                if (edge1.done) {
                    continue;
                }
                ArrayList y = edge1.getLinked();
                if (y == null) {
                    continue;
                }
                Iterator dparts = y.iterator();
                while (dparts.hasNext()) {
                    Edge se = (Edge) (dparts.next());
                    if (se.done) {
                        continue;
                    }
                    // Collectors with symbology 10 or 18 to 22 decide a join themselves with a
                    // zero run count. All others are confirmed by tracing scan lines between the
                    // two edges, first over their shared range and then in lockstep from each
                    // edge's own start.
                    int symbology = collector.getSymbology();
                    if (symbology == 10) {
                        collector.canJoin(0, t, edge1, se);
                    } else if (symbology >= 18 && symbology <= 22) {
                        collector.canJoin(0, null, edge1, se);
                    } else {
                        // The counts returned by both tracing methods are ignored; what matters is
                        // what canJoin records in the collector along the way.
                        scanEdgePairMax(collector, edge1, se, t);
                        scanEdgePair(collector, edge1, se, t);
                    }
                }
            }
            // Widths are updated on every segment, vertical ones included, before codes are pruned
            // and refined.
            segs = collector.getHorizontalSegments().iterator();
            while (segs.hasNext()) {
                Edge edge = (Edge) (segs.next());
                edge.updateWidth();
            }
            segs = collector.getVerticalSegments().iterator();
            while (segs.hasNext()) {
                Edge edge = (Edge) (segs.next());
                edge.updateWidth();
            }
            // Each remaining code's two bounds are refined against the image and the code's bounds
            // are recomputed before overlapping codes are removed.
            collector.pruneBarCodes();
            segs = collector.getBarCodes().iterator();
            while (segs.hasNext()) {
                BarCode barCode = (BarCode) (segs.next());
                barCode.firstBound().refine(this, t, hints);
                barCode.secondBound().refine(this, t, hints);
                barCode.updateBounds();
            }

            // Only codes that survive the overlap removal are offered to the regex filter and to
            // readListener.
            collector.removeOverlappingCodes();
            for (int j = 0; j < collector.getBarCodes().size(); j++) {
                BarCode barCode = (BarCode) collector.getBarCodes().get(j);
                if (barCode != null) {
                    try {
                        // A code is added before readListener runs, so a listener that throws
                        // keeps the code in the result. An exception from getString drops the code
                        // silently.
                        if (regexFilter == null || regexFilter.length() == 0 || barCode.getString().matches(regexFilter)) {
                            barCodeList.add(barCode);
                            readListener(barCode);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Add-on digits are looked for only on codes whose symbology value is 6, 7, 14 or 15, and
        // a separate reader is created for each 2- or 5-digit search.
        if (options.plus2 || options.plus5) {
            Iterator scans = barCodeList.iterator();
            while (scans.hasNext()) {
                BarCode code = (BarCode) (scans.next());
                int symbology = code.getSymbologyInt();
                if (symbology == 6 || symbology == 7 || symbology == 14 || symbology == 15) {
                    if (options.plus2) {
                        new AddOnReader(2, hints).readAddOn(code, this, t, hints);
                    }
                    if (options.plus5) {
                        new AddOnReader(5, hints).readAddOn(code, this, t, hints);
                    }
                }
            }
        }

        return barCodeList;
    }

    /**
     * Passes the threshold, histogram, regex filter and thread count to the scanner whose
     * symbology is 5 and to the one whose symbology is 17; any other collector in the list is
     * ignored.
     */
    void scanTwoDimensional(ArrayList collectors, int threshold, CodeCollector codeCollector) {
        if (histogram.isComputed() && histogram.isBimodal()) {
            threshold = histogram.clampThreshold(threshold);
        }
        for (int i = 0; i < collectors.size(); i++) {
            BarCodeCollector bcc = (BarCodeCollector) collectors.get(i);
            if (bcc.getSymbology() == 5) {
                ((BarScanner) bcc).decodeBarcodes(this, threshold, codeCollector, histogram, regexFilter, threadCount);
            }
            if (bcc.getSymbology() == 17) {
                ((BarcodeScanner) bcc).decodeRegions(this, threshold, codeCollector, histogram, regexFilter, threadCount);
            }
        }
    }

    /**
     * Clears codes and releases every edge of every collector; readBars calls it once the
     * one-dimensional passes have finished with the segments.
     */
    private void releaseSymbologies(ArrayList collectors) {
        for (int i = 0; i < collectors.size(); i++) {
            BarCodeCollector collector = (BarCodeCollector) collectors.get(i);
            collector.clearBarCodes();

            Iterator segs = collector.getHorizontalSegments().iterator();
            while (segs.hasNext()) {
                Edge edge = (Edge) (segs.next());
                edge.release();
            }
            segs = collector.getVerticalSegments().iterator();
            while (segs.hasNext()) {
                Edge edge = (Edge) (segs.next());
                edge.release();
            }
        }
    }

    /**
     * Confirms a candidate code between two parallel edges by tracing lines from the start of each
     * edge in lockstep: step i pairs point start1+i on e1 with start2+i on e2, for
     * min(length1,length2)+1 steps. It returns the number of traced lines that canJoin accepted,
     * or minus the number of usable lines when none was accepted, or 0 when none was usable.
     */
    private int scanEdgePair(BarCodeCollector bcc, Edge e1, Edge e2, int t[]) {
        int i;

        int direction = e1.getDirection();
        int bwBound1 = e1.getBwBound();
        int bwBound2 = e2.getBwBound();

        int count = 0;
        int successfulCount = 0;

        int start1;
        int end1;
        int start2;
        int end2;

        // For east and west scans the edges run down the image, so they are walked by y and x is
        // computed from each edge's line equation; otherwise the roles swap.
        if (direction == 90 || direction == 270) {
            start1 = (int) e1.getStartPoint().getY();
            end1 = (int) e1.getEndPoint().getY();
            start2 = (int) e2.getStartPoint().getY();
            end2 = (int) e2.getEndPoint().getY();
        } else {
            start1 = (int) e1.getStartPoint().getX();
            end1 = (int) e1.getEndPoint().getX();
            start2 = (int) e2.getStartPoint().getX();
            end2 = (int) e2.getEndPoint().getX();
        }
        int length1 = end1 - start1;
        int length2 = end2 - start2;
        // A reversed edge is walked from its end point instead, so each edge is always walked in
        // increasing coordinate order.
        if (length1 < 0) {
            start1 = end1;
            length1 = -length1;
        }
        if (length2 < 0) {
            start2 = end2;
            length2 = -length2;
        }
        // Limiting to the shorter length keeps both sample points on their edges. Example: e1
        // spans y 10 to 50 and e2 spans y 20 to 60, both length 40, so 41 lines are traced, from
        // (e1 at y 10, e2 at y 20) to (e1 at y 50, e2 at y 60).
        int to = Math.min(length1, length2);
        for (i = 0; i <= to; i++) {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            if (direction == 90 || direction == 270) {
                y1 = start1 + i;
                x1 = (int) (e1.getGradient() * y1 + e1.getIntercept());
                y2 = start2 + i;
                x2 = (int) (e2.getGradient() * y2 + e2.getIntercept());
            } else {
                x1 = start1 + i;
                y1 = (int) (e1.getGradient() * x1 + e1.getIntercept());
                x2 = start2 + i;
                y2 = (int) (e2.getGradient() * x2 + e2.getIntercept());
            }
            // Each end is moved along the scan direction, inward, until it lands on a black pixel,
            // so the traced line starts and ends on black. The loops stop at the image edge,
            // leaving the point there if no black pixel is found.
            if (direction == 90) { /* as (x++,y) from (x1++,y) to (x2--,y) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        x1++;
                    } while (x1 < width && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        x2--;
                    } while (x2 >= 0 && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 180) { /* as (x,y++) from (x1,y1++) to (x2,y2--) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        y1++;
                    } while (y1 < height && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        y2--;
                    } while (y2 >= 0 && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 270) { /* as (x--,y) from (x1--,y1) to (x2++,y2) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        x1--;
                    } while (x1 >= 0 && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        x2++;
                    } while (x2 < width && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 360) { /* as (x,y--) from (x1,y1--) to (x2,y2++) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        y1--;
                    } while (y1 >= 0 && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        y2++;
                    } while (y2 < height && binarize(x2, y2, bwBound2) != 0);
                }
            }
            // The runs are traced with a threshold interpolated between the two edges' own
            // black/white bounds.
            int lineCount = traceLine(x1, y1, x2, y2, t, bwBound1, bwBound2);
            // A value of -1 from getSymbolValue means the run count does not fit the symbology, so
            // two repairs are tried: removing one-pixel spikes and, failing that, tracing a
            // thicker line.
            if (bcc.getSymbolValue(lineCount) == -1) {

                int despeckleCount = 0;
                // A one-pixel run is marked only when the run before it is wider than one pixel; a
                // run right after a marked spike is then never marked, because its predecessor
                // holds -1.
                for (int k = 1; k < lineCount - 1; ++k) { /*
                                                         * try to despeckle line
                                                         */
                    if (t[k] == 1 && t[k - 1] > 1) {
                        t[k] = -1;
                        ++despeckleCount;
                    }
                }
                // Each marked spike will merge with its neighbours, removing two runs, so the
                // count is tested before the array is compressed.
                if (bcc.getSymbolValue(lineCount - 2 * despeckleCount) != -1) { /*
                                                                               * compress
                                                                               * the
                                                                               * data
                                                                               * to
                                                                               * track
                                                                               * removed
                                                                               * spikes
                                                                               */
                    int k1 = 1;
                    // Example: t = {5,3,1,4,2} with lineCount 5 marks t[2]; compression adds 1+4
                    // to t[1], giving t = {5,8,2} and lineCount 5 - 2 = 3.
                    int k2 = 1;
                    for (; k2 < lineCount; ++k2) {
                        if (t[k2] == -1) {
                            t[k1 - 1] += 1 + t[k2 + 1];
                            k1--; /*
                                 * don't ++ again at end of k2 or its subsequent
                                 * increment
                                 */
                            k2++; /*
                                  * ensure not initialised from removed chunk
                                  */
                        } else {
                            t[k1] = t[k2];
                        }
                        ++k1;
                    }
                    // After compression t holds lineCount entries.
                    lineCount -= 2 * despeckleCount;
                } else {
                    // The three-pixel-wide trace is the last attempt; a line still rejected is
                    // skipped and does not count toward count.
                    lineCount = traceLineBlurred(x1, y1, x2, y2, t, bwBound1, bwBound2);
                    if (bcc.getSymbolValue(lineCount) == -1) {
                        continue;
                    }
                }
            }
            // count tallies lines whose run count fitted the symbology, whether or not canJoin
            // accepts them.
            count++;

            // canJoin receives the run array for each line and records any code it can build
            // between the two edges.
            if (bcc.canJoin(lineCount, t, e1, e2)) {
                successfulCount++;
            }
        }
        // Collectors that allow gaps get a final call with a run count of -1 and no run array
        // after all lines are traced.
        if (bcc.allowsGaps()) {
            bcc.canJoin(-1, null, e1, e2);
        }

        // The sign of the result separates the cases: positive is accepted lines, negative is
        // usable but rejected lines, zero is nothing usable.
        if (count == 0) {
            return 0;
        }
        if (successfulCount == 0) {
            return -count;
        }
        return successfulCount;
    }

    /**
     * Like scanEdgePair, but it traces only where both edges cover the same coordinate, with both
     * ends of each line taken at that coordinate. Example: e1 spans y 10 to 50 and e2 spans y 20
     * to 60, so y runs from 20 to 50 and 31 straight lines are traced; edges that do not overlap
     * give 0 without tracing anything.
     */
    private int scanEdgePairMax(BarCodeCollector bcc, Edge e1, Edge e2, int t[]) {
        int i;

        int direction = e1.getDirection();
        int bwBound1 = e1.getBwBound();
        int bwBound2 = e2.getBwBound();

        int count = 0;
        int successfulCount = 0;

        int start1;
        int end1;
        int start2;
        int end2;

        if (direction == 90 || direction == 270) {
            start1 = (int) e1.getStartPoint().getY();
            end1 = (int) e1.getEndPoint().getY();
            start2 = (int) e2.getStartPoint().getY();
            end2 = (int) e2.getEndPoint().getY();
        } else {
            start1 = (int) e1.getStartPoint().getX();
            end1 = (int) e1.getEndPoint().getX();
            start2 = (int) e2.getStartPoint().getX();
            end2 = (int) e2.getEndPoint().getX();
        }
        int length1 = end1 - start1;
        int length2 = end2 - start2;
        // Here start and end are swapped outright, so both ends are needed to compute the shared
        // range below.
        if (length1 < 0) {
            int x = end1;
            end1 = start1;
            start1 = x;
        }
        if (length2 < 0) {
            int x = end2;
            end2 = start2;
            start2 = x;
        }
        /* only the range covered by both edges is scanned */
        int from = Math.max(start1, start2);
        int to = Math.min(end1, end2);
        int range = to - from;
        if (range < 0) {
            return 0;
        }
        // Both ends share the same scan coordinate, so every traced line is perpendicular to the
        // walking axis; only the other coordinate comes from each edge's line equation.
        for (i = 0; i <= range; i++) {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            if (direction == 90 || direction == 270) {
                y1 = y2 = from + i;
                x1 = (int) (e1.getGradient() * y1 + e1.getIntercept());
                x2 = (int) (e2.getGradient() * y2 + e2.getIntercept());
            } else {
                x1 = x2 = from + i;
                y1 = (int) (e1.getGradient() * x1 + e1.getIntercept());
                y2 = (int) (e2.getGradient() * x2 + e2.getIntercept());
            }
            if (direction == 90) { /* as (x++,y) from (x1++,y) to (x2--,y) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        x1++;
                    } while (x1 < width && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        x2--;
                    } while (x2 >= 0 && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 180) { /* as (x,y++) from (x1,y1++) to (x2,y2--) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        y1++;
                    } while (y1 < height && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        y2--;
                    } while (y2 >= 0 && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 270) { /* as (x--,y) from (x1--,y1) to (x2++,y2) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        x1--;
                    } while (x1 >= 0 && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        x2++;
                    } while (x2 < width && binarize(x2, y2, bwBound2) != 0);
                }
            } else if (direction == 360) { /* as (x,y--) from (x1,y1--) to (x2,y2++) */
                if (binarize(x1, y1, bwBound1) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * trailing
                                                       * black edge
                                                       */
                    do {
                        y1--;
                    } while (y1 >= 0 && binarize(x1, y1, bwBound1) != 0);
                }
                if (binarize(x2, y2, bwBound2) != 0) { /*
                                                       * try to
                                                       * generate
                                                       * preceding
                                                       * black edge
                                                       */
                    do {
                        y2++;
                    } while (y2 < height && binarize(x2, y2, bwBound2) != 0);
                }
            }
            // The end adjustment above, the despeckle and the blurred fallback below work exactly
            // as in scanEdgePair.
            int lineCount = traceLine(x1, y1, x2, y2, t, bwBound1, bwBound2);
            if (bcc.getSymbolValue(lineCount) == -1) {

                int despeckleCount = 0;
                for (int k = 1; k < lineCount - 1; ++k) { /*
                                                         * try to despeckle line
                                                         */
                    if (t[k] == 1 && t[k - 1] > 1) {
                        t[k] = -1;
                        ++despeckleCount;
                    }
                }
                if (bcc.getSymbolValue(lineCount - 2 * despeckleCount) != -1) { /*
                                                                               * compress
                                                                               * the
                                                                               * data
                                                                               * to
                                                                               * track
                                                                               * removed
                                                                               * spikes
                                                                               */
                    int k1 = 1;
                    int k2 = 1;
                    for (; k2 < lineCount; ++k2) {
                        if (t[k2] == -1) {
                            t[k1 - 1] += 1 + t[k2 + 1];
                            k1--; /*
                                 * don't ++ again at end of k2 or its subsequent
                                 * increment
                                 */
                            k2++; /*
                                  * ensure not initialised from removed chunk
                                  */
                        } else {
                            t[k1] = t[k2];
                        }
                        ++k1;
                    }
                    lineCount -= 2 * despeckleCount;
                } else {
                    lineCount = traceLineBlurred(x1, y1, x2, y2, t, bwBound1, bwBound2);
                    if (bcc.getSymbolValue(lineCount) == -1) {
                        continue;
                    }
                }
            }
            count++;

            if (bcc.canJoin(lineCount, t, e1, e2)) {
                successfulCount++;
            }
        }
        if (bcc.allowsGaps()) {
            bcc.canJoin(-1, null, e1, e2);
        }

        if (count == 0) {
            return 0;
        }
        if (successfulCount == 0) {
            return -count;
        }
        return successfulCount;
    }

    /**
     * Used by pass 1; the threshold each scanLines call returns is discarded, so one candidate's
     * clamping does not affect the next.
     */
    void scanDirections(ArrayList collectors, int t[], int direction, int interval) {
        /* rescan with each candidate threshold except the fixed 128 one */
        int thresholds[] = histogram.candidateThresholds();
        for (int i = 0; i < thresholds.length; i++) {
            if (thresholds[i] == 128) {
                continue;
            }
            scanLines(collectors, t, thresholds[i], direction, interval);
        }
    }

    /**
     * Scans every interval-th row (east and west) or column (south and north) of the image and
     * feeds the runs of each line to every collector. It returns the threshold finally used, which
     * differs from the argument only when this call computes the histogram and the histogram
     * clamps it.
     */
    private int scanLines(ArrayList collectors, int t[], int threshold, int direction, int interval) {
        if (threadCount > 0) {
            return scanLinesThreaded(collectors, t, threshold, direction, interval, threadCount);
        }
        int start = 0;
        int to = 0;
        int length = 0;
        boolean scanEast = true;
        // start is the fixed coordinate where each line begins: column 0 or width-1 for rows, row
        // 0 or height-1 for columns; readRunLengths reverses the order for west and north. to is
        // the number of lines and length the size of one line.
        if (direction == 90) {
            start = 0;
            scanEast = true;
            to = height;
            length = width;
        } else if (direction == 270) {
            start = width - 1;
            scanEast = true;
            to = height;
            length = width;
        } else if (direction == 180) {
            start = 0;
            scanEast = false;
            to = width;
            length = height;
        } else if (direction == 360) {
            start = height - 1;
            scanEast = false;
            to = width;
            length = height;
        }
        // m receives the spike-merged copy of the runs and s one line of raw intensities; both are
        // reused for every line.
        int m[] = new int[t.length];
        int s[] = new int[length];
        int i = interval;
        int e = 0;
        // The step i varies: it starts at interval and shrinks when a collector's decodeRun
        // returns a small value.
        for (int z = 0; z < to; z += i) {
            // For rows the fixed start is x and z is y; for columns z is x and start is y.
            int c = readRunLengths(scanEast ? start : z, scanEast ? z : start, t, threshold, direction, s);
            int e1 = c;
            // Spike merging runs only at threshold 128. When it changes the runs, each collector
            // decodes both the raw and the merged versions.
            if (threshold == 128) {
                e1 = mergeSpikes(t, c, m);
            }
            int narrowestGuard = Integer.MAX_VALUE;
            int guardWidth;
            for (Object y : collectors) {
                BarCodeCollector bcc = (BarCodeCollector) y;
                guardWidth = bcc.decodeRun(scanEast ? start : z, scanEast ? z : start, c, t, direction, threshold);
                if (guardWidth < narrowestGuard) {
                    narrowestGuard = guardWidth;
                }
                if (e1 != c) {
                    guardWidth = bcc.decodeRun(scanEast ? start : z, scanEast ? z : start, e1, m, direction, threshold);
                    if (guardWidth < narrowestGuard) {
                        narrowestGuard = guardWidth;
                    }
                }
            }
            /* narrow the line step for the next 8 lines while a collector asks for it */
            int inc = narrowestGuard / 8;
            if (inc == 0) {
                inc = 1;
            }
            // Example: interval 10 and a narrowest value of 40 give inc 5, so the next lines step
            // by 5. Each later line whose inc is 10 or more counts e down from 8, and when it
            // reaches 0 the step returns to 10; a new small inc resets the countdown.
            if (inc < interval) {
                e = 8;
                if (inc < i) {
                    i = inc;
                }
            } else if (e > 0) {
                if (--e == 0) {
                    i = interval;
                }
            }
        }
        // The first scanLines call of a reader computes the histogram from the intensities just
        // counted. If the histogram is bimodal and moves the threshold, the same direction is
        // scanned again at once with the moved threshold, and that scan does not recurse further
        // because the histogram is now computed.
        if (!histogram.isComputed()) {
            histogram.compute();
            if (histogram.isBimodal() && histogram.clampThreshold(threshold) != threshold) {
                // The rescan's return value becomes this call's result, so readPass carries the
                // moved threshold into the next direction.
                threshold = scanLines(collectors, t, histogram.clampThreshold(threshold), direction, interval);
            }
        }
        return threshold;
    }

    /**
     * Does what scanLines does but splits the lines of one direction into threadCount contiguous
     * bands, one RowScanWorker thread per band, then waits for all of them. t is used only for its
     * length, since each worker allocates its own buffers.
     */
    private int scanLinesThreaded(ArrayList collectors, int t[], int threshold, int direction, int interval, int threadCount) {
        int start = 0;
        int to = 0;
        int length = 0;
        boolean scanEast = true;
        if (direction == 90) {
            start = 0;
            scanEast = true;
            to = height;
            length = width;
        } else if (direction == 270) {
            start = width - 1;
            scanEast = true;
            to = height;
            length = width;
        } else if (direction == 180) {
            start = 0;
            scanEast = false;
            to = width;
            length = height;
        } else if (direction == 360) {
            start = height - 1;
            scanEast = false;
            to = width;
            length = height;
        }
        int m[] = new int[t.length];
        int i = threadCount == 0 ? 1 : threadCount;
        // Example: 100 lines and 3 threads give w = 33 and bands 0 to 33, 33 to 66 and 66 to 100,
        // the last band taking the remainder. With 0 lines, or fewer lines than threads, some
        // bands are empty. Each band begins its own stepping at its first line.
        int w = to / i;
        Thread myThread[] = new Thread[i];
        for (int z = 0; z < i; z++) {
            int startRow = z * w;
            int lastRow = z * w + w;
            if (z == i - 1) {
                lastRow += to % i;
            }
            // All workers share this reader, the collector list and the histogram; each gets the
            // direction, threshold, interval, fixed start coordinate, its band and buffer sizes.
            Runnable rowScanWorker = new RowScanWorker(this, collectors, direction, scanEast, threshold, interval, start, startRow, lastRow, t.length, length);
            myThread[z] = new Thread(rowScanWorker, "tasbar" + z);
            myThread[z].start();
        }
        // Join interrupts are ignored, so the method returns only after every started worker has
        // finished or the wait was interrupted.
        for (int z = 0; z < i; z++) {
            try {
                myThread[z].join();
            } catch (InterruptedException e) {
            }
        }
        // Each collector is asked to gather its segments once all threads have finished, which
        // scanLines does not do.
        for (int z = 0; z < collectors.size(); z++) {
            ((BarCodeCollector) collectors.get(z)).collectSegments();
        }
        // Same histogram step as scanLines; the rescan goes through scanLines, which sends it back
        // here while threadCount is positive.
        if (!histogram.isComputed()) {
            histogram.compute();
            if (histogram.isBimodal() && histogram.clampThreshold(threshold) != threshold) {
                threshold = scanLines(collectors, t, histogram.clampThreshold(threshold), direction, interval);
            }
        }
        return threshold;
    }

    /**
     * Copies the c runs of t into m, merging each one-pixel light run that follows a dark run, at
     * an odd index, with that dark run and the one after it. Example: t = {0,4,1,3,5} gives m =
     * {0,8,5} and returns 3. The returned count equals c when nothing merged, which scanLines uses
     * to skip the second decode.
     */
    private int mergeSpikes(final int t[], final int c, final int m[]) {
        int i = 0;
        int z = 0;
        while (i < c) {
            if (i % 2 == 1 && t[i + 1] == 1) { /*
                                             * odd index followed by a run of
                                             * one pixel
                                             */
                m[z] = t[i] + 1 + t[i + 2];
                i += 3; /*
                        * ignore the next two, already consolidated to this one
                        */
            } else {
                m[z] = t[i];
                ++i;
            }
            ++z;
        }
        return z;
    }

    /**
     * Reads one row (d 90 or 270) or column (d 180 or 360) into s and writes its run lengths into
     * t, returning the number of runs; t[returned] is a terminating zero. Runs alternate, starting
     * with the light run at t[0], which is 0 when the line starts dark. Example: width 6,
     * intensities light, light, dark, dark, dark, light, threshold 128 give t = {2,3,1,0} and 3.
     */
    final int readRunLengths(final int x, final int y, final int t[], final int threshold, final int d, final int s[]) {
        int i = 0;
        t[i] = 0;
        // a1 = 1 means the current run is light (intensity at or above the threshold), so the
        // first pixel opens a new run only when it is dark.
        int a1 = 1;
        // Read once per line, so a line scanned while the histogram is uncomputed is counted whole
        // even if compute() runs meanwhile on another thread.
        boolean computed = histogram.isComputed();

        if (d == 90) {
            intensitySource.getRowIntensities(y, s);
            if (duplicateFilter != null) {
                duplicateFilter.fillRow(y, s);
            }
            for (int cx = 0; cx < width; cx++) {
                int v = s[cx];
                // Every sampled intensity is counted into the histogram until it is computed,
                // which happens at the end of the first scanLines call. The threads option's
                // workers count into it at once, so each count holds its lock.
                if (!computed) {
                    synchronized (histogram) {
                        histogram.histogram[v]++;
                    }
                }
                // A change of class opens a new run; pixels equal to the threshold count as light,
                // matching binarize.
                if ((v >= threshold ? 1 : 0) != a1) {
                    a1 = a1 == 0 ? 1 : 0;
                    t[++i] = 0;
                }
                ++t[i];
            }
        } else if (d == 270) {
            intensitySource.getRowIntensities(y, s);
            if (duplicateFilter != null) {
                duplicateFilter.fillRow(y, s);
            }
            for (int cx = 0; cx < width; cx++) {
                // West scans read the same row right to left, so the run order is reversed from
                // the east scan.
                int v = s[width - 1 - cx];
                if (!computed) {
                    synchronized (histogram) {
                        histogram.histogram[v]++;
                    }
                }
                if ((v >= threshold ? 1 : 0) != a1) {
                    a1 = a1 == 0 ? 1 : 0;
                    t[++i] = 0;
                }
                ++t[i];
            }
        } else if (d == 180) {
            intensitySource.getColumnIntensities(x, s);
            if (duplicateFilter != null) {
                duplicateFilter.fillColumn(x, s);
            }
            for (int cy = 0; cy < height; cy++) {
                int v = s[cy];
                if (!computed) {
                    synchronized (histogram) {
                        histogram.histogram[v]++;
                    }
                }
                if ((v >= threshold ? 1 : 0) != a1) {
                    a1 = a1 == 0 ? 1 : 0;
                    t[++i] = 0;
                }
                ++t[i];
            }
        } else {
            intensitySource.getColumnIntensities(x, s);
            if (duplicateFilter != null) {
                duplicateFilter.fillColumn(x, s);
            }
            for (int cy = 0; cy < height; cy++) {
                int v = s[height - 1 - cy];
                if (!computed) {
                    synchronized (histogram) {
                        histogram.histogram[v]++;
                    }
                }
                if ((v >= threshold ? 1 : 0) != a1) {
                    a1 = a1 == 0 ? 1 : 0;
                    t[++i] = 0;
                }
                ++t[i];
            }
        }
        t[++i] = 0; /*
                     * terminating zero
                     */
        if (despeckleMore) {
            // Merges every one-pixel run, at any index, with its two neighbours, unlike
            // mergeSpikes, which merges only at odd indices and writes to a separate array.
            // Example: t = {2,1,3,4,0} with i = 4 becomes {6,4,0} and 2 runs. The terminating zero
            // stops merging past the end, because t[i] = 0 is never equal to 1.
            int m = 0;
            int n = 0;
            while (n < i) {
                if (t[n + 1] == 1) {
                    t[m] = t[n] + 1 + t[n + 2];
                    n += 3;
                } else {
                    t[m] = t[n];
                    n += 1;
                }
                m += 1;
            }
            t[m] = 0;
            i = m;
        }
        return i;
    }

    /**
     * Trace a line segment between two points using the Bresenham algorithm,
     * collecting run lengths along the way. Pixels outside the image are
     * treated as white.
     *
     * @param x1 x-coordinate of the starting point.
     * @param y1 y-coordinate of the starting point.
     * @param x2 x-coordinate of the ending point.
     * @param y2 y-coordinate of the ending point.
     * @param t receives the run lengths: t[0] is the length of the first black
     * run (0 if the line starts white), t[1] the following white run and so
     * on; the entry after the last run is set to zero.
     * @param startThreshold Black/white threshold for start point.
     * @param endThreshold Black/white threshold for end point (intermediate values are
     * linearly interpolated).
     * @param despeckle merge isolated single-pixel runs into the run before
     * them.
     * @return the number of runs
     */
    final int traceLineRuns(final int x1, final int y1, final int x2, final int y2, int t[], final int startThreshold, final int endThreshold, final boolean despeckle) {
        // threshold keeps startThreshold when no interpolation is needed; otherwise it is
        // recomputed at each pixel in the loop.
        int threshold = startThreshold;
        // A line whose signed sum of dx and dy is zero, such as (0,5) to (5,0), has a zero
        // denominator in the interpolation, so it uses startThreshold throughout.
        boolean same = startThreshold == endThreshold || x2 - x1 + y2 - y1 == 0;
        final int w = Math.abs(x2 - x1);
        final int h = Math.abs(y2 - y1);
        boolean dx = w > h;
        int fd = dx ? w : h;
        int s1 = dx ? h : w;
        // Bresenham error term: fd is the longer axis and s1 the shorter, and each step subtracts
        // s1, stepping the minor axis and adding fd back when the term goes negative.
        int y = fd / 2;
        int x = x1;
        int yl = y1;
        int pixel;
        t[0] = 0;
        int run = 0;
        int colour = 0;
        int j = 0;
        int px = 0;
        int py = 0;
        while (true) {
            if (!same) {
                // The threshold moves linearly from startThreshold at the start to endThreshold at
                // the end. Example: startThreshold = 100 and endThreshold = 140 on a line from
                // (0,0) to (10,0) give 120 at x = 5.
                threshold = endThreshold + (startThreshold - endThreshold) * (x2 - x + y2 - yl) / (x2 - x1 + y2 - y1);
            }

            // Points outside the image read as white, so a line that leaves the image ends in a
            // white run.
            pixel = (x >= 0 && yl >= 0 && x < width && yl < height) ? binarize(x, yl, threshold) : 1;
            if (pixel != colour) {
                colour = pixel;
                // A one-pixel run that is isolated in its 3x3 neighbourhood is folded back into
                // the run before it instead of opening a new run, and the current pixel joins that
                // run. The run > 0 test keeps t[0] from being folded. Example: 3 dark pixels, one
                // isolated light pixel, then a dark pixel give a single dark run of 5 rather than
                // {3,1,1}.
                if (t[run] == 1 && run > 0 && despeckle && isIsolated(px, py, threshold)) {
                    --run; /*
                          * suppress one-off runs of single values
                          */
                    ++t[run];
                } else {
                    ++run;
                    t[run] = 0;
                }
            }
            ++t[run];
            px = x;
            py = yl;
            y -= s1;
            j = 0;
            // j marks a step on the minor axis; the branches below then also sample the pixel
            // reached after the major step, before the minor step, so the path is 4-connected.
            // Example: (0,0) to (4,2) samples (0,0), (1,0), (2,0), (2,1), (3,1), (4,1) and (4,2),
            // seven pixels.
            if (y < 0) {
                j = 1;
                y += fd;
            }
            // The end test comes before stepping, so the end point itself is always sampled and
            // counted.
            if (dx) {
                if (x == x2) {
                    break;
                }
                x += x2 > x1 ? 1 : -1;
                // This extra sample gets the same colour change and spike suppression as the main
                // one, with px and py still holding the previous pixel.
                if (j != 0) {
                    pixel = (x >= 0 && yl >= 0 && x < width && yl < height) ? binarize(x, yl, threshold) : 1;
                    if (pixel != colour) {
                        colour = pixel;
                        if (t[run] == 1 && run > 0 && despeckle && isIsolated(px, py, threshold)) { /*
                                              * suppress one-off runs of single
                                              * values
                                              */
                            --run;
                            ++t[run];
                        } else {
                            ++run;
                            t[run] = 0;
                        }
                    }
                    ++t[run]; /*
                              * adjacent edge adjusted
                              */
                    px = x;
                    py = yl;
                    yl += y2 > y1 ? 1 : -1;
                }
            } else {
                if (yl == y2) {
                    break;
                }
                yl += y2 > y1 ? 1 : -1;
                if (j != 0) {
                    pixel = (x >= 0 && yl >= 0 && x < width && yl < height) ? binarize(x, yl, threshold) : 1;
                    if (pixel != colour) {
                        colour = pixel;
                        if (t[run] == 1 && run > 0 && despeckle && isIsolated(px, py, threshold)) { /*
                                              * suppress one-off runs of single
                                              * values
                                              */
                            --run;
                            ++t[run];
                        } else {
                            ++run;
                            t[run] = 0;
                        }
                    }
                    ++t[run]; /*
                              * adjacent edge adjusted
                              */
                    px = x;
                    py = yl;
                    x += x2 > x1 ? 1 : -1;
                }
            }
        }
        // The zero after the last run lets callers read one entry past the count without picking
        // up stale data.
        t[run + 1] = 0;
        return ++run;
    }

    /**
     * The standard line trace used for edge pairs, with isolated single-pixel runs suppressed.
     */
    final int traceLine(final int x1, final int y1, final int x2, final int y2, int t[], final int startThreshold, final int endThreshold) {
        return traceLineRuns(x1, y1, x2, y2, t, startThreshold, endThreshold, true);
    }

    /**
     * A "fat pencil" version of traceLine. Each sample combines the target
     * pixel with its two neighbours across the line direction and is black
     * only when all three are black. Pixels on or beyond the image border are
     * treated as white. No despeckling is done.
     *
     * @param x1 x-coordinate of the starting point.
     * @param y1 y-coordinate of the starting point.
     * @param x2 x-coordinate of the ending point.
     * @param y2 y-coordinate of the ending point.
     * @param t receives the run lengths as in traceLineRuns.
     * @param startThreshold Black/white threshold for start point.
     * @param endThreshold Black/white threshold for end point (intermediate values are
     * linearly interpolated).
     * @return the number of runs
     */
    final int traceLineBlurred(int x1, int y1, int x2, int y2, int t[], int startThreshold, int endThreshold) {
        int pixel;
        int threshold;
        // Same zero-denominator guard as traceLineRuns.
        boolean same = startThreshold == endThreshold || x2 - x1 + y2 - y1 == 0;
        int w = Math.abs(x2 - x1);
        int h = Math.abs(y2 - y1);
        boolean dx = w > h;
        int fd = dx ? w : h;
        int s1 = dx ? h : w;
        int y = fd / 2;
        int x = x1;
        int yl = y1;
        t[0] = 0;
        int run = 0;
        int colour = 0;
        int j = 0;
        int px = 0;
        int py = 0;
        while (true) {
            threshold = startThreshold;
            if (!same) {
                threshold = endThreshold + (startThreshold - endThreshold) * (x2 - x + y2 - yl) / (x2 - x1 + y2 - y1);
            }

            // The one-pixel border is treated as white because the cross-line neighbours of border
            // pixels would fall outside the image.
            if ((x < 1 || yl < 1 || x >= width - 1 || yl >= height - 1)) {
                pixel = 1;
            } else {
                pixel = binarize(x, yl, threshold);
                // For lines that are mostly horizontal the neighbours are above and below; for
                // mostly vertical lines they are left and right.
                if (dx) {
                    int n = binarize(x, yl + 1, threshold);
                    int s = binarize(x, yl - 1, threshold);
                    pixel += n + s;
                } else {
                    int e = binarize(x - 1, yl, threshold);
                    int w1 = binarize(x + 1, yl, threshold);
                    pixel += e + w1;
                }
                if (pixel > 0) {
                    pixel = 1;
                }
            }

            // Unlike traceLineRuns, a colour change always opens a new run and no extra pixel is
            // sampled on diagonal steps, so (0,0) to (4,2) samples only five pixels.
            if (pixel != colour) {
                colour = pixel;
                ++run;
                t[run] = 0;
            }
            ++t[run];
            px = x;
            py = yl;
            y -= s1;
            j = 0;
            if (y < 0) {
                j = 1;
                y += fd;
            }
            if (dx) {
                if (x == x2) {
                    break;
                }
                x += x2 > x1 ? 1 : -1;
                if (j != 0) {
                    yl += y2 > y1 ? 1 : -1;
                }
            } else {
                if (yl == y2) {
                    break;
                }
                yl += y2 > y1 ? 1 : -1;
                if (j != 0) {
                    x += x2 > x1 ? 1 : -1;
                }
            }
        }
        t[run + 1] = 0; /*
                     * trailing zero after the last run
                     */
        return ++run;
    }

    /*
     * -------------------------------------------------------------------------
     * Utility functions -------------------------------------------------------
     * -------------------------------------------------------------------------
     */
    private boolean isIsolated(int x, int y, final int threshold) {
        // Border pixels are never treated as isolated, so every neighbour read below stays inside
        // the image.
        if (x <= 0 || y <= 0 || x >= width - 1 || y >= height - 1) {
            return false;
        }
        // Returns true only when all eight neighbours have the opposite colour; the first match
        // returns false.
        int i = binarize(x, y, threshold);
        if (binarize(x - 1, y - 1, threshold) == i) {
            return false; /*
                         * NW
                         */
        }

        if (binarize(x, y - 1, threshold) == i) {
            return false; /*
                         * N
                         */
        }
        if (binarize(x + 1, y - 1, threshold) == i) {
            return false; /*
                         * NE
                         */
        }
        if (binarize(x - 1, y, threshold) == i) {
            return false; /*
                         * W
                         */
        }
        if (binarize(x + 1, y, threshold) == i) {
            return false; /*
                         * E
                         */
        }
        if (binarize(x - 1, y + 1, threshold) == i) {
            return false; /*
                         * SW
                         */
        }
        if (binarize(x, y + 1, threshold) == i) {
            return false; /*
                         * S
                         */
        }
        if (binarize(x + 1, y + 1, threshold) == i) {
            return false; /*
                         * SE
                         */
        }
        return true;
    }

    /**
     * Binarize this pixel.
     *
     * @param x X coordinate of required pixel
     * @param y Y coordinate of required pixel
     * @param threshold Threshold to apply (image arrays are not modified)
     * @return 0 for black, 1 for white
     */
    final int binarize(int x, int y, int threshold) {
        // No bounds check, so callers must pass coordinates inside the image; getIntensity below
        // is the bounds-checked variant.
        return intensitySource.getIntensity(x, y) < threshold ? 0 : 1;
    }

    /**
     * Get greyscale intensity of this pixel. Returns 255 for non-existent
     * pixels.
     *
     * @param x X coordinate of required pixel
     * @param y Y coordinate of required pixel
     * @return 0..255 intensity where 0 is black, 255 is white
     */
    final int getIntensity(int x, int y) {
        // Out-of-image points read as 255, so code that looks past the border sees white.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 255; /*
                         * for white edges
                         */
        }
        return intensitySource.getIntensity(x, y);
    }

    /**
     * Returns the instance providing image pixel intensities to this class.
     *
     * @return the intensity source instance
     */
    BarImageable getIntensitySource() {
        // Returns whichever source the latest readBars call selected, or formatReader before any
        // call.
        return intensitySource;
    }

    /**
     * Scans from startCoord up to endCoord with the same adaptive step as scanLines, and merges
     * spikes at threshold 128 as scanLines does.
     */
    class RowScanWorker implements Runnable {

        /**
         * The reader supplies readRunLengths and mergeSpikes; symbologies is the collector list
         * shared with the calling thread and every other worker.
         */
        private BarReader reader;
        private ArrayList symbologies;
        private int direction;
        /**
         * True for row scans (directions 90 and 270), in which case fixedCoord is x and the band
         * walks y; false for column scans.
         */
        private boolean horizontal;
        private int threshold;
        /**
         * Base line step; the loop narrows its working copy just as scanLines does.
         */
        private int step;
        private int fixedCoord;
        /**
         * The band of lines this worker scans: from startCoord up to, but not including, endCoord.
         */
        private int startCoord;
        private int endCoord;
        /**
         * bufferLength sizes the run arrays, matching the caller's buffer, and lineLength sizes
         * the intensity line.
         */
        private int bufferLength;
        private int lineLength;

        RowScanWorker(BarReader reader, ArrayList symbologies, int direction, boolean horizontal, int threshold, int interval, int x, int startcoord, int endcoord, int bufferLength, int lineLength) {
            this.reader = reader;
            this.symbologies = symbologies;
            this.direction = direction;
            this.horizontal = horizontal;
            this.threshold = threshold;
            this.step = interval;
            this.fixedCoord = x;
            this.startCoord = startcoord;
            this.endCoord = endcoord;
            this.bufferLength = bufferLength;
            this.lineLength = lineLength;
        }

        /**
         * Each worker allocates its own run, merge and intensity buffers, so no scratch array is
         * shared between threads.
         */
        public void run() {
            int t[] = new int[bufferLength];
            int m[] = new int[bufferLength];
            int s[] = new int[lineLength];

            int i = step;
            int e = 0;
            // The stepping restarts at the band's first line, so which lines are scanned depends
            // on where the band starts as well as on the interval.
            for (int z = startCoord; z < endCoord; z += i) {
                // The shared reader records intensities into the shared histogram under its lock
                // while it is uncomputed.
                int c = reader.readRunLengths(horizontal ? fixedCoord : z, horizontal ? z : fixedCoord, t, threshold, direction, s);
                int e1 = c;
                if (threshold == 128) {
                    e1 = reader.mergeSpikes(t, c, m);
                }
                int narrowestGuard = Integer.MAX_VALUE;
                int guardWidth;
                for (Object y : symbologies) {
                    BarCodeCollector bcc = (BarCodeCollector) y;
                    // Every worker calls decodeRun on the same collector objects, possibly at the
                    // same time as other workers.
                    guardWidth = bcc.decodeRun(horizontal ? fixedCoord : z, horizontal ? z : fixedCoord, c, t, direction, threshold);
                    if (guardWidth < narrowestGuard) {
                        narrowestGuard = guardWidth;
                    }
                    if (e1 != c) {
                        guardWidth = bcc.decodeRun(horizontal ? fixedCoord : z, horizontal ? z : fixedCoord, e1, m, direction, threshold);
                        if (guardWidth < narrowestGuard) {
                            narrowestGuard = guardWidth;
                        }
                    }
                }
                /* narrow the line step for the next 8 lines while a collector asks for it */
                int inc = narrowestGuard / 8;
                if (inc == 0) {
                    inc = 1;
                }
                if (inc < step) {
                    e = 8;
                    if (inc < i) {
                        i = inc;
                    }
                } else if (e > 0) {
                    if (--e == 0) {
                        i = step;
                    }
                }
            }
        }
    }
}
