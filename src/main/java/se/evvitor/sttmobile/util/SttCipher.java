/*
 * Scrambles and unscrambles byte messages by XOR with a keystream from GetNewRandom, an 8-bit
 * shift-register step applied repeatedly. Encryption takes a start value from a time-seeded Random
 * and stores it as two header bytes holding its high and low nibble. It then advances the register
 * once per message byte. Every decrypt path rebuilds the start value from the header and repeats
 * the same sequence, so both sides stay in step only when bytes are processed in order from the
 * first.
 */
package se.evvitor.sttmobile.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Comm encryption mechanism for android
 *
 * <pre>
 *  byte[] encrypted = SttCipher.EncryptMessage(datagram); 
 * </pre>
 *
 */
public class SttCipher {

	/**
	 * Each of the 8 rounds shifts a left and sets the new low bit to the parity of the bits of a
	 * selected by 0x8E, checking the masked positions 0x80 down to 0x02. Only the low byte is
	 * returned.
	 */
	static int GetNewRandom(int seed) {
		int add_bits = 0x8E;
		int a = seed;
		int b;
		
		for(int i = 0; i < 8; i++)
		{		
		  int masked = a & add_bits;
		  b = 0x80;
		  
		  a <<=1;
		  for(int ct = 1; ct < 8; ct++)
		  {
		    if ( (masked & b)!=0)
		      {
		        a ^= 0x1;		     
		      }
		      b= b >> 1;
		  }
		}
	  return a & 0xFF;
	}
	
	static int GetSystemRandom(){
		Random rand = new Random(System.currentTimeMillis());
		// nextInt(0xFF) returns 0 to 254, so the start value fits in one byte.
		return rand.nextInt(0xFF);		
	}
	
	public static byte[] EncryptMessage(byte[] msg){
		
		int randomPartNr = GetSystemRandom();
		
		int crypted;
		int rand;
				
		byte[] encryptedMsg = new byte[msg.length + 2];
		
		 // add to the buffer:
		 // random part number high
		 // random part number low
		encryptedMsg[0] = (byte) (randomPartNr >> 4);
	    // A start value of 0xA7 is stored as 0x0A and 0x07; decoding computes (0x0A << 4) + 0x07 =
	    // 0xA7.
	    encryptedMsg[1] = (byte) (randomPartNr & 0xF);

	    for( int i = 0 ; i < msg.length; i++)
	    {   		        	
	    	rand = GetNewRandom(randomPartNr);
	    	randomPartNr = rand;
	    	crypted = ( msg[i] ^ rand ) ;
	    	
	    	// add to the buffer:
	    	// message byte 
	    	encryptedMsg[i+2] = (byte) (crypted & 0xFF);
	    }
	        	
		return encryptedMsg;
	}
		
	public static byte[] DecryptMessage(byte[] buffer){
		 int index = 0;
		 int rand;
		 int decrypted;		 		
		
		 int randomPartNumber = ((int) buffer[index++] << 4) + (int) buffer[index++];
		 
		 for( int i = 2 ; i < buffer.length; i++)
		 {				 
			 rand =  GetNewRandom(randomPartNumber);
			 randomPartNumber = rand;
			 decrypted = (buffer[i] ^ (rand) );
			 // Plaintext is shifted to the front of the same array, which is returned with its
			 // length unchanged. Its last two bytes are therefore left-over ciphertext, and the
			 // message length is buffer.length - 2.
			 buffer[i-2] = (byte) (decrypted & 0xFF);						  
		 }
				
		 // complete message should be ok , return
		 return buffer;
	}

	
	/**
	 * Decrypt the message in place, mimicking the behaviour of DecryptMessage
	 * @param buffer
	 * @return Length of decrypted message (minus the header)
	 */
	public static int DecryptMessageInPlace(byte[] buffer) {
		int rand;
		int decrypted;
		int randomPartNumber = ((int) buffer[0] << 4) + (int) buffer[1];

		for (int i = 2, j = 2; i < buffer.length; i++, j++) {
			rand = GetNewRandom(randomPartNumber);
			randomPartNumber = rand;
			decrypted = (buffer[i] ^ (rand));
			// Unlike DecryptMessage, the plaintext stays at offset 2, after the header.
			buffer[j] = (byte) (decrypted & 0xFF);
		}

		return buffer.length - 2;
	}
	
	
    /**
     * A decrypting inputreader; the two key bytes are read on construction.
     *
     */
	public static class InputStream extends FilterInputStream {

		private int key;
		private boolean initialized = false;

		public InputStream(java.io.InputStream in) throws IOException {
			super(in);
			initialize();
		}

		public int read(byte[] array, int off, int len) throws IOException {
			for (int i = off; i < off + len; i++) {
				int b = read();
				if (b != -1)
					array[i] = (byte) (b & 0xFF);
				else {
					// Returns -1 only when the stream ends before any byte is read, otherwise the
					// count read; a full read returns len.
					len = (i == off) ? -1 : i - off;
					break;
				}
			}
			return len;
		}

		public int read() throws IOException {
			int b = in.read();
			if (b != -1) {
				key = GetNewRandom(key);
				b = (b ^ key);
				b &= 0xFF;
			}
			return b;
		}

		private void initialize() throws IOException {
			if (!initialized) {
				// The two header bytes rebuild the start key before any payload byte is read.
				key = (in.read() << 4) + in.read();
				initialized = true;
			}
		}
	
	}
	

}
