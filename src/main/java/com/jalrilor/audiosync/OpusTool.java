/*
 * Java bindings to the native library OpusTool, which converts between Opus files and WAV or PCM
 * files given by path.
 */
package com.jalrilor.audiosync;

public class OpusTool {
	public native String nativeGetString();
	public native int decode_opus_file(String opusfile, String pcm_file);
	public native int encode_wav_file(String wav, String opus);

	static {
        System.loadLibrary("OpusTool");
    }
}
