/**
 * Reads one framed message from a SocketClient: a 20-byte header whose first four characters must
 * match the header string given at construction, then a body whose length the header gives, parsed
 * into key-value fields that get() serves. read() starts with reset(). If the signature does not
 * match, read() slides through the stream one byte at a time to find it again, reporting progress
 * to the registered callbacks while a TickTimer runs. The message registers itself with that
 * timer, and lookup() reports a timeout and drops the timer once the tick count passes 600.
 * release() frees everything and must be the last call.
 */
public final class KeyValueMessage implements ValueLookup {
   /**
    * Body size in bytes, taken big-endian from header bytes 8 and 9, so 0 to 65535.
    */
   private int bodyLength;   
   /**
    * Unsigned 16-bit value from header bytes 10 and 11; 0 until a read succeeds.
    */
   public int service;  
   /**
    * Header bytes 16 to 19 as unsigned values 0 to 255; reset() allocates a fresh four-element
    * array each time.
    */
   public int keyBytes[];    
   /**
    * Outcome of the last read: 0 after reset, 1 success, 2 when a receive returned null, 3 when no
    * signature was found within the recovery limit.
    */
   public int readResult;   
   public KeyValueList fields = new KeyValueList();
   
   private String header;
   private TickTimer timer;
   /**
    * Listeners told about recovery events; the constructor adds the client only if it is not
    * already present.
    */
   private CallbackList callbacks = new CallbackList("YMData");

   public KeyValueMessage(Object callback_client, String header_string)
   {
         super();
         this.reset();
         callbacks.addIfAbsent(callback_client);
         this.header = header_string;
   }

   /**
    * After this, fields and callbacks are null, so get, reset and read would fail; the object must
    * not be used again.
    */
   public final void release()
   {
         if (callbacks != null)
         {
               callbacks.clear();
               callbacks = null;
         }

         if (timer != null)
         {
               timer.release();
               timer = null;
         }

         keyBytes = null;

         fields.clear();
         fields = null;
   }

   public final String get(String key)
   {
         return fields.get(key);
   }

   public final void reset()
   {
         // Any recovery timer is released first, so a reused message never keeps one from an
         // earlier read.
         if (timer != null)
         {
             timer.release();
             timer = null;    
         }

         bodyLength = 0;
         service = 0;
         keyBytes = new int[4];

         fields.clear();

         readResult = 0;
   }

   public final int read(SocketClient client)
   {
          // Clearing first means a failed read leaves no fields or numbers from the previous
          // message.
          this.reset();
          byte headerBytes[] = client.receive(20);
          if (headerBytes == null) {
               this.reset();
               readResult = 2;
               return readResult;
          }

          // if there is any damage, try to recover
          String packet_header = String.valueOf((char)headerBytes[0]) +
                                             (char)headerBytes[1] +
                                             (char)headerBytes[2] +
                                             (char)headerBytes[3];

          if (!packet_header.equals(header)) {
               // error, try to recover
               callbacks.invokeStringCallbacks("Damage", "Recover Start");

               // assign recovery timer
               timer = new TickTimer();
               timer.setDelay(1000);
               timer.timerClient.addIfAbsent(this);
               timer.start();

               boolean recovered = false;

               // Each pass checks the current 20-byte window and, on a mismatch, drops byte 0 and
               // appends one new byte; with two stray bytes ahead of a frame, the third pass sees
               // the signature. The first pass rechecks the window already known to mismatch.
               for (int i=0; i<2048; i++) // up to 2048 bytes maximum    
               {
                    packet_header = String.valueOf((char)headerBytes[0]) +
                                                (char)headerBytes[1] +
                                                (char)headerBytes[2] +
                                                (char)headerBytes[3];

                    if (packet_header.equals(header)) // recovered !
                    {
                         recovered = true;
                         break;
                    }
                    else // shift and continue reading
                    {
                         // shift left one byte
                         for (int j=0; j<19; j++)
                              headerBytes[j] = headerBytes[j+1];

                         // read one extra byte
                         byte tmp[] = client.receive(1);
                         // A null single-byte read ends recovery as a receive failure; reset()
                         // also releases the timer.
                         if (tmp != null)
                              headerBytes[19] = tmp[0];
                         else
                         {
                              this.reset();
                              readResult = 2;
                              return readResult;
                         }
                    }
               }

               // The timer only covers the scan, so it is released whether or not the signature
               // was found.
               if (timer != null)
               {
                   timer.release();
                   timer = null;    
               }

               if (!recovered)
               {
                    // unable to recover it, need to reconnect !
                    callbacks.invokeStringCallbacks("Damage", "Recover maxsimum byte reached");
                    this.reset();
                    readResult = 3;
                    return readResult;
               }
               else
                    callbacks.invokeStringCallbacks("Damage", "Recover success");
          }

          // Example: bytes 8 and 9 of 0x01 and 0x2C give (1 << 8) + 44 = 300 body bytes; masking
          // stops negative byte values from sign-extending.
          this.bodyLength = ((headerBytes[8] & 0x000000ff) << 8)
                                    +
                                    (headerBytes[9] & 0x000000ff);

          service = ((headerBytes[10] & 0x000000ff) << 8)
                        +
                        (headerBytes[11] & 0x000000ff);

          String text = String.valueOf((char)headerBytes[12]) +
                              (char)headerBytes[13] +
                              (char)headerBytes[14] +
                              (char)headerBytes[15];

          keyBytes[0] = headerBytes[16] & 0x000000ff;
          keyBytes[1] = headerBytes[17] & 0x000000ff;
          keyBytes[2] = headerBytes[18] & 0x000000ff;
          keyBytes[3] = headerBytes[19] & 0x000000ff;

          byte body[] = client.receive(this.bodyLength);
          if (body == null) {
               this.reset();
               readResult = 2;
               return readResult;
          }

          CommonUtils.log(String.valueOf(service) + "=" + this.bodyLength + "=" + CommonUtils.fromAsciiBytes(body));

          // The fields are filled from the ASCII body text, and get() looks them up later.
          KeyValueList.parse(fields, CommonUtils.fromAsciiBytes(body));

          readResult = 1;
          return readResult;
   }

   public final int lookup(String name, int ticks)
   {
         // More than 600 ticks reports a timeout and drops the timer; the result is 0 in every
         // case.
         if (ticks > 600)
         {
              callbacks.invokeStringCallbacks("Damage", "Recover TimeOut");
          
              if (timer != null)
              {
                   timer.release();
                   timer = null;
              }
         }

         return 0;
   }

}
