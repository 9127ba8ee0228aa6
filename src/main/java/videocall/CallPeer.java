package videocall;

/**
 * One remote participant of a call, as the call process keeps it by peer id.
 */
public interface CallPeer {
}
