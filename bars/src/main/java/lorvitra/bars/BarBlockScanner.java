package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Stack;

/*
this class is responsible for finding connected black areas
and then getting and saving horizontal and vertical bars once
a black area is found. the image is divided into blocks and the
middle row of each band of blocks is scanned from left to right.
every new black pixel is a seed which is followed up and down
seeking for connected black pixels. the traced pixels are
collected in a region of interest which is then turned into
horizontal and vertical bars.
*/
class BarBlockScanner {

	private static final boolean enabled = false;

	// size of a block to look for connected pixels in
	static final int blockSize = 20;

	/**
	 * Not read by this class itself; handed on to the region listener, every region of interest,
	 * each worker and the collector.
	 */
	private ScanContext context;

	// height of image, in pixels
	private int height;

	// width of image, in pixels
	private int width;

	// black point estimator
	private BlackPointEstimator estimator;

	// source of data
	private BarReader reader;

	// threshold, if a pixel after gray conversion is below this
	// number it is considered black. in this method, threshold is
	// calculated at first pass and is used in second pass too.
	private int threshold;

	// array of horizontal bars. its null if horizontals are
	// not asked to be calculated
	private ArrayList horizontalBars;

	// array of vertical bars. its null if verticals are
	// not asked to be calculated
	private ArrayList verticalBars;

	// array of bytes corresponding to bars already detected.
	// a value of 1 means is is detected.
	private byte visited[][];

	// array of bytes, one per block: 1 for a solid black block,
	// 2 for a solid block surrounded by solid blocks
	private byte blocks[][];

	// set of points to travel before closing the rectangle
	private Stack pendingPoints = new Stack();

	// construcutes a new bar scanner and starts scanning process. the
	// constructor returns when all rectangles in the require blocks are
	// found. this method might break all black areas to smaller pieces
	// wrapped in a rectangle (to be checked in higher level).
    BarBlockScanner(boolean calcHorizontals, 
			boolean calcVerticals,
			int myWidth, 
			int myHeight,
			BarReader myReader, 
			int myThreshold,
			BlackPointEstimator myEstimator,
			int numThreads, ScanContext context)
	{
		// All work happens during construction. The threshold and block marks are settled before
		// visited is allocated and before either scan runs, since both scans read blocks and the
		// final threshold. The getters only return results.
		this.context = context;
		// save the reference of black point estimator
		estimator = myEstimator;

		// save image dimensions
		width = myWidth;
		height = myHeight;

		// pointer to data source
		reader = myReader;

		// threshold is saved here and will be used in second pass and down process too
		threshold = myThreshold;

		// create arrays of horizontal and vertical bars, only if asked for
		if ( calcHorizontals )
			horizontalBars = new ArrayList();

		if ( calcVerticals )
			verticalBars = new ArrayList();

		// number of blocks is used later
		int blocksHigh = height/blockSize + ((height%blockSize>0)?1:0);
		// Bands round up but columns round down, so a trailing strip narrower than a block is
		// never marked. The extra row and column in blocks keep y/blockSize and x/blockSize in
		// range. For example, height 45 gives 3 bands and width 45 gives 2 columns, while x = 44
		// still indexes column 2.
		int blocksLong = width/blockSize;

		// creating array of blocks
		blocks = new byte[blocksHigh+1][blocksLong+1];

		// calculating threshold and filling the array of blocks
		// which are inside (are surrounded by) other blocks
		threshold = computeThreshold( reader, blocksHigh, blocksLong, estimator );

		// prepare an array to check if a segment has been detected.
		// java sets all bytes of a new array to zero
		visited = new byte[height][width];

		// detect and store horizontal and vertical bars
		if( numThreads > 0 )
			scanParallel( calcHorizontals, 
				calcVerticals, reader, 
				blocksHigh, blocksLong, numThreads );
		else
			collectBars( reader, 0, blocksHigh );
	}

	// a worker of scanParallel: shares the scanner's threshold, visited and blocks arrays, and
	// collects into the lists given
	BarBlockScanner( int myWidth, int myHeight, BarReader myReader, int myThreshold,
			byte[][] myVisited, byte[][] myBlocks,
			ArrayList horizontals, ArrayList verticals, ScanContext context )
	{
		this.context = context;
		width = myWidth;
		height = myHeight;
		reader = myReader;
		threshold = myThreshold;
		visited = myVisited;
		blocks = myBlocks;
		horizontalBars = horizontals;
		verticalBars = verticals;
	}

