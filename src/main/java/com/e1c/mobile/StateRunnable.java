/*
 * Applies a registration change for a TileStreamChannel to the ChannelRegistry held in its
 * callback, chosen by mode. Mode 0 adds the channel, 1 removes it, 2 flushes its tiles, and any
 * other mode resends the registry's current size and tiles to a registered channel. Size and tiles
 * are sent only while the registry is running and has a bitmap.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class StateRunnable implements Runnable {
   public final int mode;
   public final TileStreamChannel session;

   public StateRunnable(TileStreamChannel session, int mode) {
      this.mode = mode;
      this.session = session;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0: {
            ChannelRegistry registry = (ChannelRegistry)session.callback;
            ArrayList<TileStreamChannel> channels = registry.channels;
            // An already registered channel is left as it is, with no resend.
            if(!channels.contains(session)) {
               channels.add(session);
               if(registry.running) {
                  session.started = true;
                  Bitmap bitmap = registry.bitmap;
                  if(bitmap != null) {
                     // Sizes are cast to short, so a width over 32767 wraps: 40000 becomes -25536.
                     session.resize((short)bitmap.getWidth(), (short)registry.bitmap.getHeight());
                     session.updateTiles(registry.tiles, registry.tileSource, registry.tileFlags);
                  }
               }
            }
            return;
         }
         case 1:
            ((ChannelRegistry)session.callback).channels.remove(session);
            return;
         case 2:
            this.session.flushTiles();
            return;
         default: {
            ChannelRegistry registry = (ChannelRegistry)session.callback;
            if(registry.channels.contains(session) && registry.running) {
               Bitmap bitmap = registry.bitmap;
               if(bitmap != null) {
                  session.resize((short)bitmap.getWidth(), (short)registry.bitmap.getHeight());
                  session.updateTiles(registry.tiles, registry.tileSource, registry.tileFlags);
               }
            }
            return;
         }
      }
   }
}
