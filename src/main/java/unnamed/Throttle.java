/*
 * Rate gate: update(ts) sets ready only when more than interval has passed since the last accepted
 * ts, and fire forces ready until the next update. setInterval zeroes lastTime, so the next update
 * with ts above interval passes.
 */
package unnamed;

public final class Throttle {
    private int interval;
    private long lastTime;
    private boolean ready;

    public Throttle(int ivl) {
        interval = ivl;
        lastTime = 0;
    }

    public final void setInterval(int ivl) {
        interval = ivl;
        lastTime = 0;
    }

    public final void fire() {
        ready = true;
    }

    public final void update(long ts) {
        // if the fire delay has elapsed, update and fire
        if ((ts - lastTime) > interval) {
            lastTime = ts;
            ready = true;
        } else {
            ready = false;
        }
    }

    public final boolean isReady() {
        return ready;
    }
}
