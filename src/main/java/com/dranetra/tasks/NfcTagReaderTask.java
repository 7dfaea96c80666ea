/*
 * Reads the data stored on an NFC tag in the background and passes the resulting string or
 * exception to a Callback on the UI thread. The reading method is chosen by a technology class
 * name given at construction. NfcV uses two raw commands, Ndef decodes Text records, and the two
 * Mifare kinds read pages or blocks as ASCII. Each branch connects, reads, turns an empty result
 * into an IOException and closes in a finally block; any other name fails at once.
 */
package com.dranetra.tasks;

import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;

public class NfcTagReaderTask extends AsyncTask<Tag, Void, AsyncTaskResult<String>> {
	private static final String TAG = "NfcTagReaderTask";
	private final byte ERROR_FLAGS_OK = 0x00;
	private final Callback callback;
	private Tag tag;
	private String tagType;

	/**
	 * tagType must be the full class name, as getName returns it, of one of the handled
	 * technologies.
	 */
	public NfcTagReaderTask(String tagType, Callback callback) {
		this.tagType = tagType;
		this.callback = callback;
	}

	@Override
	protected AsyncTaskResult<String> doInBackground(Tag... params) {
		tag = params[0];
		if(NfcV.class.getName().equals(tagType)) {
			NfcV mNfcV = NfcV.get(tag);
			byte[] response = null;
			byte[] tagUid = tag.getId();
			byte[] tagBytes = new byte[] {0x20, 0x2B, 0, 0, 0, 0, 0, 0, 0, 0};
			byte[] blockBytes = new byte[] {0x20, 0x23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			String bytesText = "";
			try {
				mNfcV.connect();
				// The tag UID is copied into each request starting at offset 2, after its first
				// two bytes.
				System.arraycopy(tagUid, 0, tagBytes, 2, tagUid.length);
				response = mNfcV.transceive(tagBytes);// to get information of number of blocks
				if(response[0] == ERROR_FLAGS_OK) {
					int blockSize = response[13];
					// Bytes 12 and 13 of the first reply are taken as block size and last block
					// index; count is one past that index.
					int count = response[12] + 1; // block count
					System.arraycopy(tagUid, 0, blockBytes, 2, tagUid.length);
					// With an 8-byte UID, the UID fills indexes 2 to 9, index 10 stays 0 and index
					// 11, the last byte of the 12-byte request, gets count - 1.
					blockBytes[3 + tagUid.length] = (byte) (count - 1);
					response = mNfcV.transceive(blockBytes);
					if(response[0] == ERROR_FLAGS_OK) {
						// The leading status byte is dropped: a 5-byte reply yields 4 data bytes,
						// decoded as ASCII.
						byte[] bytes = new byte[response.length - 1];
						for (int i = 1; i < response.length; i++) {
							bytes[i - 1] = response[i];
						}
						bytesText = new String(bytes, "US-ASCII");
					}
				}
				if (bytesText.equals("")) {
					return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
				} else {
					return new AsyncTaskResult<String>(bytesText);
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				return new AsyncTaskResult<String>(ex);
			} catch (IOException ex) {
				return new AsyncTaskResult<String>(ex);
			} finally {
				close(mNfcV);
			}
		} else if (Ndef.class.getName().equals(tagType)) {
			Ndef ndef = Ndef.get(tag);
			try {
				ndef.connect();
				String tagText = "";
				// Only well-known Text records are read. Several of them are joined in record
				// order. A tag that holds no message has none.
				for (NdefRecord record : ndef.getCachedNdefMessage() == null ? new NdefRecord[0] : ndef.getCachedNdefMessage().getRecords()) {
					if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) ) {
						String payLoadStringEncoding;
						byte[] payload = record.getPayload();
						// Bit 7 of the status byte picks UTF-16 over UTF-8, and its low six bits
						// give the language code length; for payload 02 'e' 'n' 'H' 'i' the text
						// starts at offset 3 and is Hi.
						payLoadStringEncoding = (payload[0] & 0200) == 0 ? "UTF-8" : "UTF-16";
						int languageCodeLen = payload [0] & 0077;
						tagText = tagText + new String(
								payload, languageCodeLen + 1, payload.length - languageCodeLen - 1, payLoadStringEncoding);
					}
				}
				if (tagText.equals("")) {
					return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
				} else {
					return new AsyncTaskResult<String>(tagText);
				}
			} catch (IOException ex) {
				return new AsyncTaskResult<String>(ex);
			} finally {
				close(ndef);
			}
		} else if (MifareUltralight.class.getName().equals(tagType)) {
			MifareUltralight mfu = MifareUltralight.get(tag);
			try {
				// Only TYPE_ULTRALIGHT (16 pages) and TYPE_ULTRALIGHT_C (44 pages) are read; any
				// other type is rejected after connecting.
				int type = mfu.getType();
				mfu.connect();
				int pages = type == MifareUltralight.TYPE_ULTRALIGHT ? 16 : (type == MifareUltralight.TYPE_ULTRALIGHT_C ? 44 : -1);
				if (pages	== -1) {
					return new AsyncTaskResult<String>(new IOException("Mifare Ultralight Tag Type not supported"));
				} else {
					String dataText = "";
					// readPages returns four pages per call, so the loop steps in groups of four:
					// 16 pages give reads at pages 4, 8 and 12.
					for (int index = 0;	index < pages / 4;	index++) {
						if (index > 0) {// pages 0-3 hold the serial number and lock bytes
							byte[] data = mfu.readPages (index * 4);
							dataText = dataText + new String(data, "US-ASCII");
						}
					}
					if (dataText.equals("")) {
						return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
					} else {
						return new AsyncTaskResult<String>(dataText);
					}
				}
			} catch (IOException ex) {
				return new AsyncTaskResult<String>(ex);				
			} finally {
				close(mfu);
			}
		} else if (MifareClassic.class.getName().equals(tagType)) {
			MifareClassic mfc = MifareClassic.get(tag);
			try {
				mfc.connect();
				int sectorCount = mfc.getSectorCount();
				String data = "";
				for (int j = 0; j < sectorCount; j++) {
					// Only sectors that open with the default key A are read; the rest are skipped
					// without error, and if none open, the empty result fails below.
					if (mfc.authenticateSectorWithKeyA(j, MifareClassic.KEY_DEFAULT)) {
						int bCount = mfc.getBlockCountInSector(j);
						// the last block of each sector is the sector trailer
						for (int	 k = 0; k < bCount - 1; k++) {
							int	 bIndex = mfc.sectorToBlock(j) + k;
							if (bIndex > 0) {// block 0 holds manufacturer data
								byte[] bytes = mfc.readBlock (bIndex);
								data = data + new String(bytes, "US-ASCII");
							}
						}
					}
				}
				if (data.equals("")) {
					return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
				} else {
					return new AsyncTaskResult<String>(data);
				}
			} catch (IOException ex) {
				return new AsyncTaskResult<String>(ex);
			} finally {
				close(mfc);
			}
		} else {
			return new AsyncTaskResult<String>(new IOException("Tag Type not supported"));
		}
	}

	/**
	 * Closes the tag technology on every path out of a read; a failed close is ignored.
	 */
	private static void close(TagTechnology technology) {
		try {
			technology.close();
		} catch (IOException ex) {
			/* ignore */
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<String> result) {
		super.onPostExecute(result);
		if(result.getError() != null) {
			if(callback != null) {
				callback.onError(result.getError());
			}
		} else {
			if(callback != null) {
				callback.onSuccess(result.getResult());
			}			
		}
	}

	public interface Callback {
		public abstract void onSuccess(String tagText);
		public abstract void onError(Exception e);
	}
}
