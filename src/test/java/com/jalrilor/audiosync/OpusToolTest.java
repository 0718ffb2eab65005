/*
 * Tests OpusTool's native file conversion. A half-second 440 Hz mono WAV built in memory is
 * encoded to Opus and decoded back, and the decoded PCM is checked for length and loudness.
 * Missing or non-WAV input must give a negative result.
 */
package com.jalrilor.audiosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpusToolTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final OpusTool tool = new OpusTool();

	@Test
	public void wavEncodesToOpusAndDecodesToStereoPcmAt48k() throws Exception {
		// 11025 samples, half a second at 22050 Hz.
		int samples = 22050 / 2;
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		// A standard 44-byte WAV header: PCM format 1, one channel, 22050 Hz, byte rate 44100
		// (22050 × 2 bytes), block align 2 and 16 bits.
		wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16);
		wav.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes()).putInt(2 * samples);
		for (int i = 0; i < samples; i++)
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
		File in = dir.newFile("tone.wav"), opus = dir.newFile("tone.opus"), pcm = dir.newFile("tone.pcm");
		Files.write(in.toPath(), wav.array());
		assertEquals(0, tool.encode_wav_file(in.getPath(), opus.getPath()));
		assertEquals(0, tool.decode_opus_file(opus.getPath(), pcm.getPath()));
		ShortBuffer decoded = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// Half a second of 48 kHz stereo is 24000 frames, or 48000 shorts. It may be off by 1920
		// shorts, one 960-sample Opus frame on two channels.
		assertEquals(48000 / 2 * 2, decoded.capacity(), 960 * 2);
		int loudest = 0;
		while (decoded.hasRemaining())
			loudest = Math.max(loudest, Math.abs(decoded.get()));
		// A peak above 4000, half the input amplitude of 8000, shows that the tone survived and
		// the output is not silence.
		assertTrue(loudest > 4000);
		assertTrue(tool.nativeGetString().startsWith("libopus"));
	}

	@Test
	public void missingOrBadInputGivesNegativeResult() throws Exception {
		File text = dir.newFile("text.wav"), out = new File(dir.getRoot(), "out");
		Files.write(text.toPath(), "not a wav file at all".getBytes());
		assertTrue(tool.encode_wav_file(new File(dir.getRoot(), "missing.wav").getPath(), out.getPath()) < 0);
		assertTrue(tool.encode_wav_file(text.getPath(), out.getPath()) < 0);
		assertTrue(tool.decode_opus_file(text.getPath(), out.getPath()) < 0);
	}
}
