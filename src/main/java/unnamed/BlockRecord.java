package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

/**
 * "Base Block Record" record handling class.
 **/

final public class BlockRecord {

	// Record
	private int totalLength = 0;
	/**
	 * Only version 1 is written or read; any other value makes serialize return false.
	 */
	private int version = 1;

	private String name = new String("");
	/**
	 * Defaults to the creation time; deserialize overwrites it with the stored value.
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * 105 selects SHA-256 as the checksum; any other id makes cipher return null.
	 */
	private int cipherId = 105;
	private int checksumLength = 32; // checksum length
	private byte[] checksum = null;

	private int bodyLength = 0;
	private byte[] body = null;

	// image attachment
	private int attachmentLength = 0;
	private byte[] attachment = null;
	private Image attachmentImage = null;

	private int status = 0;

	public final String getName() {
		return name;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getCipherId() {
		return cipherId;
	}

	public final int getBodyLength() {
		return bodyLength;
	}

	public final int getTotalLength() {
		return totalLength;
	}

	public final int getStatus() {
		return status;
	}

	public final byte[] getBody() {
		return body;
	}

	public final Image getAttachmentImage() {
		return attachmentImage;
	}

	public final void setAttachment(byte[] attachment) {
		this.attachment = attachment;
		if (attachment != null) {
			this.attachmentLength = this.attachment.length;
		} else {
			this.attachmentLength = 0;
		}
	}

	/**
	 * A null name keeps the empty default; a null body leaves body null and the length at zero,
	 * and serialize would then fail when it reads body.length.
	 */
	public BlockRecord(String name, byte[] body) {
		// CHECK for arguments
		if (name == null) {
			System.err.println("BBR.setBody: name is null, aborting.");
		} else {
			this.name = name;
		}
		if (body == null) {
			System.err.println("BBR.setBody: body is null, aborting.");
			return;
		} else {
			this.body = body;
			this.bodyLength = body.length;
		}
	}

	/** Serialize (compute all fields). */
	public final boolean serialize(DataOutputStream output) {
		// retrieve name byte image (overal size)
		byte[] nameBytes = null;
		int nameLength = 0;
		try {
			nameBytes = name.getBytes("ISO8859_1");
			if (nameBytes == null)
				return false;
			nameLength = nameBytes.length;
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		switch (this.version) {
		case 1:
			// Layout: total, version, name length and bytes, 8-byte timestamp, attachment length
			// and bytes, cipher id, checksum length, checksum, body length and body. For a
			// 3-character name, no attachment and a 10-byte body: 3+8+8+4+0+4+4+32+4+10 = 77.
			this.totalLength = nameLength + 8 + 8 + 4 + attachmentLength + 4 + 4
					+ checksumLength + 4 + body.length;
			try {
				output.writeInt(this.totalLength);
				output.writeInt(version);
				// write name
				output.writeInt(nameLength);
				output.write(nameBytes, 0, nameLength);

				// write timestamp
				output.writeLong(timestamp);

				// image attachment
				output.writeInt(attachmentLength);
				if (attachmentLength > 0) {
					output.write(attachment);
				}

				// write cipher ID
				output.writeInt(cipherId);
				output.writeInt(checksumLength);
				// The checksum is computed over the plain body and written just before the body
				// itself.
				checksum = cipher(body);
				output.write(checksum);

				// body
				output.writeInt(body.length);
				output.write(body);

			} catch (IOException ex) {
				return false;
			}
			return true;
		}
		return false;// failed -> invalid version
	}

	/**
	 * Load record from input and verify its checksum.
	 * 
	 * @param input
	 *            data stream with the record, read must be synced
	 * @return 0 (valid), -4 (checksum mismatch), 1 (unknown cipher), -1
	 *         (unknown version), -2 (bad length), -5 (I/O, encoding or image error)
	 */
	public final int deserialize(DataInputStream input) {
		try {

			// len must be in reasonable bounds
			int len = input.readInt();
			// The total is limited to 64 KB; the name length is later checked against it.
			if (len < 0 || len > 65536) {
				System.err.println("BBR.deserialize: total length " + len
						+ " is a strange value, aborting.");
				return -2;
			}
			this.totalLength = len;

			int ver = input.readInt();
			switch (ver) {
			case 1:
				this.version = ver;
				break;
			default:
				return -1;
			}
			// Never true once the switch above has passed.
			if (this.version != 1) {
				return 0;
			}

			// read name
			len = input.readInt();
			if (len < 0 || len >= this.totalLength) {
				return -2;
			}
			byte[] buffer = new byte[len];
			// A single read call may return fewer bytes than asked; the count it returns is not
			// checked.
			input.read(buffer, 0, len);
			String strName = "";
			try {
				strName = new String(buffer, "ISO8859_1");
			} catch (UnsupportedEncodingException ex) {
				return -5;
			}
			this.name = strName;

			// timestamp
			this.timestamp = input.readLong();

			// attachment; allow up to 64KB
			int fieldLen = input.readInt();
			if (fieldLen < 0 || fieldLen >= 65536) {
				return -2;
			}
			this.attachmentLength = fieldLen;
			if (this.attachmentLength > 0) {
				this.attachment = new byte[attachmentLength];
				input.read(this.attachment, 0, this.attachmentLength);
				// A non-empty attachment must be decodable as an image.
				this.attachmentImage = Image.createImage(this.attachment, 0,
						this.attachmentLength);
			}

			// read cipher ID
			this.cipherId = input.readInt();

			// read checksum length
			fieldLen = input.readInt();
			if (fieldLen < 0 || fieldLen >= 65536) {
				return -2;
			}
			this.checksumLength = fieldLen;

			// read checksum
			buffer = new byte[this.checksumLength];
			input.read(buffer, 0, this.checksumLength);

			// read body
			fieldLen = input.readInt();
			if (fieldLen < 0 || fieldLen >= 65536) {
				return -2;
			}
			this.bodyLength = fieldLen;
			this.body = new byte[fieldLen];
			input.read(this.body, 0, this.bodyLength);

			// now the input stream MUST be at the end of record
			// (begin of next block expected)
			switch (cipherId) {
			case 105:
				byte[] csum = cipher(body);

				// Compares checksumLength bytes; the SHA-256 result has 32, so a stored length
				// above 32 is a mismatch.
				for (int i = 0; i < this.checksumLength; i++) {
					if (i >= csum.length || csum[i] != buffer[i]) {
						// Status 1 means verified, 2 means the checksum differs, 3 means the
						// cipher id is unknown.
						this.status = 2; // MISMATCH, not invalid
						return -4;
					}
				}
				this.status = 1;
				return 0;

			default:
				// we cannot read this block
				this.status = 3; // INVALID BLOCK
				return 1;
			}

		} catch (IOException ex) {
			return -5;
		} catch (IllegalArgumentException ex) {
			// the attachment is not image data
			return -5;
		}
	}

	// computes the checksum of the given data
	public byte[] cipher(byte[] body) {
		switch (cipherId) {
		case 105:
			Sha256Digest hash = new Sha256Digest();
			ByteArrayInputStream input = new ByteArrayInputStream(body);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			hash.process(input, output);
			return output.toByteArray();
		}
		return null;
	}

}