	// returns threshold that distingueshes black from white pixels
	private int computeThreshold(
			BarReader reader,
			int blocksHigh,
			int blocksLong,
			BlackPointEstimator estimator )
	{
		// Read once at entry, so the histogram is filled only on the first call. The nested rescan
		// runs after compute(), so it sees true and neither adds to the histogram nor clamps
		// again. The first pass compares against the threshold field, which the constructor set
		// from myThreshold.
		boolean computed = estimator.isComputed();

		int blockYPos;
		// Fewer than nine solid blocks cannot fill a 3x3 group, so the inside search below is then
		// skipped.
		int totalBlackBlocks = 0;
		// scan the image block by block to check if a block
		// can be a solid black block inside an area, or not.
		for ( int i = 0; i < blocksHigh; ++i ) {

			// find one specific pixel row in block
			// the last band may be shorter than a block: its last row then stands for it
			blockYPos = Math.min( i * blockSize + blockSize/2, height - 1 );

			// scanning pixels in this current block...
			// as we are in first block
			int solidBlock = 0;
			// Counts completed blocks only. Pixels past the last full block of the row feed the
			// histogram but never mark a block.
			int currentBlocksX = 0;

		    int blackPixels = 0;
			// Only the middle row of each band is sampled. A block is solid when all 20 pixels of
			// that single row are below the threshold.
			for ( int x = 0; x < width; ++x ) {

				int gray = reader.getIntensity( x, blockYPos );

                // count every gray level in the histogram
				if ( !computed )
                    ++estimator.histogram[gray];

				// this piece might be black
				if ( gray < threshold )	++blackPixels;

				++solidBlock;

				// if this block is done...
				if ( solidBlock == blockSize ) {

					// it has to be completely black
					if ( blackPixels == blockSize ) {
						blocks[i][currentBlocksX] = 1;
						++totalBlackBlocks;
					}

					solidBlock = 0;
					blackPixels = 0;
					++currentBlocksX;
				}
			}
		}

		// try to find blocks which are surrounded by solid black blocks. a
		// block whose eight neighbours are all solid is marked as inside
		if ( totalBlackBlocks >= 9 ) {
			// Border rows and columns are skipped so that all eight neighbours are in range; edge
			// blocks never become 2.
			for ( int i = 1; i < blocksHigh - 1; ++i ) {
				for ( int j = 1; j < blocksLong - 1; ++j ) {
					boolean inside = true;
					// check if it is ok to mark as inside or not
					for ( int x = -1; inside && x <= 1; ++x )
						for ( int q = -1; inside && q <= 1; ++q )
							// if any of surrounding blocks is not solid, it fails
							// to be inside
							if ( blocks[i+x][j+q] == 0 )
								inside = false;

					// Marking in place does not disturb later checks: a neighbour already set to 2
					// is still nonzero and still counts as solid.
					if ( inside )
						blocks[i][j] = 2;
				}
			}
		}

       
        // if the histogram has not been computed yet
        if (!estimator.isComputed()) {
            estimator.compute();
            // for a bimodal histogram, if the clamped threshold differs
            // from the current one, scan again with the clamped threshold
            if (estimator.isBimodal() && estimator.clampThreshold(threshold) != threshold) {
                // The field is updated before the rescan because computeThreshold compares against
                // the field, not a parameter. Blocks are cleared because solid marks depend on the
                // threshold. The rescan returns that same field.
                threshold = estimator.clampThreshold(threshold);

                // reset blocks
                for ( int i = 0; i < blocksHigh; ++i )
                    for ( int j = 0; j < blocksLong; ++j )
                        blocks[i][j] = 0;

                // do it again with the new threshold
                computeThreshold(reader, blocksHigh, blocksLong, estimator);
            }
        }
       
        // Returns the field, clamped or not; the constructor stores it back into the same field.
        return threshold;
	}

