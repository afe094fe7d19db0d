/*
 * Sends one payload over HTTP on its own thread and hands the reply to the owning AuthStore.
 * run writes the framed body, checks the status, reads as many reply frames as the X-count response
 * header gives, then stores and parses them. Every path ends by clearing the owner's busy state;
 * when getOwner is non-null a dialog result is posted: 1 on parsed success, 2 on a non-200 status,
 * 3 otherwise.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class AuthWorker extends Thread {
   private final Screen payload;
   private final AuthStore owner;

   AuthWorker(AuthStore owner, Screen payload) {
      this.owner = owner;
      this.payload = payload;
   }

   public final void run() {
      OutputStream output = null;
      InputStream input = null;
      HttpConnection httpConn = null;
      boolean success = false;

      try {
         httpConn = (HttpConnection)Connector.open(AuthStore.getServerUrl(this.owner), 3, true);
         httpConn.setRequestMethod("POST");
         httpConn.setRequestProperty("X-count", "1");
         output = httpConn.openOutputStream();
         // Request body: marker 2, message type, body length, then the encoded values
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         // Values are encoded into a buffer first so their total length is known before the header
         // is written.
         for(int i = 0; i < this.payload.args.length; ++i) {
            Codec.writeValue(body, "UTF-8", this.payload.args[i]);
         }
         byte[] bytes = body.toByteArray();
         output.write(2);
         output.write(this.payload.type);
         Codec.writeInt(output, bytes.length);
         output.write(bytes);
         // Reading the response code completes the request; any exception up to here lands in the
         // catch.
         int statusCode = httpConn.getResponseCode();
         if(statusCode != 200) {
            if(AuthStore.getOwner(this.owner) != null) {
               Buffers.setRequestResult(2);
            }

            AuthStore.clearBusy(this.owner);
            return;
         }

         input = httpConn.openInputStream();
         String countHeader = httpConn.getHeaderField("X-count");
         Screen[] replies;
         // A missing header or a count of zero or less leaves success false, giving result 3.
         if(countHeader != null) {
            int count = Integer.parseInt(countHeader);
            if(count > 0) {
               replies = Codec.readFrames(input, count, "UTF-8");
               AuthStore.setQueue(this.owner, replies);
               success = AuthStore.processQueue(this.owner);
            }
         }
      } catch (Throwable t) {
         // With no owner the handler does not return, so control runs through the finally and
         // still clears the busy state once at the end.
         if(AuthStore.getOwner(this.owner) != null) {
            Buffers.setRequestResult(3);
            AuthStore.clearBusy(this.owner);
            return;
         }
      } finally {
         // Runs on every exit, including the early returns; an IOException from a close is
         // ignored.
         try {
            if(input != null) {
               input.close();
            }

            if(output != null) {
               output.close();
            }

            if(httpConn != null) {
               httpConn.close();
            }
         } catch (IOException ignored) {
            ;
         }

      }

      if(AuthStore.getOwner(this.owner) != null) {
         Buffers.setRequestResult(success ? 1 : 3);
      }

      AuthStore.clearBusy(this.owner);
   }
}
