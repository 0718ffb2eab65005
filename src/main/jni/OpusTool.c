/* libOpusTool: OpusTool's natives, on libopusenc, libopusfile and libopus. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <opus.h>
#include <opusfile.h>
#include <opusenc.h>

static int encode(const char *wav, const char *opus)
{
	unsigned char head[12], chunk[8], fmt[16] = { 0 };
	short pcm[2048];
	int size, channels, rate, n, err;
	OggOpusComments *comments;
	OggOpusEnc *enc;
	FILE *in = fopen(wav, "rb");
	if (!in)
		return -1;
	if (fread(head, 1, 12, in) < 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
		goto bad;
	while (fread(chunk, 1, 8, in) == 8 && memcmp(chunk, "data", 4)) {
		memcpy(&size, chunk + 4, 4);
		if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, in) == 16)
			size -= 16;
		fseek(in, size + (size & 1), SEEK_CUR);
	}
	channels = fmt[2];
	memcpy(&rate, fmt + 4, 4);
	if (memcmp(chunk, "data", 4) || fmt[0] != 1 || fmt[14] != 16 || channels < 1 || channels > 2)
		goto bad;
	comments = ope_comments_create();
	enc = ope_encoder_create_file(opus, comments, rate, channels, 0, &err);
	ope_comments_destroy(comments);
	if (!enc) {
		fclose(in);
		return -3;
	}
	while ((n = fread(pcm, 2 * channels, 2048 / channels, in)) > 0)
		ope_encoder_write(enc, pcm, n);
	ope_encoder_drain(enc);
	ope_encoder_destroy(enc);
	fclose(in);
	return 0;
bad:
	fclose(in);
	return -2;
}

static int decode(const char *opus, const char *pcm_file)
{
	opus_int16 pcm[120 * 48 * 2];
	int n, err;
	FILE *out;
	OggOpusFile *of = op_open_file(opus, &err);
	if (!of)
		return -1;
	if (!(out = fopen(pcm_file, "wb"))) {
		op_free(of);
		return -2;
	}
	while ((n = op_read_stereo(of, pcm, sizeof pcm / sizeof *pcm)) > 0)
		fwrite(pcm, 4, n, out);
	op_free(of);
	fclose(out);
	return n < 0 ? -3 : 0;
}

JNIEXPORT jstring JNICALL Java_com_jalrilor_audiosync_OpusTool_nativeGetString(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, opus_get_version_string());
}

static jint run(JNIEnv *env, int (*work)(const char *, const char *), jstring from, jstring to)
{
	const char *in = (*env)->GetStringUTFChars(env, from, NULL), *out = (*env)->GetStringUTFChars(env, to, NULL);
	int result = work(in, out);
	(*env)->ReleaseStringUTFChars(env, from, in);
	(*env)->ReleaseStringUTFChars(env, to, out);
	return result;
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_OpusTool_encode_1wav_1file(JNIEnv *env, jobject thiz, jstring wav, jstring opus)
{
	return run(env, encode, wav, opus);
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_OpusTool_decode_1opus_1file(JNIEnv *env, jobject thiz, jstring opus, jstring pcm_file)
{
	return run(env, decode, opus, pcm_file);
}
