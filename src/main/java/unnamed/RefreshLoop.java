/*
 * Keeps the owner's connection alive from its own thread, which the constructor stores on the
 * owner and starts: each cycle sleeps for the owner's timeout in seconds and then sends a ping
 * packet. The loop ends once the owner's state is below 1. A missing output stream, or an
 * interrupt during the sleep, reports connectionFailed and disconnects the owner.
 */
package unnamed;

import renralia.StartupThread;

/*
 * Periodical refresher daemon loop class
 */

final class RefreshLoop implements Runnable {
    private GaduConnection owner;

    public RefreshLoop(GaduConnection parent) {
        owner = parent;

        if (GaduConnection.getThread(owner) != null) GaduConnection.setThread(owner, null);

        GaduConnection.setThread(owner, new Thread(this));
        GaduConnection.getThread(owner).start();
    }

    public final void run() {
        while (true) {
            if (GaduConnection.getState(owner) < 1) return;

            try {
                Thread.sleep(GaduConnection.getTimeout(owner) * 1000);

                if (GaduConnection.getState(owner) < 1) continue;

                if (GaduConnection.getOutputStream(owner) != null) {
                    GaduConnection.sendPacket(owner, ProtocolPacket.getPingPacket());
                } else {
                    Client.setStatusText(StartupThread.connectionFailed);
                    owner.disconnect(false);
                    return;
                }
            } catch (InterruptedException _ex) {
                Client.setStatusText(StartupThread.connectionFailed);
                owner.disconnect(false);
                return;
            }
        }
    }
}
