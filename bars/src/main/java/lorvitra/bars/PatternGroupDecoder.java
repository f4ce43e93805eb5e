package lorvitra.bars;

import java.io.UnsupportedEncodingException;

/**
 * QR Code decoder for three finder patterns: topLeft at the corner, topRight and bottomLeft
 * beside it. The finders' outer rings give their centres and the module size, their spacing the
 * version; the alignment pattern (version 2 and up) gives the fourth point of the perspective
 * through which every module is sampled. Version and format information, unmasking, codewords,
 * blocks, Reed-Solomon correction and the numeric, alphanumeric, byte and kanji modes with ECI
 * follow.
 */
class PatternGroupDecoder
{
	/**
	 * Data codewords and blocks of versions 1..40 for the error-correction levels M, L, H and Q
	 * (the order of their format bits 00, 01, 10, 11): figures of the QR Code specification.
	 */
	private static final String[] DATA_CODEWORDS = {
		"16,28,44,64,86,108,124,154,182,216,254,290,334,365,415,453,507,563,627,669,714,782,860,914,1000,1062,1128,1193,1267,1373,1455,1541,1631,1725,1812,1914,1992,2102,2216,2334",
		"19,34,55,80,108,136,156,194,232,274,324,370,428,461,523,589,647,721,795,861,932,1006,1094,1174,1276,1370,1468,1531,1631,1735,1843,1955,2071,2191,2306,2434,2566,2702,2812,2956",
		"9,16,26,36,46,60,66,86,100,122,140,158,180,197,223,253,283,313,341,385,406,442,464,514,538,596,628,661,701,745,793,845,901,961,986,1054,1096,1142,1222,1276",
		"13,22,34,48,62,76,88,110,132,154,180,206,244,261,295,325,367,397,445,485,512,568,614,664,718,754,808,871,911,985,1033,1115,1171,1231,1286,1354,1426,1502,1582,1666",
	};

	private static final String[] BLOCKS = {
		"1,1,1,2,2,4,4,4,5,5,5,8,9,9,10,10,11,13,14,16,17,17,18,20,21,23,25,26,28,29,31,33,35,37,38,40,43,45,47,49",
		"1,1,1,1,1,2,2,2,2,4,4,4,4,4,6,6,6,6,7,8,8,9,9,10,12,12,12,13,14,15,16,17,18,19,19,20,21,22,24,25",
		"1,1,2,4,4,4,5,6,8,8,11,11,16,16,18,16,19,21,25,25,25,34,30,32,35,37,40,42,45,48,51,54,57,60,63,66,70,74,77,81",
		"1,1,2,2,4,4,6,6,8,8,8,10,12,16,12,17,16,18,21,20,23,23,25,27,29,34,34,35,38,40,43,45,48,51,53,56,59,62,65,68",
	};

	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

	private BarReader reader;
	private int threshold;
	private int dimension;
	private int version;
	private boolean[][] modules;
	private boolean[][] function;
	private BarCode barCode;

	PatternGroupDecoder(BarReader reader, int threshold, FinderPattern topLeft, FinderPattern topRight,
		FinderPattern bottomLeft, ScanContext context) throws DecodingException
	{
		this.reader = reader;
		this.threshold = threshold;
		DoublePoint tl = copy(topLeft.getCenter()), tr = copy(topRight.getCenter()), bl = copy(bottomLeft.getCenter());
		// each finder's centre to the middle of its outer ring along the symbol's rows and columns
		// (tl to tr, tl to bl), twice; the ring, 7 modules across, gives the module size at any angle
		double module = 0, reach = tl.distance(tr) + tl.distance(bl);
		for (int pass = 0; pass < 2; pass++)
		{
			double ux = tr.x - tl.x, uy = tr.y - tl.y, vx = bl.x - tl.x, vy = bl.y - tl.y;
			double u = Math.hypot(ux, uy), v = Math.hypot(vx, vy);
			module = 0;
			for (DoublePoint finder : new DoublePoint[] { tl, tr, bl })
				module += (centre(finder, ux / u, uy / u, 3, reach) + centre(finder, vx / v, vy / v, 3, reach)) / 42;
		}
		int estimate = (int) Math.round((tl.distance(tr) + tl.distance(bl)) / 2 / module) + 7;
		version = (estimate - 17 + 2) / 4;
		if (version < 1 || version > 40)
			throw new DecodingException("no QR Code version fits the finder spacing");
		double[] transform = sample(tl, tr, bl, module);
		if (version >= 7)
		{
			int read = versionInformation();
			if (read < 0)
				throw new DecodingException("unreadable version information");
			if (read != version)
			{
				version = read;
				transform = sample(tl, tr, bl, module);
			}
		}
		int format = formatInformation();
		if (format < 0)
			throw new DecodingException("unreadable format information");
		String text = decodeData(codewords(format >> 3, format & 7));
		int[] x = new int[4], y = new int[4];
		for (int i = 0; i < 4; i++)
		{
			double[] p = map(transform, i == 1 || i == 2 ? dimension : 0, i >= 2 ? dimension : 0);
			x[i] = (int) Math.round(p[0]);
			y[i] = (int) Math.round(p[1]);
		}
		barCode = new BarCode(text, -1, new OverlapPolygon(x, y, 4), 0, 17, threshold, (int) module, context);
	}

