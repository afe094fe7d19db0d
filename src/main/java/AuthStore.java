/*
 * Keeps a saved player identity (numeric id, name and nickname) in the "authdata" record store
 * and runs network requests for it on AuthWorker threads. The constructor reads two app properties
 * and the owner's language, clearing the static available flag if any is missing, then loads the
 * saved record. Each request sets busy before its thread starts; while busy, submit methods return
 * -1 and start nothing. The static helpers let outside code read the server url and owner, install
 * a queue of Screen replies, apply them with processQueue and clear busy.
 */
import javax.microedition.rms.RecordStore;

public final class AuthStore {
   private Buffers owner;
   private String name;
   private int userId;
   private String nickname;
   /**
    * Reply entries installed by setQueue and applied by processQueue.
    */
   private Screen[] queue;
   private String serverUrl;
   private String tableName;
   private String language;
   /**
    * Raised by startWorker and lowered only through clearBusy.
    */
   private boolean busy;
   /**
    * Static, so every instance shares one list; null until a score-list reply is applied, then
    * replaced whole each time.
    */
   private static Descriptor[] scores = null;
   /**
    * Static and reset to true by each constructor, so the most recently built instance decides it.
    */
   private static boolean available = false;

   /**
    * A missing property or track name clears available, but the saved record is still loaded.
    */
   AuthStore(Buffers owner) {
      this.owner = owner;
      available = true;
      if((this.serverUrl = Buffers.getAppProperty("NAMCO-HISCORE-HTML")) == null) {
         available = false;
      }

      if((this.tableName = Buffers.getAppProperty("High-Scores-Table")) == null) {
         available = false;
      }

      if((this.language = this.owner.getSelectedLanguage()) == null) {
         available = false;
      }

      this.loadRecord();
   }

   public static boolean isAvailable() {
      return available;
   }

   public final boolean isBusy() {
      return busy;
   }

   public final void setNickname(String nickname) {
      this.nickname = nickname;
      // Persists at once, writing the current id and name with the new nickname.
      this.saveRecord(false);
   }

   public final String getNickname() {
      return nickname;
   }

   public final String getName() {
      return name;
   }

   public final void requestHighScores() {
      // Ids below 1 trigger a handshake instead; the list request is a type 4 entry with the table
      // name and 1, and this path does not check busy.
      if(userId < 1) {
         this.sendHandshake();
      } else {
         Screen request;
         (request = new Screen()).type = 4;
         request.args = new Object[]{this.tableName, new Integer(1)};
         this.startWorker(request);
      }
   }

   public final synchronized Descriptor[] getScores() {
      return scores;
   }

   /**
    * Returns -1 when a worker is running or no id is held (the latter also starts a handshake),
    * otherwise 0 after starting a type 1 request.
    */
   public final int submitScore(int score, String key, String data) {
      if(busy) {
         return -1;
      } else if(userId == -1) {
         this.sendHandshake();
         return -1;
      } else {
         // Plain concatenation: id 42, score 1500 and nickname "AB" give "421500AB".
         String signature = "" + userId;
         signature = signature + score;
         signature += nickname;
         this.startWorker(new Screen((byte)1, new Object[]{this.tableName, key, new Integer(userId), nickname, new Integer(score), signature, data, new Integer(3)}));
         return 0;
      }
   }

   public final int queryFriends(String key, String data) {
      if(busy) {
         return -1;
      } else if(userId == -1) {
         this.sendHandshake();
         return -1;
      } else {
         this.startWorker(new Screen((byte)5, new Object[]{this.tableName, key, new Integer(8), data, new Integer(userId)}));
         return 0;
      }
   }

   public final int queryScores(int unused, String key, String data, int firstValue, int maxRows) {
      if(busy) {
         return -1;
      } else if(userId == -1) {
         this.sendHandshake();
         return -1;
      } else {
         this.startWorker(new Screen((byte)2, new Object[]{this.tableName, key, new Integer(1), data, new Integer(firstValue), new Integer(maxRows)}));
         return 0;
      }
   }

