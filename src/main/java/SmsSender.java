import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Job implements Runnable {
   private String address = "";
   private String message = "";
   private int callbackId;
   private int resultCode;
   private boolean notifySuccess = true;

   public final boolean configure(Object[] args) {
      // Any other argument shape keeps the previous id, address and text, yet start is still
      // called and true returned.
      if(args != null && args.length == 3) {
         this.callbackId = (Integer)args[0];
         this.address = (String)args[1];
         this.message = (String)args[2];
      }

      this.start((byte)0);
      return true;
   }

   public final boolean isRunning() {
      return false;
   }

   public final void run() {
      String target = this.address;
      String text = this.message;
      String url = "sms://" + target;
      Connection connection = null;

      try {
         MessageConnection messageConnection = openConnection(url);
         connection = messageConnection;
         TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
         textMessage.setPayloadText(text);
         // Zero segments means the text can't be sent; after a two-second pause the thrown
         // exception routes to the failure report.
         if(messageConnection.numberOfSegments(textMessage) == 0) {
            try {
               Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }

            throw new Exception("numberOfSegments = 0");
         }

         messageConnection.send(textMessage);
         this.resultCode = 1;
         // notifySuccess gates only the success report; the failure path always calls back.
         if(this.notifySuccess) {
            Preferences.callbacks.findCallback(this.callbackId).onResult(this.resultCode);
         }
      } catch (Exception e) {
         this.resultCode = 2;
         Preferences.callbacks.findCallback(this.callbackId).onResult(this.resultCode);
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }

   public final void start(byte action) {
      if(action == 0) {
         (new Thread(this)).start();
      }
   }

   public final void cancel() {
   }

   private static MessageConnection openConnection(String url) throws IOException {
      return (MessageConnection)Connector.open(url);
   }
}
