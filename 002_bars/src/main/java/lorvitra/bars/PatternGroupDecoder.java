package lorvitra.bars;

/**
 * QR Code decoder for three finder patterns. Placeholder until the QR Code decoder is written.
 */
class PatternGroupDecoder
{
	PatternGroupDecoder(BarReader reader, int threshold, FinderPattern f1, FinderPattern f2,
		FinderPattern f3, ScanContext context) throws DecodingException
	{
		throw new DecodingException("QR Code is not decoded yet");
	}

	BarCode getBarCode()
	{
		return null;
	}
}
