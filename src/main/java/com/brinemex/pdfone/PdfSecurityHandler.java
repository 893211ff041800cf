/*
 * Builds the decryption state from a document's /Encrypt dictionary and trailer, then decrypts
 * each object the reader passes in. open constructs the handler, which reads the needed entries
 * and picks the stream and string methods, then tries passwords through authenticate until one
 * sets the file key. Revisions 5 and 6 unwrap a 32-byte key from OE or UE using a SHA-256 based
 * hash, while lower revisions build an MD5 key and check it against U. decrypt reads key, which is
 * set only once a password has been accepted, and derives per-object keys from it, except for
 * AESV3, which uses the file key as is.
 */
package com.brinemex.pdfone;

import com.brinemex.pdfone.filters.PdfFilter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of the PDF format: finds the file key from the user or owner
 * password and decrypts the strings and streams of the objects as the reader reads them. RC4
 * (revisions 2 and 3), AES-128 (revision 4 with crypt filters) and AES-256 (revisions 5 and 6).
 */
class PdfSecurityHandler {

	/**
	 * Fixed 32 bytes that fill out passwords shorter than 32 bytes, and that revision 2 encrypts
	 * with the file key to compare against U.
	 */
	private static final byte[] PADDING = { (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E,
			(byte) 0x75, (byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF,
			(byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0,
			(byte) 0x68, (byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64,
			(byte) 0x53, (byte) 0x69, (byte) 0x7A };

	/** No encryption, RC4, AES-128, AES-256 */
	private static final int IDENTITY = 0, RC4 = 1, AESV2 = 2, AESV3 = 3;

	private final int revision;
	/**
	 * Raw /O, /U, /OE and /UE strings, null when an entry is missing, and the first /ID string,
	 * empty when the trailer has none.
	 */
	private final byte[] o, u, oe, ue, id;
	private final int permissions;
	private final boolean encryptMetadata;
	/** Key length in bytes (R2-R4) */
	private final int length;
	/** Method for streams and for strings */
	private final int streamMethod, stringMethod;
	/** The object number of the /Encrypt dictionary, whose strings are not encrypted */
	private final int encryptObject;
	/**
	 * Null until a password is accepted; then the MD5-derived key for R2-R4, or the bytes
	 * unwrapped from OE or UE for R5 and up.
	 */
	private byte[] key;

	private PdfSecurityHandler(PdfDict encrypt, PdfDict trailer) throws PdfException {
		PdfObject filter = encrypt.getValue(new PdfName("Filter"));
		if (!new PdfName("Standard").equals(filter))
			throw new PdfException(PdfMessages.getString("unsupported_encryption"));
		int v = intValue(encrypt, "V", 0);
		revision = intValue(encrypt, "R", 2);
		o = bytes(encrypt, "O");
		u = bytes(encrypt, "U");
		oe = bytes(encrypt, "OE");
		ue = bytes(encrypt, "UE");
		permissions = intValue(encrypt, "P", 0);
		PdfObject em = encrypt.getValue(new PdfName("EncryptMetadata"));
		// Defaults to true unless the entry is present as a boolean false.
		encryptMetadata = !(em instanceof PdfBoolean) || ((PdfBoolean) em).value;
		PdfObject ids = trailer.getValue(new PdfName("ID"));
		id = ids instanceof PdfArray && ((PdfArray) ids).getList().size() > 0
				&& ((PdfArray) ids).getList().get(0) instanceof PdfString ? ((PdfString) ((PdfArray) ids).getList().get(0)).bytes
						: new byte[0];
		// decrypt skips strings of this object number; a value of 0 turns that skip off.
		encryptObject = encrypt.objectNumber;
		if (v == 4 || v == 5) {
			streamMethod = cryptFilterMethod(encrypt, "StmF");
			stringMethod = cryptFilterMethod(encrypt, "StrF");
		} else if (v == 1 || v == 2) {
			streamMethod = stringMethod = RC4;
		} else
			throw new PdfException(PdfMessages.getString("unsupported_encryption"));
		// V 1 always means 40 bits; otherwise /Length is used, 40 when absent, and for V 4 the
		// stream crypt filter may override it.
		int bits = v == 1 ? 40 : intValue(encrypt, "Length", 40);
		if (v == 4)
			bits = cryptFilterLength(encrypt, bits);
		// Bits to bytes, clamped to 5..16: 40 bits gives 5, 128 gives 16, and 256 would give 32
		// but is clamped to 16.
		length = Math.max(5, Math.min(16, bits / 8));
		// Every revision needs O and U; R5 and up also need OE and UE to unwrap the key.
		if (o == null || u == null || (revision >= 5 && (oe == null || ue == null)))
			throw new PdfException(PdfMessages.getString("unsupported_encryption"));
	}

	/**
	 * Opens the encryption of a document: tries the empty user password, then asks the handler
	 * (when there is one) and tries its answer as the user and as the owner password.
	 * @throws PdfException when no password opens the document
	 */
	static PdfSecurityHandler open(PdfDict encrypt, PdfDict trailer, PdfViewerPasswordHandler passwordHandler)
			throws PdfException {
		PdfSecurityHandler h = new PdfSecurityHandler(encrypt, trailer);
		try {
			// Trying the empty password first means the password handler is asked only when that
			// fails.
			if (h.authenticate(""))
				return h;
			String password = passwordHandler == null ? null : passwordHandler.getPassword();
			// A null or empty answer is not tried again, since the empty password has already
			// failed; authenticate tries the answer as both owner and user password.
			if (password != null && password.length() > 0 && h.authenticate(password))
				return h;
		} catch (GeneralSecurityException e) {
			throw new PdfException(PdfMessages.getString("unsupported_encryption") + ": " + e.getMessage());
		}
		throw new PdfException(PdfMessages.getString("wrong_password"));
	}

	/** Sets the file key when the password is the user or the owner password */
	private boolean authenticate(String password) throws GeneralSecurityException {
		if (revision >= 5) {
			byte[] pw = password.getBytes(Charset.forName("UTF-8"));
			if (pw.length > 127)
				pw = Arrays.copyOf(pw, 127);
			// U is cut or zero-padded to 48 bytes: bytes 0-31 are the hash, 32-39 the validation
			// salt and 40-47 the key salt; the owner hashes also mix in these 48 bytes.
			byte[] u48 = Arrays.copyOf(u, 48);
			// The owner check runs first, so a password that matches both gets the key unwrapped
			// from OE.
			if (Arrays.equals(hash(pw, Arrays.copyOfRange(o, 32, 40), u48), Arrays.copyOf(o, 32))) {
				key = aesNoPadding(hash(pw, Arrays.copyOfRange(o, 40, 48), u48), Arrays.copyOf(oe, 32));
				return true;
			}
			if (Arrays.equals(hash(pw, Arrays.copyOfRange(u, 32, 40), new byte[0]), Arrays.copyOf(u, 32))) {
				key = aesNoPadding(hash(pw, Arrays.copyOfRange(u, 40, 48), new byte[0]), Arrays.copyOf(ue, 32));
				return true;
			}
			return false;
		}
		// R2-R4 passwords are taken as Latin-1 bytes, so characters outside that set become '?'.
		byte[] pw = password.getBytes(Charset.forName("ISO-8859-1"));
		if (checkUserPassword(pw))
			return true;
		// The owner password decrypts O to the user password
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// Owner key: MD5 of the padded password, rehashed 50 more times from R3 on, then cut to
		// length bytes.
		byte[] h = md5.digest(pad(pw));
		if (revision >= 3)
			for (int i = 0; i < 50; i++)
				h = md5.digest(h);
		byte[] ownerKey = Arrays.copyOf(h, length);
		byte[] userPassword = o.clone();
		// R3 and up undo 20 RC4 passes with the key XORed with 19 down to 0; the resulting bytes
		// are then checked as the user password.
		if (revision == 2)
			userPassword = rc4(ownerKey, userPassword);
		else
			for (int i = 19; i >= 0; i--)
				userPassword = rc4(xor(ownerKey, i), userPassword);
		return checkUserPassword(userPassword);
	}

	/** Makes the file key from the password (algorithm 2) and checks it against U */
	private boolean checkUserPassword(byte[] pw) throws GeneralSecurityException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(pad(pw));
		// At most the first 32 bytes of O enter the hash.
		md5.update(o, 0, Math.min(32, o.length));
		// P goes in little-endian, so -4 adds the bytes FC FF FF FF.
		md5.update(new byte[] { (byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16),
				(byte) (permissions >> 24) });
		md5.update(id);
		if (revision >= 4 && !encryptMetadata)
			md5.update(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
		byte[] h = md5.digest();
		// Each of the 50 rehashes uses only the first length bytes of the previous digest.
		if (revision >= 3)
			for (int i = 0; i < 50; i++) {
				md5.update(h, 0, length);
				h = md5.digest();
			}
		// R2 keys are always 5 bytes, whatever /Length says.
		byte[] k = Arrays.copyOf(h, revision == 2 ? 5 : length);
		boolean ok;
		// R2 compares all 32 bytes of U with RC4 of the padding; R3 and up hash the padding and
		// ID, apply RC4 with the key and with 19 XOR variants, and compare only the first 16 bytes
		// of U.
		if (revision == 2)
			ok = Arrays.equals(rc4(k, PADDING), Arrays.copyOf(u, 32));
		else {
			md5.update(PADDING);
			md5.update(id);
			byte[] x = rc4(k, md5.digest());
			for (int i = 1; i <= 19; i++)
				x = rc4(xor(k, i), x);
			ok = Arrays.equals(x, Arrays.copyOf(u, 16));
		}
		// The key is kept only when the check passes, so a failed try leaves an earlier key
		// untouched.
		if (ok)
			key = k;
		return ok;
	}

	/** The password hash of revision 5 (SHA-256) or 6 (algorithm 2.B) */
	private byte[] hash(byte[] pw, byte[] salt, byte[] userKey) throws GeneralSecurityException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(pw);
		sha256.update(salt);
		sha256.update(userKey);
		byte[] k = sha256.digest();
		// Revision 5 uses the single SHA-256 digest.
		if (revision == 5)
			return k;
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		// Each round repeats password, current key and userKey 64 times, encrypts that with
		// AES-CBC keyed by the first 16 key bytes and using the next 16 as IV, and picks the next
		// digest from the first 16 cipher bytes summed mod 3, so a sum of 100 picks SHA-384. From
		// round 63 the loop stops once the last cipher byte is at most round minus 31.
		for (int round = 0;; round++) {
			// The length is a multiple of 64, so the unpadded AES call always gets whole blocks.
			byte[] k1 = new byte[64 * (pw.length + k.length + userKey.length)];
			for (int i = 0, at = 0; i < 64; i++) {
				System.arraycopy(pw, 0, k1, at, pw.length);
				at += pw.length;
				System.arraycopy(k, 0, k1, at, k.length);
				at += k.length;
				System.arraycopy(userKey, 0, k1, at, userKey.length);
				at += userKey.length;
			}
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
			byte[] e = aes.doFinal(k1);
			int sum = 0;
			for (int i = 0; i < 16; i++)
				sum += e[i] & 0xff;
			String digest = sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512";
			k = MessageDigest.getInstance(digest).digest(e);
			if (round >= 63 && (e[e.length - 1] & 0xff) <= round - 31)
				break;
		}
		// SHA-384 and SHA-512 results are cut to 32 bytes.
		return Arrays.copyOf(k, 32);
	}

	/** Decrypts the strings and the stream data of an object read from the file */
	void decrypt(PdfObject object, int number, int generation) throws PdfException {
		if (number == encryptObject && encryptObject != 0)
			return;
		try {
			decryptStrings(object, number, generation);
			if (object instanceof PdfStream) {
				PdfStream stream = (PdfStream) object;
				PdfDict d = stream.dictionary;
				PdfObject type = d.getValue(new PdfName("Type"));
				// Cross-reference streams are never decrypted, and metadata streams are left as
				// stored when EncryptMetadata is false.
				if (new PdfName("XRef").equals(type) || (!encryptMetadata && new PdfName("Metadata").equals(type)))
					return;
				int method = streamMethod;
				PdfObject filter = d.getValue(new PdfName("Filter"));
				if (new PdfName("Crypt").equals(filter)
						|| (filter instanceof PdfArray && ((PdfArray) filter).getList().contains(new PdfName("Crypt"))))
					method = IDENTITY; // only the Identity crypt filter is named in streams here
				// The stored, still filter-encoded bytes are decrypted and the buffer replaced
				// with the result.
				if (method != IDENTITY)
					stream.buffer = ByteBuffer.wrap(decrypt(PdfFilter.bytes(stream.buffer), number, generation, method));
			}
		} catch (GeneralSecurityException e) {
			throw new PdfException("Decryption failed: " + e.getMessage());
		}
	}

	/**
	 * Recurses into arrays and dictionary values, so every nested string uses the owning object's
	 * number and generation; a stream's data is not touched here.
	 */
	private void decryptStrings(PdfObject object, int number, int generation) throws GeneralSecurityException {
		if (object instanceof PdfString) {
			if (stringMethod != IDENTITY)
				((PdfString) object).bytes = decrypt(((PdfString) object).bytes, number, generation, stringMethod);
		} else if (object instanceof PdfArray) {
			List list = ((PdfArray) object).getList();
			for (int i = 0; i < list.size(); i++)
				decryptStrings((PdfObject) list.get(i), number, generation);
		} else if (object instanceof PdfDict || object instanceof PdfStream) {
			PdfDict d = object instanceof PdfStream ? ((PdfStream) object).dictionary : (PdfDict) object;
			Iterator it = d.entries.values().iterator();
			while (it.hasNext())
				decryptStrings((PdfObject) it.next(), number, generation);
		}
	}

	private byte[] decrypt(byte[] data, int number, int generation, int method) throws GeneralSecurityException {
		byte[] k = key;
		if (method != AESV3) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(key);
			// Low 3 bytes of the object number and low 2 of the generation, little-endian: object
			// 10, generation 0 adds 0A 00 00 00 00.
			md5.update(new byte[] { (byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) generation,
					(byte) (generation >> 8) });
			// AESV2 adds four fixed bytes to the key hash.
			if (method == AESV2)
				md5.update(new byte[] { 0x73, 0x41, 0x6c, 0x54 });
			// Key length is the file key length plus 5, capped at 16: a 5-byte key gives 10 bytes,
			// a 16-byte key gives 16.
			k = Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
		}
		if (method == RC4)
			return rc4(k, data);
		// AES data starts with its 16-byte IV, so anything shorter decrypts to nothing.
		if (data.length < 16)
			return new byte[0];
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(data, 0, 16));
		// Bytes past the last whole block are dropped: 16 + 37 bytes decrypts 32.
		byte[] plain = aes.doFinal(data, 16, (data.length - 16) / 16 * 16);
		// PKCS#5 padding, kept when it is not valid
		int pad = plain.length > 0 ? plain[plain.length - 1] & 0xff : 0;
		// A final byte of 1..16 that is no longer than the plaintext is taken as the padding
		// length.
		if (pad >= 1 && pad <= 16 && pad <= plain.length)
			return Arrays.copyOf(plain, plain.length - pad);
		return plain;
	}

	private static byte[] aesNoPadding(byte[] k, byte[] data) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		// Zero IV and no padding: the 32 bytes of OE or UE decrypt to a 32-byte key.
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
		return aes.doFinal(data);
	}

