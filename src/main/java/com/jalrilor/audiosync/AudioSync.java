/*
 * Plays 16-bit stereo PCM that arrives over the network through a streaming AudioTrack. The
 * constructor creates the track, then starts a TCP acceptor that spawns one reader per connection,
 * a player thread, and a UDP receiver, all on the same port number. Both receive paths copy each
 * read into a fresh array and append it to inBuf under a lock on that list. The player drains the
 * list in one swap and writes the chunks in arrival order. Stop clears the running flag and closes
 * both server sockets, which ends their blocking accept and receive calls.
 */
package com.jalrilor.audiosync;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AudioSync {
	/**
	 * Volatile so that the false written by Stop on the caller's thread is seen by the player and
	 * reader loops.
	 */
	private volatile boolean running = false;
	private boolean playing = false;
	/**
	 * The TCP listener and the UDP receiver both bind this number, which works because TCP and UDP
	 * ports are separate.
	 */
	protected short m_portAudio = 14127; // 音频占的端口

	private AudioTrack audioTrack;
	private int audioPlayBufSize;
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Chunk queue shared by every receiver thread and the player; every access is synchronized on
	 * the list itself.
	 */
	private ArrayList<byte[]> inBuf = new ArrayList<byte[]>();

	private Handler mHandler;
	private Thread ListenBroadcastThread = null;
	private playThread playt = null;
	private volatile ServerSocket mServerSocket = null;
	private volatile DatagramSocket datagramSocket = null;

	public AudioSync(Handler handle, int frequency) {
		mHandler = handle;
		// The platform's minimum buffer for this rate, also used as the read size for TCP clients;
		// an unsupported rate makes the AudioTrack constructor throw IllegalArgumentException,
		// which HandleRecv catches.
		audioPlayBufSize = AudioTrack.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				channelConfiguration, audioEncoding, audioPlayBufSize,
				AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(1, 1);
		Log.d("playPCAudio", "audioPlayBufSize: " + audioPlayBufSize);
		playing = false;
		inBuf.clear();
		running = true;
		StartAudioListen();
		playt = new playThread();
		playt.start();
		ListenBroadcastThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reused for every datagram; a datagram longer than 4096 bytes is truncated to
				// fit.
				byte[] message = new byte[4096];
				try {
					datagramSocket = new DatagramSocket(
							m_portAudio);
					DatagramPacket datagramPacket = new DatagramPacket(message,
							message.length);
					try {
						while (true) {
							// 阻塞接收
							datagramSocket.receive(datagramPacket);
							// getLength gives only this datagram's size, so the copy holds one
							// payload and message can be overwritten by the next receive.
							int nRecv = datagramPacket.getLength();
							byte[] tmpBuf = new byte[nRecv];
							
							System.arraycopy(message, 0, tmpBuf, 0, nRecv);
							synchronized (inBuf) {
								inBuf.add(tmpBuf);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		});
		ListenBroadcastThread.start();
	}
	public void SetFrequency(int nSamplesPerSec){
		// Retunes the existing track; the buffer size stays the one computed for the first rate.
		audioTrack.setPlaybackRate(nSamplesPerSec);
	}
	public void Stop() {
		// Cleared before closing the sockets so loops woken by the close see they must exit.
		running = false;
		try {
			if (mServerSocket != null)
				mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (datagramSocket != null)
			datagramSocket.close();
	}
	private void StartAudioListen() {
		Thread AudioListenThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mServerSocket = new ServerSocket(m_portAudio);
					while (true) {
						Socket mClient = mServerSocket.accept();
						System.out.println("AudioListenThread 检测到有连接");
						// One reader per accepted client, so several senders can feed the same
						// queue.
						new RecieveThread(mClient).start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		AudioListenThread.start();
	}

	class RecieveThread extends Thread {
		private Socket mSock;

		public RecieveThread(Socket sock) {
			mSock = sock;
		}

		public void run() {
			try {
				InputStream is = mSock.getInputStream();
				byte[] readBuf = new byte[audioPlayBufSize];
				System.out.println("AudioListenThread 接收");
				while (running) {
					// Returns up to audioPlayBufSize bytes, or -1 at end of stream; a zero-length
					// read just loops again.
					int readLen = is.read(readBuf, 0, audioPlayBufSize);
					if (readLen > 0) {
						byte[] tmpBuf = new byte[readLen];
						System.arraycopy(readBuf, 0, tmpBuf, 0, readLen);
						synchronized (inBuf) {
							inBuf.add(tmpBuf);
						}
					} else if (readLen < 0) {
						// 对端已关闭连接
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Runs whether the loop ended by the flag, end of stream or an exception.
					mSock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class playThread extends Thread {
		public playThread() {
		}

		@Override
		public void run() {
			audioTrack.play();
			playing = true;
			while (running) {
				ArrayList<byte[]> buf;
				synchronized (inBuf) {
					if (inBuf.size() == 0)
						continue;
					// Swapping the list out under the lock keeps it held briefly; the blocking
					// writes below happen outside it, so receivers aren't stalled.
					buf = (ArrayList<byte[]>) inBuf.clone();
					inBuf.clear();
				}
				for (int i = 0; i < buf.size(); i++) {
					byte[] tmpBuf = buf.get(i);
					audioTrack.write(tmpBuf, 0, tmpBuf.length);
				}
			}

			// 停止播放
			if (playing) {
				// Runs once when the loop ends; a released track can't be used again, so playing
				// again needs a new AudioSync.
				audioTrack.stop();
				audioTrack.release();
				playing = false;
			}
		}
	}
}
