/*
 * Byte array and length that SocketIoThread reads into or writes from; -1 in length marks failure.
 */
package com.e1c.mobile;

public final class ReadBuffer {
   public int length;
   public byte[] data;

   public ReadBuffer() {
      this((byte[])null, 0);
   }

   public ReadBuffer(byte[] data, int length) {
      super();
      this.length = length;
      this.data = data;
   }
}
