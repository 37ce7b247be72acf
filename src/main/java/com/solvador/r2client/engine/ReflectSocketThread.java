/*
 * Serves one socket on its own thread, dispatching each chunk it reads by the byte at index 2 to
 * handlers that answer app status and info queries, start or cancel a reflect request, or receive
 * file packets, all replying through one DataOutputStream. A reflect request leaves a FileInfo in
 * reflectInfo that later file packets need for the target path and kind (1 delete, 2 add, 3 edit),
 * so the request must come first. Single-packet files are written at once, while multi-part
 * payloads gather in pendingData until the last part. Target paths resolving outside the
 * activity's files directory are refused.
 */
package com.solvador.r2client.engine;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.localnotification.LocalNotificationUtil;
import com.solvador.command.webdialog.ErrorPacket;
import com.solvador.log.LogUtil;
import com.solvador.license.LicenseRecord;
import com.solvador.license.LicensePacket;
import com.solvador.r2client.messages.FileInfo;
import com.solvador.r2client.util.StorageDrawableUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public final class ReflectSocketThread extends Thread {
	/**
	 * Shared by every instance; the constructor sets it through the synchronized setter, and
	 * handleFileTransfer reassigns it directly to the same files directory before handling each
	 * packet.
	 */
	private static File baseDir;
	private InputStream inputStream;
	/**
	 * Holds a short file packet together with the next read while handleData reassembles it;
	 * handlers set it back to null when they finish.
	 */
	private ByteArrayOutputStream pendingStream;
	private OutputStream outputStream;
	private Socket socket;
	/**
	 * Size of readBuffer and of the scratch buffers in sendAppInfo and sendAppStatus, so a single
	 * read yields at most 8192 bytes.
	 */
	private int bufferSize = 8192;
	/**
	 * Exact-length copy of the most recent read, taken because readBuffer is overwritten by the
	 * next read.
	 */
	private byte[] chunk;
	private DataOutputStream dataOutput;
	private MXPBaseActivity activity;
	/**
	 * Request parsed by handleReflectRequest; file packets act only while it is non-null, and it
	 * is cleared on cancel or when handleFileTransfer finishes a transfer under the conditions
	 * checked there.
	 */
	private FileInfo reflectInfo;
	/**
	 * Sequence number of the last accepted part of a multi-part transfer, taken from headerShort4;
	 * 0 means no transfer has begun. It is reset on cancel, after a refused final write, and when
	 * the last file of a request is written.
	 */
	private int lastSeqNo = 0;
	/**
	 * While true, handleReflectRequest answers a new request with a busy reply instead of
	 * replacing reflectInfo.
	 */
	private boolean busy = false;
	/**
	 * Number of busy replies since the last accepted request, sent back in the retry record; as a
	 * byte it wraps from 127 to -128.
	 */
	private byte busyCount = 0;
	/**
	 * Payloads of a multi-part file joined in arrival order; written to disk on the last part and
	 * then set to null.
	 */
	private byte[] pendingData = null;
	private String logTag = "R2Client";
	/**
	 * Reused for every socket read, both in run and in the extra read that completes a short file
	 * packet.
	 */
	private byte[] readBuffer;

	/**
	 * Takes both socket streams up front, so an IOException from either aborts construction, and
	 * then points the shared baseDir at the activity's files directory.
	 */
	private ReflectSocketThread(Socket socket, MXPBaseActivity activity)
			throws IOException {
		this.socket = socket;
		inputStream = this.socket.getInputStream();
		outputStream = this.socket.getOutputStream();
		dataOutput = new DataOutputStream(outputStream);
		this.activity = activity;
		ReflectSocketThread.setBaseDir(new File(this.activity.getFilesDir(),
				""));
	}

	/**
	 * Static synchronized, so it locks on the class object rather than on an instance.
	 */
	private synchronized static void setBaseDir(File baseDir) {
		ReflectSocketThread.baseDir = baseDir;
	}

	/**
	 * Joins baseDir, then the title (or the name unless titleLength is above zero), then the
	 * summary with slashes, and returns that path only when its canonical form lies strictly
	 * inside the canonical files directory. A summary such as ../../x resolves outside and yields
	 * null, as does an IOException while resolving; callers treat null as a refused path.
	 * reflectInfo must be non-null here.
	 */
	private String reflectFilePath() {
		final String path = baseDir
				+ "/"
				+ ((reflectInfo.getTitleLength() > 0) ? reflectInfo
						.getTitle() : reflectInfo.getName())
				+ "/" + reflectInfo.getSummary();
		try {
			final String base = baseDir.getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling directory whose name merely starts with the
			// base name from matching, and rejects the base directory itself.
			if (target.startsWith(base + File.separator)) {
				return path;
			}
		} catch (IOException e) {
			LogUtil.log(logTag, e);
		}
		LogUtil.log(logTag, ">>> path outside files directory : " + path);
		return null;
	}

	@Override
	public void run() {
		try {
			int receiveLength = 0;
			readBuffer = new byte[bufferSize];
			// The outer loop keeps the thread alive while the server flag is set; the inner loop
			// ends when a read returns 0 or less or the flag is cleared.
			while (R2DeviceEngineStatus.serverRunFlag == true) {
				while (((receiveLength = inputStream.read(readBuffer)) > 0)
						&& (R2DeviceEngineStatus.serverRunFlag == true)) {
					// The copy gives handleData a buffer sized to the bytes actually read, which
					// its length checks depend on.
					chunk = new byte[receiveLength];
					System.arraycopy(readBuffer, 0, chunk, 0, receiveLength);
					handleData(chunk);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Dispatches one message by its byte at index 2; buffers of 3 bytes or fewer, and unknown type
	 * bytes, are dropped without a reply. For 0x41 file packets the expected frame length is 23
	 * plus the header int, and reads are merged or split until exactly one frame goes to
	 * handleFileTransfer, recursing on whatever remains.
	 */
	private void handleData(byte[] buffer) {

		if (buffer.length > 2) {
			if (buffer[2] == (byte) 0x21) {
				sendAppStatus(buffer);
			} else if (buffer[2] == (byte) 0x22) {
				sendAppInfo(buffer);
			} else if (buffer[2] == (byte) 0x31) {
				handleReflectRequest(buffer);
			} else if (buffer[2] == (byte) 0x41) {
				// a file packet is 23 header bytes followed by the payload
				final LicensePacket licensePacket = new LicensePacket(buffer);
				// Too short: one more read is appended and the result checked again. With a header
				// int of 100 the frame is 123 bytes; 60 bytes plus 40 more gives 100, so
				// handleData recurses and reads again; 30 more gives 130, which splits into a
				// 123-byte frame and 7 leftover bytes.
				if (buffer.length < 23 + licensePacket.getHeaderInt()) {
					int bytesRead;
					try {
						// If this read returns 0 or less, the partial packet is discarded with no
						// reply.
						if ((bytesRead = inputStream.read(readBuffer)) > 0) {
							pendingStream = new ByteArrayOutputStream();
							pendingStream.write(buffer);
							chunk = new byte[bytesRead];
							System.arraycopy(readBuffer, 0, chunk, 0, bytesRead);
							pendingStream.write(chunk);
							if (pendingStream.toByteArray().length == 23
									+ licensePacket.getHeaderInt()) {
								handleFileTransfer(pendingStream.toByteArray());
							} else if (pendingStream.toByteArray().length < 23
									+ licensePacket.getHeaderInt()) {
								handleData(pendingStream.toByteArray());
							} else if (pendingStream.toByteArray().length > 23
									+ licensePacket.getHeaderInt()) {
								byte[] done = new byte[23 + licensePacket
										.getHeaderInt()];
								byte[] remained = new byte[pendingStream
										.toByteArray().length
										- (23 + licensePacket.getHeaderInt())];
								System.arraycopy(pendingStream.toByteArray(),
										0, done, 0, 23 + licensePacket
												.getHeaderInt());
								System.arraycopy(pendingStream.toByteArray(),
										23 + licensePacket.getHeaderInt(),
										remained, 0,
										pendingStream.toByteArray().length
												- (23 + licensePacket
														.getHeaderInt()));
								// The leftover bytes are dispatched before the completed frame is
								// written, so any reply to the leftover message goes out before
								// this frame's replies.
								handleData(remained);
								handleFileTransfer(done);
							}
							pendingStream = null;
						}
					} catch (IOException e) {
						LogUtil.log("R2Client", e);
					}
				} else if (buffer.length == 23 + licensePacket.getHeaderInt()) {
					handleFileTransfer(buffer);
				} else if (buffer.length > 23 + licensePacket.getHeaderInt()) {
					byte[] target = new byte[23 + licensePacket.getHeaderInt()];
					System.arraycopy(buffer, 0, target, 0,
							23 + licensePacket.getHeaderInt());
					handleFileTransfer(target);
					if (buffer.length - (23 + licensePacket.getHeaderInt()) > 0) {
						byte[] remainedBuffer = new byte[buffer.length
								- (23 + licensePacket.getHeaderInt())];
						System.arraycopy(buffer,
								23 + licensePacket.getHeaderInt(),
								remainedBuffer, 0, buffer.length
										- (23 + licensePacket.getHeaderInt()));
						handleData(remainedBuffer);
					}
				}
			} else if (buffer[2] == (byte) 0x32) {
				LogUtil.log(logTag, "received : (REQ)CANCEL_REFLECT ");
				handleCancelReflect(buffer);
				// Restarting sequence tracking lets the next multi-part transfer begin from its
				// own first part.
				lastSeqNo = 0;
			}
		}

	}

	/**
	 * Acts only when a reflect request is active with nonzero headerA and headerC; otherwise it
	 * just clears busy. A headerShort3 of 1 means one packet written at once, above 1 means parts
	 * gathered in pendingData until headerShort4 reaches headerShort3, and anything lower is
	 * refused with error 104. Replies use a 3-byte tag whose third byte is 0x01 on success or 0x02
	 * on failure and, when a file is finished or refused, a 6-byte header whose status byte is
	 * 0xC0 or 0xC1.
	 */
	private void handleFileTransfer(byte[] buffer) {

		baseDir = new File(activity.getFilesDir(), "");

		final LicensePacket licensePacket = new LicensePacket(buffer);

		if (reflectInfo != null) {

			if (!(reflectInfo.getHeaderA() == 0)
					&& !(reflectInfo.getHeaderC() == 0)) {

				busy = true;

				if (licensePacket.getHeaderShort3() == 1) {

					boolean writeSucess = false;

					final String fileFullPath = reflectFilePath();

					// Nothing is written unless the path passed the containment check and storage
					// has room for the header int's byte count; otherwise writeSucess stays false
					// and the NACK branch below runs.
					if (fileFullPath != null
							&& StorageDrawableUtil.hasEnoughStorage(
							licensePacket.getHeaderInt(), false)) {
						// The existing file is first renamed to the same path plus an underscore;
						// the backup is deleted after a successful write and renamed back if the
						// write throws. A missing file gets its parent directories and an empty
						// file first.
						if (reflectInfo.getKind() == 3) { // EDIT

							FileOutputStream fileOutStream = null;

							File oldFile = null;
							File newFile = null;
							oldFile = new File(fileFullPath);

							if (oldFile.exists()) {
								newFile = new File(fileFullPath + "_");
								oldFile.renameTo(newFile);
							} else {
								oldFile.getParentFile().mkdirs();
								try {
									oldFile.createNewFile();
								} catch (IOException ignore) {
								}
							}

							try {

								fileOutStream = new FileOutputStream(new File(
										fileFullPath));
								fileOutStream.write(licensePacket.getPayload());
								fileOutStream.close();

								if (newFile != null) {
									if (newFile.exists()) {
										newFile.delete();
									}
								}
								writeSucess = true;
							} catch (Exception e) {
								if (newFile.exists()) {
									newFile.renameTo(oldFile);
								}
							} finally {
								if (fileOutStream != null) {
									try {
										fileOutStream.close();
									} catch (IOException ignore) {
									}
								}
							}

						} else if (reflectInfo.getKind() == 2) { // ADD
							// A header int of 0 only creates an empty file; otherwise the payload
							// replaces any existing content, since FileOutputStream truncates on
							// open. Exceptions here are only logged.
							FileOutputStream fos = null;

							try {
								final File fileF = new File(fileFullPath);

								if (licensePacket.getHeaderInt() > 0) {
									fos = new FileOutputStream(fileF);
									fos.write(licensePacket.getPayload());
								} else {
									fileF.createNewFile();
								}
							} catch (FileNotFoundException e) {
								LogUtil.log(logTag, ">>> "
										+ "txReflectSfileProcess "
										+ "ADD(single) FileNotFoundException : "
										+ e.getMessage());
							} catch (IOException e) {
								LogUtil.log(logTag, ">>> "
										+ "txReflectSfileProcess "
										+ "ADD(single) IOException : "
										+ e.getMessage());
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException ignore) {
									}
								}
							}

							writeSucess = true;

						} else if (reflectInfo.getKind() == 1) { // DEL
							// The result of delete is not checked, so a file that is already gone
							// is still acknowledged.
							final File file = new File(fileFullPath);
							file.delete();
							writeSucess = true;
						}

					}

					// On success the ack goes out first, then the request is cleared so later
					// packets need a new reflect request, and the 0xC0 header closes the file.
					if (writeSucess == true) {
						licensePacket.setTagByte1(licensePacket.getHeaderByte1());
						licensePacket.setTagByte2(licensePacket.getHeaderByte2());
						licensePacket.setTagByte3((byte) 0x01);

						final byte[] ack = licensePacket.toTagBytes();

						try {
							dataOutput.write(ack, 0, 3);
							dataOutput.flush();
						} catch (IOException e) {
							LogUtil.log(logTag, ">>> "
									+ "txReflectSfileProcess ACK"
									+ " dos.write error : " + e.getMessage());
						}

						reflectInfo = null;

						busy = false;

						licensePacket.setTagByte1(licensePacket.getHeaderByte1());
						licensePacket.setTagByte2(licensePacket.getHeaderByte2());
						licensePacket.setTagByte3((byte) 0xC0);

						final byte[] complete = licensePacket.toHeaderBytes();

						try {
							dataOutput.write(complete, 0, 6);
							dataOutput.flush();
						} catch (IOException e) {
							LogUtil.log(logTag, ">>> "
									+ "txReflectSfileProcess "
									+ "file complete dos.write error : "
									+ e.getMessage());
						}

					} else {

						// On failure a 0x02 NACK is sent; when headerShort4 equals headerShort3
						// the 0xC1 header and error 202 follow, and the request is released only
						// if headerShort1 also equals headerShort2.
						licensePacket.setTagByte1(licensePacket.getHeaderByte1());
						licensePacket.setTagByte2(licensePacket.getHeaderByte2());
						licensePacket.setTagByte3((byte) 0x02);

						final byte[] ack = licensePacket.toTagBytes();

						try {
							dataOutput.write(ack, 0, 3);
							dataOutput.flush();
						} catch (IOException e) {
							LogUtil.log(logTag, ">>> "
									+ "txReflectSfileProcess NACK"
									+ " dos.write error : " + e.getMessage());
						}

						if (licensePacket.getHeaderShort3() == licensePacket.getHeaderShort4()) {

							if (licensePacket.getHeaderShort1() == licensePacket
									.getHeaderShort2()) {
								reflectInfo = null;
								busy = false;
							}

							licensePacket.setTagByte1(licensePacket.getHeaderByte1());
							licensePacket.setTagByte2(licensePacket.getHeaderByte2());
							licensePacket.setTagByte3((byte) 0xC1);

							final byte[] complete = licensePacket.toHeaderBytes();

							try {
								dataOutput.write(complete, 0, 6);
								dataOutput.flush();
							} catch (IOException e) {
								LogUtil.log(logTag, ">>> "
										+ "txReflectSfileProcess "
										+ "file complete dos.write error : "
										+ e.getMessage());
							}

							sendErrorResponse(buffer, 202);
						}

					}

				} else if (licensePacket.getHeaderShort3() > 1) {

					// Multi-part path: each part is acknowledged on its own, and only the part
					// whose headerShort4 equals headerShort3 writes the collected pendingData.
					boolean writeSucess = false;

					// The first part seeds lastSeqNo; after that it only moves when headerShort4
					// is exactly one higher, for example to 4 after 3.
					if (lastSeqNo == 0) {
						lastSeqNo = licensePacket.getHeaderShort4();

					} else {
						if (licensePacket.getHeaderShort4() == lastSeqNo + 1) {
							lastSeqNo = licensePacket.getHeaderShort4();

						}
					}

					// Appending copies the old bytes into a new array sized for both, so 8192
					// collected bytes plus a 500-byte part give 8692. A part with a header int of
					// 0 is not appended and gets a NACK plus error 0.
					if (licensePacket.getHeaderInt() > 0) {

						if (pendingData == null) {
							pendingData = new byte[licensePacket.getHeaderInt()];
							System.arraycopy(licensePacket.getPayload(), 0,
									pendingData, 0,
									licensePacket.getHeaderInt());
						} else {
							final byte[] exist = new byte[pendingData.length];
							System.arraycopy(pendingData, 0, exist, 0,
									pendingData.length);

							pendingData = new byte[exist.length
									+ licensePacket.getHeaderInt()];
							System
									.arraycopy(exist, 0, pendingData, 0,
											exist.length);
							System.arraycopy(licensePacket.getPayload(), 0,
									pendingData, exist.length,
									licensePacket.getHeaderInt());
						}

						writeSucess = true;

					} else {

						writeSucess = false;
					}

					if (writeSucess == true) {

						licensePacket.setTagByte1(licensePacket.getHeaderByte1());
						licensePacket.setTagByte2(licensePacket.getHeaderByte2());
						licensePacket.setTagByte3((byte) 0x01);

						final byte[] ack = licensePacket.toTagBytes();

						try {
							dataOutput.write(ack, 0, 3);
							dataOutput.flush();
						} catch (IOException e) {
							LogUtil.log(logTag, ">>> "
									+ "txReflectSfileProcess ACK"
									+ " dos.write error : " + e.getMessage());
						}

					} else {

						licensePacket.setTagByte1(licensePacket.getHeaderByte1());
						licensePacket.setTagByte2(licensePacket.getHeaderByte2());
						licensePacket.setTagByte3((byte) 0x02);

						final byte[] ack = licensePacket.toTagBytes();

						try {
							dataOutput.write(ack, 0, 3);
							dataOutput.flush();
						} catch (IOException e) {
							LogUtil.log(logTag, ">>> "
									+ "txReflectSfileProcess ACK"
									+ " dos.write error : " + e.getMessage());
						}

						sendErrorResponse(buffer, 0);
					}

					// Final part: EDIT keeps the same backup-and-restore rename as the single-part
					// case, ADD creates missing parent directories and the file, and any other
					// kind writes nothing but still ends with pendingData cleared and a 0xC0
					// header.
					if (licensePacket.getHeaderShort3() == licensePacket.getHeaderShort4()) {

						final String fileFullPath = reflectFilePath();

						if (fileFullPath != null
								&& StorageDrawableUtil.hasEnoughStorage(
								pendingData.length, false)) {
							if (reflectInfo.getKind() == 3) { // EDIT
								File oldFile = null;
								File newFile = null;
								oldFile = new File(fileFullPath);

								if (oldFile.exists()) {
									newFile = new File(fileFullPath + "_");
									oldFile.renameTo(newFile);
								}

								FileOutputStream fileOutStream = null;

								try {

									fileOutStream = new FileOutputStream(
											new File(fileFullPath));
									fileOutStream.write(pendingData);

									if (newFile != null) {
										if (newFile.exists()) {
											newFile.delete();
										}
									}

								} catch (FileNotFoundException e) {
									LogUtil.log(logTag, ">>> "
											+ "txReflectSfileProcess "
											+ "edit(multi) FileNotFoundException : "
											+ e.getMessage());

									if (newFile.exists()) {
										newFile.renameTo(oldFile);
									}
								} catch (IOException e) {
									LogUtil.log(logTag, ">>> "
											+ "txReflectSfileProcess "
											+ "edit(multi) IOException : "
											+ e.getMessage());

									if (newFile.exists()) {
										newFile.renameTo(oldFile);
									}
								} finally {
									if (fileOutStream != null) {
										try {
											fileOutStream.close();
										} catch (IOException e) {
										}
									}
								}

							} else if (reflectInfo.getKind() == 2) { // ADD

								final File fileF = new File(fileFullPath);

								if (!fileF.exists()) {
									fileF.getParentFile().mkdirs();
									try {
										fileF.createNewFile();
									} catch (IOException e) {
										LogUtil.log(logTag, ">>> "
												+ "txReflectSfileProcess "
												+ "ADD(multi) createNewFile IOException : "
												+ e.getMessage());
									}
								}

								FileOutputStream fos = null;

								try {
									fos = new FileOutputStream(fileF);
									fos.write(pendingData);

								} catch (FileNotFoundException e) {
									LogUtil.log(logTag, ">>> "
											+ "txReflectSfileProcess "
											+ "ADD(multi) fos.write FileNotFoundException : "
											+ e.getMessage());
								} catch (IOException e) {
									LogUtil.log(logTag, ">>> "
											+ "txReflectSfileProcess "
											+ "ADD(multi) fos.write IOException : "
											+ e.getMessage());
								} finally {
									if (fos != null) {
										try {
											fos.close();
										} catch (IOException e) {
										}
									}
								}

							}

							pendingData = null;

							// Request state, including lastSeqNo, is released only when
							// headerShort1 equals headerShort2; otherwise reflectInfo stays set,
							// so later file packets still find it.
							if (licensePacket.getHeaderShort1() == licensePacket
									.getHeaderShort2()) {
								reflectInfo = null;
								busy = false;
								lastSeqNo = 0;
							}

							licensePacket.setTagByte1(licensePacket.getHeaderByte1());
							licensePacket.setTagByte2(licensePacket.getHeaderByte2());
							licensePacket.setTagByte3((byte) 0xC0);

							final byte[] complete = licensePacket.toHeaderBytes();

							try {
								dataOutput.write(complete, 0, 6);
								dataOutput.flush();
							} catch (IOException e) {
								LogUtil.log(logTag, ">>> "
										+ "txReflectSfileProcess "
										+ "file complete dos.write error : "
										+ e.getMessage());
							}

						} else {

							// Refused path or too little storage: the 0xC1 header and error 202
							// are sent and sequence tracking restarts.
							licensePacket.setTagByte1(licensePacket.getHeaderByte1());
							licensePacket.setTagByte2(licensePacket.getHeaderByte2());
							licensePacket.setTagByte3((byte) 0xC1);

							final byte[] complete = licensePacket.toHeaderBytes();

							try {
								dataOutput.write(complete, 0, 6);
								dataOutput.flush();
							} catch (IOException e) {
								LogUtil.log(logTag, ">>> "
										+ "txReflectSfileProcess "
										+ "file complete dos.write error : "
										+ e.getMessage());
							}

							sendErrorResponse(buffer, 202);
							lastSeqNo = 0;
						}

					}

				} else {

					// A headerShort3 of 0 or less sends only the 0xC1 header and error 104, with
					// no 3-byte tag.
					licensePacket.setTagByte1(licensePacket.getHeaderByte1());
					licensePacket.setTagByte2(licensePacket.getHeaderByte2());
					licensePacket.setTagByte3((byte) 0xC1);

					final byte[] complete = licensePacket.toHeaderBytes();

					try {
						dataOutput.write(complete, 0, 6);
						dataOutput.flush();
					} catch (IOException e) {
						LogUtil.log(logTag, ">>> "
								+ "txReflectSfileProcess "
								+ "file complete dos.write error : "
								+ e.getMessage());
					}

					sendErrorResponse(buffer, 104);

					LogUtil.log(logTag, ">>> "
							+ "error : txReflectSfileInfo.getFILE_TOTAL_SEQ() == 0");
				}

				// Reached after every branch above, so busy is false again whenever this method
				// returns normally.
				busy = false;
			}

		} else {
			busy = false;
		}
		// Clears any reassembly buffer left over from handleData.
		pendingStream = null;
	}

	// APP INFO, STATUS
	private void sendAppInfo(byte[] buffer) {
		int offset = 0;
		byte[] buf = new byte[bufferSize];
		buf[offset++] = (byte) 0x11;
		buf[offset++] = buffer[1];
		buf[offset++] = (byte) 0xC0;
		buf[offset++] = buffer[2];
		buf[offset++] = 0x00;
		byte[] packageNameLengthShort = ByteBuffer.allocate(2).putShort(
				(short) activity.getPackageName().length()).array();
		buf[offset++] = packageNameLengthShort[0];
		buf[offset++] = packageNameLengthShort[1];
		byte[] packageNameBytes = activity.getPackageName().getBytes();
		for (byte b : packageNameBytes) {
			if (b != 0x00)
				buf[offset++] = b;
		}
		byte[] appNameLengthShort = ByteBuffer.allocate(2).putShort(
				(short) activity
						.getString(activity.getApplicationInfo().labelRes)
						.length()).array();
		buf[offset++] = appNameLengthShort[0];
		buf[offset++] = appNameLengthShort[1];
		byte[] appNameBytes = activity.getString(
				activity.getApplicationInfo().labelRes).getBytes();
		for (byte b : appNameBytes) {
			if (b != 0x00)
				buf[offset++] = b;
		}
		int validDataLength = offset;
		// Since buf is freshly zeroed, the first zero at or after offset is offset itself while
		// offset is below bufferSize, so the reply is trimmed to exactly the bytes written.
		for (int i = offset; i < bufferSize; i++) {
			if (buf[i] == 0x00) {
				validDataLength = i;
				break;
			}
		}
		byte[] deploy = new byte[validDataLength];
		System.arraycopy(buf, 0, deploy, 0, validDataLength);
		try {
			dataOutput.write(deploy, 0, deploy.length);
			dataOutput.flush();
		} catch (IOException e) {
			LogUtil.log(logTag, ">>> appInfoResponse dos.write error : "
					+ e.getMessage());
		}
		pendingStream = null;
	}

	/**
	 * Same layout as sendAppInfo without the label, so package a.b gives a 10-byte reply.
	 */
	private void sendAppStatus(byte[] buffer) {
		int offset = 0;
		byte[] buf = new byte[bufferSize];
		buf[offset++] = (byte) 0x11;
		buf[offset++] = buffer[1];
		buf[offset++] = (byte) 0xC0;
		buf[offset++] = buffer[2];
		buf[offset++] = 0x00;
		byte[] packageNameLengthShort = ByteBuffer.allocate(2).putShort(
				(short) activity.getPackageName().length()).array();
		buf[offset++] = packageNameLengthShort[0];
		buf[offset++] = packageNameLengthShort[1];
		byte[] packageNameBytes = activity.getPackageName().getBytes();
		for (byte b : packageNameBytes) {
			if (b != 0x00)
				buf[offset++] = b;
		}
		int validDataLength = offset;
		for (int i = offset; i < bufferSize; i++) {
			if (buf[i] == 0x00) {
				validDataLength = i;
				break;
			}
		}
		byte[] deploy = new byte[validDataLength];
		System.arraycopy(buf, 0, deploy, 0, validDataLength);
		try {
			dataOutput.write(deploy, 0, deploy.length);
			dataOutput.flush();
		} catch (IOException e) {
			LogUtil.log(logTag, ">>> appStatusResponse dos.write error : "
					+ e.getMessage());
		}
		pendingStream = null;
	}

	// REFLECT
	private void handleReflectRequest(byte[] buffer) {

		if (busy == false) {

			busyCount = 0;

			reflectInfo = new FileInfo(buffer);
			if (!(reflectInfo.getHeaderA() == 0)
					&& !(reflectInfo.getHeaderC() == 0)) {

				busy = true;

				if (reflectInfo.getKind() == 1) {

					final String targetPath = reflectFilePath();

					if (targetPath != null) {
						final File targetFIle = new File(targetPath);
						if (targetFIle.exists()) {
							targetFIle.delete();
						}
					}

					reflectInfo.setTagA(reflectInfo.getHeaderA());
					reflectInfo.setTagB(reflectInfo.getHeaderB());
					reflectInfo.setTagC((byte) 0xC0);

					reflectInfo.setHeaderD(reflectInfo.getHeaderC());
					reflectInfo.setTagD((byte) 0x00);

					final byte[] result = reflectInfo.toTagBytes();

					try {
						dataOutput.write(result, 0, 5);
						dataOutput.flush();
					} catch (IOException e) {
						LogUtil.log(logTag, ">>> "
								+ "reqReflectResponse REMOVE"
								+ " dos.write error : " + e.getMessage());
					}

					busy = false;

				} else {

					final String reflectPath = reflectFilePath();

					if (reflectInfo.getTimestamp() == 0 && reflectPath != null) {

						final File dumyFile2 = new File(reflectPath);

						if (reflectInfo.getKind() == 2) {

							try {
								dumyFile2.createNewFile();
							} catch (IOException e) {
								LogUtil.log(
										logTag,
										">>> "
												+ "reqReflectResponse "
												+ "clientInfo.getFILE_SIZE() ==  0 file ADD error : "
												+ e.getMessage());
							}

						} else if (reflectInfo.getKind() == 3) { // edit
							File oldFile = null;
							File newFile = null;
							// An existing file is moved aside, an empty file is created in its
							// place and the moved copy is deleted; a missing file gets its parent
							// directories and an empty file.
							oldFile = new File(reflectPath);

							if (oldFile.exists()) {
								newFile = new File(oldFile + "_");
								oldFile.renameTo(newFile);
								final File dumyFile3 = new File(reflectPath);
								try {
									dumyFile3.createNewFile();
								} catch (IOException e) {
									LogUtil.log(logTag, ">>> "
											+ "reqReflectResponse "
											+ "clientInfo.getFILE_SIZE() ==  0 file EDIT error : "
											+ e.getMessage());
								}
								newFile.delete();
							} else {
								oldFile.getParentFile().mkdirs();
								try {
									oldFile.createNewFile();
								} catch (IOException e) {
									LogUtil.log(
											logTag,
											">>> "
													+ "reqReflectResponse "
													+ "clientInfo.getFILE_SIZE() ==  0 file EDIT but create error : "
													+ e.getMessage());
								}
							}
						}
					}

					reflectInfo.setTagA(reflectInfo.getHeaderA());
					reflectInfo.setTagB(reflectInfo.getHeaderB());
					reflectInfo.setTagC((byte) 0xC0);

					reflectInfo.setHeaderD(reflectInfo.getHeaderC());
					reflectInfo.setTagD((byte) 0x00);
					final byte[] result = reflectInfo.toTagBytes();

					try {
						dataOutput.write(result, 0, 5);
						dataOutput.flush();
					} catch (IOException e) {
						LogUtil.log(logTag, ">>> "
								+ "reqReflectResponse " + "else REMOVE"
								+ " dos.write error : " + e.getMessage());
					}

				}

				busy = false;

			} else {

				reflectInfo.setTagA(reflectInfo.getHeaderA());
				reflectInfo.setTagB(reflectInfo.getHeaderB());
				reflectInfo.setTagC((byte) 0xC1);

				reflectInfo.setHeaderD(reflectInfo.getHeaderC());
				reflectInfo.setTagD((byte) 0x00);

				final byte[] result = reflectInfo.toTagBytes();

				try {
					dataOutput.write(result, 0, 5);
					dataOutput.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The code follows the first zero field checked: headerA gives 101, otherwise
				// headerB gives 102, otherwise 103. With headerA 5, headerB 0 and headerC 0 the
				// code is 102.
				int errorCode = 0;
				if (reflectInfo.getHeaderA() == 0)
					errorCode = 101;
				else if (reflectInfo.getHeaderB() == 0)
					errorCode = 102;
				else if (reflectInfo.getHeaderC() == 0)
					errorCode = 103;

				sendErrorResponse(buffer, errorCode);
			}
		} else {

			// The request is answered without touching reflectInfo, and the retry record carries
			// the running busyCount, so the third busy request in a row sends 3.
			final FileInfo inFileInfo = new FileInfo(buffer);
			inFileInfo.setTagA(inFileInfo.getHeaderA());
			inFileInfo.setTagB(inFileInfo.getHeaderB());
			inFileInfo.setTagC((byte) 0xC0);

			inFileInfo.setHeaderD(inFileInfo.getHeaderC());
			inFileInfo.setTagD((byte) 0x10);
			final byte[] result = inFileInfo.toTagBytes();
			try {
				dataOutput.write(result, 0, 5);
				dataOutput.flush();
			} catch (IOException e) {

				LogUtil.log(logTag, ">>> "
						+ "reqReflectResponse " + "dos.write error (busy) : "
						+ e.getMessage());

			}
			LogUtil.log(logTag, ">>> " + "error : busy");
			final LicenseRecord license = new LicenseRecord(buffer);
			license.setFlag5(++busyCount);
			final byte[] resultRetry = license.toBytes();
			try {
				dataOutput.write(resultRetry, 0, 17);
				dataOutput.flush();
			} catch (IOException ex) {
				LogUtil.log(logTag, ">>> " + "reqReflectResponse "
						+ "dos.write error (resp retry) : " + ex.getMessage());
			}
			LogUtil.log(logTag, ">>> " + "resp retry : busyCount = "
					+ busyCount);
		}

		pendingStream = null;
	}

	private void handleCancelReflect(byte[] buffer) {

		// Echoes the request as a 4-byte reply, copying hour into weekday, minute into month and
		// second into year with flags 0xC0, then drops the active request; handleData resets
		// lastSeqNo afterwards.
		final LocalNotificationUtil cancelReflectInfo = new LocalNotificationUtil(
				buffer);

		cancelReflectInfo.setWeekday(cancelReflectInfo.getHour());
		cancelReflectInfo.setMonth(cancelReflectInfo.getMinute());
		cancelReflectInfo.setFlags((byte) 0xC0);
		cancelReflectInfo.setYear(cancelReflectInfo.getSecond());

		final byte[] buf = cancelReflectInfo.toByteArray();

		try {
			dataOutput.write(buf, 0, 4);
			dataOutput.flush();
		} catch (IOException e) {
			LogUtil.log(logTag, ">>> "
					+ "cancelReflectProcess" + " dos.write error (resp retry) : "
					+ e.getMessage());
		}

		reflectInfo = null;
		busy = false;
		pendingStream = null;
	}

	/**
	 * Wraps the request in an ErrorPacket carrying the code and writes all of its bytes. Returns
	 * true only when write and flush both succeed; the code is logged either way. Codes used in
	 * this class are 0, 101 to 104 and 202.
	 */
	private boolean sendErrorResponse(byte[] buffer, int errorCode) {

		boolean returnValue = false;
		final ErrorPacket commandRequestPacket = new ErrorPacket(buffer);

		commandRequestPacket.setErrorCode(errorCode);

		final byte[] buf = commandRequestPacket.toBytes();

		try {
			dataOutput.write(buf, 0, buf.length);
			dataOutput.flush();
			returnValue = true;
			LogUtil.log(logTag, ">>> sendErrorResponse : "
					+ "errorcode = " + errorCode);
		} catch (IOException e) {
			LogUtil.log(logTag, ">>> sendErrorResponse : "
					+ "errorcode = " + errorCode);
		}

		return returnValue;
	}

	/**
	 * Closes the data stream, which also closes the socket's output stream, then the socket, and
	 * sets every stream and buffer field to null.
	 */
	private void closeConnection() {

		if (dataOutput != null) {
			try {
				dataOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		dataOutput = null;
		pendingStream = null;
		readBuffer = null;
	}

}