	BarCode getBarCode()
	{
		return barCode;
	}

	private static DoublePoint copy(DoublePoint point)
	{
		return new DoublePoint(point.x, point.y);
	}

	/**
	 * Moves c to the middle between the changes-th change of colour on either side of it along
	 * the unit vector (dx, dy), looking no further than reach; returns how far apart they lie.
	 */
	private double centre(DoublePoint c, double dx, double dy, int changes, double reach)
	{
		double[] found = new double[2];
		for (int side = 0; side < 2; side++)
		{
			int sign = 1 - 2 * side, seen = 0;
			boolean dark = isDark(c.x, c.y);
			for (double d = 0.25; d < reach && seen < changes; d += 0.25)
				if (isDark(c.x + sign * d * dx, c.y + sign * d * dy) != dark)
				{
					dark = !dark;
					seen++;
					found[side] = d;
				}
		}
		c.x += (found[0] - found[1]) / 2 * dx;
		c.y += (found[0] - found[1]) / 2 * dy;
		return found[0] + found[1];
	}

	private boolean isDark(double x, double y)
	{
		return reader.getIntensity((int) Math.floor(x), (int) Math.floor(y)) < threshold;
	}

	/**
	 * The alignment pattern positions across the symbol (6, then evenly up to dimension - 7).
	 */
	private int[] alignmentPositions()
	{
		if (version == 1)
			return new int[0];
		int count = version / 7 + 2;
		int step = version == 32 ? 26 : (version * 4 + count * 2 + 1) / (count * 2 - 2) * 2;
		int[] positions = new int[count];
		positions[0] = 6;
		for (int i = count - 1, position = dimension - 7; i > 0; i--, position -= step)
			positions[i] = position;
		return positions;
	}

	/**
	 * Samples every module of the version through the perspective from module space to the
	 * image; returns that perspective.
	 */
	private double[] sample(DoublePoint tl, DoublePoint tr, DoublePoint bl, double module) throws DecodingException
	{
		dimension = 17 + 4 * version;
		double far = dimension - 3.5;
		// affine estimate of the bottom right, then the alignment pattern found near it
		DoublePoint br = new DoublePoint(tr.x + bl.x - tl.x, tr.y + bl.y - tl.y);
		double corner = far;
		if (version > 1)
		{
			corner = dimension - 6.5;
			double u = (corner - 3.5) / (far - 3.5);
			Marker alignment = new Marker(new Point((int) Math.round(tl.x + u * (br.x - tl.x)), (int) Math.round(tl.y + u * (br.y - tl.y))));
			findAlignment(alignment, (tr.x - tl.x) / (far - 3.5), (tr.y - tl.y) / (far - 3.5), (bl.x - tl.x) / (far - 3.5),
				(bl.y - tl.y) / (far - 3.5), module);
			// then to the middle of its light ring along the rows and columns, to a fraction of a module
			br = alignment.getCenter();
			double across = tl.distance(tr), down = tl.distance(bl);
			centre(br, (tr.x - tl.x) / across, (tr.y - tl.y) / across, 2, 4 * module);
			centre(br, (bl.x - tl.x) / down, (bl.y - tl.y) / down, 2, 4 * module);
		}
		double[] transform = multiply(invert(squareToQuad(3.5, 3.5, far, 3.5, corner, corner, 3.5, far)),
			squareToQuad(tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y));
		modules = new boolean[dimension][dimension];
		for (int row = 0; row < dimension; row++)
			for (int column = 0; column < dimension; column++)
			{
				double[] p = map(transform, column + 0.5, row + 0.5);
				modules[row][column] = reader.getIntensity((int) Math.floor(p[0]), (int) Math.floor(p[1])) < threshold;
			}
		markFunctionModules();
		return transform;
	}

