package lorvitra.bars;

/**
 * A candidate symbol that does not decode.
 */
class DecodingException extends Exception
{
	DecodingException(String message)
	{
		super(message);
	}
}
