package com.pelrolix.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes PCM RIFF/WAVE files frame by frame, as Receiver merges the two halves of a call
 * recording. Samples are signed ints (8-bit data is stored unsigned in the file); a frame holds
 * one sample per channel, interleaved in the buffers.
 */
public class WavFile {

	private static final int RIFF_CHUNK_ID = 0x46464952;	// "RIFF"
	private static final int RIFF_TYPE_ID = 0x45564157;		// "WAVE"
	private static final int FMT_CHUNK_ID = 0x20746D66;		// "fmt "
	private static final int DATA_CHUNK_ID = 0x61746164;	// "data"
	private static final int HEADER_SIZE = 44;

	private RandomAccessFile mFile;
	private boolean mWriting;

	private int mNumChannels;
	private long mNumFrames;
	private int mValidBits;
	private long mSampleRate;
	private int mBytesPerSample;
	private int mBlockAlign;

	/** frames read or written so far */
	private long mFrameCounter;

	private WavFile() {
	}

	public int getNumChannels() {
		return mNumChannels;
	}

	public long getNumFrames() {
		return mNumFrames;
	}

	public int getValidBits() {
		return mValidBits;
	}

	public long getSampleRate() {
		return mSampleRate;
	}

	/**
	 * Creates the file with a 44-byte header for numFrames frames. If fewer frames are written,
	 * close() corrects the sizes in the header.
	 */
	public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException {
		if (numChannels < 1 || validBits < 2 || validBits > 32 || sampleRate < 1 || numFrames < 0) {
			throw new IOException("Unsupported WAV format");
		}
		WavFile wavFile = new WavFile();
		wavFile.mWriting = true;
		wavFile.mNumChannels = numChannels;
		wavFile.mNumFrames = numFrames;
		wavFile.mValidBits = validBits;
		wavFile.mSampleRate = sampleRate;
		wavFile.mBytesPerSample = (validBits + 7) / 8;
		wavFile.mBlockAlign = wavFile.mBytesPerSample * numChannels;

		wavFile.mFile = new RandomAccessFile(file, "rw");
		wavFile.mFile.setLength(0);
		wavFile.writeHeader(numFrames);
		return wavFile;
	}

	/**
	 * Opens an existing PCM file and positions it at the first sample of its data chunk.
	 */
	public static WavFile openWavFile(File file) throws IOException {
		WavFile wavFile = new WavFile();
		wavFile.mFile = new RandomAccessFile(file, "r");
		try {
			wavFile.readHeader();
		} catch (IOException e) {
			wavFile.mFile.close();
			throw e;
		}
		return wavFile;
	}

	private void readHeader() throws IOException {
		if (readLE(4) != RIFF_CHUNK_ID) {
			throw new IOException("Not a RIFF file");
		}
		readLE(4);
		if (readLE(4) != RIFF_TYPE_ID) {
			throw new IOException("Not a WAVE file");
		}

		boolean bFormat = false;
		while (true) {
			if (mFile.getFilePointer() + 8 > mFile.length()) {
				throw new IOException("No data chunk");
			}
			int iChunkId = (int) readLE(4);
			long lChunkSize = readLE(4);
			// chunks are word aligned
			long lNext = mFile.getFilePointer() + lChunkSize + (lChunkSize & 1);

			if (iChunkId == FMT_CHUNK_ID) {
				int iFormat = (int) readLE(2);
				mNumChannels = (int) readLE(2);
				mSampleRate = readLE(4);
				readLE(4);									// byte rate
				mBlockAlign = (int) readLE(2);
				mValidBits = (int) readLE(2);
				// 1 = PCM, 0xFFFE = WAVE_FORMAT_EXTENSIBLE
				if (iFormat != 1 && iFormat != 0xFFFE) {
					throw new IOException("Not PCM data, format " + iFormat);
				}
				if (mNumChannels < 1 || mValidBits < 2 || mValidBits > 32) {
					throw new IOException("Unsupported WAV format");
				}
				mBytesPerSample = (mValidBits + 7) / 8;
				if (mBlockAlign != mBytesPerSample * mNumChannels) {
					throw new IOException("Block align does not match the format");
				}
				bFormat = true;
			} else if (iChunkId == DATA_CHUNK_ID) {
				if (!bFormat) {
					throw new IOException("Data chunk before format chunk");
				}
				// a recording cut short holds less than its header says
				long lAvailable = Math.min(lChunkSize, mFile.length() - mFile.getFilePointer());
				mNumFrames = lAvailable / mBlockAlign;
				return;
			}
			mFile.seek(lNext);
		}
	}