	/**
	 * Looks within four modules of the marker's frame point for the spot that best fits an
	 * alignment pattern (a dark module in a light ring in a dark ring), sampled along the module
	 * vectors (ax, ay) across and (bx, by) down, the nearest of equal fits; sets the marker's
	 * center there.
	 */
	private void findAlignment(Marker marker, double ax, double ay, double bx, double by, double module)
	{
		int reach = (int) Math.ceil(4 * module), best = -1, nearest = 0;
		for (int dy = -reach; dy <= reach; dy++)
			for (int dx = -reach; dx <= reach; dx++)
			{
				double cx = marker.getFrame().xCoord + dx + 0.5, cy = marker.getFrame().yCoord + dy + 0.5;
				int score = 0;
				for (int i = -2; i <= 2; i++)
					for (int j = -2; j <= 2; j++)
					{
						boolean dark = reader.getIntensity((int) Math.floor(cx + j * ax + i * bx),
							(int) Math.floor(cy + j * ay + i * by)) < threshold;
						if (dark == (Math.max(Math.abs(i), Math.abs(j)) != 1))
							score++;
					}
				if (score > best || score == best && dx * dx + dy * dy < nearest)
				{
					best = score;
					nearest = dx * dx + dy * dy;
					marker.setCenter(new DoublePoint(cx, cy));
				}
			}
	}

	/**
	 * The homography (row vector convention, 3x3 in a 9 array) that takes the unit square's
	 * corners (0,0), (1,0), (1,1), (0,1) to the four points.
	 */
	static double[] squareToQuad(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3)
	{
		double dx3 = x0 - x1 + x2 - x3, dy3 = y0 - y1 + y2 - y3;
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double den = dx1 * dy2 - dx2 * dy1;
		double a13 = (dx3 * dy2 - dx2 * dy3) / den, a23 = (dx1 * dy3 - dx3 * dy1) / den;
		return new double[] { x1 - x0 + a13 * x1, y1 - y0 + a13 * y1, a13, x3 - x0 + a23 * x3, y3 - y0 + a23 * y3, a23,
			x0, y0, 1 };
	}

	private static double[] invert(double[] m)
	{
		return new double[] { m[4] * m[8] - m[5] * m[7], m[2] * m[7] - m[1] * m[8], m[1] * m[5] - m[2] * m[4],
			m[5] * m[6] - m[3] * m[8], m[0] * m[8] - m[2] * m[6], m[2] * m[3] - m[0] * m[5],
			m[3] * m[7] - m[4] * m[6], m[1] * m[6] - m[0] * m[7], m[0] * m[4] - m[1] * m[3] };
	}

	private static double[] multiply(double[] a, double[] b)
	{
		double[] c = new double[9];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					c[3 * i + j] += a[3 * i + k] * b[3 * k + j];
		return c;
	}

	static double[] map(double[] m, double x, double y)
	{
		double w = x * m[2] + y * m[5] + m[8];
		return new double[] { (x * m[0] + y * m[3] + m[6]) / w, (x * m[1] + y * m[4] + m[7]) / w };
	}

	private void markFunctionModules()
	{
		function = new boolean[dimension][dimension];
		mark(0, 0, 9, 9);
		mark(0, dimension - 8, 9, 8);
		mark(dimension - 8, 0, 8, 9);
		int[] positions = alignmentPositions();
		for (int i = 0; i < positions.length; i++)
			for (int j = 0; j < positions.length; j++)
				if (!function[positions[i]][positions[j]])
					mark(positions[i] - 2, positions[j] - 2, 5, 5);
		mark(6, 0, 1, dimension);
		mark(0, 6, dimension, 1);
		if (version >= 7)
		{
			mark(0, dimension - 11, 6, 3);
			mark(dimension - 11, 0, 3, 6);
		}
	}

	private void mark(int row, int column, int rows, int columns)
	{
		for (int i = row; i < row + rows; i++)
			for (int j = column; j < column + columns; j++)
				function[i][j] = true;
	}