	/**
	 * Builds a fresh key schedule each call, then XORs the keystream in, so the same call both
	 * encrypts and decrypts.
	 */
	private static byte[] rc4(byte[] k, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private static byte[] xor(byte[] k, int value) {
		byte[] x = new byte[k.length];
		for (int i = 0; i < k.length; i++)
			x[i] = (byte) (k[i] ^ value);
		return x;
	}

	/** The password padded or cut to 32 bytes */
	private static byte[] pad(byte[] pw) {
		// A 3-byte password keeps its 3 bytes and takes the first 29 padding bytes; 32 bytes or
		// more are cut to 32.
		byte[] p = new byte[32];
		int n = Math.min(32, pw.length);
		System.arraycopy(pw, 0, p, 0, n);
		System.arraycopy(PADDING, 0, p, n, 32 - n);
		return p;
	}

	/** The method of the crypt filter named by the entry (StmF or StrF); Identity when none */
	private static int cryptFilterMethod(PdfDict encrypt, String entry) throws PdfException {
		PdfObject name = encrypt.getValue(new PdfName(entry));
		// A missing or non-name entry, or Identity, means that kind of data is not decrypted.
		if (!(name instanceof PdfName) || ((PdfName) name).getString().equals("Identity"))
			return IDENTITY;
		PdfDict filter = cryptFilter(encrypt, (PdfName) name);
		PdfObject cfm = filter == null ? null : filter.getValue(new PdfName("CFM"));
		// A missing filter or CFM reads as None, which also means no decryption.
		String m = cfm instanceof PdfName ? ((PdfName) cfm).getString() : "None";
		if (m.equals("V2"))
			return RC4;
		if (m.equals("AESV2"))
			return AESV2;
		if (m.equals("AESV3"))
			return AESV3;
		if (m.equals("None"))
			return IDENTITY;
		// Any other CFM name makes the document fail to open.
		throw new PdfException(PdfMessages.getString("unsupported_encryption"));
	}

	private static PdfDict cryptFilter(PdfDict encrypt, PdfName name) {
		PdfObject cf = encrypt.getValue(new PdfName("CF"));
		if (!(cf instanceof PdfDict))
			return null;
		PdfObject f = ((PdfDict) cf).getValue(name);
		return f instanceof PdfDict ? (PdfDict) f : null;
	}

	/** Key length in bits of the stream crypt filter (its /Length in bytes or bits), else the default */
	private static int cryptFilterLength(PdfDict encrypt, int bits) {
		PdfObject name = encrypt.getValue(new PdfName("StmF"));
		PdfDict filter = name instanceof PdfName ? cryptFilter(encrypt, (PdfName) name) : null;
		int l = filter == null ? 0 : intValue(filter, "Length", 0);
		// Values up to 32 are taken as bytes: 16 gives 128 bits, while 128 stays 128.
		if (l > 0)
			return l <= 32 ? l * 8 : l;
		PdfObject cfm = filter == null ? null : filter.getValue(new PdfName("CFM"));
		// With no length, an AESV2 filter means 128 bits; otherwise the default passed in is kept.
		return new PdfName("AESV2").equals(cfm) ? 128 : bits;
	}

	private static int intValue(PdfDict d, String key, int defaultValue) {
		PdfObject v = d.getValue(new PdfName(key));
		// Any entry that is not a number falls back to the default.
		return v instanceof PdfNumber ? ((PdfNumber) v).getInt() : defaultValue;
	}

	private static byte[] bytes(PdfDict d, String key) {
		PdfObject v = d.getValue(new PdfName(key));
		return v instanceof PdfString ? ((PdfString) v).bytes : null;
	}
}
