/*
 * Performs one socket operation on its own thread for a SimpleSSLSocket, chosen by mode. Mode 0
 * closes and clears the output stream, input stream and socket, mode 1 reads once into the shared
 * ReadBuffer, and any other mode writes from it. Read and write hold the buffer's monitor and call
 * notify when done, so a thread waiting on that buffer can then take the result from its length.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketIoThread extends Thread {
   public final int mode;
   public final SimpleSSLSocket socket;

   public SocketIoThread(SimpleSSLSocket socket, int mode) {
      this.mode = mode;
      this.socket = socket;
   }

   private final void readOnce() {
      super.run();
      synchronized(this.socket.buffer) {
         ReadBuffer buffer = socket.buffer;
         int length = buffer.length;
         // -1 is stored first so an IOException leaves it; read itself also returns -1 at end of
         // stream. Example: length 4096 and a read that returns 1500 leave length at 1500.
         buffer.length = -1;

         try {
            buffer.length = socket.inputStream.read(buffer.data, 0, length);
         } catch (IOException e) {
            ;
         }

         this.socket.buffer.notify();
      }
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         super.run();
         OutputStream outputStream = socket.outputStream;
         if(outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e) {
               ;
            }

            // Each field is cleared even when its close fails.
            socket.outputStream = null;
         }

         InputStream inputStream = socket.inputStream;
         if(inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException e) {
               ;
            }

            socket.inputStream = null;
         }

         Socket sslSocket = socket.sslSocket;
         if(sslSocket != null) {
            try {
               sslSocket.close();
            } catch (IOException e) {
               ;
            }

            socket.sslSocket = null;
         }

         return;
      }
      case 1:
         this.readOnce();
         return;
      default:
         super.run();
         synchronized(this.socket.buffer) {
            try {
               OutputStream outputStream = socket.outputStream;
               ReadBuffer buffer = socket.buffer;
               outputStream.write(buffer.data, 0, buffer.length);
            } catch (IOException e) {
               // A successful write leaves length unchanged; a failed one sets it to -1.
               this.socket.buffer.length = -1;
            }

            this.socket.buffer.notify();
         }
         return;
      }
   }
}