	/**
	 * The valid codeword nearest to bits, when within three bits of it; its data, else -1.
	 * Codewords are data << (bchBits) plus the remainder by the generator, XOR mask.
	 */
	private static int nearest(int bits, int dataBits, int bchBits, int generator, int mask, int first, int last)
	{
		int found = -1, distance = 4;
		for (int data = first; data <= last; data++)
		{
			int codeword = data << bchBits;
			for (int bit = dataBits + bchBits - 1; bit >= bchBits; bit--)
				if ((codeword >> bit & 1) != 0)
					codeword ^= generator << (bit - bchBits);
			codeword = (data << bchBits | codeword) ^ mask;
			if (Integer.bitCount(codeword ^ bits) < distance)
			{
				distance = Integer.bitCount(codeword ^ bits);
				found = data;
			}
		}
		return found;
	}

	/**
	 * Version information (version 7 and up) from either copy; -1 when neither reads.
	 */
	private int versionInformation()
	{
		int first = 0, second = 0;
		for (int i = 5; i >= 0; i--)
			for (int j = dimension - 9; j >= dimension - 11; j--)
			{
				first = first << 1 | (modules[i][j] ? 1 : 0);
				second = second << 1 | (modules[j][i] ? 1 : 0);
			}
		int read = nearest(first, 6, 12, 0x1F25, 0, 7, 40);
		return read >= 0 ? read : nearest(second, 6, 12, 0x1F25, 0, 7, 40);
	}

	/**
	 * Format information, error-correction level bits and mask, from either copy; -1 when
	 * neither reads.
	 */
	private int formatInformation()
	{
		int first = 0, second = 0;
		for (int i = 0; i < 6; i++)
			first = first << 1 | (modules[8][i] ? 1 : 0);
		first = first << 1 | (modules[8][7] ? 1 : 0);
		first = first << 1 | (modules[8][8] ? 1 : 0);
		first = first << 1 | (modules[7][8] ? 1 : 0);
		for (int i = 5; i >= 0; i--)
			first = first << 1 | (modules[i][8] ? 1 : 0);
		for (int i = dimension - 1; i >= dimension - 7; i--)
			second = second << 1 | (modules[i][8] ? 1 : 0);
		for (int i = dimension - 8; i < dimension; i++)
			second = second << 1 | (modules[8][i] ? 1 : 0);
		int read = nearest(first, 5, 10, 0x537, 0x5412, 0, 31);
		return read >= 0 ? read : nearest(second, 5, 10, 0x537, 0x5412, 0, 31);
	}

	private static boolean masked(int mask, int i, int j)
	{
		switch (mask)
		{
			case 0: return (i + j) % 2 == 0;
			case 1: return i % 2 == 0;
			case 2: return j % 3 == 0;
			case 3: return (i + j) % 3 == 0;
			case 4: return (i / 2 + j / 3) % 2 == 0;
			case 5: return i * j % 2 + i * j % 3 == 0;
			case 6: return (i * j % 2 + i * j % 3) % 2 == 0;
			default: return ((i + j) % 2 + i * j % 3) % 2 == 0;
		}
	}

	private static int table(String[] table, int level, int version)
	{
		return Integer.parseInt(table[level].split(",")[version - 1]);
	}

	/**
	 * Reads the codewords in their zigzag, unmasked, splits them into blocks, corrects each and
	 * returns the data codewords in order.
	 */
	private int[] codewords(int level, int mask) throws DecodingException
	{
		int total = ((16 * version + 128) * version + 64 - (version < 2 ? 0 : (25 * (version / 7 + 2) - 10) * (version / 7 + 2) - 55)
			- (version < 7 ? 0 : 36)) / 8;
		int[] raw = new int[total];
		int bit = 0;
		for (int right = dimension - 1, upward = 1; right > 0; right -= 2, upward ^= 1)
		{
			if (right == 6)
				right = 5;
			for (int k = 0; k < dimension; k++)
				for (int j = right; j > right - 2; j--)
				{
					int i = upward == 1 ? dimension - 1 - k : k;
					if (!function[i][j] && bit < 8 * total)
					{
						raw[bit / 8] |= (modules[i][j] != masked(mask, i, j) ? 1 : 0) << (7 - bit % 8);
						bit++;
					}
				}
		}
		int dataCount = table(DATA_CODEWORDS, level, version), blocks = table(BLOCKS, level, version);
		int ec = (total - dataCount) / blocks, shortData = dataCount / blocks, longBlocks = dataCount % blocks;
		int[] data = new int[dataCount];
		ReedSolomonDecoder corrector = new ReedSolomonDecoder(17);
		for (int b = 0, offset = 0; b < blocks; b++)
		{
			int length = shortData + (b >= blocks - longBlocks ? 1 : 0);
			int[] block = new int[length + ec];
			for (int i = 0; i < length; i++)
				block[i] = raw[i < shortData ? i * blocks + b : shortData * blocks + b - (blocks - longBlocks)];
			for (int i = 0; i < ec; i++)
				block[length + i] = raw[dataCount + i * blocks + b];
			if (corrector.correctBlockAt(block, length, ec) < 0 || corrector.correctBlockAt(block, length, ec) != 0)
				throw new DecodingException("block " + b + " cannot be corrected");
			System.arraycopy(block, 0, data, offset, length);
			offset += length;
		}
		return data;
	}

