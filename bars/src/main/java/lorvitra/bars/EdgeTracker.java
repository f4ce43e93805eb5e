/*
 * Tracks the last three run indices in one direction and reports the latest index that directly
 * continues the sequence; e.g. forward from 10 the history is 7, 8, 9.
 */
package lorvitra.bars;

class EdgeTracker
{
	private int prev2;
	private int prev1;
	private int current;
	private boolean forward;

	EdgeTracker(int index, boolean forward)
	{
		if (forward)
		{
			prev2 = index - 3;
			prev1 = index - 2;
			current = index - 1;
		}
		else
		{
			prev2 = index + 3;
			prev1 = index + 2;
			current = index + 1;
		}

		this.forward = forward;
	}

	/**
	 * History shifts only when the new index is adjacent to current or current followed prev1.
	 * E.g. at 8, 9, 10, setting 15 shifts, so getNext returns 10; setting 20 next only overwrites
	 * current.
	 */
	void setCurrent(int index)
	{
		if (forward)
		{
			if (index == current + 1 || current == prev1 + 1)
			{
				prev2 = prev1;
				prev1 = current;
			}

			current = index;
		}
		else
		{
			if (index == current - 1 || current == prev1 - 1)
			{
				prev2 = prev1;
				prev1 = current;
			}

			current = index;
		}
	}

	int getNext()
	{
		if (forward)
		{
			if (current == prev1 + 1)
				return current;
			else return prev1;
		}
		else
		{
			if (current == prev1 - 1)
				return current;
			else return prev1;
		}
	}
}
