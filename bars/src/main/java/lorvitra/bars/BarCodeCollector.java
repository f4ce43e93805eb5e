package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

// this classs is a base class to collect possible
// bar codes with the same symbology, as defined 
// by subclass, which can decode bar codes
abstract class BarCodeCollector
{
	private static final boolean debug = false;

	// a value to say data is invalid
	protected static final int noValue = -1;

	// the source of image data to work on
	protected ScanContext context;

	// list of horizontal bars
	protected ArrayList horizontalSegments;

	// list of vertical bars
	protected ArrayList verticalSegments;

	// list of possible bar codes, each containing a string
	private ArrayList barCodes;

	// horizontal segments collected by each thread, keyed by thread name
	private Hashtable horizontalByThread;

	// vertical segments collected by each thread, keyed by thread name
	private Hashtable verticalByThread;

	// constructor to prepare object
	BarCodeCollector( ScanContext context ) {

		// keep the image source
		this.context = context;

		// allocate segment colletions
		horizontalSegments = new ArrayList();
		// Hashtable methods are synchronized, so several threads may get and put their own lists
		// at once. Threads with the same name share one list.
		verticalSegments = new ArrayList();

		// allocate barcode collections
		barCodes = new ArrayList();

		// per thread segment lists, keyed by thread name
		horizontalByThread = new Hashtable();
		verticalByThread = new Hashtable();
	}

	// returns the location of the most maximum value in a numeric vector
	int indexOfMax( int[] array ) {

		// apparently we are at the start of array just now
		int maxAt = -1;
		// An empty array returns -1. On ties the first index wins, because the comparison is
		// strict.
		int maxValue = Integer.MIN_VALUE;

		// now go to each element and find the most maximum value
		for ( int i = 0; i < array.length; ++i )
			if ( array[i] > maxValue ) {
				maxValue = array[i];
				maxAt = i;
			}

		// return the location of the most maximum
		return maxAt;
	}

	abstract int getSymbolValue( int count );

	abstract String encodeChars( String fromString );

	abstract int decodeRun( int column, int row, int count, int[] runs, int direction, int threshold );

	// returns the symbology code of this bar code type
	abstract int getSymbology();

	abstract boolean canJoin( 
			int count, int[] runs, Edge start, Edge end );

	abstract double getHorizontalScale();

	abstract double getVerticalScale();

	abstract boolean allowsGaps();

	protected boolean isReversed() { return false; }

	final ArrayList getHorizontalSegments() { return horizontalSegments; }
	final ArrayList getVerticalSegments() { return verticalSegments; }
	final ArrayList getBarCodes() { return barCodes; }
	void clearBarCodes ( ) { barCodes.clear (); }

