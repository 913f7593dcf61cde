package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of everything read from the input; the 32 byte digest is written to the output.
 */
public final class Sha256Digest extends BlockCipher
	{
	/**
	 * No state is kept between calls, so there is nothing to clear.
	 */
	public void reset ()
		{
		}

	public int process (InputStream in, OutputStream out)
		{
		try
			{
			MessageDigest digest = MessageDigest.getInstance ("SHA-256");
			byte[] buffer = new byte[256];
			int n;
			// Empty input still gives a 32 byte digest, the one of no data.
			while ((n = in.read (buffer)) > 0)
				digest.update (buffer, 0, n);
			byte[] hash = digest.digest ();
			out.write (hash);
			return hash.length;
			}
		catch (NoSuchAlgorithmException e)
			{
			// -1 when SHA-256 is unavailable or a stream fails; otherwise 32.
			return -1;
			}
		catch (IOException e)
			{
			return -1;
			}
		}
	}
