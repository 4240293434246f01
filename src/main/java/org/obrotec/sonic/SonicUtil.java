/*
 * Runs an audio file through one shared Sonic instance using a voice effect's speed, pitch, rate
 * and volume, and writes the processed bytes to a second file. applyPitch is the public entry
 * point and wraps every failure in a PitchApplicationException. applyPitchReal creates the Sonic
 * lazily at 44100 Hz mono and feeds it 4096-byte chunks. After each chunk it writes whatever
 * output Sonic has ready. release drains any leftover Sonic output and closes the streams.
 */
package org.obrotec.sonic;

import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class SonicUtil {

	private static Sonic sonic;

	public static boolean isInitialized() {
		return sonic != null;
	}

	/**
	 * Synchronized on the class so that concurrent calls don't mix samples in the shared Sonic.
	 * Any Throwable, including Errors, is rethrown as a PitchApplicationException with the
	 * original as its cause.
	 */
	public static synchronized void applyPitch(VoiceEffect voice, File original, File pitched)
			throws IONonFatalException.PitchApplicationException {
		Timber.v("Will apply the pitch transformation. IN: " + original.getAbsolutePath() + ", OUT: " + pitched.getAbsolutePath());

		try {
			applyPitchReal(voice, original, pitched);
		} catch (Throwable t) {
			throw new IONonFatalException.PitchApplicationException("Unexpected failure while applying the pitch for " + original.getAbsolutePath(),
																																								t);
		}
	}

	private static void applyPitchReal(VoiceEffect voice, File original, File pitched)
			throws IONonFatalException.PitchApplicationException {
		// The instance is created on first use and then reused, so the speed, pitch, rate and
		// volume are set again on every call.
		if (sonic == null)
			sonic = new Sonic(44100, 1); 

		Timber.i("Will start the pitch transformation. Speed: " + voice.getSpeed() + ", Pitch: " + voice.getPitch() + ", Rate: " + voice.getRate() + 
																																																				",Volumen: " + voice.getVolume());

		int bufferSize = 4096; 
		byte[] inbuf = new byte[bufferSize];
		byte[] outbuf = new byte[bufferSize / 2];

		int bytesRead = 0;

		InputStream ins;
		try {
			ins = new BufferedInputStream(new FileInputStream(original));
		} catch (FileNotFoundException e) {
			throw new IONonFatalException.PitchApplicationException("Can't connect an input stream to the file " + original.getName(), e);
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(pitched);
		} catch (Exception e) {
			release(ins);
			throw new IONonFatalException.PitchApplicationException("Can't open the output stream for " + pitched, e);
		}

		if (ins != null) {		
			sonic.setSpeed(voice.getSpeed());
			sonic.setPitch(voice.getPitch());
			sonic.setRate(voice.getRate());
			
			sonic.setVolume(voice.getVolume());

			
			do {
				try {
					bytesRead = ins.read(inbuf, 0, inbuf.length);
				} catch (IOException e) {
					release(ins, fos);
					throw new IONonFatalException.PitchApplicationException("Failed to read the " + inbuf.length + "bytes");
				}

				// A read of 0 or -1 flushes Sonic so its buffered tail becomes available. It also
				// ends the loop after that last drain.
				if (bytesRead > 0) {
						sonic.putBytes(inbuf, bytesRead);
				} else {
					sonic.flush();
				}

				int available = sonic.availableBytes();
				if (available > 0) {
						// The output buffer grows to twice the pending count and is never shrunk
						// within a call. For example, 3000 available bytes give a 6000-byte
						// buffer.
						if (outbuf.length < available) {
							outbuf = new byte[available * 2];
						}

						sonic.receiveBytes(outbuf, available);
					try {
						fos.write(outbuf, 0, available);
					} catch (IOException e) {
						release(ins, fos);
						throw new IONonFatalException.PitchApplicationException("Failed to write the chunk of " + bytesRead + " bytes into " + pitched);
					}

				}
			} while (bytesRead > 0);
		}

		release(ins, fos);

		Timber.d("Finished applying the pitch transformation  of " + original + " into " + pitched);
	}

	/**
	 * Called only before the output stream exists, so there is no Sonic output to drain yet.
	 */
	private static void release(InputStream inputStream) {
		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException e) {
				// Nothing to do here
			}
	}

	/**
	 * Drains Sonic before closing anything. If closing one stream throws, its catch block also
	 * tries to close the other stream.
	 */
	private static void release(InputStream inputStream, FileOutputStream fos) {
		sonic.flush();
		// Samples left from a failed conversion are dropped, so they don't start the next one
		sonic.receiveBytes(new byte[sonic.availableBytes()], sonic.availableBytes());

		if (inputStream != null)
			try {
				inputStream.close();
			} catch (IOException e) {
				if (fos != null)
					try {
						fos.flush();
						fos.close();
					} catch (IOException e1) {
						// Nothing to do here
					}
			}

		if (fos != null)
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e1) {
						// Nothing to do here
					}
			}
	}

}
