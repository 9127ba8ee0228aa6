/*
 * One ICE server's URL and credentials, which VideoCallPeer turns into an IceServer.
 */
package app.videocall.webrtc;

public final class IceServerConfig {
    public String url;
    public String username;
    public String password;
}