    // the result is existance of bars in ArrayLists horizontalBars and verticalBars;
    // the bands firstBand up to blocksHigh are scanned
	void collectBars( 
			BarReader reader, int firstBand, int blocksHigh )
	{
		int y;
		// One region is reused while collection fails. It is reset and refilled by the next seed,
		// and replaced only after a successful collect.
		RegionOfInterest ROI = null;
		BarAccumulator roiListener = new BarAccumulator( width, height, context );
		for ( int i = firstBand; i < blocksHigh; ++i ) {

			// find one specific pixel row in block
			y = Math.min( i * blockSize + blockSize/2, height - 1 );
			// Starting as white lets a black pixel at x = 0 count as a white to black edge.
			int lastGray = 255;

			for ( int x = 0; x < width; ++x ) {

				// a new black pixel is found
			    int gray = reader.getIntensity( x, y );
				// Only white to black edges on unvisited pixels start a trace. An area already
				// traced from an earlier band or seed is not traced again.
				if ( lastGray >= threshold && 
						gray < threshold && 
						visited[y][x]==0 ) { 

					// if we have a fresh and new rectangle then get a new
					// black rectangle, else we continue to use current rect
					if ( ROI == null )
						ROI = new RegionOfInterest( roiListener, context );

					// follow this new black seed
					traceRun( x, y, ROI, true );

					// Draining the stack makes one region hold the whole connected area. Points
					// are packed as (x<<16)|y, so y must stay below 65536. For example, x = 37 and
					// y = 12 pack to 2424844 and unpack back to 37 and 12.
					while ( !pendingPoints.empty() ) {

						// retrieve next seed, a pixel from a neighbouring row
						int point = ((Integer)pendingPoints.pop()).intValue();

						// follow the seed; already visited seeds are skipped
						traceRun( point >> 16, (point & 0xffff), ROI, true );
					}

					// returns true if a bar is collected
					// or false is collectin fails
					if ( ROI.collectRegions(horizontalBars, verticalBars) )
						ROI = null;
					else
						ROI.reset();

					roiListener.reset();
				}
				// Also updated after a trace, so the row goes on finding edges past the traced
				// run.
				lastGray = gray;
			}
		}
	}

    // re-traces the black area from this row without bridging gaps. if
    // the traced piece is smaller than three quarters of the rect in both
    // dimensions but at least a quarter of it in both dimensions, we
    // could have had two bars together, so we return true as to say bad rect
    boolean isSplitValid( int x, int y, RegionOfInterest rect )
	{
		// a very short bar can tell wrong interpretation
		if ( reader.getIntensity(x-1,y) >= threshold )
			return false;

		// make x point the left most fresh black pixel in this row
		while ( reader.getIntensity(x-1,y) < threshold )
			--x;

		// unvisit visited pixels
		Rectangle r = rect.getOutline().getBounds();
		// Clipped so the loop below only indexes inside visited; the intersection leaves an
		// in-range rect unchanged.
		if( r.y < 0 || r.y + r.height >= height
			|| r.x < 0 || r.x + r.width >= width )
		{
			r = r.intersection( new Rectangle(0,0,width,height) );
		}

		// Clearing the flags lets the gapless retrace walk pixels the full trace already claimed.
		for ( int i = r.y; i < r.y + r.height; ++i )
			for ( int j = r.x; j < r.x + r.width; ++j )
				// clear any visited flag
				visited[i][j] = 0;

		// No listener, because this region is only measured.
		RegionOfInterest ROI = new RegionOfInterest( null, context );

		// follow the new black seed
		traceRun( x, y, ROI, false );

		// Traced with full false, so single white pixels and one-row gaps are not bridged.
		while ( !pendingPoints.empty() ) {

			// retrieve next seed, a pixel from a neighbouring row
			int point = ((Integer)pendingPoints.pop()).intValue();

			// follow the seed; already visited seeds are skipped
			traceRun( point >> 16, (point & 0xffff), ROI, false );
		}

		// if any of the dimensions are not small, we hve one rect
		if ( ROI.width() >= 3*rect.width()/4 
				|| ROI.height() >= 3*rect.height()/4 )
			return false;

		// With integer division, an 80x40 rect returns true only for a retrace width of 20 to 59
		// and a height of 10 to 29.
		if ( ROI.width() < rect.width()/4 
				|| ROI.height() < rect.height()/4 )
			return false;

		return true;
	}

	// the final threshold used, possibly changed for bimodal histograms
	int getThreshold() { return threshold; }