	/**
	 * Reads count bits MSB first from the codewords at *position (a one-element cursor).
	 */
	private static int bits(int[] data, int[] position, int count) throws DecodingException
	{
		if (position[0] + count > 8 * data.length)
			throw new DecodingException("data runs past the codewords");
		int value = 0;
		for (int i = 0; i < count; i++, position[0]++)
			value = value << 1 | data[position[0] / 8] >> (7 - position[0] % 8) & 1;
		return value;
	}

	/**
	 * The segments up to the terminator: numeric, alphanumeric, byte (in the ECI's character
	 * set, else UTF-8 when the bytes are valid UTF-8, else ISO-8859-1) and kanji.
	 */
	private String decodeData(int[] data) throws DecodingException
	{
		StringBuffer text = new StringBuffer();
		int[] at = { 0 };
		int range = version < 10 ? 0 : version < 27 ? 1 : 2;
		String charset = null;
		try
		{
			while (at[0] + 4 <= 8 * data.length)
			{
				int mode = bits(data, at, 4);
				if (mode == 0)
					break;
				if (mode == 7)
				{
					int eci = bits(data, at, 8);
					eci = eci < 0x80 ? eci : eci < 0xC0 ? (eci & 0x3F) << 8 | bits(data, at, 8) : (eci & 0x1F) << 16 | bits(data, at, 16);
					charset = eci == 26 ? "UTF-8" : eci == 20 ? "Shift_JIS" : eci >= 3 && eci <= 18 && eci != 14 ? "ISO-8859-" + (eci - 2) : "ISO-8859-1";
					continue;
				}
				int count;
				if (mode == 1)
					for (count = bits(data, at, new int[] { 10, 12, 14 }[range]); count > 0; count -= 3)
					{
						int digits = Math.min(count, 3), value = bits(data, at, new int[] { 0, 4, 7, 10 }[digits]);
						String number = Integer.toString(value + 1000).substring(4 - digits);
						text.append(number);
					}
				else if (mode == 2)
					for (count = bits(data, at, new int[] { 9, 11, 13 }[range]); count > 0; count -= 2)
					{
						int value = bits(data, at, count > 1 ? 11 : 6);
						if (count > 1)
							text.append(ALPHANUMERIC.charAt(value / 45));
						text.append(ALPHANUMERIC.charAt(value % 45));
					}
				else if (mode == 4)
				{
					byte[] bytes = new byte[bits(data, at, new int[] { 8, 16, 16 }[range])];
					for (int i = 0; i < bytes.length; i++)
						bytes[i] = (byte) bits(data, at, 8);
					String utf8 = new String(bytes, "UTF-8");
					text.append(charset != null ? new String(bytes, charset)
						: utf8.indexOf('\uFFFD') < 0 ? utf8 : new String(bytes, "ISO-8859-1"));
				}
				else if (mode == 8)
				{
					byte[] bytes = new byte[2 * bits(data, at, new int[] { 8, 10, 12 }[range])];
					for (int i = 0; i < bytes.length; i += 2)
					{
						int value = bits(data, at, 13);
						value = (value / 0xC0 << 8 | value % 0xC0) + (value < 0x1F00 ? 0x8140 : 0xC140);
						bytes[i] = (byte) (value >> 8);
						bytes[i + 1] = (byte) value;
					}
					text.append(new String(bytes, "Shift_JIS"));
				}
				else
					throw new DecodingException("mode " + mode + " is not read");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new DecodingException(e.getMessage());
		}
		return new String(text);
	}
}
