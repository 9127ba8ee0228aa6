/*
 * Tracks per-axis motion velocity from a stream of deltas. On each new timestamp, the old velocity
 * is halved and the anchor moves halfway toward the previous time; a change of direction restarts
 * the velocity.
 */
package com.e1c.mobile;

public final class MotionSmoother {
    public float velocityX;
    public float velocityY;

    public long anchorX;
    public long anchorY;

    public long lastTime;

    public int scratchX;
    public int scratchY;

    public boolean initialized;

	public final void update(long now, float dx, float dy) {
		if (!initialized) {
			anchorX = anchorY = lastTime = now;
			velocityX = velocityY = 0.f;
			initialized = true;
		} else if (now != lastTime) {
			anchorX = (anchorX + lastTime) / 2L;
			velocityX /= 2.f;
			anchorY = (anchorY + lastTime) / 2L;
			velocityY /= 2.f;
		}
		// Example: velocity 4, then dx 1 at a new time, gives 4/2 + 1 = 3; dx -1 instead gives -1,
		// anchored at the previous time.
		if (velocityX < 0.f && dx > 0.f || velocityX > 0.f && dx < 0.f) {
			velocityX = dx;
			anchorX = lastTime;
		}
		else {
			velocityX += dx;
		}
		if (velocityY < 0.f && dy > 0.f || velocityY > 0.f && dy < 0.f) {
			velocityY = dy;
			anchorY = lastTime;
		}
		else {
			velocityY += dy;
		}
		lastTime = now;
    }
}
