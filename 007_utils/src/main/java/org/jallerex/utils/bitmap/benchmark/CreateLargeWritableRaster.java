package org.jallerex.utils.bitmap.benchmark;

import java.awt.image.ColorModel;

import org.jallerex.utils.bench.Benchmark;

/**
 * measures creation of a 512x512 writable raster compatible with the default RGB color model.
 */
public class CreateLargeWritableRaster extends Benchmark
{
	/**
	 * Each run allocates one 512x512 raster and discards it, so only creation is timed.
	 */
	@Override
	protected void runOne(final int fineSize)
	{
		ColorModel colorModel = ColorModel.getRGBdefault();
		colorModel.createCompatibleWritableRaster(512, 512);
	}

	@Override
	public int getInnerRepeats()
	{
		return 1;
	}
}
