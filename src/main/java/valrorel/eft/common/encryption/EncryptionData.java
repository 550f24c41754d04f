/*
 * Holds a ciphertext and its initialisation vector, each kept as the bytes of its hex text. The
 * ToHex setters encode raw bytes into that text, and the FromHex setters take a hex string's
 * bytes. The HexString getters return the text and the Bytes getters decode it back to raw bytes.
 */
package valrorel.eft.common.encryption;

import valrorel.eft.common.Utils;

public class EncryptionData {
	private byte[] encryptedData;
	private byte[] encryptedDataIV;
	
	public String getEncryptedDataHexString() {
		if (null == encryptedData)
			return null;
		else
			return new String(encryptedData);
	}

	public byte[] getEncryptedDataBytes() {
		if (null == encryptedData)
			return null;
		else
			return Utils.fromHex(new String(encryptedData));
	}

	/**
	 * Stores the array unchanged, and getEncryptedDataBytes later decodes it as hex characters:
	 * the bytes of "0aff" give {0x0a, (byte) 0xff}.
	 */
	public void setEncryptedData(byte[] argEncryptedData) {
		this.encryptedData = argEncryptedData;
	}

	public void setEncryptedDataToHex(byte[] argEncryptedData) {
		this.encryptedData = Utils.toHex(argEncryptedData);
	}

	public void setEncryptedDataFromHex(String argEncryptedData) {
		this.encryptedData = argEncryptedData.getBytes();
	}
	
	public String getEncryptedDataIVHexString() {
		if (null == encryptedDataIV)
			return null;
		else
			return new String(encryptedDataIV);
	}
	
	public byte[] getEncryptedDataIVBytes() {
		if (null == encryptedDataIV)
			return null;
		else
			return Utils.fromHex(new String(encryptedDataIV));
	}

	public void setEncryptedDataIV(byte[] argEncryptedDataIV) {
		this.encryptedDataIV = argEncryptedDataIV;
	}

	public void setEncryptedDataIVToHex(byte[] argEncryptedDataIV) {
		this.encryptedDataIV = Utils.toHex(argEncryptedDataIV);
	}

	public void setEncryptedDataIVFromHex(String argEncryptedDataIV) {
		this.encryptedDataIV = argEncryptedDataIV.getBytes();
	}
}