	protected final Edge findSegment(
		int x, int y, 
		int[] values, 
		int from, int cnt, 
		int dir, int pos, 
		boolean horizontal, int status )
	{
		// the row scan workers of the threads option keep lists of their own
		if ( Thread.currentThread().getName().startsWith( "tasbar" ) )
			return findSegmentForThread( x, y, values, from, cnt, dir, pos, horizontal, status );

		// calculate the length of whole segment
		int length = 0;

		int i;
		for ( i = 0; i < cnt; ++i ) 
			length += values[from+i];

		int startLength = 0;

        // For symbologies 11 and 12 the rect starts at the run itself; otherwise it is offset by
        // all runs before from. For example, values {3,4,5} with from 2 and cnt 1 give length 5
        // and startLength 7 (or 0).
        if (getSymbology() != 11 && getSymbology() != 12) {
          for ( i = 0; i < from; ++i )
            startLength += values[i];
        }

		// dir 360 measures upward from y, 90 rightward from x, 180 downward, and any other value
		// leftward. For example, dir 360 with y 100, startLength 7 and length 5 covers rows 89 to
		// 93.
		Rectangle r = null;

		// top of a vetical segment is always a Y value less than bottom
		// while it always is an X value grater than left side of a
		// horizontal segment, so the rect is built normalized.
		if( dir == 360 )
			r = new Rectangle( x, y - startLength - length + 1, 1, length );
		else if( dir == 90 )
			r = new Rectangle( x + startLength, y, length, 1 );
		else if( dir == 180 )
			r = new Rectangle( x, y + startLength, 1, length );
		else
			r = new Rectangle( x - startLength - length + 1, y, length, 1 );

		// find a segment which exactly resides in this location, if never
		// created, this one is a new beginning of a bar
		ArrayList segments = ( horizontal )? horizontalSegments: verticalSegments;
		Edge edge = null;
		boolean isNew = true;

		// Searched newest first and stopped at the first fit, so a scan extends the most recently
		// created matching edge.
		for ( int z = segments.size() - 1; z >= 0; --z ) {

			// A fit needs the same direction, position and status, and an average width strictly
			// between 2/3 and 3/2 of this length. For length 9 that means above 6 and below 13.
			edge = (Edge)segments.get( z );

			// true to only select known fellows
			if ( edge.getDirection() == dir 
					&& edge.getPosition() == pos 
					&& edge.getBwBound () == status
					&& edge.getAvgWidth () > (length * 2) / 3
					&& edge.getAvgWidth () < (length * 3) / 2 )
			{
            	// symbologies 11 and 12 do not check the rect
				if ( getSymbology() == 11 || getSymbology() == 12
						|| edge.matches(r, getSymbology()==17||getSymbology()==20||getSymbology()==21||getSymbology()==22) ) {

					edge.addScan( r );
					isNew = false;
					break;
				}
			}
		}

		// if a segment parallel to this line, at this position, was not formed before
		// we consider it created now. then the width of segment is also considered
		// at here from values array offsets.
		if ( isNew ) {
			// A new edge starts from this rect, with cnt runs and the scale for its orientation.
			edge = new Edge( dir, pos, r, horizontal,
					horizontal ? getHorizontalScale () : getVerticalScale (), cnt, status, context );

			// save the new segment in an array list
			segments.add( edge );
		}

		// return saved segment
		return edge;
	}

	// this method is very similar to findSegment, but it is suited
	// to be used by several threads: the segment list is taken from
	// thread specific storage selected by the thread's name
	protected final Edge findSegmentForThread( int x, int y, 
			int[] values, int from, int cnt, 
			int dir, int pos, boolean horizontal, int status )
	{
		// get calling thread's name
		String threadName = Thread.currentThread().getName();

		// calculate the length of whole segment
		int length = 0;

		int i;
		for ( i = 0; i < cnt; ++i ) 
			length += values[from+i];

		int startLength = 0;

        if (getSymbology() != 11 && getSymbology() != 12) {
          for ( i = 0; i < from; ++i )
            startLength += values[i];
        }

		Rectangle r = null;

		// top of a vetical segment is always a Y value less than bottom
		// while it always is an X value grater than left side of a
		// horizontal segment, so the rect is built normalized.
		if( dir == 360 )
			r = new Rectangle( x, y - startLength - length + 1, 1, length );
		else if( dir == 90 )
			r = new Rectangle( x + startLength, y, length, 1 );
		else if( dir == 180 )
			r = new Rectangle( x, y + startLength, 1, length );
		else
			r = new Rectangle( x - startLength - length + 1, y, length, 1 );

		ArrayList segments = null;
		
		// Each thread builds and searches only its own lists, so edges found by different threads
		// are never matched to each other here; collectSegments joins them later.
		if ( horizontal ) {
			// get a reference to an arraylist related to current thread
			segments = (ArrayList)(horizontalByThread.get( threadName ));

			// if we haven't had an instance of that list generated already
			if ( segments == null ) {
				// means current thread has no specific arraylist yet
				segments = new ArrayList();

				// save the newly created and add to hastable
				horizontalByThread.put( threadName, segments );
			}
		} else {
			// get a reference to an arraylist related to current thread
			segments = (ArrayList)(verticalByThread.get( threadName ));

			// if we haven't had an instance of that list generated already
			if ( segments == null ) {
				// means current thread has no specific arraylist yet
				segments = new ArrayList();

				// save the newly created and add to hastable
				verticalByThread.put( threadName, segments );
			}
		}

		// find a segment which exactly resides in this location, if never
		// created, this one is a new beginning of a bar
		Edge edge = null;
		boolean isNew = true;

		for ( int z = segments.size() - 1; z >= 0; --z ) {

			edge = (Edge)segments.get( z );

			// true to only select known fellows
			if ( edge.getDirection() == dir 
					&& edge.getPosition() == pos
					&& edge.getBwBound () == status
					&& edge.getAvgWidth () > (length * 2) / 3
					&& edge.getAvgWidth () < (length * 3) / 2 )
			{
				// symbologies 11 and 12 do not check the rect
				if ( getSymbology() == 11 || getSymbology() == 12 
						|| edge.matches(r, getSymbology()==17 || getSymbology()==20 || getSymbology()==21 || getSymbology()==22)) 
				{

					edge.addScan( r );
					isNew = false;
					break;
				}
			}
		}

		// if a segment parallel to this line, at this position, was not formed before
		// we consider it created now. then the width of segment is also considered
		// at here from values array offsets.
		if ( isNew ) {
			edge = new Edge( dir, pos, r, horizontal,
					horizontal? getHorizontalScale():getVerticalScale(), cnt, status, context );

			// save the new segment in an array list
			segments.add( edge );
		}

		// return saved segment
		return edge;
	}

