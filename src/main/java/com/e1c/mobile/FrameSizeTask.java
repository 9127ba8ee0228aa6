/*
 * Applies a new frame format to a TileStreamChannel and acknowledges it. It does nothing while the
 * session's pending header has session id 0. Otherwise it stores the format, rebuilds the bitmap
 * and canvas held in sendQueue, marks the session active and sends a 6-byte reply ending in
 * frameId.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.nio.ByteBuffer;

public final class FrameSizeTask implements Runnable {
   public final ChannelState frameInfo;
   public final short frameId;
   public final TileStreamChannel session;

   public FrameSizeTask(TileStreamChannel session, ChannelState frameInfo, short frameId) {
      this.session = session;
      this.frameInfo = frameInfo;
      this.frameId = frameId;
   }

   @Override
   public final void run() {
      TileStreamChannel session = this.session;
      if(session.pendingHeader.sessionId != 0) {
         ChannelState frameInfo = this.frameInfo;
         session.originX = frameInfo.originX;
         session.frameBuffer.format = frameInfo;
         short width = frameInfo.width;
         short height = frameInfo.height;
         CertChainValidator surface = session.sendQueue;
         // Both are cleared first, so a width or height of 0 or less leaves no bitmap rather than
         // the previous one.
         surface.trustAnchors = null;
         surface.pathValidator = null;
         if (width > 0 && height > 0) {
            // ARGB_8888 uses 4 bytes a pixel: 1280 by 720 takes 3,686,400 bytes.
            surface.pathValidator = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            surface.trustAnchors = new Canvas((Bitmap) surface.pathValidator);
         }
         session.active = true;
         ByteBuffer buffer = ByteBuffer.allocateDirect(6);
         // Three big-endian shorts: 7169, 4096, then the frame id.
         buffer.putShort((short)7169);
         buffer.putShort((short)4096);
         short frameId = this.frameId;
         buffer.putShort(frameId);
         session.sendBuffer(buffer);
      }
   }
}
