package cz.pribetec.wallp.pic.utils;

import android.os.SystemClock;

/**
 * Simple class to compute and show Frames per second
 *
 */
public class FPScalculator {
	
	private long drawStartTime;
	
	private long numOfDrawings;
	
	private float meanDrawTime;
	
	private long maxDrawTime;
	
	private long minDrawTime;
	
	public FPScalculator() {
		drawStartTime = 0;
		numOfDrawings = 0;
		meanDrawTime = 0;
		maxDrawTime = 0;
		// -1 means no frame yet; the first drawingEnd replaces it.
		minDrawTime = -1;
	}
	
	/**
	 * Use on beginning of new FRAME redrawing
	 */
	public void drawingStart() {
		drawStartTime = SystemClock.elapsedRealtime();
	}
	/**
	 * Call on the END of new frame draw
	 */
	public long drawingEnd() {
		long drawTime = SystemClock.elapsedRealtime() - drawStartTime;
		//update mean draw time
		meanDrawTime = (numOfDrawings * meanDrawTime + drawTime) / (numOfDrawings + 1);
		numOfDrawings++;
		if (drawTime > maxDrawTime) {
			maxDrawTime = drawTime;
		} else if ( drawTime < minDrawTime ) {
			minDrawTime = drawTime;
		}
		if (minDrawTime < 0) minDrawTime = drawTime;
		return drawTime;
	}
	
	@Override
	public String toString() {
		// FPS is 1000 / mean ms, e.g. 25 ms gives 40.0.
		return "m draw time: " + String.format("%3.1f", meanDrawTime) + " ms "
				+ "(=> mean FPS:" + String.format("%2.1f", (1.0/(meanDrawTime/1000.0)))
				+ ")" + "\n" + 
				"max: " + maxDrawTime + ", min: " + minDrawTime + ", draws:" + numOfDrawings;
	}
}
