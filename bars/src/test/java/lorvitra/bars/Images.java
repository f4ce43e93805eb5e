package lorvitra.bars;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Properties;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * Test images drawn by the encoder, and reads of them set up by name as the example does.
 */
final class Images
{
	static final int SCALE = 2;

	/**
	 * The symbol, with content unless that is null, drawn at scale pixels a module with a quiet
	 * margin of pad pixels, turned clockwise by angle degrees about its centre.
	 */
	static BufferedImage draw(Symbol symbol, String content, double angle, int scale, int pad)
	{
		symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
		if (content != null)
			symbol.setContent(content);
		int w = symbol.getWidth() * scale, h = symbol.getHeight() * scale;
		int side = (int) Math.hypot(w + 2 * pad, h + 2 * pad);
		int width = angle == 0 ? w + 2 * pad : side, height = angle == 0 ? h + 2 * pad : side;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.rotate(Math.toRadians(angle), width / 2.0, height / 2.0);
		g.translate((width - w) / 2, (height - h) / 2);
		new Java2DRenderer(g, scale, uk.org.okapibarcode.graphics.Color.WHITE,
			uk.org.okapibarcode.graphics.Color.BLACK).render(symbol);
		g.dispose();
		return image;
	}

	/**
	 * Copies the modules from..from+count over the modules to..to+count of an unturned drawing:
	 * one character over another.
	 */
	static BufferedImage copyModules(BufferedImage image, int from, int to, int count)
	{
		int pad = 20 * SCALE;
		image.createGraphics().drawImage(image.getSubimage(pad + from * SCALE, 0, count * SCALE, image.getHeight()),
			pad + to * SCALE, 0, null);
		return image;
	}

	static BufferedImage draw(Symbol symbol, String content, double angle, int scale)
	{
		return draw(symbol, content, angle, scale, 20 * scale);
	}

	static BufferedImage draw(Symbol symbol, String content, double angle)
	{
		return draw(symbol, content, angle, SCALE);
	}

	static BufferedImage draw(Symbol symbol, String content)
	{
		return draw(symbol, content, 0);
	}

	/**
	 * Options from words: a bare word sets that boolean field, NAME=VALUE an int field or else an
	 * xOptions entry.
	 */
	static ReadOptions options(String... words) throws Exception
	{
		ReadOptions options = new ReadOptions();
		for (String word : words)
		{
			int eq = word.indexOf('=');
			if (eq < 0)
			{
				ReadOptions.class.getField(word).setBoolean(options, true);
				continue;
			}
			String name = word.substring(0, eq), value = word.substring(eq + 1);
			try
			{
				ReadOptions.class.getField(name).setInt(options, Integer.parseInt(value));
			}
			catch (NoSuchFieldException e)
			{
				if (options.xOptions == null)
					options.xOptions = new Properties();
				options.xOptions.setProperty(name, value);
			}
		}
		return options;
	}

	/**
	 * Each code found as "symbology text", in the reader's order.
	 */
	static String read(BarReader reader, String... words) throws Exception
	{
		StringBuilder found = new StringBuilder();
		for (BarCode code : reader.readBars(options(words)))
			found.append(found.length() == 0 ? "" : ", ").append(code.getSymbologyInt()).append(' ').append(code.getString());
		return found.toString();
	}

	static String read(BufferedImage image, String... words) throws Exception
	{
		return read(new BarReader(image), words);
	}
}
