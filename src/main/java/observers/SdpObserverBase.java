package observers;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * An SDP observer that ignores every outcome; subclasses handle the ones they need.
 */
public class SdpObserverBase implements SdpObserver {
    /**
     * Callers use kind to tell observers apart; this class itself never reads it.
     */
    public final int kind;

    public SdpObserverBase(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