	// steps along a row of black pixels detecting neighbours
	// and when all are visited steps up and down to detect
	// vertical neighbouring
	private void traceRun( int x, int y, RegionOfInterest rect, boolean full )
	{
		// if this pixel is already visited, this seed is not new
		// and does not need to be processed again
		if ( visited[y][x]!=0 )
			return;

		// extend the run to the right and save the right most point
		int right = extendRun( x, y, rect, full );

		// now check if moving up can help collecting pixels
		if ( pushSeeds( x, right, y - 1, full ) == 0 && full ) {
			// in case we detect no seeds at this line, in full mode we
			// look another row up
			pushSeeds( x, right, y - 2, full );
		}

		// if moving down can detect neighbours
		if ( pushSeeds( x, right, y + 1, full ) == 0 && full ) {
			// in case of no seeds on next line, look one more row down
			pushSeeds( x, right, y + 2, full );
		}
	}

	// considering a new black pixel as part of current run,
	// extends to the right untill there is no black anymore
	// returns the right most pixel of the run
	private int extendRun( 
			int x, int y, RegionOfInterest rect, boolean full )
	{
		// this pixel is somehow an extension of recent selected block
		visited[y][x] = 1;

		// The block row is fixed for the whole run, since y does not change.
		int h = y / blockSize;

		// In full mode the run continues while this or the next pixel is black, so one white pixel
		// between black ones is bridged and added. Both modes stop on entering a block marked 2,
		// which leaves solid interiors out of the region. The start pixel is marked visited even
		// if nothing is added, so it is not reseeded.
		if ( full ) 
			while ( blocks[h][x/blockSize]!=2 && 
					(reader.getIntensity(x, y) < threshold 
					 || reader.getIntensity(x+1, y) < threshold ) ) {

				visited[y][x] = 1;
				rect.addPixel( x++, y );
			}
		else 
			while ( blocks[h][x/blockSize]!=2 && reader.getIntensity(x, y) < threshold ) {

				visited[y][x] = 1;
				rect.addPixel( x++, y );
			}

		// This is the last pixel added; in full mode it is black, because the loop ends only when
		// this and the next pixel are both white. When nothing was added, the result is one left
		// of the start.
		return x - 1;
	}

	// steps along in a row of pixels from left to right detecting starts
	// of black runs and pushing them as seeds to pending seeds stack
	private int pushSeeds( int start, int end, int y, boolean full )
	{
		// Out of range returns -1, not 0, so traceRun does not go on to look a second row further
		// out.
		int points = 0;

		// if we are out of range, we should forget about these seeds
		if ( y<0 || y>=height )
			return -1;

		// first expand the scope to it fits in black area, sometimes we are
		// outside the part which is supposed to be analysed.
		int pos = start;
		// Widening leftwards finds a run on this row that starts left of the current run at its
		// true start; full mode also steps over one white pixel.
		if ( full )
			while ( reader.getIntensity(pos-1, y)<threshold || reader.getIntensity(pos-2, y)<threshold )
				--pos;
		else
			while ( reader.getIntensity(pos-1, y)<threshold )
				--pos;

		if ( full ) {
			// A seed needs two white pixels before it, matching the one-pixel gap that extendRun
			// already bridges.
			for ( ; pos <= end; ++pos )
				if ( reader.getIntensity(pos-2, y)>=threshold && reader.getIntensity(pos-1, y)>=threshold &&
						reader.getIntensity(pos, y)<threshold ) {

					if ( visited[y][pos]==0 )
						// this is a beginning of a black segment. save it
						// packed in an int: (x<<16)|y
						pendingPoints.push( new Integer((pos<<16)|y) );
					// Counted even when already visited, so a row traced before still counts as
					// connected and suppresses the look two rows away.
					++points;
				}
		} else {
			for ( ; pos <= end; ++pos )
				if ( reader.getIntensity(pos-1, y)>=threshold &&
						reader.getIntensity(pos, y)<threshold ) {

					if ( visited[y][pos]==0 )
						// this is a beginning of a black segment. save it
						// packed in an int: (x<<16)|y
						pendingPoints.push( new Integer((pos<<16)|y) );
					++points;
				}
		}


		return points;
	}

