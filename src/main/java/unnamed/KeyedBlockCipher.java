package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode: the key comes from key, the IV from parameters (four ints each).
 * Mode 0 enciphers, padding the input with zeros to whole 16 byte blocks; mode 1 deciphers
 * and writes nothing for input that is not whole blocks.
 */
public final class KeyedBlockCipher extends BlockCipher
	{
	private byte[] key = new byte[16];
	private byte[] iv = new byte[16];

	public KeyedBlockCipher (String algorithm, int[] key, int[] parameters, int mode)
		{
		super (algorithm, key, parameters, mode);
		intsToBytes (key, this.key);
		intsToBytes (parameters, this.iv);
		}

	public void reset ()
		{
		// Zeroes the key and IV bytes in place.
		for (int i = 0; i < 16; i++)
			key[i] = iv[i] = 0;
		}

	public int process (InputStream in, OutputStream out)
		{
		try
			{
			ByteArrayOutputStream data = new ByteArrayOutputStream ();
			int b;
			// The whole input is read into memory before ciphering.
			while ((b = in.read ()) != -1)
				data.write (b);
			// Zero padding isn't marked, so deciphering keeps it: 20 bytes in give 32 enciphered,
			// and those 32 decipher back to 32.
			if (mode == 0)
				while (data.size () % 16 != 0)
					data.write (0);
			else if (data.size () % 16 != 0)
				return 0;
			// NoPadding, since the length is already whole blocks by this point.
			Cipher cipher = Cipher.getInstance ("AES/CBC/NoPadding");
			cipher.init (mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec (key, "AES"), new IvParameterSpec (iv));
			byte[] result = cipher.doFinal (data.toByteArray ());
			out.write (result);
			return result.length;
			}
		catch (GeneralSecurityException e)
			{
			// -1 for a missing algorithm, a bad key or IV, and stream errors; 0 for deciphering
			// input that isn't whole blocks.
			return -1;
			}
		catch (IOException e)
			{
			return -1;
			}
		}
	}
