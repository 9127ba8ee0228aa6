package com.e1c.mobile;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class NetworkAsyncTask extends AsyncTask {
   public final int mode;
   public final Object target;

   public NetworkAsyncTask(int mode, Object target) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      switch (this.mode) {
         case 0: {
            // Opens the TLS connection and keeps its streams on the socket wrapper
            SimpleSSLSocket socket = (SimpleSSLSocket) this.target;
            Socket plain = null;
            SSLSocket tls = null;
            try {
               // Null arguments select the default key managers, trust managers and random source.
               SSLContext context = SSLContext.getInstance("SSL");
               context.init(null, null, null);
               plain = new Socket(socket.host, socket.port);
               socket.sslSocket = tls = (SSLSocket) context.getSocketFactory()
                     .createSocket(plain, socket.host, socket.port, false);
               // The server's certificate must also name the host asked for.
               SSLParameters parameters = socket.sslSocket.getSSLParameters();
               parameters.setEndpointIdentificationAlgorithm("HTTPS");
               socket.sslSocket.setSSLParameters(parameters);
               // Handshaking here makes handshake failures show up before the streams are taken.
               // On any failure the sockets are closed; fields already set keep their values.
               socket.sslSocket.startHandshake();
               socket.outputStream = socket.sslSocket.getOutputStream();
               socket.inputStream = socket.sslSocket.getInputStream();
            } catch (Exception e) {
               e.printStackTrace();
               try {
                  if (tls != null)
                     tls.close();
                  if (plain != null)
                     plain.close();
               } catch (IOException ignored) {
               }
            }
            return null;
         }
         default: {
            // Waits before retrying, growing the delay by a second up to the limit
            try {
               // An interrupt skips the rest of the wait and the delay increase, but the reconnect
               // check still runs.
               Thread.sleep(((RetryingClient) this.target).retryDelay);
               RetryingClient client = (RetryingClient) this.target;
               long delay = client.retryDelay;
               // The step applies only below 4000 ms, so 3500 becomes 4500 and then stays.
               if (delay < 4000L) {
                  client.retryDelay = delay + 1000L;
               }
            } catch (InterruptedException e) {
            }
            // running is read under the client's lock, so reconnect happens only if the client is
            // still running after the wait.
            synchronized ((RetryingClient) this.target) {
               RetryingClient client = (RetryingClient) this.target;
               if (client.running) {
                  client.reconnect();
               }
            }
            return null;
         }
      }
   }
}
