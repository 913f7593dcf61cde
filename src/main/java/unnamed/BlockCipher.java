package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class BlockCipher 
   {
	public static void intsToBytes (int[] src, byte[] dest)
		{
		int pos = 0;
		int len = src.length;
		
		for (int i = 0; i < len; i++)
			{
			int v = src[i];
			// Each int becomes four bytes, most significant first; dest needs at least 4 * src.length
			// bytes.
			dest[pos++] = (byte) (v >>> 24);
			dest[pos++] = (byte) (v >> 16);
			dest[pos++] = (byte) (v >> 8);
			dest[pos++] = (byte) (v);
			}
		}

	public static void bytesToInts (byte[] src, int[] dest)
		{
		if (src == null)
			return;
		int byteLen = src.length;
		int intLen = dest.length;	
		for (int n=0; n<intLen; n++)
			dest[n] = 0;
	
		for (int n=0; n<byteLen; n++)
			{
			int x = n/4;			
			// Byte n goes to int n/4, shifted 24, 16, 8 or 0 by its position; e.g. bytes 01 02 03
			// 04 give 0x01020304. Trailing bytes past a multiple of four fill the high end.
			dest[x] |= (src[n] & 0x000000FF) << (24 - ((n - (x*4)) << 3));
			}		
		}

	protected int mode = 0;

	public abstract void reset();
	
	public BlockCipher()
		{
		}

	public BlockCipher(String algorithm, int[] key, int[] parameters, int mode)
		{
		this.mode = mode;
		}
	
  /**
   * Processes the data read from the input stream into the output stream
   */
	public abstract int process (InputStream in, OutputStream out); 	
	}