   /**
    * Waits in 200 ms slices, at most 100 (about 20 seconds), for busy to clear; an interrupt is
    * printed and waiting goes on. The record is saved whether or not the worker finished.
    */
   public final synchronized void waitForIdle() {
      int tries = 100;
      while(busy && tries-- > 0) {
         try {
            this.wait(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      this.saveRecord(false);
   }

   private void startWorker(Screen request) {
      // Raised before the thread starts, so a clearBusy made from that thread can never be undone
      // by this assignment.
      busy = true;
      (new AuthWorker(this, request)).start();
   }

   private int sendHandshake() {
      if(busy) {
         return -1;
      } else {
         this.startWorker(new Screen((byte)0, new Object[]{this.tableName, this.language}));
         return 0;
      }
   }

   // Record format: "<userId>:<name>:<nickname>"
   private int loadRecord() {
      // If the store can't be opened the fields keep their values and 0 is returned; an empty
      // store gets the defaults (ten-space nickname, id -1, empty name); a read or parse failure
      // returns -1.
      RecordStore store = null;
      boolean opened = false;

      try {
         store = RecordStore.openRecordStore("authdata", true);
         opened = true;
      } catch (Throwable e) {
      }

      if(opened && store != null) {
         try {
            if(store.getNumRecords() > 0) {
               byte[] record;
               if((record = store.getRecord(1)) != null) {
                  String text = new String(record);
                  // Only the first two colons split the text, so "17:bob:X:Y" gives id 17, name
                  // "bob" and nickname "X:Y".
                  text = text.trim();
                  int first = text.indexOf(":");
                  userId = Integer.parseInt(text.substring(0, first));
                  int second = text.indexOf(":", first + 1);
                  name = text.substring(first + 1, second);
                  nickname = text.substring(second + 1, text.length());
               }
            } else {
               nickname = "          ";
               userId = -1;
               name = "";
            }

            store.closeRecordStore();
         } catch (Throwable e) {
            try {
               store.closeRecordStore();
            } catch (Throwable ignored) {
            }
            return -1;
         }
      }

      return 0;
   }

   /**
    * reset writes the same defaults loadRecord uses for an empty store. Returns -1 if opening
    * fails, -2 if closing fails, else 0; write failures are swallowed.
    */
   public final int saveRecord(boolean reset) {
      RecordStore store;
      boolean exists;

      try {
         store = RecordStore.openRecordStore("authdata", true);
      } catch (Throwable e) {
         return -1;
      }

      if(reset) {
         nickname = "          ";
         userId = -1;
         name = "";
      }

      if(store != null) {
         exists = true;

         try {
            // An exception here means record 1 is absent, so it is added instead of overwritten.
            store.getRecord(1);
         } catch (Throwable e) {
            exists = false;
         }

         String text = "" + userId;
         text = text + ":" + name;
         text = text + ":" + nickname;

         try {
            if(exists) {
               store.setRecord(1, text.getBytes(), 0, text.getBytes().length);
            } else {
               store.addRecord(text.getBytes(), 0, text.getBytes().length);
            }
         } catch (Throwable e) {
         }

         try {
            store.closeRecordStore();
         } catch (Throwable e) {
            return -2;
         }
      }

      return 0;
   }

   /**
    * These static accessors give outside code access to an instance's private state.
    */
   static String getServerUrl(AuthStore store) {
      return store.serverUrl;
   }

   static Buffers getOwner(AuthStore store) {
      return store.owner;
   }

   static boolean clearBusy(AuthStore store) {
      store.busy = false;
      return false;
   }

   static Screen[] setQueue(AuthStore store, Screen[] queue) {
      store.queue = queue;
      return queue;
   }

   static boolean processQueue(AuthStore store) {
      // Walks the queue from last entry to first. Type 0 with an Integer first argument sets id
      // and name; type 1 with an Object[] first argument rebuilds scores; other types are skipped.
      // The first entry failing its check returns false, keeping what was already applied.
      int index = store.queue.length;

      while(index-- > 0) {
         switch(store.queue[index].type) {
         case 0:
            if(store.queue[index].args[0] instanceof Integer) {
               store.userId = (Integer)store.queue[index].args[0];
               store.name = (String)store.queue[index].args[1];
               continue;
            }
            return false;
         case 1:
            if(store.queue[index].args[0] instanceof Object[]) {
               Object[] entries = (Object[])store.queue[index].args[0];
               // the first entry is read but not used
               ((Integer)entries[0]).intValue();
               // entries[1] is the count and Integer, String, Integer triples follow from index 2,
               // so count 2 reads indices 2 to 7.
               int count = (Integer)entries[1];
               if(scores != null) {
                  // The old array is dropped and collection requested before the new one is
                  // allocated, so both are not held at once.
                  scores = null;
                  System.gc();
               }

               scores = new Descriptor[count];
               int position = 2;

               for(int n = 0; n < count; ++n) {
                  scores[n] = new Descriptor((Integer)entries[position++], (String)entries[position++], (Integer)entries[position++]);
               }
               continue;
            }
            return false;
         default:
            continue;
         }
      }

      return true;
   }
}