	private void writeHeader(long numFrames) throws IOException {
		long lDataSize = numFrames * mBlockAlign;
		mFile.seek(0);
		writeLE(RIFF_CHUNK_ID, 4);
		writeLE(36 + lDataSize + (lDataSize & 1), 4);
		writeLE(RIFF_TYPE_ID, 4);
		writeLE(FMT_CHUNK_ID, 4);
		writeLE(16, 4);
		writeLE(1, 2);
		writeLE(mNumChannels, 2);
		writeLE(mSampleRate, 4);
		writeLE(mSampleRate * mBlockAlign, 4);
		writeLE(mBlockAlign, 2);
		writeLE(mValidBits, 2);
		writeLE(DATA_CHUNK_ID, 4);
		writeLE(lDataSize, 4);
	}

	/**
	 * Reads up to numFrames frames into buf (numFrames * channels ints) and returns how many were
	 * read; 0 at the end of the data.
	 */
	public int readFrames(int[] buf, int numFrames) throws IOException {
		if (mWriting) {
			throw new IOException("Cannot read from a WavFile opened for writing");
		}
		int iFrames = (int) Math.min(numFrames, mNumFrames - mFrameCounter);
		if (iFrames <= 0) {
			return 0;
		}
		byte[] arrBytes = new byte[iFrames * mBlockAlign];
		mFile.readFully(arrBytes);

		int iOffset = 0;
		for (int i = 0; i < iFrames * mNumChannels; i++) {
			int iValue = 0;
			for (int b = 0; b < mBytesPerSample; b++) {
				iValue |= (arrBytes[iOffset++] & 0xFF) << (8 * b);
			}
			if (mBytesPerSample == 1) {
				iValue -= 128;
			} else if (mBytesPerSample < 4) {
				int iShift = 32 - 8 * mBytesPerSample;
				iValue = (iValue << iShift) >> iShift;
			}
			buf[i] = iValue;
		}
		mFrameCounter += iFrames;
		return iFrames;
	}

	/**
	 * Writes numFrames frames from buf, up to the frame count given to newWavFile, and returns how
	 * many were written.
	 */
	public int writeFrames(int[] buf, int numFrames) throws IOException {
		if (!mWriting) {
			throw new IOException("Cannot write to a WavFile opened for reading");
		}
		int iFrames = (int) Math.min(numFrames, mNumFrames - mFrameCounter);
		if (iFrames <= 0) {
			return 0;
		}
		byte[] arrBytes = new byte[iFrames * mBlockAlign];

		int iOffset = 0;
		for (int i = 0; i < iFrames * mNumChannels; i++) {
			int iValue = (mBytesPerSample == 1) ? buf[i] + 128 : buf[i];
			for (int b = 0; b < mBytesPerSample; b++) {
				arrBytes[iOffset++] = (byte) (iValue >> (8 * b));
			}
		}
		mFile.write(arrBytes);
		mFrameCounter += iFrames;
		return iFrames;
	}

	public void close() throws IOException {
		if (mFile == null) {
			return;
		}
		try {
			if (mWriting) {
				long lDataSize = mFrameCounter * mBlockAlign;
				// pad byte of an odd-sized data chunk
				if ((lDataSize & 1) != 0) {
					mFile.write(0);
				}
				if (mFrameCounter != mNumFrames) {
					writeHeader(mFrameCounter);
				}
			}
		} finally {
			mFile.close();
			mFile = null;
		}
	}

	private long readLE(int iBytes) throws IOException {
		long lValue = 0;
		for (int b = 0; b < iBytes; b++) {
			int iByte = mFile.read();
			if (iByte < 0) {
				throw new IOException("Unexpected end of file");
			}
			lValue |= ((long) iByte) << (8 * b);
		}
		return lValue;
	}

	private void writeLE(long lValue, int iBytes) throws IOException {
		for (int b = 0; b < iBytes; b++) {
			mFile.write((int) (lValue >> (8 * b)) & 0xFF);
		}
	}
}
