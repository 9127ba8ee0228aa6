/*
 * Ends a channel's stream: replaces its frame format with a new ChannelState and detaches the
 * source from the VideoCallPeer in its observer. When originX is not 0, it clears it and sends a
 * 6-byte message of 7169, 4097 and the frame id.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;

public final class StopStreamTask implements Runnable {
   public final short frameId;
   public final TileStreamChannel session;

   public StopStreamTask(TileStreamChannel session, short frameId) {
      this.session = session;
      this.frameId = frameId;
   }

   @Override
   public final void run() {
      TileStreamChannel session = this.session;
      ChannelState emptyState = new ChannelState();
      session.frameBuffer.format = emptyState;
      app.videocall.webrtc.VideoCallPeer peer = (app.videocall.webrtc.VideoCallPeer)session.observer;
      peer.detachSource();
      // Clearing originX means a second run sends nothing.
      if(session.originX != 0) {
         session.originX = 0;
         ByteBuffer buffer = ByteBuffer.allocateDirect(6);
         buffer.putShort((short)7169);
         buffer.putShort((short)4097);
         short frameId = this.frameId;
         buffer.putShort(frameId);
         session.sendBuffer(buffer);
      }
   }
}