	// join the per thread lists of the horizontal and vertical
	// hashtables into one arrayList each
	protected final void collectSegments()
	{
		// horizontals first
		Enumeration myEnum = horizontalByThread.elements();

		// used by subsequent loops
		ArrayList segments = null;

		// Hashtable enumeration order is not fixed, so the order of different threads' segments in
		// the joined lists can vary. The lists are appended to, not replaced.
		while ( myEnum.hasMoreElements () ) {
			segments = (ArrayList)(myEnum.nextElement ());
			horizontalSegments.addAll( segments );
		}

		// verticals now
		myEnum = verticalByThread.elements();
		while ( myEnum.hasMoreElements () ) {
			segments = (ArrayList)(myEnum.nextElement ());
			verticalSegments.addAll( segments );
		}

		// the lists are handed on, so the next threaded scan starts with none
		horizontalByThread.clear();
		verticalByThread.clear();
	}

    // keeps only the segments that pass refinement
	final void filterSegments( int density )
	{
		Edge edge;
		// Kept segments go into new lists, so a list obtained earlier from a getter keeps its old
		// contents.
		ArrayList saved = new ArrayList();

		// first collect the segments to keep from horizontal vector
		for ( Iterator e = horizontalSegments.iterator(); e.hasNext (); ) {

			edge = (Edge)e.next();
			if ( edge.refineLine(density) )
				saved.add( edge );
		}

		// now replace the array with saved segments instead of
		// removing the others one by one
		horizontalSegments = saved;

		// a new ArrayList for verticalSegments
		saved = new ArrayList();

		// now collect the segments to keep from vertical vector
		for ( Iterator e = verticalSegments.iterator(); e.hasNext (); ) {

			edge = (Edge)e.next();
			if ( edge.refineLine(density) )
				saved.add( edge );
		}

		// now replace the array with saved segments instead of
		// removing the others one by one
		verticalSegments = saved;
	}

    void linkSegments( int pass )
	{
		// Only passes 1 and 2 start from empty links; any other pass adds to the links left by
		// earlier passes.
		if ( pass == 1 || pass == 2 ) {
			for ( Iterator e = horizontalSegments.iterator (); e.hasNext (); )
				((Edge)(e.next ())).clearLinked ();
			for ( Iterator e = verticalSegments.iterator (); e.hasNext (); )
				((Edge)(e.next ())).clearLinked ();
		}
	
		for ( Iterator e = horizontalSegments.iterator (); e.hasNext (); ) {
			Edge horizontal = (Edge)(e.next ());
			for ( Iterator f = verticalSegments.iterator (); f.hasNext (); ) {
				Edge vertical = (Edge)(f.next ());
				// find any kind of segment that matches the requestor
				if ( horizontal.matchesEdge( vertical, getSymbology (), pass, context ) ) {
					// Links are recorded on both edges.
					horizontal.addLinked( vertical );
					vertical.addLinked( horizontal );
				}
			}
		}

		// for symbology 10 an unlinked horizontal segment is linked to itself
		if ( getSymbology() == 10 )
			for ( Iterator e = horizontalSegments.iterator (); e.hasNext (); ) {
				// Symbology 10 gives each unlinked horizontal a link to itself.
				Edge edge = (Edge)(e.next ());
				if ( edge.getLinked () == null )
					edge.addLinked ( edge );
			}
	}

