package lorvitra.bars;

import java.util.HashMap;

/**
 * State handed to every part of one read: the caller's hints, and the buffer that receives what
 * log writes.
 */
class ScanContext
{
	private StringBuffer logBuffer;

	/**
	 * No hint is read yet, so the map is not kept.
	 */
	ScanContext(HashMap hints)
	{
	}

	ScanContext(StringBuffer logBuffer)
	{
		this.logBuffer = logBuffer;
	}

	void log(String message)
	{
		if (logBuffer != null)
			synchronized (logBuffer)
			{
				logBuffer.append(message).append('\n');
			}
	}
}
