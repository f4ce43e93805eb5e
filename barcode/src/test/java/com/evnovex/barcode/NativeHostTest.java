/*
 * Renders the EAN-13 content 590123412345 with Okapi Barcode into a grey image and saves it as a
 * binary PGM file. It then runs the build script, starts the host executable on that file, and
 * checks the host's exit code and its exact output. The host gets a class path, the image path, a
 * symbology name and a scan direction as its arguments.
 */
package com.evnovex.barcode;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * Builds the native host stand-in (stubs/native-host) with gcc and reads, through
 * BarImageableImpl, an EAN-13 that this test writes as a PGM file.
 */
public class NativeHostTest
{
	@Test
	public void theNativeHostReadsAnEan13Pgm() throws Exception
	{
		Ean ean = new Ean();
		ean.setHumanReadableLocation(HumanReadableLocation.NONE);
		ean.setContent("590123412345");
		// Renderer magnification is 2, so the symbol takes twice its size, plus 40 white pixels on
		// each side (80 in all).
		BufferedImage image = new BufferedImage(ean.getWidth() * 2 + 80, ean.getHeight() * 2 + 80, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// Shifts drawing into the margin, leaving white quiet zone around the bars.
		g.translate(40, 40);
		new Java2DRenderer(g, 2, uk.org.okapibarcode.graphics.Color.WHITE, uk.org.okapibarcode.graphics.Color.BLACK).render(ean);
		File pgm = new File("target/ean13.pgm");
		try (OutputStream out = new FileOutputStream(pgm))
		{
			// P5 header (width, height, maxval 255), then one byte per pixel, row by row, from the
			// gray raster's single band.
			out.write(("P5 " + image.getWidth() + " " + image.getHeight() + " 255\n").getBytes(StandardCharsets.US_ASCII));
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					out.write(image.getRaster().getSample(x, y, 0));
		}

		// The script receives java.home and must exit 0 before the host binary can run.
		assertEquals(0, new ProcessBuilder("sh", "../stubs/native-host/build.sh", System.getProperty("java.home"))
			.inheritIO().start().waitFor());
		// Relative paths assume the working directory is the barcode module.
		Process host = new ProcessBuilder("../stubs/native-host/host", "../bars/target/classes:target/classes",
			pgm.getPath(), "codeEAN13", "readEast").redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the host.
		String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, host.waitFor());
		// Expects the twelve digits given plus the check digit 7.
		assertEquals("6 5901234123457\n", output);
	}
}
