/*
 * Implements BarImageable with all five methods declared native, so the image size and each
 * intensity read come from native code rather than Java.
 */
package com.evnovex.barcode;

import lorvitra.bars.BarImageable;

class BarImageableImpl implements BarImageable {
		
    @Override
    public native int getWidth();

    @Override
    public native int getHeight();
    
    @Override
    public native int getIntensity(int x, int y);

    @Override
    public native void getRowIntensities(int y, int[] dst);

    @Override
    public native void getColumnIntensities(int x,  int[] dst);
}