    // a function which refines the code internally and removes any
    // invalid or duplicate code from the result set
    void pruneBarCodes () {
          // invalidate every code that does not pass validation
          for ( Iterator e = barCodes.iterator(); e.hasNext (); ) {
            BarCode code = (BarCode)e.next();
            
            if ( ! code.isValid ( this ) ) {
              // A score of 0 marks a code as dropped for the steps below.
              code.setScore ( 0 );
            }
          }
          
          // of codes on the same edges keep only the one with the higher score
          for (Iterator e = barCodes.iterator(); e.hasNext ();) {
            BarCode bar = (BarCode)e.next();
            if (bar.getScore() == 0) continue;
            Edge horizontal = bar.getHorizontalEdge(), vertical = bar.getVerticalEdge();
            int myLength = bar.getScore();

            for (Iterator f = barCodes.iterator(); f.hasNext ();) {
              BarCode code = (BarCode)f.next();
              // Codes already zeroed are skipped, so a dropped code cannot eliminate another.
              if (code.getScore() == 0 || bar == code) continue;

              Edge horiz = code.getHorizontalEdge(), vert = code.getVerticalEdge();
              int length = code.getScore();

              if (horiz == horizontal && vert == vertical) {
                // On equal scores the inner code is dropped, so the one reached first by the outer
                // loop survives.
                if (myLength < length) bar.setScore (0);
                else code.setScore (0);
              }
            }
          }

		// when all done, remove invalidated codes from code list
		ArrayList result = new ArrayList();
		for ( Iterator e = barCodes.iterator(); e.hasNext (); ) {
			BarCode code = (BarCode)e.next ();
			if ( code.getScore() != 0 )
				result.add( code );
		}
		// barCodes is replaced, so a list returned earlier by getBarCodes still holds the dropped
		// codes.
		barCodes = result;
    }

	// checkes if such barcode has been added before and if so, increments its
	// counter. if it is new, new object is allocated and added
	final BarCode getOrCreateBarCode( 
			ArrayList codes,
			int idxFrom, int idxTo, 
			Edge horizontal, Edge vertical )
	{
		boolean newlyAdded = true;

		// convert to string for collatable content
		int size = codes.size ();
		// Each value becomes one char, so it is taken modulo 65536 and codes compare as strings.
		StringBuffer bufferString = new StringBuffer( size );
		for ( int i = 0; i < codes.size (); ++i )
			bufferString.append( (char)(((Integer)(codes.get( i ))).intValue()) );

		String extracted = new String( bufferString );

		// look for a code on the same edges with the same data
		BarCode code = null;

		// Searched newest first. A repeat on the same edge pair with the same data only adds a
		// match and returns the existing code.
		for ( int z = barCodes.size() - 1; z >= 0; --z ) {

			code = (BarCode)(barCodes.get( z ));

			if ( code.getHorizontalEdge()==horizontal && code.getVerticalEdge()==vertical 
					&& code.hasSameData(extracted) ) {

				code.addMatch( extracted );

				newlyAdded = false;
				break;
			}
		}

		if ( newlyAdded )
			// create a bar
			barCodes.add( 
				code = new BarCode( extracted,
					idxFrom, idxTo, 
					horizontal, vertical, 
					getSymbology(), context ) );

		return code;
	}

	protected void finalize() throws Throwable
	{
		// clean an instance of this class from memory
		super.finalize();
	}

	void removeOverlappingCodes() 
	{
		// Losers are set to null instead of being removed, so indices stay valid in both loops,
		// and the list keeps those nulls afterwards. On equal scores the earlier code is nulled.
		for (int i = 0; i < barCodes.size(); i++) {
			BarCode codea = (BarCode)barCodes.get(i);
			if ( codea == null )
				continue;

			for ( int j = i + 1; j < barCodes.size(); ++j ) {
				BarCode codeb = (BarCode)barCodes.get(j);
				if ( codeb == null )
					continue;

				if ( codea.getBoundingRect().intersects(codeb.getBoundingRect())
						&& codea.conflictsWith( codeb ) ) {

					if ( codea.getScore() > codeb.getScore() )
						barCodes.set( j, null );
					else {
						// a dropped code removes no further codes
						barCodes.set( i, null );
						break;
					}
				}
			}
		}
	}
}