	// extends a run to the right and pushes seeds of the rows above and
	// below in one method; the scanner itself does not call it
    private void traceBar( int x, int y, RegionOfInterest rect, boolean full )
	{
		// a visited pixel is not processed again
		if ( visited[y][x]!=0 )
			return;

		// remember the begining of the line
		int orig = x;

		// as this segment is considered a part of already detected object
		visited[y][x] = 1;

		int yy = y / blockSize;
		if ( full ) 
			while ( blocks[yy][x/blockSize]!=2 && 
					(reader.getIntensity( x, y ) < threshold || reader.getIntensity( x+1, y ) < threshold ) ) {

				visited[y][x] = 1;
				rect.addPixel( x++, y );
			}
		else 
			while ( blocks[yy][x/blockSize]!=2 && reader.getIntensity(x, y) < threshold ) {

				visited[y][x] = 1;
				rect.addPixel( x++, y );
			}

		// keep the right most point for later go up and down to process wo segments
		int right = x - 1;

		// now check if moving up can help collecting pixels
	    int back, up = 0;
	    y--;
		if ( y > 0 ) {
			back = orig;
			while ( reader.getIntensity(back-1, y) < threshold ) --back;

			while ( back <= right )	{
				if ( visited[y][back]==0 && reader.getIntensity(back-1, y) >= threshold && reader.getIntensity(back, y) < threshold ) {

					// this is a beginning of a black segment. save it
					// packed in an int: (x<<16)|y
					pendingPoints.push( new Integer((back<<16)|y) );
					++up;
				}
				++back;
			}
		}

		if ( full && up == 0 ) {
			y--;
			if ( y > 0 ) {
				back = orig + 1;
				while ( reader.getIntensity(back-1, y) < threshold )
					--back;

				while ( back <= right )	{
					if ( visited[y][back]==0 && reader.getIntensity(back-1, y) >= threshold 
							&& reader.getIntensity(back, y) < threshold ) {

						// this is a beginning of a black segment. save it
						// packed in an int: (x<<16)|y
						pendingPoints.push( new Integer((back<<16)|y) );
					}
					++back;
				}
			}
			
			y++;
		}

		// if moving down can help detect neighbours
		int down = 0;
		y += 2;
		if ( y < height ) {

			back = orig;
			while ( reader.getIntensity(back-1, y) < threshold ) --back;

			while ( back <= right )	{

			if ( visited[y][back]==0 
					&& reader.getIntensity(back-1, y) >= threshold 
					&& reader.getIntensity(back, y) < threshold ) {

					// this is a beginning of a black segment. save it
					// packed in an int: (x<<16)|y
					pendingPoints.push( new Integer((back<<16)|y) );
					++down;	
				}

				++back;
			}
		}

		if ( full && down == 0 ) {
			y++;
			if ( y < height ) {

				back = orig + 1;
				while ( reader.getIntensity(back-1, y) < threshold )
					--back;

				while ( back <= right )	{

					if ( visited[y][back]==0 
							&& reader.getIntensity(back-1, y) >= threshold 
							&& reader.getIntensity(back, y)	< threshold ) {

						// this is a beginning of a black segment. save it
						// packed in an int: (x<<16)|y
						pendingPoints.push( new Integer((back<<16)|y) );
					}
					++back;
				}
			}
		}

	}

	// returns the vector containing horizontal bars
	ArrayList getHorizontalBars() { return horizontalBars; }

	// returns the vector containing vertical bars
	ArrayList getVerticalBars() { return verticalBars; }

	private void scanParallel( boolean calcHorizontals, 
				boolean calcVerticals,
				BarReader reader,
				int blocksHigh, 
				int blocksLong, int numThreads )
	{
		// Never more threads than bands, so each thread gets at least one band.
		int threads = ( blocksHigh<numThreads? blocksHigh:numThreads );
		int g = blocksHigh/threads;
		int r = blocksHigh%threads;
		Thread thread[] = new Thread[threads];

		Collector merger = new Collector( threads, context );

		for ( int i = 0; i < threads; ++i ) {

			// Bands are split into contiguous ranges, the first r of them one band larger. For
			// example, 10 bands on 4 threads give 0-3, 3-6, 6-8 and 8-10.
			int start = i*g + Math.min(i, r);
			int end = start + g + (i<r ? 1:0);

			// All workers share visited, blocks and the bar lists with this scanner; only the band
			// range and index differ.
			BarBlockRunnable runnable = new BarBlockRunnable
				(width, height, start, end, 
				 reader, threshold,
				 i+1, merger,
				 visited, blocks,
				 horizontalBars, verticalBars,
				 context);

			thread[i] = new Thread( runnable, "barscan"+i );
		}

		// Every thread is built before any starts.
		for ( int i = 0; i < threads; ++i )
			thread[i].start();

		for ( int i = 0; i < threads; ++i ) {
			try { thread[i].join(); } catch ( InterruptedException e ) {}
		}

		// The merge runs only after every worker has been joined.
		merger.mergeInto( horizontalBars, verticalBars );
	}
}
