/*
 * A Runnable that, when run, calls RulerDecimal.clampOffset on the ruler it was given at
 * construction.
 */
package ruler;

import com.dranolio.myviews.RulerDecimal;

public final class RulerInitializer implements Runnable {
	public final RulerDecimal ruler;

	public RulerInitializer(RulerDecimal ruler) {
		this.ruler = ruler;
	}

	@Override
	public final void run() {
		RulerDecimal.clampOffset(ruler);
	}
}
