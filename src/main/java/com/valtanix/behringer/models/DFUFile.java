/*
 * Reads a firmware update file as a fixed sequence of fields: a length-prefixed model name, a
 * length-prefixed model code, a 3-byte version, a 4-byte firmware length, a 4-byte checksum, then
 * the firmware data in fragments. dfuFilePosition records the next field expected, and each read
 * method throws unless called in that order, then advances it. Verifying the checksum reads the
 * rest of the stream and rewinds with mark and reset, so that data reads start at the first
 * firmware byte. Fragment size follows the MTU passed in, capped at 500.
 */
package com.valtanix.behringer.models;

import android.util.Log;

import com.valtanix.behringer.helpers.ByteHelpers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DFUFile {
	
	public static String TAG = "DFUFile";
	
	/**
	 * Field order of the file; each read method moves dfuFilePosition to the next of these values.
	 */
	private static int DFU_FILE_POSITION_MODEL_NAME = 0;
	private static int DFU_FILE_POSITION_MODEL_CODE = 1;
	private static int DFU_FILE_POSITION_FIRMWARE_VERSION = 2;
	private static int DFU_FILE_POSITION_FIRMWARE_LENGTH = 3;
	private static int DFU_FILE_POSITION_FIRMWARE_CHECKSUM = 4;
	private static int DFU_FILE_POSITION_FIRMWARE_DATA = 5;
	private static int DFU_FILE_POSITION_END = 6;

	private static int MAX_DFU_DATA_PACKET_LENGTH = 500;


	private String dfuFilePath;
	private int firmwareDataIndex;
	private int firmwareDataBytesRead;
	private long firmwareDataLength;
	private int dfuFilePosition;
	private int maxFirmwareDataFragmentSize;

	//BufferedInputStream.mark() to save the position, reset() to seek to it
	private BufferedInputStream inputStream;

	public DFUFile(InputStream inputStream, int mtu) {
		this.inputStream = new BufferedInputStream(inputStream);
		this.firmwareDataIndex = 0;
		this.firmwareDataBytesRead = 0;
		this.firmwareDataLength = 0;

		// Leaves 20 bytes of the MTU unused and caps at 500: MTU 247 gives 227, and MTU 600 gives
		// 500.
		this.maxFirmwareDataFragmentSize = Math.min(mtu - 20, MAX_DFU_DATA_PACKET_LENGTH);
		this.dfuFilePosition = DFUFile.DFU_FILE_POSITION_MODEL_NAME;
	}

	public byte[] readModelName() throws Exception {
		if(this.dfuFilePosition != DFU_FILE_POSITION_MODEL_NAME) {
			throw new Exception("InputStream not at correct position to read model name");
		}
		byte[] firmwareModelNameSizeBytes = new byte[1];
		this.inputStream.read(firmwareModelNameSizeBytes, 0, 1);
		// The size byte is not masked, so only 0 to 127 give a valid array size.
		int firmwareModelNameSize = firmwareModelNameSizeBytes[0];
		byte[] firmwareModelNameBytes = new byte[firmwareModelNameSize];
		this.inputStream.read(firmwareModelNameBytes, 0, firmwareModelNameSize);
		this.dfuFilePosition = DFU_FILE_POSITION_MODEL_CODE;

		return firmwareModelNameBytes;
	}

	public byte[] readModelCode() throws Exception {
		if(this.dfuFilePosition != DFU_FILE_POSITION_MODEL_CODE) {
			throw new Exception("InputStream not at correct position to read model code");
		}
		byte[] firmwareModelCodeSizeBytes = new byte[1];
		this.inputStream.read(firmwareModelCodeSizeBytes, 0, 1);
		int firmwareModelCodeSize = firmwareModelCodeSizeBytes[0];
		byte[] firmwareModelCodeBytes = new byte[firmwareModelCodeSize];
		this.inputStream.read(firmwareModelCodeBytes, 0, firmwareModelCodeSize);
		Log.d(TAG, "firmwareDataLength: " + ByteHelpers.bytesToHex(firmwareModelCodeBytes));
		this.dfuFilePosition = DFU_FILE_POSITION_FIRMWARE_VERSION;

		return firmwareModelCodeBytes;
	}

	/**
	 * The version is always three raw bytes, with no length prefix.
	 */
	public byte[] readFirmwareVersion() throws Exception {
		//read the firmware version
		if(this.dfuFilePosition != DFU_FILE_POSITION_FIRMWARE_VERSION) {
			throw new Exception("InputStream not at correct position to read firmware version");
		}
		byte[] firmwareVersionBytes = new byte[3];
		this.inputStream.read(firmwareVersionBytes, 0, 3);
		this.dfuFilePosition = DFU_FILE_POSITION_FIRMWARE_LENGTH;

		return firmwareVersionBytes;
	}

	/**
	 * Also stores the parsed length, which readFirmwareData compares against to detect the end of
	 * the firmware data.
	 */
	public byte[] readFirmwareLength() throws Exception {
		if(this.dfuFilePosition != DFU_FILE_POSITION_FIRMWARE_LENGTH) {
			throw new Exception("InputStream not at correct position to read firmware version");
		}
		byte[] firmwareDataLengthBytes = new byte[4];
		this.inputStream.read(firmwareDataLengthBytes, 0, 4);
		this.firmwareDataLength = ByteHelpers.getUnsignedLong(firmwareDataLengthBytes);
		Log.d(TAG, "firmwareDataLength: " + ByteHelpers.bytesToHex(firmwareDataLengthBytes));
		Log.d(TAG, "firmwareDataLength: " + this.firmwareDataLength);
		this.dfuFilePosition = DFU_FILE_POSITION_FIRMWARE_CHECKSUM;

		return firmwareDataLengthBytes;

	}

	/**
	 * The position advances to the data stage before verification, so the stream is already past
	 * the checksum field when a mismatch throws.
	 */
	public byte[] readFirmwareCheckSum() throws Exception {
		if(this.dfuFilePosition != DFU_FILE_POSITION_FIRMWARE_CHECKSUM) {
			throw new Exception("InputStream not at correct position to read firmware version");
		}
		byte[] firmwareChecksum = new byte[4];
		this.inputStream.read(firmwareChecksum, 0, 4);
		this.dfuFilePosition = DFU_FILE_POSITION_FIRMWARE_DATA;

		if(!verifyCheckSum(firmwareChecksum)) {
			throw new Exception("failed to verify firmware checksum");
		}

		return firmwareChecksum;

	}

	/**
	 * Returns up to maxFirmwareDataFragmentSize bytes per call; with length 1000 and fragment size
	 * 227, and each read filling its fragment, the fifth call returns 92 bytes and reaches the
	 * end.
	 */
	public byte[] readFirmwareData() throws Exception {
		if(this.dfuFilePosition != DFU_FILE_POSITION_FIRMWARE_DATA) {
			throw new Exception("InputStream not at correct position to read firmware version");
		}

		byte[] firmwareData = new byte[this.maxFirmwareDataFragmentSize];
		int firmwareDataByteCount = inputStream.read(firmwareData, 0, this.maxFirmwareDataFragmentSize);

		this.firmwareDataIndex++;
		this.firmwareDataBytesRead += firmwareDataByteCount;

		// The end is decided by the declared length, not by reaching end of stream.
		if(this.firmwareDataBytesRead >= this.firmwareDataLength) {
			this.dfuFilePosition = DFU_FILE_POSITION_END;
		}

		// A short read is trimmed, so callers get exactly the bytes that were read.
		if(firmwareDataByteCount < firmwareData.length) {
			//returned short, clip off end of array
			Log.d(TAG, ByteHelpers.bytesToHex(firmwareData));
			firmwareData = Arrays.copyOf(firmwareData, firmwareDataByteCount);
		}
		return firmwareData;
	}

	/**
	 * Counts the fragments returned so far; it is 1 after the first readFirmwareData call.
	 */
	public int getFirmwareDataIndex() {
		return this.firmwareDataIndex;
	}

	public boolean atEndOfFile() {
		return this.dfuFilePosition == DFU_FILE_POSITION_END;
	}

	/**
	 * Sums every remaining byte of the stream as unsigned values mod 2^32, so bytes FF 01 sum to
	 * 256, and compares that sum with the value from ByteHelpers.getUnsignedLong.
	 */
	public boolean verifyCheckSum(byte[] firmwareChecksumBytes) {
		// The read limit covers the firmware bytes; reading further past the mark makes reset
		// throw, which is caught below and yields false.
		this.inputStream.mark((int)this.firmwareDataLength + 1);
		long firmwareChecksum = 0L;
		long mod = (long)Math.pow(2, 32);
		try{
			byte[] currentBlock = new byte[1024];
			int length = 0;
			while((length = this.inputStream.read(currentBlock)) > 0) {
				for(int i = 0; i < length; i++) {
					firmwareChecksum = (firmwareChecksum + (currentBlock[i] & 0xFF)) % mod;
				}
			}
			// Returns the stream to the first firmware byte so readFirmwareData sees the data
			// again.
			this.inputStream.reset(); //seek back to where stream marked

			if(firmwareChecksum == ByteHelpers.getUnsignedLong(firmwareChecksumBytes)) {
				return true;
			}
		} catch(IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return false;
	}

	public long getFirmwareDataLength() {
		return firmwareDataLength;
	}

	public int getFirmwareDataBytesRead() {
		return this.firmwareDataBytesRead;
	}

}
