package lorvitra.bars;

import java.util.Properties;

/**
 * What BarReader.readBars looks for: the symbologies, the scan directions and the options.
 */
public class ReadOptions
{
	/**
	 * A StringBuffer here receives the reader's log; a HashMap is taken as hints.
	 */
	public Object reserved;

	/**
	 * Extra options by name: code39NoGuard, code39NoGuardFFNX, smallQuietZone, tinyQuietZone,
	 * noQuietZone, noChecksum, despeckleMore, regex, threads, bitonal, defaultIntensityGetter.
	 */
	public Properties xOptions;

	public boolean code128, code32, code39, code93, codeUPCa, codeUPCe, codeEAN13, codeEAN8;
	public boolean codeI2of5, codeITF14, codeCodabar, codePDF417, codeRSS14, codeRSSLimited;
	public boolean codeTelepen, code11, codePatch, codeDataMatrix, codeQR;
	public boolean codePostnet, codePlanet, codeRM4SCC;

	public boolean enforceChecksum;

	public boolean readEast, readSouth, readWest, readNorth;

	/**
	 * Look for a +2 or +5 add-on after EAN-13, EAN-8, UPC-A and UPC-E codes.
	 */
	public boolean plus2, plus5;

	/**
	 * Every scanInterval-th line is scanned; at least 1.
	 */
	public int scanInterval = 1;

	/**
	 * Further thresholds are tried while fewer codes than this are found.
	 */
	public int scanBarsToRead = 1;

	/**
	 * Grey level below which a pixel is black.
	 */
	public int threshold = 128;
}
