package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class CodeCollector
{
	private boolean finished;
	private int maxCodes;
	private ArrayList codes;

	CodeCollector( int max, ArrayList list )
	{
		// not finished yet
		setFinished( false );

		// max number of codes
		maxCodes = max;

		// the collection that is passed
		codes = list;
	}

	synchronized boolean isFinished() { return finished; }

	private synchronized void setFinished (boolean state ) {
		finished = state;
	}

	/**
	 * Adds ncode only when its rectangle meets no kept code, and returns true when added. Finished
	 * is set once the list reaches maxCodes, whether or not this call added.
	 */
	synchronized boolean addIfNoOverlap( BarCode ncode )
	{
		Rectangle codeArea = ncode.getBoundingRect();
		boolean noOverlap = true;
		for ( Iterator e = codes.iterator(); e.hasNext (); ) {
			BarCode bcode = (BarCode)e.next ();
			if ( bcode.getBoundingRect().intersects(codeArea) ) {
				noOverlap = false;
				break;
			}
		}
		// if there was no collistion add this code
		if ( noOverlap )
			codes.add( ncode );

		// if the work is done...
		if ( codes.size() >= maxCodes )
			setFinished( true );

		return noOverlap;
	}
}
