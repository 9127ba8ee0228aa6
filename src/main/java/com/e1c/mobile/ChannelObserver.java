/*
 * Relays a WebRTC data channel's events to a TileStreamChannel. Incoming messages of at least 4
 * bytes are copied and handled on the background pool; when the channel opens, an 8-byte message
 * is sent through the session.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public final class ChannelObserver implements DataChannel.Observer {
   public final DataChannel channel;
   public final TileStreamChannel session;

   public ChannelObserver(TileStreamChannel session, DataChannel channel) {
      this.session = session;
      this.channel = channel;
   }

   @Override
   public final void onBufferedAmountChange(long previousAmount) {
   }

   @Override
   public final void onMessage(DataChannel.Buffer buffer) {
      ByteBuffer data = buffer.data;
      TileStreamChannel session = this.session;
      // Messages shorter than 4 bytes are dropped; longer ones are copied from the buffer's
      // current position to its limit.
      if (data.limit() >= 4) {
         // Copies the payload so it can be handled off the channel's thread
         byte[] bytes = new byte[data.remaining()];
         data.get(bytes);
         ByteBuffer message = ByteBuffer.wrap(bytes);
         ThreadPools.background.execute(new DeviceTypes.SessionTask(3, session, message));
      }
   }

   @Override
   public final void onStateChange() {
      DataChannel channel = this.channel;
      DataChannel.State state = channel.state();
      DataChannel.State openState = DataChannel.State.OPEN;
      TileStreamChannel session = this.session;
      if(state == openState) {
         // Layout, big-endian by ByteBuffer default: short 7168, short 0, int 1, filling all 8
         // bytes.
         ByteBuffer buffer = ByteBuffer.allocateDirect(8);
         buffer.putShort((short)7168);
         buffer.putShort((short)0);
         buffer.putInt(1);
         session.sendBuffer(buffer);
      } else {
         session.dataChannel.state();
         DataChannel.State connectingState = DataChannel.State.CONNECTING;
      }
   }
}
